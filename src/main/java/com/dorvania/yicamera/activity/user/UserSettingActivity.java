/*
 * Account settings screen that binds labelled switches and rows to stored preferences, the user's
 * email flag, region choice, a notification tone and logout. onCreate reads each stored value and
 * sets the matching switch. Switch changes go to onSwitchChanged and row taps go to onClick, which
 * persists the new value. The notification tone is fetched asynchronously on open and changed
 * through a picker started for a result. The email flag changes only after the server confirms it.
 * Several developer rows are bound and seeded but hidden at the end of onCreate.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.RegionSelectCountry;
import com.dorvania.yicamera.activity.login.LoginPlatformActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.UserLanguageManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;
import com.syvolin.log.AntsLog;

public class UserSettingActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {
    private final String TAG = "UserSettingActivity";

    /**
     * Matched in onActivityResult to tell the tone picker's result apart from other results.
     */
    private final int REQUEST_CODE_MESSAGE_WARNING_TONE = 6007;// 消息提示音


    private zjSwitch debugSwitch;
    private zjSwitch decodeSwitch;
    private zjSwitch receiveEmailSwitch;
    private zjSwitch customUrlSwitch;
    private zjSwitch connectSwitch;

    private zjSwitch optOutSplashSwitch;// 是否开启闪屏页

    /**
     * Snapshot of the stored test-server flag taken in onCreate. It only seeds the debug switch
     * and is not updated afterwards.
     */
    private boolean debugEnabled = false;
    private TextView customUrlView;
    private TextView toneNameView;

    /**
     * Stored form of the tone choice: empty means follow the system sound, and onActivityResult
     * stores ring_sound for any other choice. This value, not a display name, is what gets passed
     * to the tone picker.
     */
    private String messageToneName = "";

    /**
     * Shows loading and asks UserLanguageManager for the stored notification sound. An empty
     * result shows the system-follow label and any other value shows the app-tone label. On
     * failure the label stays unchanged, but loading is still cleared.
     */
    private void loadWarningTone() {
        showLoading();
        UserLanguageManager.getNotifySoundUri(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                messageToneName = result;
                if (TextUtils.isEmpty(messageToneName)) {
                    toneNameView.setText(R.string.system_follow);
                } else {
                    toneNameView.setText(R.string.profile_settings_newMsg_yitone);
                }
                dismissAllLoading();
            }

            @Override
            public void onFailure() {
                dismissAllLoading();
            }
        });
    }

    /**
     * The switch is never flipped locally: it ignores touches (set in onCreate) and is set only
     * here, after the server accepts the change. A failure therefore leaves it showing the old
     * value. On success the cached user info stores the flag as "1" or "0".
     */
    private void applyReceiveEmail(final boolean flag) {
        showLoading();
        UserManager.getInstance().updateUserFlag(flag, new Callback2<Boolean>() {
            @Override
            public void onFailure(int errorCode, Bundle bundle) {
                dismissLoading();
                getHelper().showMessageRes(R.string.system_settingFailed_retry);
            }

            @Override
            public void onSuccess(int errorCode, Boolean object) {
                dismissLoading();
                UserManager.getInstance().getUserInfo().setReceiveEmail(flag ? "1" : "0");
                receiveEmailSwitch.setChecked(flag);
            }
        });
    }

    /**
     * 设置测试服或者正式服
     */
    private void applyDebugSettings() {
        ConfigStore.isTestUrlSwitchOn();
        ServerUrls.setTestEnvironment(false);
    }

    /**
     * 自定义测试h5服务器地址
     */
    private void showCustomUrlDialog() {
        // The dialog starts with the saved URL, so an edit begins from the previous value.
        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_custom_h5_url, null);
        final EditText customUrlEdit = dialogView.findViewById(R.id.customH5Url);
        customUrlEdit.setText(PreferenceManager.getInstance()
                .getString("CUSTOM_H5_URL"));
        getHelper().showCustomDialog(dialogView, "Cancel", "Confirm", new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                // Cancel turns the switch back off only when no URL is saved yet. Cancelling an
                // edit of an existing URL keeps the switch on.
                if (TextUtils.isEmpty(PreferenceManager.getInstance().getString("CUSTOM_H5_URL"))) {
                    customUrlSwitch.setChecked(false);
                }
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                String url = customUrlEdit.getText().toString();
                if (!url.startsWith("http")) url = "http://" + url;
                PreferenceManager.getInstance().putString("CUSTOM_H5_URL", url);
                customUrlView.setText(url);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the tone picker's OK result with data is handled; anything else is ignored.
        if (requestCode == REQUEST_CODE_MESSAGE_WARNING_TONE &&
                resultCode == RESULT_OK && data != null) {
            String toneName = data.getStringExtra("MESSAGE_WARNING_TONE_NAME");
            // Nothing happens when the picked name equals the label already shown, so re-picking
            // the current tone sends nothing. The returned name is read as a display name and
            // mapped back to the stored form before saving: the system-follow label becomes empty,
            // any other name becomes ring_sound.
            if (!toneNameView.getText().toString().equals(toneName)) {
                toneNameView.setText(toneName);
                if (toneName.equals(getString(R.string.system_follow))) {
                    messageToneName = "";
                } else {
                    messageToneName = "ring_sound";
                }
                UserLanguageManager.setUserLanguage(true, messageToneName);
            }
        }
    }

    /**
     * Taps on the connect, debug and decode rows apply the flipped value through onSwitchChanged,
     * then flip the switch to match.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llConnect:
                AntsLog.d(TAG, "onClick llDebug");
                onSwitchChanged(connectSwitch, !connectSwitch.isChecked());
                connectSwitch.setChecked(!connectSwitch.isChecked());
                break;

            case R.id.llDebug:
                AntsLog.d(TAG, "onClick llDebug");
                onSwitchChanged(debugSwitch, !debugSwitch.isChecked());
                debugSwitch.setChecked(!debugSwitch.isChecked());
                break;
            case R.id.llDecode:
                onSwitchChanged(decodeSwitch, !decodeSwitch.isChecked());
                decodeSwitch.setChecked(!decodeSwitch.isChecked());
                break;
            case R.id.llReceiveEmail:
                // The email row goes through the server instead of flipping its switch directly.
                applyReceiveEmail(!receiveEmailSwitch.isChecked());
                break;
            case R.id.btnLogout:
                getHelper().showConfirmDialog(R.string.account_logoutHint, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        UserManager.getInstance().logout(getApplicationContext());
                        Intent intent;
                        if (RegionManager.isChina()) {
                            intent = new Intent(UserSettingActivity.this, LoginPlatformActivity.class);
                        } else {
                            intent = new Intent(UserSettingActivity.this, LoginPlatformInternationalActivity.class);
                        }
                        // CLEAR_TASK together with NEW_TASK empties the back stack. The login
                        // screen becomes the only activity, and Back cannot return to signed-in
                        // screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                break;
            case R.id.llRegionSelection:
                startActivity(new Intent(this, RegionSelectCountry.class));
                break;
            case R.id.llMessageWarningTone:
                // Sends the stored form (empty or ring_sound). The picker's reply is handled as a
                // display name in onActivityResult.
                Intent intent = new Intent(this, MessageWarningToneActivity.class);
                intent.putExtra("MESSAGE_WARNING_TONE_NAME", messageToneName);
                startActivityForResult(intent, REQUEST_CODE_MESSAGE_WARNING_TONE);
                break;
            case R.id.llTrafficStatistics:
                toActivity(TrafficStatisticsActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        setTitle(R.string.user_setting);

        LabelLayout toneLabel = findView(R.id.llMessageWarningTone);
        // The tone row is hidden in the China region but still bound, so toneNameView is set for
        // loadWarningTone in every region.
        if (RegionManager.isChina()) {
            toneLabel.setVisibility(View.GONE);
        }
        toneNameView = toneLabel.getDescriptionView();
        toneLabel.setOnClickListener(this);

        findView(R.id.llTrafficStatistics).setOnClickListener(this);
        findView(R.id.llRegionSelection).setOnClickListener(this);
        findView(R.id.llDecode).setOnClickListener(this);
        findView(R.id.btnLogout).setOnClickListener(this);
        findView(R.id.llDebug).setOnClickListener(this);
        findView(R.id.llReceiveEmail).setOnClickListener(this);

        // The phone-model check only supplies the default; a saved isHardDecode choice takes
        // precedence.
        int decodeType = PhoneModelChecker.getInstance().checkWhiteBlackList();
        // 1 表示硬解码
        boolean hardDecode = PreferenceManager.getInstance().getBoolean("isHardDecode", decodeType == 1);
        decodeSwitch = (zjSwitch) ((LabelLayout) findView(R.id.llDecode)).getIndicatorView();
        decodeSwitch.setOnSwitchChangedListener(this);
        decodeSwitch.setChecked(hardDecode);

        // A stored value of 1 means the test-server switch is on; any other value reads as off.
        debugEnabled = ConfigStore.getTestUrlSwitch() == 1;
        LabelLayout lytDebug = findView(R.id.llDebug);
        debugSwitch = (zjSwitch) lytDebug.getIndicatorView();
        debugSwitch.setOnSwitchChangedListener(this);
        debugSwitch.setChecked(debugEnabled);

        boolean hasReceiveEmail = UserManager.getInstance().getUserInfo().isReceiveEmail();
        receiveEmailSwitch = (zjSwitch) ((LabelLayout) findView(R.id.llReceiveEmail)).getIndicatorView();
        receiveEmailSwitch.setChecked(hasReceiveEmail);
        // No change listener is attached and touches are ignored, so this switch changes only
        // through the row tap and applyReceiveEmail.
        receiveEmailSwitch.setHandleTouchEvent(false);

        // Defaults to true when nothing has been saved.
        boolean optOutSplash = PreferenceManager.getInstance().getBoolean("isOptOutSplash", true);
        optOutSplashSwitch = (zjSwitch) ((LabelLayout) findView(R.id.llOptOutSplash)).getIndicatorView();
        optOutSplashSwitch.setOnSwitchChangedListener(this);
        optOutSplashSwitch.setChecked(optOutSplash);

        LabelLayout lytCustom = findView(R.id.llCustomUrl);
        customUrlSwitch = (zjSwitch) lytCustom.getIndicatorView();
        String customUrl = PreferenceManager.getInstance().getString("CUSTOM_H5_URL");
        // The switch is on exactly when a URL is saved. Its listener is attached only after this
        // setChecked, so restoring the state cannot reach onSwitchChanged through it.
        customUrlSwitch.setChecked(!TextUtils.isEmpty(customUrl));
        customUrlView = lytCustom.getSubtitleView();
        customUrlView.setText(customUrl);
        customUrlSwitch.setOnSwitchChangedListener(this);
        lytCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customUrlSwitch.setChecked(!customUrlSwitch.isChecked());
            }
        });

        LabelLayout lytConnect = findView(R.id.llConnect);
        lytConnect.setOnClickListener(this);
        connectSwitch = (zjSwitch) lytConnect.getIndicatorView();
        // Pre-connect defaults to true when nothing has been saved.
        boolean isPreConnect = PreferenceManager.getInstance().getBoolean("HAS_PRE_CONNECT", true);
        connectSwitch.setOnSwitchChangedListener(this);
        connectSwitch.setChecked(isPreConnect);


        // These developer rows keep their bindings and saved values but are hidden from the user.
        lytDebug.setVisibility(View.GONE);
        lytCustom.setVisibility(View.GONE);
        lytConnect.setVisibility(View.GONE);
        lytCustom.setVisibility(View.GONE);

        // Runs last, after toneNameView is bound, because its callback writes to that view.
        loadWarningTone();
    }

    @Override
    public void onSwitchChanged(zjSwitch swButton, boolean status) {
        if (swButton == debugSwitch) {
            AntsLog.d(TAG, "onSwitchChanged obj==swDebug status=" + status);
            ConfigStore.setTestUrlSwitch(status ? 1 : 0);
            applyDebugSettings();
        } else if (swButton == decodeSwitch) {
            AntsLog.d(TAG, "onSwitchChanged obj==swDecode status=" + status);
            PreferenceManager.getInstance().putBoolean("isHardDecode", status);
        } else if (swButton == optOutSplashSwitch) {
            PreferenceManager.getInstance().putBoolean("isOptOutSplash", status);
        } else if (swButton == connectSwitch) {
            PreferenceManager.getInstance().putBoolean("HAS_PRE_CONNECT", status);
        } else if (swButton == customUrlSwitch) {
            // Turning the custom URL on opens the dialog, which saves only on Confirm. Turning it
            // off clears the saved URL and the subtitle at once.
            if (status) {
                showCustomUrlDialog();
            } else {
                PreferenceManager.getInstance().putString("CUSTOM_H5_URL", "");
                customUrlView.setText("");
            }
        }
    }
}
