/*
 * Reads the checked card from the intent and shows its plan. On the confirm tap it sends one
 * activation request. On success it opens cloud management and closes; on failure the page stays
 * open with a toast.
 */
package com.syvolin.cloud.newCloud.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.cloud.R
import com.syvolin.cloud.newCloud.bean.CardActivationCodeInfo
import com.syvolin.cloud.newCloud.bean.ChargeCardInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.cl_activity_charge_code_confirm.*

/**
 * Second step of a charge card (China): shows the plan the card checked by ChargeCodeActivity or
 * ChargeCodeSnActivity holds ("cschargeinfo") and activates it, for the device "uid" when one was
 * given. After activation the cloud management page opens.
 */
@Route(path = "/system/charge_code_confirm")
class ChargeCodeConfirmActivity : SimpleBarRootActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.cl_activity_charge_code_confirm)
    setTitle(getString(R.string.cloud_card_input_title))
    // The card extra must be present, since a missing one makes the non-null cast throw and the
    // page fails to open.
    val cardInfo = intent.getSerializableExtra("cschargeinfo") as ChargeCardInfo
    // A missing uid is sent as an empty string.
    val uid = intent.getStringExtra("uid") ?: ""
    tvCardInfo.text = getString(R.string.data_charge_card_plan, cardInfo.serviceLoop, cardInfo.serviceMax)
    tvConfirm.setOnClickListener {
      showLoading()
      // skuId is text turned into an Int here, so a non-numeric value throws before any request is
      // made. The result arrives on the main thread and is dropped once scopeProvider's scope
      // ends.
      CloudManager.getInstance().cardActivate(cardInfo.pw, "", 0, cardInfo.skuId.toInt(), uid)
          .observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider))
          .subscribe(object : BaseObserver<CardActivationCodeInfo>() {
            override fun onNext(result: CardActivationCodeInfo) {
              dismissLoading()
              CloudManager.getInstance().openCloudManage()
              finish()
            }

            override fun onError(e: Throwable) {
              // The base observer handles the error first. The spinner is then cleared, and
              // another tap sends the request again.
              super.onError(e)
              dismissLoading()
              getHelper().showToast(R.string.network_failed_request)
            }
          })
    }
  }
}
