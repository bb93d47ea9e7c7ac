/*
 * Lets the user enter or edit a street address for E911 and saves it through E911Repository.
 * onCreate injects dependencies, limits each input field by its UTF-8 byte length, and fills the
 * fields from an AddressInfo passed in the intent. The map icon opens SelectLocationActivity, and
 * onActivityResult copies the picked location into the fields. The save button runs saveAddress,
 * which copies the field text into the shared addressInfo, checks it and reports statistics. It
 * then updates the address when its addressId is nonzero and adds it otherwise, and after success
 * posts a RetryState or opens SelectDeviceActivity.
 */
package com.syvolin.cloud.e911.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.method.ReplacementTransformationMethod
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route
import com.uber.autodispose.AutoDispose
import com.syvolin.base.EventBus
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.HttpObserver
import com.syvolin.cloud.e911.E911Initializer
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.api.E911Repository
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.e911.model.RetryState

import javax.inject.Inject

import kotlinx.android.synthetic.main.cl_activity_enter_address.*

@Route(path = "/e911/enterAddress")
class EnterAddressActivity : SimpleBarRootActivity() {

    // Request code passed to startActivityForResult for the location picker; onActivityResult only
    // applies a result that carries this same code.
    private val mapRequestCode = 9001

    @Inject
    lateinit var e911Service: E911Repository

    // Address being edited, shared by onCreate, onActivityResult, fillFields and saveAddress. It
    // stays null until an intent extra, a map result or a save creates it; an addressId of 0 marks
    // an address not yet stored on the server, and saveAddress uses that to choose between add and
    // update.
    private var addressInfo: AddressInfo? = null

    // Builds and reports the e911 statistics events in onCreate and saveAddress.
    @Inject
    lateinit var yiStatistic: DeviceBuilder

    @Inject
    lateinit var deviceManager: DeviceManager

