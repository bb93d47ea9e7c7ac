/*
 * Checks a charge card that arrives as a serial in the CARD_SN extra, with no input on screen. The
 * serial goes to the pluggable cloudService through requestConfig. A reply whose data is non-empty
 * and whose code is 20000 hands that data to getPasswordInfo. The card checks there match
 * ChargeCodeActivity, but they report only through toasts and send no uid. Every outcome ends in
 * finish, so the screen only shows loading while the two requests run.
 */
package com.syvolin.cloud.newCloud.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.uber.autodispose.AutoDispose
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager
import com.syvolin.cloud.newCloud.CloudManager as CloudModuleManager
import com.syvolin.cloud.newCloud.bean.ChargeCardInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.util.LoadCallback
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

@Route(
  path = "/system/charge_code_sn_activity")
class ChargeCodeSnActivity : SimpleBarRootActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.cl_activity_charge_code_sn)
    setTitle(getString(R.string.cloud_card_input_title))
    val sn = intent.getStringExtra("CARD_SN")
    // A missing or empty serial closes the screen without any request.
    if (!TextUtils.isEmpty(sn)) {
      verifyCardSn(sn)
    } else {
      finish()
    }
  }

  private fun verifyCardSn(path: String) {
    showLoading()
    // The safe call sends nothing when no cloudService has been assigned.
    CloudModuleManager.cloudService?.requestConfig(path, object : LoadCallback<JSONObject> {
      override fun onSuccess(result: JSONObject?) {
        if (result != null) {
          // Missing keys give 0 and an empty string. A reply with code 20000 but no data therefore
          // skips the forward branch, and because 20000 has no entry in the when, it shows the
          // generic toast.
          val code = result.optInt("code")
          val data = result.optString("data")
          if (!TextUtils.isEmpty(data) && code == 20000) {
            startQuery(data)
            // Returning here skips the dismiss and finish below; startQuery's callbacks do both
            // once the second request ends.
            return
          } else {
            when (code) {
              60044 ->
                getHelper().showToast(R.string.cloud_card_input_sub_invalid_none)
              60009 ->
                getHelper().showToast(R.string.cloud_card_input_sub_invalid_outdate)
              60407 ->
                getHelper().showToast(R.string.cloud_card_input_sub_jinyong)
              60406 ->
                getHelper().showToast(R.string.cloud_card_input_sub_invalid)
              else ->
                getHelper().showToast(R.string.network_failed_request)
            }
          }
        } else {
          getHelper().showToast(R.string.network_failed_request)
        }
        // Reached for every result that was not forwarded, so each error toast is followed by
        // closing the screen.
        dismissLoading()
        finish()
      }

      override fun onFailure() {
        dismissLoading()
        getHelper().showToast(R.string.network_failed_request)
        finish()
      }

    })


  }

  private fun startQuery(sn: String) {
    CloudManager.getInstance().getPasswordInfo(sn)
        .observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider))
        .subscribe({ response ->
          dismissLoading()
          // A null response and a JSON null body both count as a failed request.
          if (response != null && "null" != response.toString()) {
            try {
              val cardInfo = Gson()
                  .fromJson(response, ChargeCardInfo::class.java)
              if (cardInfo != null) {
                // Same order as the typed-code screen: status 1 wins over used 1.
                if (cardInfo.status == 1) {
                  getHelper().showToast(R.string.cloud_card_input_sub_invalid_outdate)
                } else if (cardInfo.used == 1) {
                  getHelper().showToast(R.string.cloud_card_input_sub_invalid_used)
                } else {
                  // Unlike ChargeCodeActivity, neither branch adds a uid extra, only the card
                  // info.
                  if(CloudModuleManager.moduleConfig.platform == CloudConfigManager.getDefaultPlatform()) {
                    ARouter.getInstance().build("/system/charge_code_confirm")
                        .withSerializable("cschargeinfo", cardInfo)
                        .navigation()
                  } else {
                    val intent = Intent(baseContext, ChargeCodeConfirmActivity::class.java)
                    intent.putExtra("cschargeinfo", cardInfo)
                    startActivity(intent)
                  }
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

          // Runs after every outcome of the success callback, including after the confirm screen
          // has been started.
          finish()
        },
            { e ->
              dismissLoading()
              // Same four API codes as the typed-code screen, but shown here as toasts rather than
              // inline tips.
              if (e is RetrofitUtil.APIException && e.code == 60044) {
                getHelper().showToast(R.string.cloud_card_input_sub_invalid_none)
              } else if (e is RetrofitUtil.APIException && e.code == 60009) {
                getHelper().showToast(R.string.cloud_card_input_sub_invalid_outdate)
              } else if (e is RetrofitUtil.APIException && e.code == 60407) {
                getHelper().showToast(R.string.cloud_card_input_sub_jinyong)
              } else if (e is RetrofitUtil.APIException && e.code == 60406) {
                getHelper().showToast(R.string.cloud_card_input_sub_invalid)
              } else {
                getHelper().showToast(R.string.network_failed_request)
              }
              finish()
            })
  }
}
