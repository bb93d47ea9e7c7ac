/*
 * Screen where the user types a charge card code and confirms it. The text watcher gates the
 * confirm button on length, and confirm calls getPasswordInfo on the download CloudManager, whose
 * JSON reply Gson parses into ChargeCardInfo. A card that is neither expired by status nor used is
 * forwarded to the confirm screen, together with the uid extra this screen was started with, and
 * this screen finishes. Every other outcome stays here with a toast or a red inline tip, so the
 * user can retry.
 */
package com.syvolin.cloud.newCloud.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager
import com.syvolin.cloud.newCloud.CloudManager as CloudModuleManager
import com.syvolin.cloud.newCloud.bean.ChargeCardInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.cl_activity_charge_code.*

@Route(path = "/system/charge_code_activity")
class ChargeCodeActivity : SimpleBarRootActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.cl_activity_charge_code)
    setTitle(getString(R.string.cloud_card_input_title))

    etPassword.requestFocus()
    etPassword.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
        // Confirm is enabled only at exactly 18 characters; 17 or 19 typed characters leave it
        // disabled.
        tvConfirm.isEnabled = s.length == 18
        // The clear icon appears once any text is present, and only tapping it hides it again.
        if (s.isNotEmpty()) {
          ivCancel.visibility = View.VISIBLE
        }
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

      }
    })
    ivCancel.setOnClickListener {
      ivCancel.visibility = View.GONE
      etPassword.setText("")
    }

    tvConfirm.setOnClickListener {
      submitChargeCode()
    }
  }

  private fun submitChargeCode() {
    showLoading()
    // The result is delivered on the main thread, and AutoDispose ties the subscription to the
    // screen's scope, so views are not touched after the scope ends.
    CloudManager.getInstance().getPasswordInfo(etPassword.text.toString())
        .observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider))
        .subscribe(object : BaseObserver<JsonElement>() {
          override fun onNext(response: JsonElement) {
            dismissLoading()
            // A JSON null body turns into the text null and is treated as a failed request.
            if ("null" != response.toString()) {
              try {
                val cardInfo = Gson()
                    .fromJson(response, ChargeCardInfo::class.java)
                if (cardInfo != null) {
                  // Status is checked before used, so a card with status 1 and used 1 reports the
                  // outdate message.
                  if (cardInfo.status == 1) {
                    getHelper().showToast(R.string.cloud_card_input_sub_invalid_outdate)
                  } else if (cardInfo.used == 1) {
                    getHelper().showToast(R.string.cloud_card_input_sub_invalid_used)
                  } else {
                    val uid = intent.getStringExtra("uid")
                    AppLogger.info("charge uid = $uid")
                    // Both branches pass the same uid and cschargeinfo extras, so the confirm
                    // screen reads them the same way whichever route is taken.
                    if(CloudModuleManager.moduleConfig.platform == CloudConfigManager.getDefaultPlatform()) {
                      ARouter.getInstance().build("/system/charge_code_confirm")
                          .withString("uid", uid)
                          .withSerializable("cschargeinfo", cardInfo)
                          .navigation()
                    } else {
                      val intent = Intent(baseContext, ChargeCodeConfirmActivity::class.java)
                      intent.putExtra("uid", uid)
                      intent.putExtra("cschargeinfo", cardInfo)
                      startActivity(intent)
                    }
                    // Only the forwarding path closes this screen.
                    finish()
                  }
                } else {
                  getHelper().showToast(R.string.network_failed_request)
                }
              } catch (e: Exception) {
                e.printStackTrace()
                getHelper().showToast(R.string.network_failed_request)
              }

            } else {
              getHelper().showToast(R.string.network_failed_request)
            }
          }

          override fun onError(e: Throwable) {
            super.onError(e)
            dismissLoading()

            // Four API error codes each set their own red inline tip. Any other API code, or any
            // non-API error, shows the generic network toast instead.
            if (e is RetrofitUtil.APIException && e.code == 60044) {
              tvTip.text = getString(R.string.cloud_card_input_sub_invalid_none)
              tvTip.setTextColor(resources.getColor(R.color.tip_red))
            } else if (e is RetrofitUtil.APIException && e.code == 60009) {
              tvTip.text = getString(R.string.cloud_card_input_sub_invalid_outdate)
              tvTip.setTextColor(resources.getColor(R.color.tip_red))
            } else if (e is RetrofitUtil.APIException && e.code == 60407) {
              tvTip.text = getString(R.string.cloud_card_input_sub_jinyong)
              tvTip.setTextColor(resources.getColor(R.color.tip_red))
            } else if (e is RetrofitUtil.APIException && e.code == 60406) {
              tvTip.text = getString(R.string.cloud_card_input_sub_invalid)
              tvTip.setTextColor(resources.getColor(R.color.tip_red))
            } else {
              getHelper().showToast(R.string.network_failed_request)
            }
          }
        })

  }
}