    // Runs on the save button. The checks run in a fixed order, so the first failing one decides
    // the toast: a zip of "9410" shows zip_tip even when line1 is empty. All field values are
    // written into addressInfo before any check, so they stay there if a check returns early.
    private fun saveAddress() {
        if (addressInfo == null) {
            addressInfo = AddressInfo()
        }
        // New addresses are refused once more than five are known, that is with six or more; an
        // address that already has a nonzero addressId can still be edited.
        if (E911Manager.instance.allAddressInfo.size > 5) {
            if (addressInfo!!.addressId == 0) {
                helper.showToast(R.string.add_address_tip)
                return
            }
        }
        // Keeps the previous line2 so that a change to it can be reported below.
        val fmName:String? = addressInfo!!.line2
        addressInfo!!.line1 = etAddress1.editableText.toString().trim()
        addressInfo!!.line2 = etAddress2.editableText.toString().trim()
        addressInfo!!.zip = etZip.editableText.toString().trim()
        addressInfo!!.city = etCity.editableText.toString().trim()
        // The state field only displays uppercase, so the stored text is uppercased here: typed
        // "ca" becomes "CA".
        addressInfo!!.state = etState.editableText.toString().trim().toUpperCase() //去掉多余空格

        // The zip must be exactly five characters; the watcher already stops input above five
        // bytes, so this mostly catches shorter entries.
        if (addressInfo!!.zip.length != 5) {
            helper.showToast(R.string.zip_tip)
            return
        }
        if (TextUtils.isEmpty(addressInfo!!.line1)
            || TextUtils.isEmpty(addressInfo!!.city)
            || TextUtils.isEmpty(addressInfo!!.state)
        ) {
            helper.showToast(R.string.input_fill_tip)
            return
        }
        // This is checked after the empty checks, so a one-letter state such as "C" gets
        // state_tip.
        if (addressInfo!!.state.length != 2) {
            helper.showToast(R.string.state_tip)
            return
        }
        showLoading()
        // Reported only when line2 differs from its value before this save, for example null
        // before and "Apt 2" now.
        if (fmName != addressInfo!!.line2) {
            yiStatistic.build(this)
                .setEvent("e911_edit_address")
                .addParam("action", "input_line_two")
                .report()
        }
        yiStatistic.build(this)
            .setEvent("e911_edit_address")
            .addParam("action", "next_or_complete")
            .report()
        if (0 != addressInfo!!.addressId) { //编辑操作
            // The subscription is bound to scopeProvider through AutoDispose, so it is disposed
            // when that scope ends; on success a RetryState without arguments is posted before the
            // screen closes.
            e911Service.updateAddress(addressInfo!!)
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object :
                    HttpObserver<String>() {
                    override fun onSuccess(t: String) {
                        AppLogger.debug("location saved $t")
                        dismissLoading()
                        EventBus.getInstance().post(RetryState())
                        finish()
                    }

                    // Loading is dismissed and the screen stays open with the entered values, so
                    // the user can press save again.
                    override fun onFailure(e: OkHttpException?) {
                        AppLogger.debug("location saved failed $e")
                        dismissLoading()
                        helper.showToast(R.string.network_failed_request)
                    }
                })
        } else {
            e911Service.addAddress(addressInfo!!)
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : HttpObserver<AddressInfo>() {
                    override fun onSuccess(t: AddressInfo) {
                        AppLogger.debug("location added $t")
                        dismissLoading()
                        finish()
                        // The server-assigned id is copied back so the address counts as saved for
                        // the steps below.
                        addressInfo?.addressId = t.addressId
                        // With NEW_PAYMENT the address is also added to E911Manager's list and its
                        // id goes to SelectDeviceActivity under the GOOGLE_ADDRESS key; otherwise
                        // the id is sent through RetryState(true, id).
                        if (intent.getBooleanExtra("NEW_PAYMENT", false)) {
                            E911Manager.instance.addAddressInfo(addressInfo!!)
                            startActivity(Intent(this@EnterAddressActivity, SelectDeviceActivity::class.java).apply {
                                putExtra("GOOGLE_ADDRESS", addressInfo?.addressId!!)
                            })
                        } else {
                            EventBus.getInstance().post(RetryState(true, addressInfo?.addressId!!))
                        }
                    }

                    override fun onFailure(e: OkHttpException?) {
                        AppLogger.debug("location added failed $e")
                        dismissLoading()
                        helper.showToast(R.string.network_failed_request)
                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the @Inject fields are set before the base
        // class or any later call uses them.
        E911Initializer.e911Component.injectEnterAddress(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cl_activity_enter_address)
        setTitle(R.string.activity_title_enter_address)
        // The activity itself handles both clicks in onClick.
        ivGoogleMap.setOnClickListener(this)
        tvSaveAddress.setOnClickListener(this)

        // Each watcher cuts the input down to a maximum number of UTF-8 bytes
        etCity.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The watcher removes itself first, because setText below changes the text again
                // and would otherwise call afterTextChanged again without end.
                etCity.removeTextChangedListener(this)
                if (!TextUtils.isEmpty(etCity.text)) {
                    // Deletes the last character until the UTF-8 encoding fits in 100 bytes; a
                    // non-ASCII character such as é counts as two bytes, so fewer such characters
                    // fit.
                    while (s.toString().toByteArray().size > 100) {
                        s?.delete(s.length - 1, s.length)
                    }
                }
                etCity.setText(s)
                etCity.setSelection(s!!.length)//光标置后
                etCity.addTextChangedListener(this)
            }
        })

