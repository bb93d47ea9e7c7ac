/*
 * Collects the Wi-Fi name and password a camera should join, then passes them to
 * GenerateAndScanBarcodeActivity. The SSID is read from the phone's current connection at creation
 * and again on every connectivity broadcast, and each read reloads a password saved for that SSID
 * in preferences. The flag eyeToggleEnabled separates a restored masked password from one being
 * edited. While it is false, the eye shows a clear icon and any delete, typed character or eye tap
 * replaces the whole value. skipTextWatcher lets one programmatic restore pass the text watcher.
 * On submit the length and ASCII checks run, the password is saved if the user chose that, and the
 * flag and SSID are left in FirmwareCompat for the next restore.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserLanguageManager;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.feature.DeviceFeatureManager;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Config;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigWifiActivity extends CameraConnectionRootActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView wifiNameText;
    private TextView wifiHintView;
    private TextView requirementsView;
    private EditText passwordEdit;
    private TextView savePasswordView;
    private CheckBox passwordEyeCheck;
    /**
     * Forwarded to the next screen only when switchWifi is true.
     */
    private String showDid;
    /**
     * When true, back and navigation just finish, and this screen stays open underneath the scan
     * screen instead of finishing after it.
     */
    private boolean switchWifi;
    /**
     * Set just before a restored password is written into the field, so the watcher ignores that
     * change; the watcher's else branch clears it again.
     */
    private boolean skipTextWatcher = false;
    /**
     * False while the field holds a restored saved password; true once the user edits, clears or
     * has no saved password.
     */
    private boolean eyeToggleEnabled;

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        setContentView(R.layout.activity_config_wifi);
        setTitle(R.string.camera_ap_upgrade_download_finish_contect);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        showDid = getIntent().getStringExtra("show_did");
        switchWifi = getIntent().getBooleanExtra("switchWifi", false);
        wifiNameText = findViewById(R.id.edtWifiName);
        wifiHintView = findViewById(R.id.tvWiFiHint);
        requirementsView = findViewById(R.id.tvTipsWifiRequirementsOfCamera);
        (requirementsView).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        (requirementsView).setOnClickListener(this);
        passwordEdit = findViewById(R.id.edtWifiPassword);
        passwordEyeCheck = findViewById(com.dorvania.yicamera.yilife.R.id.cbPasswordEye);
        passwordEyeCheck.setOnCheckedChangeListener(this);
        savePasswordView = findViewById(R.id.tvSavePassword);
        (savePasswordView).setOnClickListener(this);
        wifiHintView.setOnClickListener(this);
        // A Wi-Fi 5G support value of 1 picks the alternate change-network hint; any other value
        // keeps the default text.
        if (DeviceFeatureManager.getInstance().getFeature(FirmwareCompat.productKey).getWifi5GSupport() == 1) {
            wifiHintView.setText(Html.fromHtml(getString(R.string.pairing_failed_changeNetwork2)));
        } else {
            wifiHintView.setText(Html.fromHtml(getString(R.string.pairing_failed_changeNetwork)));
        }
        findViewById(R.id.btnConfigWifi).setOnClickListener(this);
        // Returning false lets the key still reach the EditText after the listener has reacted to
        // it.
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AntsLog.d("ConfigWifiActivity", "onKey, keyCode:" + keyCode + ", event:" + event);
                // 已保存的密码按删除键时整体清空
                if (!eyeToggleEnabled) {
                    if ((keyCode == KeyEvent.KEYCODE_DEL)) {
                        // Switching to editing mode first means the setText below reaches the
                        // watcher's else branch rather than being taken as a typed replacement.
                        eyeToggleEnabled = true;
                        passwordEdit.setText("");
                        passwordEyeCheck.setChecked(false);
                        updatePasswordEyeIcon();
                    }
                }
                return false;
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 已保存的密码输入新字符时以新字符替换整个密码
                if (!skipTextWatcher && !eyeToggleEnabled) {
                    // Only a single inserted character counts as typing. For example, restored
                    // "secret" with the cursor at 6 and "a" typed gives s = "secreta", so
                    // charAt(6) is "a" and the field becomes just "a".
                    if (count == 1) {
                        String newInput = s.charAt(start) + "";
                        eyeToggleEnabled = true;
                        updatePasswordEyeIcon();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                passwordEdit.setText(newInput);
                                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                                passwordEyeCheck.setChecked(false);
                            }
                        });
                    }
                } else{
                    // Also runs on every ordinary edit in editing mode, leaving the flag false.
                    skipTextWatcher = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The receiver is registered before the first refresh, so later connectivity changes keep
        // the SSID current.
        checkWifiEnabled();
        registerNetworkReceiver();
        if (!RegionManager.isChina()) {
            UserLanguageManager.checkUserLanguage();
        }
        refreshWifiInfo();
        StatisticHelper.reportYiEventSuccess(this, YiEvent.PageConnectWifi);
        // DiagnosisWifiActivity finishes on any Config event, so opening this screen closes an
        // open diagnosis screen.
        EventBus.getInstance().post(new Config());
    }

    /**
     * Checks run in order and stop at the first failure: an empty SSID, then an empty password,
     * then non-ASCII characters. The value read here is not trimmed, unlike the length check in
     * onClick.
     */
    private void validateAndConnect() {
        String password = passwordEdit.getText().toString();
        final String wifiName = wifiNameText.getText().toString();
        if (TextUtils.isEmpty(wifiName)) {
            getHelper().showMessage(R.string.pairing_step_wifiConnect);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            // These two product keys refuse an empty password outright; others ask for
            // confirmation and then continue with "".
            if ("yunyi.camera.v1".equals(FirmwareCompat.productKey) || "yunyi.camera.mj1".equals(FirmwareCompat.productKey)) {
                getHelper().showMessage(R.string.pairing_step_wifiPassword01);
            } else {
                getHelper().showConfirmDialog(R.string.pairing_step_wifiNoPassword, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        goToBarcodeScan(wifiName, password);
                    }

                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {

                    }
                });
            }
        } else {
            // 要求WIFI密码只能是ASCII字符
            String regex = "^[\\x00-\\x7F]+$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(password);
            if (password.length() > 0 && !matcher.matches()) {
                getHelper().showMessage(R.string.pairing_failed_wifi3);
            } else {
                goToBarcodeScan(wifiName, password);
            }
        }
    }

    /**
     * Returns "" unless getWifiConnectState returns 1 (connected). A quoted SSID like "\"Home\"" becomes "Home"; a
     * bare "\"\"" is left as is.
     */
    private String loadCurrentWifiName() {
        WifiAdmin wifiAdmin = new WifiAdmin(this);
        String name = "";
        if (1 == wifiAdmin.getWifiConnectState(this)) {
            name = wifiAdmin.getSsid();
            if (name != null && name.startsWith("\"") && name.length() > 2) {
                name = name.substring(1, name.length() - 1);
            }
            // Re-applies the same 5G-dependent hint text as onCreate each time a connected network
            // is read.
            if (DeviceFeatureManager.getInstance().getFeature(FirmwareCompat.productKey).getWifi5GSupport() == 1) {
                wifiHintView.setText(Html.fromHtml(getString(R.string.pairing_failed_changeNetwork2)));
            } else {
                wifiHintView.setText(Html.fromHtml(getString(R.string.pairing_failed_changeNetwork)));
            }
        }
        return name;
    }

    private void restoreSavedPassword(String wifiName) {
        // Passwords are keyed per SSID, e.g. "WIFI_NAME_PWD_Home". goToBarcodeScan stores "" when
        // saving is off, so this branch then behaves as if nothing was saved.
        String pwd = PreferenceManager.getInstance().getString("WIFI_NAME_PWD_" + wifiName);
        if (!TextUtils.isEmpty(pwd)) {
            // Starts in editing mode only when the previous submit was made in editing mode for
            // this same SSID.
            if(FirmwareCompat.enabled && !TextUtils.isEmpty(wifiName) && wifiName.equals(FirmwareCompat.lastCheckedVersion)){
                eyeToggleEnabled = true;
            }else{
                eyeToggleEnabled = false;
            }
            skipTextWatcher = true;
            passwordEdit.setText(pwd);
        } else {
            eyeToggleEnabled = true;
            passwordEdit.setText("");
        }
        // The listener is detached while unchecking, because onCheckedChanged would otherwise wipe
        // the just-restored password.
        passwordEyeCheck.setOnCheckedChangeListener(null);
        passwordEyeCheck.setChecked(false);
        passwordEyeCheck.setOnCheckedChangeListener(this);
        updatePasswordEyeIcon();
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        // Defaults to true, so the save toggle starts selected until the user turns it off.
        if (PreferenceManager.getInstance().getBoolean("WIFI_PWD_IS_SAVED", true)) {
            savePasswordView.setSelected(true);
        } else {
            savePasswordView.setSelected(false);
        }
    }

    /**
     * With no connected SSID, both fields are cleared and the field is put into editing mode with
     * nothing to protect.
     */
    private void refreshWifiInfo() {
        String wifiName = loadCurrentWifiName();
        if (!TextUtils.isEmpty(wifiName)) {
            wifiNameText.setText(wifiName);
            restoreSavedPassword(wifiName);
        } else {
            eyeToggleEnabled = true;
            wifiNameText.setText("");
            passwordEdit.setText("");
            updatePasswordEyeIcon();
        }
    }

    /**
     * Only warns. The dialog button opens the system Wi-Fi settings, and the page stays usable
     * either way.
     */
    private void checkWifiEnabled() {
        if (!getHelper().isWifiEnabled()) {
            getHelper().showSingleButtonDialog(R.string.pairing_step_wifi01, R.string.ok, new OnDialogButtonClickListener() {

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }
            });
        }
    }

    /**
     * Each connectivity change re-reads the SSID and resets the password field to the saved value,
     * discarding any unsaved typing.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            AntsLog.d("ConfigWifiActivity", "onReceive network change");
            refreshWifiInfo();
        }
    };


    private void registerNetworkReceiver() {
        AntsLog.d("ConfigWifiActivity", "register mNetworkConnectChangeReceiver.");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(1000);
        registerReceiver(networkChangeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver is tied to this activity's
        // lifetime.
        unregisterNetworkReceiver();
    }

    private void unregisterNetworkReceiver() {
        AntsLog.d("ConfigWifiActivity", "unregister mNetworkConnectChangeReceiver.");
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onNavigationIconClick(View v) {
        if (switchWifi) {
            finish();
        } else {
            super.onNavigationIconClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (switchWifi) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfigWifi:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageConnectWifi_Connect);
                // The trimmed length decides here. For example, 64 characters shows a dialog whose
                // buttons only dismiss it, while 63 continues to validateAndConnect.
                String password = passwordEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(password) && password.length() >= 64) {
                    getHelper().showSingleButtonDialog(R.string.pairing_hint_wifi_length, R.string.ok, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {

                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {

                        }
                    });
                } else {
                    validateAndConnect();
                }
                break;
            case R.id.tvTipsWifiRequirementsOfCamera:
                // China is checked first, then isEurope, isKorea, isTaiwan and isSea in that
                // order, with a default page for any other region.
                if (RegionManager.isChina()) {
                    WebViewActivity.launch(this, "", "http://www.vendor.example/home_faq//result/luyouqishezhi");
                } else {
                    if (RegionManager.isEurope()) {
                        WebViewActivity.launch(this, "", "http://faq.eu.vendor.example/result/buildwifi?lang=en");
                    } else if (RegionManager.isKorea()) {
                        WebViewActivity.launch(this, "", "http://faq.vendor-tw.example/page/route_setting?lang=kr");
                    } else if (RegionManager.isTaiwan()) {
                        WebViewActivity.launch(this, "", "http://faq.vendor-tw.example/page/route_setting?lang=tw");
                    } else if (RegionManager.isSea()) {
                        WebViewActivity.launch(this, "", "http://faq.vendor-tw.example/result/yizhihc?lang=en");
                    } else {
                        WebViewActivity.launch(this, "", "http://faq.us.vendor.example/result/buildwifi?lang=en");
                    }
                }
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageConnectWifi_RequirementsForWiFi);
                break;
            case R.id.tvWiFiHint:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.tvSavePassword:
                // Flips the save choice and persists it. restoreSavedPassword reads it back, and
                // goToBarcodeScan uses the current selection.
                boolean isSave = !this.savePasswordView.isSelected();
                this.savePasswordView.setSelected(isSave);
                PreferenceManager.getInstance().putBoolean("WIFI_PWD_IS_SAVED", isSave);
                break;
            default:
                break;
        }
    }

    /**
     * There are three states: editing with the eye open shows plain text; editing with it closed
     * masks the text; a restored password is always masked and shows the clear icon.
     */
    private void updatePasswordEyeIcon(){
        boolean open = passwordEyeCheck.isChecked();
        if (eyeToggleEnabled) {
            if (open) {
                // 显示
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordEyeCheck.setButtonDrawable(R.drawable.ic_eye_on);
            } else {
                // 隐藏
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEyeCheck.setButtonDrawable(R.drawable.ic_eye_close);
            }
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEyeCheck.setButtonDrawable(R.drawable.ic_clear);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The first tap on a restored password wipes it and enters editing mode, and the tap
        // itself still sets the visibility.
        if(!eyeToggleEnabled){
            eyeToggleEnabled = true;
            passwordEdit.setText("");
        }
        updatePasswordEyeIcon();
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_CONFIG_WIFI);
    }

    private void goToBarcodeScan(String wifiName, String password) {
        // Only the stored copy depends on the save toggle; the next screen always receives the
        // real password.
        String wifiPassword = savePasswordView.isSelected() ? password : "";
        PreferenceManager.getInstance().putString("WIFI_NAME_PWD_" + wifiName, wifiPassword);
        Intent intent = new Intent(ConfigWifiActivity.this, GenerateAndScanBarcodeActivity.class);
        intent.putExtra("wifiName", wifiName);
        intent.putExtra("wifiPassword", password);
        if (switchWifi) {
            intent.putExtra("switchWifi", switchWifi);
            intent.putExtra("show_did", showDid);
        }
        // restoreSavedPassword compares these two values on the next visit to decide the starting
        // mode.
        FirmwareCompat.enabled = eyeToggleEnabled;
        FirmwareCompat.lastCheckedVersion = wifiName;
        startActivity(intent);
        // In switchWifi mode this screen stays open so the user can come back to it.
        if (!switchWifi) {
            finish();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatisticHelper.reportYiEventDuration(this, YiEvent.PageConnectToWifiPVTime, pageDuration);
    }
}
