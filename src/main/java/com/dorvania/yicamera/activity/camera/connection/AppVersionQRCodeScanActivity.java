/*
 * Scans a camera's QR code with a ZXing scanner view and decides whether pairing can continue,
 * based on the 20-character code, the app's region and the user. A code of any other length shows
 * an invalid-code dialog that restarts the camera. When launched with INTENT_FROM 1, the code only
 * sets the country and the activity returns RESULT_OK. Otherwise handleScannedCode sets resultType
 * and errorMessage and reports the outcome. It then either shows a dialog whose right button acts
 * on resultType or, for results 0 and 6, passes the code to handleDeviceModel to open the next
 * screen. Flash, autofocus and scan formats are kept across recreation in the saved-instance
 * bundle.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.activity.n10.bind.GatewayBindTutorialActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.bean.gson.LocaleInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.kami_h5.KamiH5Activity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Registered with ARouter under this path so it can be opened by route string.
 */
@Route(path = "/app/scan/code")
public class AppVersionQRCodeScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    private boolean flashOn;
    private boolean autoFocusOn;
    /**
     * Holds indices into ZXingScannerView.ALL_FORMATS, not format values. When this is null or
     * empty, setScanFormats fills it with every index.
     */
    private ArrayList<Integer> selectedFormats;
    private Intent launchIntent;
    private String errorMessage;
    /**
     * Outcome code chosen in handleScannedCode. Codes 0 and 6 go on to handleDeviceModel, the
     * others show a dialog, and reportScanResult maps each code to success or a failure reason.
     */
    private int resultType;
    /**
     * Value of the INTENT_FROM extra meaning the scan came from login, where the code only picks
     * the country.
     */
    private static final int LOCALE_FROM_LOGIN = 1;
    /**
     * Read from the INTENT_FROM extra and 0 when absent. Value 1 takes the login path in
     * handleResult. Value 2 makes n20/n30 codes open the bind page in handleDeviceModel instead of
     * returning the device.
     */
    private int fromSource = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        launchIntent = getIntent();
        if (launchIntent != null) {
            fromSource = launchIntent.getIntExtra("INTENT_FROM", 0);
        }

        // After recreation the saved autofocus and format choices come back. A fresh start uses
        // flash off, autofocus on and all formats.
        if (bundle != null) {
            flashOn = bundle.getBoolean("FLASH_STATE", false);
            autoFocusOn = bundle.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = bundle.getIntegerArrayList("SELECTED_FORMATS");
        } else {
            flashOn = false;
            autoFocusOn = true;
            selectedFormats = null;
        }

        // Keeps the display awake while the camera preview is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_connection_app_qrcode_scan);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scannerView = findViewById(R.id.scannerView);
        // Formats are set before onResume starts the camera. On a fresh start this call also fills
        // selectedFormats with every index.
        setScanFormats();
        // Registering this activity makes handleResult receive each decoded code.
        scannerView.setResultHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in front. onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        restartScanner();
    }

    /**
     * Called from onResume and from dialog buttons, so scanning resumes after a result has been
     * handled. Autofocus is reapplied from the flag on every start.
     */
    private void restartScanner(){
        scannerView.startCamera();
        scannerView.setAutoFocus(autoFocusOn);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Written under the same keys onCreate reads back.
        state.putBoolean("FLASH_STATE", flashOn);
        state.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        state.putIntegerArrayList("SELECTED_FORMATS", selectedFormats);
    }

    @Override
    public void handleResult(Result rawResult) {
        String codeId = rawResult.getText();
        // An empty decode is ignored, and the camera is not restarted here.
        if (TextUtils.isEmpty(codeId)) {
            return;
        }
        // Only 20-character codes are treated as device codes. For example, a 19-character code
        // shows the invalid-QR dialog, whose OK button restarts the scanner.
        if (codeId.length() != 20) {
            getHelper().showMessageDialog(R.string.system_invalidQRCode, R.string.ok, new OnDialogButtonClickListener() {
                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    restartScanner();
                }

                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {}
            });
        } else {
            // From login the code only sets the country, and no pairing checks or reports run.
            if (fromSource == LOCALE_FROM_LOGIN) {
                applyLocaleAndFinish(codeId);
            } else {
                handleScannedCode(codeId);
            }
        }
    }

    private void applyLocaleAndFinish(String codeId) {
        applyLocaleFromCode(codeId);
        // Returns RESULT_OK with an empty intent once the country has been applied.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void applyLocaleFromCode(String codeId) {
        // characters 2-3 of the code hold the country code
        String country = codeId.substring(2, 4);
        // A code carrying S1 selects the same locale as ID.
        if ("S1".equals(country)) {
            country = "ID";
        }
        // The first LocaleInfo whose code matches is applied. When none matches, the country stays
        // unchanged.
        for (LocaleInfo localeInfo : RegionManager.countries) {
            if (localeInfo.code.equals(country)) {
                RegionManager.changeCountry(localeInfo);
                break;
            }
        }
    }

    /**
     * Classifies a 20-character code into resultType, errorMessage, a dialog title and a
     * right-button label, then reports and acts on it. In China the choice rests on supported
     * country, user type and model. Elsewhere it rests on a leading "A", supported country and
     * region match.
     */
    private void handleScannedCode(String codeId) {
        String deviceModel = DeviceInfo.parseProductType(codeId);
        boolean isSupportedCountry = isSupportedCountry(codeId);
        // Called for every code because it may also set errorMessage, which the result-5 branch
        // relies on.
        boolean isRegionMatched = checkCountryRegion(codeId);
        int titleRes = R.string.pairing_failed_deviceApp1;
        // These are the default title and right-button label. Setting gotoUrl to 0 later makes the
        // button read OK.
        int gotoUrl = R.string.system_appDownload;

        if (RegionManager.isChina()) {
            // In China, a code from a supported overseas country gives result 3, whose dialog
            // opens the international app's store page.
            if (isSupportedCountry){
                resultType = 3;
                errorMessage = getString(R.string.pairing_failed_deviceApp2);
            }else {
                // A user of type 1 continues to binding (result 0) whatever the model. Other users
                // get result 2 for the two listed models and continue for the rest.
                if (UserManager.getInstance().getUserInfo().getUserType().equals("1")) {
                    errorMessage = getString(R.string.pairing_failed_deviceApp4);
                    resultType = 0;
                    titleRes = R.string.pairing_step_deviceMatch;
                    gotoUrl = 0;
                } else {
                    switch (deviceModel) {
                        case "yunyi.camera.v1":
                            errorMessage = getString(R.string.pairing_failed_mi);
                            resultType = 2;
                            titleRes = R.string.pairing_failed_deviceCollect;
                            gotoUrl = 0;
                            break;
                        case "yunyi.camera.mj1":
                            errorMessage = getString(R.string.paring_connect_app_version_scan_device_choose_m10_yi);
                            resultType = 2;
                            titleRes = R.string.pairing_failed_deviceCollect;
                            gotoUrl = 0;
                            break;
                        default:
                            errorMessage = getString(R.string.pairing_failed_deviceApp4);
                            resultType = 0;
                            titleRes = R.string.pairing_step_deviceMatch;
                            gotoUrl = 0;
                            break;
                    }
                }
            }
        } else {
            // Outside China, a code starting with "A" gets result 7, whose dialog opens another
            // app's store page.
            if (codeId.startsWith("A")) {
                resultType = 7;
                errorMessage = getString(R.string.connect_app_version_scan_device_app_is_iot_device_prompt);
            } else {
                // A supported country whose region matches the app succeeds here. A supported
                // country in another region gets the login-region dialog. Anything else gets the
                // region dialog, which opens a store page.
                if (isSupportedCountry && isRegionMatched) {
                    resultType = 6;
                    titleRes = R.string.pairing_step_deviceCollect;
                    errorMessage = getString(R.string.paring_connect_app_version_scan_device_choose_success_international_prompt);
                    gotoUrl = 0;
                } else if (isSupportedCountry) {
                    // errorMessage was already set by checkCountryRegion.
                    resultType = 5;
                    gotoUrl = 0;
                } else {
                    resultType = 4;
                    errorMessage = getString(R.string.pairing_failed_deviceApp3);
                }
            }
        }
        // Reported before any dialog or navigation, using the resultType just set.
        reportScanResult();
        // The left button restarts the scanner. The right button acts on the resultType field as
        // it stands when tapped.
        OnDialogButtonClickListener listener = new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                restartScanner();
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                if (resultType == 1) {
                    toActivity(CameraTypeSelectActivity.class);
                    finish();
                } else if (resultType == 2) {
                    finish();
                } else if (resultType == 3) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorvania.yicamera.international"));
                    startActivity(intent);
                } else if (resultType == 4) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://app.mi.com/details?id=com.dorvania.yicamera"));
                    startActivity(intent);
                } else if (resultType == 5) {
                    // For result 5, logs out, switches to the code's country and opens
                    // international login. NEW_TASK with CLEAR_TASK removes every screen of the
                    // old session from the back stack.
                    UserManager.getInstance().logout(getApplicationContext());
                    applyLocaleFromCode(codeId);
                    Intent intent = new Intent(AppVersionQRCodeScanActivity.this,
                            LoginPlatformInternationalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (resultType == 7) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.yunyi.smartcamera"));
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        };
        int type = resultType;
        // Results 0 and 6 skip the dialog and go straight to handleDeviceModel. Result 2 gets a
        // one-button dialog, and the rest get a cancel/confirm dialog.
        if (type != 6 && type != 0) {
            if (type == 2) {
                getHelper().showTitledMessageDialog(getString(titleRes), errorMessage, 0, getString(R.string.ok), false, listener);
            } else {
                // When gotoUrl is 0 the confirm button reads OK, as for result 5. Otherwise it
                // keeps the download label, as for results 3, 4 and 7.
                getHelper().showConfirmDialog(getString(titleRes), errorMessage, getString(R.string.cancel),
                        getString(gotoUrl == 0 ? R.string.ok : gotoUrl), false, listener);
            }
        } else {
            handleDeviceModel(codeId);
        }
    }

    private boolean isSupportedCountry(String codeId) {
        // Returns true when the two characters at positions 2-3 appear in this comma-separated
        // list, for example "US" or "S1".
        return "TW,KR,KP,US,IL,PL,RU,NL,CZ,EU,PH,ID,S1,JP".contains(codeId.substring(2, 4));
    }

    /**
     * Returns true when the code's country belongs to the region the app is set to. Otherwise it
     * sets errorMessage to the region-mismatch text and returns false. For example, a US code
     * outside the USA region fills both placeholders with entry 0. A country outside every group
     * returns false and leaves errorMessage unchanged.
     */
    private boolean checkCountryRegion(String codeId){
        String country = codeId.substring(2,4);
        // The indices used below are 0 for US, 1 for IL, 4 for other European codes, 3 for TW, 2
        // for KR/KP, 6 for JP, and 5 for PH, ID and S1.
        String[] countrys = getResources().getStringArray(R.array.login_country_name);
        if (country.equals("US")){
            if (RegionManager.isUsa()){
                return true;
            }else {
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[0], countrys[0]);
            }

        }else if (country.equals("IL") || country.equals("EU") || country.equals("PL") || country.equals("RU") || country.equals("NL") || country.equals("CZ")){
            if (RegionManager.isEurope()){
                return true;
            }else if (country.equals("IL")){
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[1], countrys[1]);
            }else {
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[4], countrys[4]);
            }
        }else if (country.equals("TW") || country.equals("KR") || country.equals("KP") || country.equals("PH") || country.equals("ID") || country.equals("S1") || country.equals("JP")){
            // Any of these four regions accepts any code in this group. For example, a JP code
            // passes while the app is set to Korea.
            if (RegionManager.isTaiwan() || RegionManager.isKorea() || RegionManager.isSea() || RegionManager.isJapan()){
                return true;
            }else if (country.equals("TW")){
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[3], countrys[3]);
            }else if (country.equals("KR") || country.equals("KP")) {
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[2], countrys[2]);
            }else if (country.equals("JP")){
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[6], countrys[6]);
            }else {
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[5], countrys[5]);
            }

        }else if (country.equals("JP")){
            if (RegionManager.isJapan()){
                return true;
            }else {
                errorMessage = String.format(getString(R.string.pairing_failed_region), countrys[6], countrys[6]);
            }
        }
        return false;
    }

    /**
     * Sends BindQRCodeScanResult with result "success" for 0 and 6. For any other result it sends
     * "failed" plus a failedReason mapped from resultType.
     */
    private void reportScanResult() {
        HashMap<String, String> params = new HashMap<>();
        if (resultType != 0 && resultType != 6) {
            params.put("result", "failed");
            if (resultType == 4 || resultType == 3) {
                params.put("failedReason", "appCountryNotMatch");
            } else if (resultType == 2) {
                params.put("failedReason", "deviceTypeNotMatch");
            }else if (resultType == 5){
                params.put("failedReason", "loginAreaNotMatch");
            }else if (resultType == 7){
                params.put("failedReason", "IOTDeviceNotMatch");
            }else {
                params.put("failedReason", "other");
            }
        } else {
            params.put("result", "success");
        }
        StatisticHelper.reportYiEvent(this, YiEvent.BindQRCodeScanResult, params);
    }

    /**
     * Sends a code that passed the checks to the next screen according to its model, and stores
     * the model in FirmwareCompat for later screens.
     */
    private void handleDeviceModel(String codeId) {
        if (TextUtils.isEmpty(codeId)) {
            return;
        }
        String modelFromCodeId = DeviceInfo.parseProductType(codeId);

        // In China, a v1 code from a user whose type is not 1 shows a message and finishes on
        // either button, without storing the model.
        if ("yunyi.camera.v1".equals(modelFromCodeId) && RegionManager.isChina()) {
            if (!UserManager.getInstance().getUserInfo().getUserType().equals("1")) {
                getHelper().showMessageDialog(R.string.pairing_step_MI, R.string.ok, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        finish();
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        finish();
                    }
                });
                return;
            }
        }
        // Later screens read this value; BarcodeTipsActivity, for example, picks its image from
        // productKey.
        FirmwareCompat.productKey = modelFromCodeId;
        FirmwareCompat.enabled = false;
        // n20 and n30 need a shared device. With one, fromSource 2 opens the bind web page and
        // other sources return the DeviceInfo as the result. Without one, the no-gateway page
        // opens.
        if (modelFromCodeId.equals("n20") || modelFromCodeId.equals("n30")) {
            if (DeviceManager.getDeviceManager().hasSharedDevice()) {
                DeviceInfo localDeviceInfo = new DeviceInfo();
                localDeviceInfo.uid = codeId;
                localDeviceInfo.deviceModel = modelFromCodeId;
                if (fromSource == 2) {
                    KamiH5Activity.Companion.start(this, localDeviceInfo, KamiH5Activity.Companion.getBindPage());
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("DeviceInfo", localDeviceInfo));
                }
            } else {
                KamiH5Activity.Companion.start(this, null, KamiH5Activity.Companion.getNoGatewayPage());
            }
        } else if (modelFromCodeId.equals("w10")){
            // w10 also needs a shared device. It opens the bind page only while
            // hasUnderfilledShares is true, and otherwise opens getMuchW10Page.
            if (DeviceManager.getDeviceManager().hasSharedDevice()){
                if (DeviceManager.getDeviceManager().hasUnderfilledShares()){
                    DeviceInfo localDeviceInfo = new DeviceInfo();
                    localDeviceInfo.uid = "UID";
                    localDeviceInfo.deviceModel = "w10";
                    KamiH5Activity.Companion.start(this, localDeviceInfo, KamiH5Activity.Companion.getWDeviceBindPage());
                } else {
                    KamiH5Activity.Companion.start(this, null, KamiH5Activity.Companion.getMuchW10Page());
                }
            } else {
                KamiH5Activity.Companion.start(this, null, KamiH5Activity.Companion.getNoGatewayPage());
            }
        } else if (modelFromCodeId.equals("n10")) {
            // The remaining models return RESULT_OK and open a connection screen: n10 the gateway
            // tutorial, w102/w102s the charge screen, and anything else the wait screen.
            setResult(RESULT_OK);
            toActivity(GatewayBindTutorialActivity.class);
        } else if (modelFromCodeId.equals("w102") || modelFromCodeId.equals("w102s")) {
            setResult(RESULT_OK);
            toActivity(ChargeConnectionActivity.class);
        } else {
            setResult(RESULT_OK);
            toActivity(WaitConnectionActivity.class);
        }
        // Every branch past the China check ends here, so the scanner does not stay beneath the
        // next screen.
        finish();
    }

    /**
     * Turns selectedFormats indices into BarcodeFormat values. For example, indices [0, 2] give
     * the first and third entries of ALL_FORMATS. The null check on scannerView lets it run before
     * the view is found, and it still fills selectedFormats then.
     */
    public void setScanFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((selectedFormats == null || selectedFormats.isEmpty())) {
            selectedFormats = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for (Integer selectedFormat : selectedFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(selectedFormat));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }
}