        etAddress1.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                etAddress1.removeTextChangedListener(this)
                if (!TextUtils.isEmpty(etAddress1.text)) {
                    // Same trimming, with a 250-byte limit for the first address line.
                    while (s.toString().toByteArray().size > 250) {
                        s?.delete(s.length - 1, s.length)
                    }
                }
                etAddress1.setText(s)
                etAddress1.setSelection(s!!.length)//光标置后
                etAddress1.addTextChangedListener(this)
            }
        })

        etAddress2.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                etAddress2.removeTextChangedListener(this)
                if (!TextUtils.isEmpty(etAddress2.text)) {
                    // Same 250-byte limit for the second address line.
                    while (s.toString().toByteArray().size > 250) {
                        s?.delete(s.length - 1, s.length)
                    }
                }
                etAddress2.setText(s)
                etAddress2.setSelection(s!!.length)//光标置后
                etAddress2.addTextChangedListener(this)
            }
        })

        etZip.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                etZip.removeTextChangedListener(this)
                if (!TextUtils.isEmpty(etZip.text)) {
                    // Five bytes: pasting "123456" drops the 6 and leaves "12345".
                    while (s.toString().toByteArray().size > 5) {
                        s?.delete(s.length - 1, s.length)
                    }
                }
                etZip.setText(s)
                etZip.setSelection(s!!.length)//光标置后
                etZip.addTextChangedListener(this)
            }
        })
        // Uppercase is shown on screen only; the Editable keeps the case as typed, which is why
        // saveAddress uppercases the state.
        etState.transformationMethod = UpperCaseTransformationMethod()

        etState.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                etState.removeTextChangedListener(this)
                if (!TextUtils.isEmpty(etState.text)) {
                    // Two bytes hold a two-letter state code.
                    while (s.toString().toByteArray().size > 2) {
                        s?.delete(s.length - 1, s.length)
                    }
                }
                etState.setText(s)
                etState.setSelection(s!!.length)//光标置后
                etState.addTextChangedListener(this)
            }
        })

        // An AddressInfo passed under GOOGLE_ADDRESS becomes the edited address with its
        // addressId, so a later save takes the update path when that id is nonzero.
        if (intent.hasExtra("GOOGLE_ADDRESS")) {
            addressInfo = intent.getSerializableExtra("GOOGLE_ADDRESS") as AddressInfo
        }
        // Runs after the watchers are attached, so the prefilled text is cut to the same byte
        // limits.
        fillFields()
        // NEED_UPDATE only changes the button label; the add-address event is reported only when
        // that extra is absent.
        if (intent.getBooleanExtra("NEED_UPDATE", false)) {
            tvSaveAddress.setText(R.string.account_save)
        } else {
            yiStatistic.build(this).setEvent("e911_add_address").report()
        }
    }

    // A null addressInfo leaves every field empty.
    private fun fillFields() {
        etAddress1.setText(addressInfo?.line1)
        etAddress2.setText(addressInfo?.line2)
        etCity.setText(addressInfo?.city)
        etState.setText(addressInfo?.state)
        etZip.setText(addressInfo?.zip)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (mapRequestCode == requestCode
            && Activity.RESULT_OK == resultCode
        ) {
            // A RESULT_OK result is expected to carry an AddressInfo in the data intent.
            val addressInfo = data!!.getSerializableExtra("GOOGLE_ADDRESS") as AddressInfo
            if (this.addressInfo == null) {
                this.addressInfo = AddressInfo()
            }
            // Only line1, zip, state and city are copied, so a line2 already entered and the
            // addressId are kept after picking a location on the map.
            this.addressInfo!!.line1 = addressInfo.line1
            this.addressInfo!!.zip = addressInfo.zip
            this.addressInfo!!.state = addressInfo.state
            this.addressInfo!!.city = addressInfo.city
            fillFields()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivGoogleMap -> {
                startActivityForResult(
                    Intent(this, SelectLocationActivity::class.java),
                    mapRequestCode
                )
            }
            R.id.tvSaveAddress -> {
                saveAddress()
            }
        }
    }

    // Shows lowercase letters as uppercase
    inner class UpperCaseTransformationMethod : ReplacementTransformationMethod() {
        /**
         * ReplacementTransformationMethod replaces each character of getOriginal with the one at
         * the same index in getReplacement, so both arrays must keep the same length and order.
         */
        override fun getOriginal(): CharArray {
            return charArrayOf(
                'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
                'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                'w', 'x', 'y', 'z'
            )
        }

        override fun getReplacement(): CharArray {
            return charArrayOf(
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
                'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
                'W', 'X', 'Y', 'Z'
            )
        }
    }
}
