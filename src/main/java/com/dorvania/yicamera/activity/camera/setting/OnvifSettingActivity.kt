/*
 * Lets the user view and change a camera's ONVIF state, account and password. On create the device
 * is looked up by the "uid" extra, then loadConfig fetches the current OnvifInfo from the client
 * chosen by isUsingThirdPartyServer and fills the switch and fields. The switch shows or hides the
 * password row, and a text watcher keeps the password to ASCII letters and digits. Leaving through
 * back or the navigation icon runs checkInput first; if that passes, the page closes and
 * saveConfig uploads only changed values, queueing a device sync on success.
 */
package com.dorvania.yicamera.activity.camera.setting

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.OnvifInfo
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.view.LabelLayout
import com.syvolin.base.view.zjSwitch
import com.syvolin.log.AntsLog
import java.util.regex.Pattern

class OnvifSettingActivity : SimpleBarRootActivity(), zjSwitch.OnSwitchChangedListener, CompoundButton.OnCheckedChangeListener {
    private lateinit var stateSwitch: zjSwitch
    /**
     * Matches any character that is not an ASCII letter or digit; the password watcher deletes
     * every match.
     */
    private var invalidCharRegex = "[^ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789]"
    private var invalidCharPattern: Pattern = Pattern.compile(invalidCharRegex)
    private var uid: String? = ""
    private lateinit var deviceInfo: DeviceInfo
    /**
     * Holds the last loaded values; it keeps its defaults if loading fails, and saveConfig
     * compares against it and then changes it in place.
     */
    private var config = OnvifInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onvif_setting)
        setTitle(R.string.onvif)
        stateSwitch = findViewById<LabelLayout>(R.id.llState).indicatorView as zjSwitch
        stateSwitch.setOnSwitchChangedListener(this)
        findViewById<CheckBox>(R.id.cbPasswordEye).setOnCheckedChangeListener(this)
        uid = intent.getStringExtra("uid")
        // Requires a "uid" extra naming a known device. Otherwise the page closes.
        deviceInfo = DeviceManager.getInstance().getDeviceByUid(uid) ?: run { finish(); return }
        loadConfig()

        findViewById<EditText>(R.id.etPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // 密码只保留字母和数字
            override fun afterTextChanged(editable: Editable?) {
                // Example: "ab-c 1" loses "-" and the space to become "abc1", which differs, so
                // the field is rewritten with the cursor at its end. The rewrite fires this
                // watcher again, but the cleaned text then matches and nothing is set, so it does
                // not loop.
                val input = findViewById<EditText>(R.id.etPassword).text.toString().trim()
                val matcher = getInvalidCharPattern().matcher(input)
                val tmp = matcher.replaceAll("").trim()
                if (tmp != input) {
                    findViewById<EditText>(R.id.etPassword).setText(tmp)
                    findViewById<EditText>(R.id.etPassword).setSelection(tmp.length)
                }
            }
        })
    }

    fun getInvalidCharPattern(): Pattern {
        return invalidCharPattern
    }

    private fun checkInput(): Boolean {
        // Checks run only when ONVIF is on; with the switch off any text passes. When on, the
        // account must be non-empty and the password exactly 8 characters, so "abc1" shows
        // password_tip.
        if (stateSwitch.isChecked()) {
            val username = findViewById<EditText>(R.id.etAccount).text.toString()
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            if (TextUtils.isEmpty(username)) {
                helper.showToast(R.string.username_tip)
                return false
            }
            if (TextUtils.isEmpty(password) || password.length != 8) {
                helper.showToast(R.string.password_tip)
                return false
            }
        }
        return true
    }

    override fun onNavigationIconClick(view: View?) {
        // Leaving is blocked while the input is invalid; the toast from checkInput tells the user
        // why.
        if (checkInput()) {
            super.onNavigationIconClick(view)
            saveConfig()
        }
    }

    override fun onBackPressed() {
        if (checkInput()) {
            super.onBackPressed()
            saveConfig()
        }
    }

    override fun onSwitchChanged(switchButton: zjSwitch?, chd: Boolean) {
        if (chd) {
            findViewById<View>(R.id.llPassword).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llPassword).visibility = View.GONE
        }
    }

    /**
     * Both branches set the field's input type, copy tvPasswordInput's typeface back so the font
     * stays the same across types, move the cursor to the end and swap the eye icon.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            findViewById<EditText>(R.id.etPassword).inputType = 0x00000091
            findViewById<EditText>(R.id.etPassword).typeface = findViewById<TextView>(R.id.tvPasswordInput).typeface
            findViewById<EditText>(R.id.etPassword).setSelection(findViewById<EditText>(R.id.etPassword).text.length)
            findViewById<CheckBox>(R.id.cbPasswordEye).setButtonDrawable(R.drawable.ic_password_see)
        } else {
            findViewById<EditText>(R.id.etPassword).inputType = 0x00000081
            findViewById<EditText>(R.id.etPassword).typeface = findViewById<TextView>(R.id.tvPasswordInput).typeface
            findViewById<EditText>(R.id.etPassword).setSelection(findViewById<EditText>(R.id.etPassword).text.length)
            findViewById<CheckBox>(R.id.cbPasswordEye).setButtonDrawable(R.drawable.ic_password_hide)
        }
    }

    private fun loadConfig() {
        showLoading()
        // The request uses the device uid and the current user's id; failure leaves config and the
        // fields as they were.
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer).getTokenInfo(deviceInfo.uid, UserManager.getInstance().userInfo.getUserId(), object : Callback2<OnvifInfo>() {
            override fun onFailure(code: Int, bundle: Bundle?) {
                dismissLoading()
                helper.showToast(R.string.network_failed_request)
            }

            override fun onSuccess(code: Int, onvifInfo: OnvifInfo) {
                dismissLoading()
                config = onvifInfo
                stateSwitch.setChecked(config.state == 1)
                // onSwitchChanged is called directly so the password row's visibility follows the
                // loaded state.
                onSwitchChanged(stateSwitch, stateSwitch.isChecked())
                findViewById<EditText>(R.id.etAccount).setText(config.onvifAccount)
                // Setting the text runs the password watcher, so a stored password with other
                // characters is shown stripped, and saveConfig then treats it as changed.
                findViewById<EditText>(R.id.etPassword).setText(config.onvifPassword)
            }
        })
    }

    private fun saveConfig() {
        val newState = if (stateSwitch.isChecked()) 1 else 0
        val newAccount = findViewById<EditText>(R.id.etAccount).text.toString()
        val newPassword = findViewById<EditText>(R.id.etPassword).text.toString()
        // If the state and both fields equal the last loaded values, no request is sent.
        if ((newState == config.state) && (newAccount == config.onvifAccount) && (newPassword == config.onvifPassword)) {
            AntsLog.D("nothing changed, ignore")
            return
        }
        config.state = newState
        // Turning ONVIF off updates only the state; the old account and password stay in config
        // and are sent with state 0.
        if (stateSwitch.isChecked()) {
            config.onvifAccount = newAccount
            config.onvifPassword = newPassword
        }
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer).updateSetting(deviceInfo.uid, UserManager.getInstance().userInfo.getUserId(), config, object : Callback2<Boolean?>() {
            override fun onFailure(code: Int, bundle: Bundle?) {
                helper.showToast(R.string.network_failed_request)
            }

            override fun onSuccess(code: Int, ret: Boolean?) {
                // After a successful update the device is queued for a sync in DeviceManager.
                DeviceManager.getInstance().queueSyncDevice(uid)
            }
        })
    }
}
