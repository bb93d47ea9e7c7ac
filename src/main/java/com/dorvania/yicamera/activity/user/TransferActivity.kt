/*
 * Implements a screen where the user enters a transfer code and submits it to the cloud with
 * CloudApi.transferDevice. On success, the current user's profile and token are overwritten from
 * the response's "data" object. The HTTP client is then reset, the cloud account and services are
 * restarted, and an Options event is posted. After that, the same code is sent to
 * CloudApi.activateFreeOrder, and a successful activation opens TransferDialog. Errors from either
 * request are matched by OkHttpException code to a dialog or toast. The loading indicator shown at
 * submit stays up until one of these callbacks dismisses it.
 */
package com.dorvania.yicamera.activity.user

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.AppInitializer
import com.uber.autodispose.AutoDispose
import com.syvolin.base.EventBus
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.model.Options
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.PreferenceManager
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class TransferActivity : SimpleBarRootActivity() {

    /**
     * Used only by the last-user debug log in the transfer success path.
     */
    private val TAG: String = "TransferActivity"

    // Error codes returned by the transfer code requests
    private object Companion {

        /**
         * Checked by both error handlers, each of which shows the warn_5 dialog.
         */
        val CODE_ERROR_WARN5 = 20291

        /**
         * Either this or CODE_ERROR_WARN6B gives the same warn_6 dialog in the submit path.
         */
        val CODE_ERROR_WARN6 = 20292
        val CODE_ERROR_WARN6B = 20298

        val CODE_ERROR_WARN9 = 20299

        /**
         * For this code the exception message is parsed as JSON holding authType and email.
         */
        val CODE_AUTH_REQUIRED = 20293

        val CODE_AUTH_ALT = 20294

        /**
         * In the submit path this code skips the account refresh and goes straight to activation.
         */
        val CODE_RETRY = 20296

        /**
         * Checked only in the activation error handler, where it shows a success text picked by
         * user type.
         */
        val CODE_SUCCESS_FLAG = 60144
        /**
         * Activation-side code that reuses the warn_6 text from the submit path.
         */
        val CODE_ALREADY_BOUND = 60145

    }

    private fun submitTransferCode() {
        val transferCode = findViewById<EditText>(R.id.etCode).text.toString()
        // Empty input shows a toast and returns before showLoading, so no indicator is left open.
        if (transferCode.isNullOrEmpty()) {
            getHelper().showToastMessage("Please enter the transfer code")
            return
        }
        // A successful transfer does not dismiss this; rewardTransferCode's callbacks do.
        showLoading()
        // The request runs on the io scheduler and its callbacks on the main thread, and
        // AutoDispose ties the subscription to scopeProvider.
        CloudApi.transferDevice(transferCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onNext(response: JSONObject) {
                    AntsLog.E("login result received")
                    // Mutates the shared UserManager user in place, and every listed field is
                    // overwritten, so a key missing from data replaces the old value with
                    // optString's default.
                    val user = UserManager.getInstance().userInfo
                    val data = response.optJSONObject("data")
                    user.userName = data.optString("userid")
                    user.email = data.optString("account")
                    user.nickname = data.optString("name")
                    user.icon = data.optString("img")
                    user.mobile = data.optString("mobile")
                    user.token = data.optString("token")
                    user.tokenSecret = data.optString("token_secret")
                    user.birthday = data.optString("birthday")
                    user.firstName = data.optString("first_name")
                    user.lastName = data.optString("last_name")
                    user.setAlertTime(data.optLong("register_time"))
                    // LAST_USER_ID is only read here. If it differs from the new userid (stored
                    // "a", new "b"), the recent share contacts are removed; if it matches, they
                    // are kept.
                    val lastUser = PreferenceManager.getInstance().getString("LAST_USER_ID")
                    AntsLog.d(
                        TAG,
                        "checkLastUser lastUser=$lastUser user.getUserAccount()=" + user.userName
                    )
                    if (lastUser != user.userName) {
                        PreferenceManager.getInstance().remove("deviceShareRecentContacts")
                    }
                    // These steps follow the field updates above, so anything they read from the
                    // user info sees the transferred account.
                    HttpClientFactory.reset()
                    UserManager.getInstance().initCloudAccount(applicationContext)
                    AppInitializer.getInstance().restartServices()
                    EventBus.getInstance().post(Options())
                    // Activation is chained only after a successful transfer or a CODE_RETRY
                    // error.
                    rewardTransferCode(transferCode)
                }

                override fun onError(e: Throwable) {
                    // dismissLoading clears the indicator in every branch below; CODE_RETRY then
                    // shows it again.
                    super.onError(e)
                    dismissLoading()
                    // Errors that are not OkHttpException get the generic failure toast without a
                    // code.
                    if (e is OkHttpException) {
                        val code = e.code
                        if (code == Companion.CODE_ERROR_WARN5) {
                            // The button listeners add no action of their own, so either button
                            // only closes whatever showMessageDialog closes.
                            helper.showMessageDialog(R.string.yilife_discover_transfercode_warn_5, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_ERROR_WARN9) {
                            helper.showMessageDialog(R.string.yilife_discover_transfercode_warn_9, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_ERROR_WARN6 || code == Companion.CODE_ERROR_WARN6B) {
                            helper.showMessageDialog(R.string.yilife_discover_transfercode_warn_6, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_AUTH_REQUIRED) {
                            // authType picks the text. "9" gives warn_3, "1" gives warn_4, and any
                            // other value, including the "20" default for a missing key, gives
                            // warn_1 formatted with email.
                            val body = JSONObject(e.msg)
                            val authType = body.optString("authType", "20")
                            val email = body.optString("email", "20")
                            var tips = String.format(getString(R.string.yilife_discover_transfercode_warn_1), email)
                            if (authType == "9") {
                                tips = getString(R.string.yilife_discover_transfercode_warn_3)
                            } else if (authType == "1") {
                                tips = getString(R.string.yilife_discover_transfercode_warn_4)
                            }
                            helper.showSingleButtonDialog(tips, R.string.ok, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_AUTH_ALT) {
                            // Same parsing as CODE_AUTH_REQUIRED, but only authType "1" overrides
                            // warn_1, with warn_10.
                            val body = JSONObject(e.msg)
                            val authType = body.optString("authType", "20")
                            val email = body.optString("email", "20")
                            var tips = String.format(getString(R.string.yilife_discover_transfercode_warn_1), email)
                            if (authType == "1") {
                                tips = getString(R.string.yilife_discover_transfercode_warn_10)
                            }
                            helper.showSingleButtonDialog(tips, R.string.ok, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_RETRY) {
                            // Re-shows loading because it was dismissed above, and the activation
                            // callbacks will dismiss it again.
                            showLoading()
                            rewardTransferCode(transferCode)
                        } else {
                            // Unlisted codes append the number to the generic failure text, for
                            // example code 20300 gives that text followed by 20300.
                            helper.showToastMessage(getString(R.string.network_failed_request) + code)
                        }
                    } else {
                        helper.showToast(R.string.network_failed_request)
                    }
                }
            })
    }

    /**
     * Sends the same code as the transfer, and every outcome dismisses the loading indicator
     * first.
     */
    private fun rewardTransferCode(transferCode: String) {
        CloudApi
            .activateFreeOrder(transferCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onNext(response: JSONObject) {
                    dismissLoading()
                    // Only a successful activation opens TransferDialog.
                    showBindDialog()

                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    dismissLoading()
                    if (e is OkHttpException) {
                        val code = e.code
                        if (code == Companion.CODE_ERROR_WARN5) {
                            helper.showMessageDialog(R.string.yilife_discover_transfercode_warn_5, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_SUCCESS_FLAG) {
                            // userType "20" gives success_7 and any other type gives success_6,
                            // the same split TransferDialog uses for its tip.
                            val tips = if (UserManager.getInstance().userInfo.userType == "20") {
                                R.string.yilife_discover_transfercode_success_7
                            } else {
                                R.string.yilife_discover_transfercode_success_6
                            }
                            helper.showMessageDialog(tips, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else if (code == Companion.CODE_ALREADY_BOUND) {
                            helper.showMessageDialog(R.string.yilife_discover_transfercode_warn_6, object : OnDialogButtonClickListener {
                                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {

                                }

                                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {

                                }
                            })
                        } else {
                            // Same generic failure text plus numeric code as in the submit path.
                            helper.showToastMessage(getString(R.string.network_failed_request) + code)
                        }
                    } else {
                        helper.showToast(R.string.network_failed_request)
                    }
                }
            })
    }

    private fun showBindDialog() {
        try {
            // Exceptions thrown while showing, such as FragmentManager's IllegalStateException
            // after state is saved, are caught and printed instead of crashing the flow.
            TransferDialog().show(supportFragmentManager, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        setTitle(getString(R.string.yilife_discover_transfercode_entrance))
        // With the safe call, no listener is set if tvSubmit is not in the layout.
        findViewById<TextView>(R.id.tvSubmit)?.setOnClickListener {
            submitTransferCode()
        }
    }

}
