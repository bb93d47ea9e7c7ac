/*
 * Shows the outcome of pairing a camera and lets the user name it. In the usual case a bind key
 * from the intent is polled on the server through a handler-posted task until the server reports
 * success or failure, or until 120 seconds have passed since onCreate. Success switches the screen
 * to a naming page, resets per-device preferences, refreshes the device list and may connect to
 * the camera. Failure logs out first, then shows a reset prompt. A Wi-Fi-switch mode only animates
 * and offers a way back to the main screen. The bindResultReported flag makes sure result
 * statistics are sent at most once across all of these paths.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.camera.setting.BabyCamBindedSuccessActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareWaySelectActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.base.CameraListenerAdapter;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.BindKeyInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPowerSchedule;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.config2.RegionUrlSuffix;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.base.http.Response;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.EventBus;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.model.Config;
import com.syvolin.base.model.Options;
import com.syvolin.base.model.Snapshot;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The single onClick below dispatches on view id for every clickable view wired in onCreate. The
 * next button also switches on its current text, because the same button means different things on
 * the failure page and on the success page.
 */
public class ConnectionForBarcodeActivity extends CameraConnectionRootActivity implements View.OnClickListener
{
    private static final String TAG = "ConnectionForBarcodeActivity";

    private LinearLayout mBackgroundLayout;
    private ImageView mBindImage;
    private TextView mBindHintText;
    private TextView mBindHintSubText;
    private TextView mBindSuccessPrompt;
    private Button mNextButton;
    private Button mDeviceShareButton;

    private LinearLayout mCameraNameModifyLayout;
    private TextView mCameraNameText;
    private RecyclerView mCameraNamesList;
    private EditText mCameraNameEdit;
    private BaseRecyclerAdapter mCameraNameAdapter;

    private Button mProblemDiagnosisButton;
    private TextView mCheckAppMatchText;
    private TextView mWifiPasswordErrorText;
    private TextView mDeviceFunctionListenText;

    /**
     * Read from the "bindkey" extra. When it is null, the intent is taken to carry an already
     * bound uid and no polling happens. Success and close-window statistics are also only sent
     * when it is set.
     */
    private String bindKey;
    private String wifiName;
    private String wifiPassword;
    /**
     * When true, back and the navigation icon finish this screen directly instead of using the
     * parent's handling, and the Wi-Fi-switch layout is shown instead of the bind flow.
     */
    private boolean isSwitchWifi;
    /**
     * Recomputed on every poll and passed to HttpClientFactory to choose which client queries the
     * bind key.
     */
    boolean isSpecialModel = false;
    /**
     * Set on every onResume. reportBindResult measures from here, not from startTime.
     */
    private long resumeTime;
    private long bindDuration;
    /**
     * Set once in onCreate. The 120-second polling window and the close-window duration sent in
     * onDestroy both count from this value.
     */
    private long startTime;
    /**
     * Guards the one-time result statistics. It is set by success, by failure, and by the
     * Wi-Fi-password help link, so whichever happens first wins and onDestroy stays silent.
     */
    private boolean bindResultReported;
    /**
     * Created with the construction thread's looper. Both runnables are posted here, so onDestroy
     * can cancel them by removing the same instances.
     */
    private Handler handler = new Handler();
    private String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * A value of -1 means no preset name is highlighted. Otherwise it is an index into
     * cameraNames, kept in step by the text watcher and the grid's item clicks.
     */
    private int selectedNameIndex = -1;
    /**
     * Stays null until initCameraNameList runs on the success page, and is read from then on by
     * the adapter and the text watcher.
     */
    String[] cameraNames;

    /**
     * Posted with a delay for some product keys. It reads deviceUid when it runs, so
     * showBindSuccess must store the uid before posting it.
     */
    private Runnable showSuccessForBabyCam = new Runnable()
    {
        @Override
        public void run()
        {
            showBindSuccessPage(deviceUid);
        }
    };

    private AntsCamera mCamera;
    private String deviceUid;
    private DeviceInfo mDeviceInfo;

    /**
     * Attached only when isConnectable accepts the device. The check uses exact equality, so a
     * progress report that skips 25 never enables the mode.
     */
    private CameraListenerAdapter mCameraListener = new CameraListenerAdapter()
    {
        @Override
        public void receiveConnectingProgress(int progress)
        {
            super.receiveConnectingProgress(progress);
            if (progress == 25)
            {
                enableSmartIaMode(mDeviceInfo);
            }
        }
    };

    /**
     * In Wi-Fi-switch mode, finish() closes only this screen and bypasses whatever the parent
     * activity does on back.
     */
    @Override
    public void onBackPressed()
    {
        if (isSwitchWifi)
        {
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationIconClick(View v)
    {
        if (isSwitchWifi)
        {
            finish();
        }
        else
        {
            super.onNavigationIconClick(v);
        }
    }

    /**
     * Views and listeners are wired first, then the intent extras are read, then one of three
     * modes starts: Wi-Fi switch, direct success, or bind-key polling. The exit-event subscription
     * is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_for_barcode);
        setTitle(R.string.pairting_step_bindingResults);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        setBackgroundColor(getResources().getColor(R.color.color_F8F7F6));

        mBackgroundLayout = findView(R.id.llBackground);
        mBindImage = findView(R.id.ivBind);
        mBindHintText = findView(R.id.tvBindHint);
        mBindHintSubText = findView(R.id.tvBindHintSub);
        mBindSuccessPrompt = findView(R.id.tvBindSuccessPrompt);
        mNextButton = findView(com.dorvania.yicamera.yilife.R.id.next);
        mNextButton.setOnClickListener(this);
        mDeviceShareButton = findView(R.id.btnDeviceShare);
        mDeviceShareButton.setOnClickListener(this);

        mCameraNameModifyLayout = findView(R.id.rlCameraNameModify);
        mCameraNameText = findView(R.id.tvCameraName);

        mProblemDiagnosisButton = findView(R.id.problemDiagnosis);
        mProblemDiagnosisButton.setOnClickListener(this);
        mCheckAppMatchText = findView(R.id.tvCheckCameraAppMatch);
        mCheckAppMatchText.setOnClickListener(this);
        mCheckAppMatchText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mWifiPasswordErrorText = findView(R.id.tvListenWifiPasswdError);
        mWifiPasswordErrorText.setOnClickListener(this);
        mWifiPasswordErrorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mDeviceFunctionListenText = findView(R.id.tvListenDeviceTypeError);
        mDeviceFunctionListenText.setOnClickListener(this);
        mDeviceFunctionListenText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mCameraNamesList = findView(R.id.rvCameraNames);
        mCameraNameEdit = findView(R.id.etCameraName);
        mCameraNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Keeps the grid highlight in step with typed text. If a preset is highlighted and the
            // text no longer equals it, the highlight is cleared and the method returns, so a
            // match for the new text is only searched on a later edit.
            @Override
            public void afterTextChanged(Editable et)
            {
                String s = et.toString();
                if (selectedNameIndex != -1 && !cameraNames[selectedNameIndex].equals(s))
                {
                    setNameItemState(selectedNameIndex, R.drawable.bg_rv_item_normal);
                    selectedNameIndex = -1;
                    return;
                }
                int findNameIndex = -1;
                // Linear scan that stops at the first equal preset, so duplicate preset names
                // always resolve to the lowest index.
                for (int i = 0; i < cameraNames.length; i++)
                {
                    if (cameraNames[i].equals(s))
                    {
                        findNameIndex = i;
                        break;
                    }
                }
                // Re-highlights only when the match differs from the current selection. This makes
                // the watcher a no-op when an item click has already set selectedNameIndex before
                // filling the text.
                if (findNameIndex != -1 && selectedNameIndex != findNameIndex)
                {
                    selectedNameIndex = findNameIndex;
                    setNameItemState(selectedNameIndex, R.drawable.bg_rv_item_selected);
                }
            }
        });

        startTime = System.currentTimeMillis();
        bindKey = getIntent().getStringExtra("bindkey");
        isSwitchWifi = getIntent().getBooleanExtra("switchWifi", false);
        wifiName = getIntent().getStringExtra("wifiName");
        wifiPassword = getIntent().getStringExtra("wifiPassword");

        if (isSwitchWifi)
        {
            findView(R.id.switchWifiSuccess).setVisibility(View.VISIBLE);
            findView(R.id.switchWifiSuccess).setOnClickListener(this);
            mWifiPasswordErrorText.setText(R.string.pairing_failed_changeWifi);
            mWifiPasswordErrorText.setTextColor(getResources().getColor(R.color.wifi_password_error_color));
            mBindImage.setImageResource(R.drawable.img_bind_g2);
            // The animation is started from a posted runnable, after the view is attached. The
            // cast requires the drawable set just above to be an AnimationDrawable.
            mBindImage.post(new Runnable()
            {
                @Override
                public void run()
                {

                    AnimationDrawable frameAnimation = (AnimationDrawable) mBindImage.getDrawable();
                    if (!frameAnimation.isRunning())
                    {
                        frameAnimation.start();
                    }
                }
            });
        }
        else
        {
            // With no bind key, the "uid" extra goes straight to the success path and skips the
            // polling and animation.
            if (bindKey == null)
            {
                showBindSuccess(getIntent().getStringExtra("uid"));
            }
            else
            {
                // The binding animation resource is looked up by the current product key.
                mBindImage.setImageResource(DeviceInfo.getConfigValue(FirmwareCompat.productKey, "binding"));
                mBindImage.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AnimationDrawable frameAnimation = (AnimationDrawable) mBindImage.getDrawable();
                        if (!frameAnimation.isRunning())
                        {
                            frameAnimation.start();
                        }
                    }
                });
                // Posting instead of calling directly runs the first poll on a later turn of the
                // main loop, after onCreate has returned.
                handler.post(checkBindKeyTask);
            }
            // Outside China, or for one specific product key, the two help links get alternate
            // texts.
            if (!RegionManager.isChina() || "yunyi.camera.v1".equals(FirmwareCompat.productKey))
            {
                mWifiPasswordErrorText.setText(R.string.pairing_failed_wifi2);
                mDeviceFunctionListenText.setText(R.string.pairing_failed_barcode2);
            }
        }

        subscribeExitEvent();
    }

    /**
     * Removes both pending runnables, so no poll or delayed success page runs after destruction.
     * If the result was never reported while polling, it records a close-window event with the
     * time elapsed since onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(checkBindKeyTask);
        handler.removeCallbacks(showSuccessForBabyCam);
        if (mCamera != null)
        {
            mCamera.removeAntsCameraListener(mCameraListener);
        }
        disposeExitSubscription();
        if (!bindResultReported && bindKey != null)
        {
            StatisticHelper.reportBindCloseWindowTime(this, System.currentTimeMillis() - startTime);
            StatisticHelper.reportCheckBindResult(this, StatisticHelper.CheckBindKeyEventV2.CLOSE_WINDOW);
        }
    }

    /**
     * Stops any further polling before showing success. The three listed product keys wait 5000 ms
     * through showSuccessForBabyCam; all others show the page at once.
     */
    private void showBindSuccess(String uid)
    {
        this.deviceUid = uid;
        AntsLog.d("ConnectionForBarcodeActivity", "showSuccess mUid=" + deviceUid);
        handler.removeCallbacks(checkBindKeyTask);
        if ("d201".equals(FirmwareCompat.productKey) || "w12ga".equals(FirmwareCompat.productKey) || "w102s".equals(FirmwareCompat.productKey))
        {
            handler.postDelayed(showSuccessForBabyCam, 5000);
        }
        else
        {
            showBindSuccessPage(uid);
        }
    }

    /**
     * Turns the waiting screen into the naming page, saves the bind preferences, then refreshes
     * the device list. The refreshed DeviceInfo, which may be null, drives the name hint, the
     * optional power schedule and the optional camera connection.
     */
    private void showBindSuccessPage(String uid)
    {
        hideTitleBar(true);
        mBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.white));
        mBindHintText.setVisibility(View.GONE);
        mBindHintSubText.setVisibility(View.GONE);
        mWifiPasswordErrorText.setVisibility(View.GONE);
        mDeviceFunctionListenText.setVisibility(View.GONE);
        mBindSuccessPrompt.setVisibility(View.VISIBLE);
        mCameraNameModifyLayout.setVisibility(View.VISIBLE);
        saveBindPreferences(uid);
        mCameraNameText.setText(R.string.cameraSetting_name_hint_input);

        mBindImage.setVisibility(View.GONE);
        findViewById(R.id.rlCameraSuccess).setVisibility(View.VISIBLE);
        initCameraNameList();
        playSound(R.raw.voice_bind_success);
        // Drops any cached entry for this uid before the list is fetched again.
        DeviceInfo oldDeviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (oldDeviceInfo != null)
        {
            DeviceManager.getDeviceManager().removeDevice(oldDeviceInfo);
        }
        ((ObservableSubscribeProxy) DeviceManager.getDeviceManager().getMyDeviceList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(com.uber.autodispose.AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new SafeObserver<List<DeviceInfo>>()
                {
                    @Override
                    public void onSafeResponse(List<DeviceInfo> deviceInfos)
                    {
                        // Looked up again after the refresh. Every later use checks for null,
                        // because the refreshed list may not contain the uid.
                        mDeviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
                        updateNameHint();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        });
                        // Devices that support the time switch are saved to the local Room
                        // database, and default power on/off schedules are pushed to the server.
                        if (mDeviceInfo != null && mDeviceInfo.isTimeSwitchSupported())
                        {
                            AppDataBase.getDatabase(ConnectionForBarcodeActivity.this.getBaseContext()).saveDeviceInfo(mDeviceInfo);
                            syncPowerSchedule(mDeviceInfo);
                        }
                        if (mDeviceInfo != null)
                        {
                            // A connection is opened only for devices that isConnectable accepts.
                            // mCameraListener then enables smart IA mode when progress reaches 25.
                            if (isConnectable(mDeviceInfo))
                            {
                                mCamera = CameraManagerProxy.getCamera(mDeviceInfo.toP2PDevice());
                                mCamera.setAntsCameraListener(mCameraListener);
                                mCamera.connect();
                            }
                        }
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e)
                    {
                        // On failure mDeviceInfo stays null, so a later tap on next reports a
                        // name-change failure instead of navigating.
                        getHelper().showMessage(R.string.network_failed_request);
                    }
                });

        // The success statistics go out only once and only in polling mode. reportBindResult below
        // runs every time this page is shown.
        if (!bindResultReported && bindKey != null)
        {
            StatisticHelper.reportBarcodeBindResult(this, StatisticHelper.BarcodeBindEvent.SUCCESS);
            StatisticHelper.reportCheckBindResult(this, StatisticHelper.CheckBindKeyEventV2.SUCCESS);
            bindResultReported = true;
        }
        reportBindResult(true, null);

        StatisticHelper.reportEventWithContext(this, YiEvent.yilife_BindingcompletePage_Show.getLabel(), new HashMap<String, String>());
    }

    /**
     * Shows the next and share buttons. Guests get an INVISIBLE share button, which hides it but
     * keeps its layout space. The edit hint comes from a fixed string for one device type and from
     * the nickname otherwise.
     */
    private void updateNameHint()
    {
        mNextButton.setVisibility(View.VISIBLE);
        mDeviceShareButton.setVisibility(View.VISIBLE);
        if (mDeviceInfo != null && mDeviceInfo.isGuest)
        {
            mDeviceShareButton.setVisibility(View.INVISIBLE);
        }
        if (mDeviceInfo != null)
        {
            if (mDeviceInfo.isD201())
            {
                mCameraNameEdit.setHint(R.string.system_name_D201);
            }
            else
            {
                mCameraNameEdit.setHint(mDeviceInfo.nickName);
            }
        }
    }

    /**
     * Runs one poll of the bind key. Each callback either schedules checkBindKeyTask again on the
     * handler or ends the flow through showBindSuccess or onBindFailed, so only one poll is
     * pending at a time.
     */
    private void checkBindKey()
    {
        if (bindKey != null)
        {
            isSpecialModel = ("yunyi.camera.v1".equals(FirmwareCompat.productKey) || "yunyi.camera.mj1".equals(FirmwareCompat.productKey)) && RegionManager.isChina();
            HttpClientFactory.getClient(isSpecialModel).getDeviceSettings(bindKey, new Callback2<BindKeyInfo>()
            {
                @Override
                public void onFailure(int code, Bundle extra)
                {
                    // Request failures retry every 3000 ms inside the window. For example, a
                    // failure at 118 s schedules a poll near 121 s; if that poll also fails, the
                    // check is past 120 s and the bind is reported as a local timeout.
                    if (System.currentTimeMillis() - startTime < 120 * 1000)
                    {
                        handler.postDelayed(checkBindKeyTask, 3000);
                    }
                    else
                    {
                        // The failure content is the callback bundle's string form, or an empty
                        // string when no bundle is given.
                        onBindFailed(code, StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT, bindKey, extra != null ? extra.toString() : "");
                    }
                }

                @Override
                public void onSuccess(int code, BindKeyInfo bindKeyInfo)
                {
                    AntsLog.d(TAG, "checkBindKey onSuccess:" + bindKeyInfo.toString());
                    if (code == Response.getSuccessCode())
                    {
                        switch (bindKeyInfo.ret)
                        {
                            case 1: //绑定成功
                                showBindSuccess(bindKeyInfo.uid);
                                break;
                            case 0: //等待绑定 大于120秒还没绑定成功 算绑定超时
                                if (System.currentTimeMillis() - startTime < 120 * 1000)
                                {
                                    // The server's checkAfter is taken as seconds only when it
                                    // lies between 1 and 20. For example, checkAfter 5 waits 5000
                                    // ms, while 0 or 30 fall back to 3000 ms.
                                    handler.postDelayed(checkBindKeyTask, bindKeyInfo.checkAfter > 0 && bindKeyInfo.checkAfter <= 20 ? bindKeyInfo.checkAfter * 1000 : 3000);
                                }
                                else
                                {
                                    onBindFailed(bindKeyInfo.ret, StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT, bindKey, StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT.toString());
                                }
                                break;
                            case -1: //绑定失败
                                onBindFailed(bindKeyInfo.ret, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_ERROR, bindKey, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_ERROR.toString());
                                break;
                            case -2: //绑定码不存在
                                onBindFailed(bindKeyInfo.ret, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_BINDKEY_NOTFOUND, bindKey, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_BINDKEY_NOTFOUND.toString());
                                break;
                            case -3: //绑定码已过期
                                onBindFailed(bindKeyInfo.ret, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_BINDKEY_TIMEOUT, bindKey, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_BINDKEY_TIMEOUT.toString());
                                break;
                            default: //其他错误
                                onBindFailed(bindKeyInfo.ret, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_OTHER, bindKey, StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_OTHER.toString());
                                break;
                        }
                    }
                    else
                    {
                        // A non-success response code retries like a request failure. The single
                        // code 20219 skips the retry and fails at once, with the same
                        // local-timeout event.
                        if (code != 20219 && System.currentTimeMillis() - startTime < 120 * 1000)
                        {
                            handler.postDelayed(checkBindKeyTask, 3000);
                        }
                        else
                        {
                            onBindFailed(code, StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT, bindKey, StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs out and then shows the failure page whether the logout succeeds or not. The logout's
     * result code is passed on for the failure statistics.
     */
    private void onBindFailed(int bindCode, StatisticHelper.CheckBindKeyEventV2 checkBindKeyEvent, String finalBindKey, String content)
    {
        HttpClientFactory.getClient(false).logout(new Callback2<Void>()
        {
            @Override
            public void onFailure(int code, Bundle extra)
            {
                showBindFailed(bindCode, checkBindKeyEvent, finalBindKey, content, code);
            }

            @Override
            public void onSuccess(int code, Void result)
            {
                showBindFailed(bindCode, checkBindKeyEvent, finalBindKey, content, code);
            }
        });
    }

    /**
     * Stops polling, then picks a product-specific failure image. For a product key not listed,
     * the current image is left unchanged.
     */
    private void showBindFailed(int bindCode, StatisticHelper.CheckBindKeyEventV2 checkBindKeyEvent, String finalBindKey, String content, int resultCode)
    {
        handler.removeCallbacks(checkBindKeyTask);
        if ("yunyi.camera.v1".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g1_camera_bind_fail);
        }
        else if ("yunyi.camera.htwo1".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g2_camera_bind_fail);
        }
        else if ("h19".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g3_camera_bind_fail);
        }
        else if ("yunyi.camera.mj1".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g4_camera_bind_fail);
        }
        else if ("h20".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g5_camera_bind_fail);
        }
        else if ("yunyi.camera.y20".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g6_camera_bind_fail);
        }
        else if ("y10".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g7_camera_bind_fail);
        }
        else if ("y19".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g9_camera_bind_fail);
        }
        else if ("h30".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g8_camera_bind_fail);
        }
        else if ("y30".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g30_camera_bind_fail);
        }
        else if ("y31".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g6_camera_bind_fail);
        }
        else if ("y25".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g25_camera_bind_fail);
        }
        else if ("y32".equals(FirmwareCompat.productKey))
        {
            mBindImage.setImageResource(R.drawable.img_g32_camera_bind_fail);
        }
        // Replaces the waiting texts with the failure message and hides the help links.
        mBindHintText.setText(getString(R.string.pairing_failed_barcode1));
        mBindHintSubText.setVisibility(View.GONE);
        // Relabelling the next button to reset is what makes onClick open ResetCameraActivity on
        // the next tap.
        mNextButton.setText(R.string.system_reset);
        mCheckAppMatchText.setVisibility(View.GONE);
        mWifiPasswordErrorText.setVisibility(View.GONE);
        mDeviceFunctionListenText.setVisibility(View.GONE);
        mNextButton.setVisibility(View.VISIBLE);
        // The first result recorded also sends the raw bind code, user id, bind key, content and
        // logout code, plus Wi-Fi details.
        if (!bindResultReported)
        {
            StatisticHelper.reportBarcodeBindResult(this, StatisticHelper.BarcodeBindEvent.FAIL_CHECK_BINDKEY);
            StatisticHelper.reportCheckBindResult(this, checkBindKeyEvent);

            StatisticHelper.reportBindCheckBindKeyFail(this, String.valueOf(bindCode), UserManager.getInstance().getUserInfo().getUserId(), finalBindKey, content, String.valueOf(resultCode));
            reportWifiInfo();

            bindResultReported = true;
        }

        // This runs every time the failure page is shown, outside the one-time guard.
        reportBindResult(false, checkBindKeyEvent);
    }

    /**
     * Reports how long the result took, with a result tag. Failure reasons map three server events
     * to fixed strings; any other event, such as a local timeout, is sent as "other".
     */
    private void reportBindResult(boolean isSuccess, StatisticHelper.CheckBindKeyEventV2 checkBindKeyBindKeyEvent)
    {
        long endTime = System.currentTimeMillis();
        // The duration counts from the most recent onResume, not from startTime. For example, a
        // resume at 10 000 ms and a result at 25 000 ms report 15 000 ms. Nothing is sent when
        // resumeTime is not yet set or not earlier than now.
        if (resumeTime > 0 && resumeTime < endTime)
        {
            bindDuration = (endTime - resumeTime);
            HashMap<String, String> map = new HashMap<>();
            if (isSuccess)
            {
                map.put("result", "success");
            }
            else
            {
                map.put("result", "failed");
                switch (checkBindKeyBindKeyEvent)
                {
                    case FAILED_SERVER_BINDKEY_TIMEOUT:
                        map.put("failedReason", "failed_server_bindkey_timeout");
                        break;
                    case FAILED_SERVER_BINDKEY_NOTFOUND:
                        map.put("failedReason", "failed_server_bindkey_notfound");
                        break;
                    case FAILED_SERVER_ERROR:
                        map.put("failedReason", "failed_server_error");
                        break;
                    default:
                        map.put("failedReason", "other");
                        break;
                }
            }
            // The duration event is sent first, then a separate success or failure page event.
            StatisticHelper.reportYiEventDurationWithMap(this, YiEvent.PageGetBindResult, bindDuration, map);

            if (isSuccess)
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageBindSuccess);
            else
            {
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageGetBindResultFail);
            }
        }
    }

    /**
     * Sends the password's length and only the characters the pattern matches, not the password
     * itself, along with signal strength, BSSID, frequency, security type and the proxy flag.
     * Nothing is sent when no WifiInfo is available.
     */
    @TargetApi(21)
    private void reportWifiInfo()
    {
        // A wired camera's bind (from CableConnectActivity) carries no Wi-Fi name or password, so
        // nothing is reported.
        if (wifiPassword == null)
        {
            return;
        }
        // The pattern matches single ASCII or full-width punctuation and symbol characters, or a
        // character in the CJK ideograph range. For example, the password "ab#c中" yields "#中".
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@①#￥%……&*（）——+|{}【】‘；：”“’。，、？_-]|[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(wifiPassword);
        StringBuilder sb = new StringBuilder();
        while (m.find())
        {
            sb.append(m.group());
        }
        WifiAdmin wifiAdmin = new WifiAdmin(this);
        WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
        if (wifiInfo != null)
        {
            StatisticHelper.reportBarCodeWifiInfo(this,
                    wifiName,
                    String.valueOf(wifiPassword.length()),
                    sb.toString(),
                    String.valueOf(wifiInfo.getRssi()),
                    wifiInfo.getBSSID(),
                    String.valueOf(wifiAdmin.getFrequencyByBssid(wifiInfo.getBSSID())),
                    wifiAdmin.getSecurityTypeBySsid(wifiName),
                    String.valueOf(wifiAdmin.isProxySet(this)));
        }
    }

    /**
     * The next button is dispatched on its current text. The service text opens a help page, the
     * reset text opens camera reset, and the next text submits the camera name. Each of the other
     * ids opens its own screen.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case com.dorvania.yicamera.yilife.R.id.next:
                if (mNextButton.getText().equals(getString(R.string.profile_connectService)))
                {
                    WebViewActivity.launch(this, "", "http://forum.camera-help.example/forum.php?mod=forumdisplay&fid=39");
                    break;
                }
                if (mNextButton.getText().equals(getString(R.string.system_reset)))
                {
                    // An Options event is posted on the shared bus before the reset screen opens;
                    // submitCameraName posts the same event before navigating.
                    EventBus.getInstance().post(new Options());
                    startActivity(new Intent(this, ResetCameraActivity.class));
                    StatisticHelper.reportYiEventSuccess(this, YiEvent.PageGetBindResult_Reset);
                }

                if (getString(R.string.system_next).equals(mNextButton.getText().toString()))
                {
                    StatisticHelper.reportEventWithContext(this, YiEvent.yilife_BindingcompletePage_Next_Click.getLabel(), new HashMap<String, String>());
                    submitCameraName();
                }
                break;
            case R.id.problemDiagnosis:
                toActivity(BindDiagnosisActivity.class);
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageGetBindResult_ProblemDiagnosis);
                break;
            case R.id.tvCheckCameraAppMatch:
                // Asks for the camera permission with request code 107. permissionCallback then
                // opens the QR scan screen.
                PermissionHelper.forActivity(this).requestPermissions(this, 107, permissionCallback, cameraPermissions);
                break;
            case R.id.tvListenWifiPasswdError:
                // In Wi-Fi-switch mode this link opens a region-specific help page. Otherwise it
                // opens the proposal screen and records a Wi-Fi-wrong result, which also
                // suppresses the later failure and close-window statistics.
                if (isSwitchWifi)
                {
                    if (RegionManager.isChina())
                    {
                        WebViewActivity.launch(this, "", "http://www.camera-help.example/home_faq/result/wifichange?lang=cn");
                    }
                    else
                    {
                        WebViewActivity.launch(this, "", "http://faq.camera-help.example/result/wifichange?lang=en");
                    }
                }
                else
                {
                    Intent intent = new Intent(this, ProposalSolutionActivity.class);
                    intent.putExtra("diagnosisType", String.valueOf(1));
                    startActivity(intent);
                    StatisticHelper.reportCheckBindResult(this, StatisticHelper.CheckBindKeyEventV2.WIFI_WRONG);
                    bindResultReported = true;
                }
                break;
            case R.id.tvListenDeviceTypeError:
                // Opens camera reset with an INTENT_FROM extra of 1.
                Intent intent = new Intent(this, ResetCameraActivity.class);
                intent.putExtra("INTENT_FROM", 1);
                startActivity(intent);
                break;
            // Posts a Snapshot event, then returns to an existing MainActivity. CLEAR_TOP with
            // SINGLE_TOP clears the screens above it instead of creating a new instance.
            case R.id.switchWifiSuccess:
                EventBus.getInstance().post(new Snapshot());
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
                finish();
                break;
            // Passes the bound uid, plus a flag marking that sharing started from binding.
            case R.id.btnDeviceShare:
                Intent shareIntent = new Intent(this, DeviceShareWaySelectActivity.class);
                shareIntent.putExtra("uid", deviceUid);
                shareIntent.putExtra("DEVICE_SHARE_FROM_BIND", true);
                startActivity(shareIntent);
                StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.BIND_SHARE_DEVICE);
                break;
            default:
                break;
        }
    }

    /**
     * Updated on every resume, so a user who leaves and returns restarts the duration that
     * reportBindResult measures.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }

    /**
     * A grant opens the scan screen and closes this one. A denial leaves the screen as it is.
     */
    private PermissionListener permissionCallback = new PermissionListener()
    {
        @Override
        public void onPermissionGranted(int requestCode)
        {
            toActivity(AppVersionQRCodeScanActivity.class);
            finish();
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms)
        {
        }
    };

    /**
     * Called from the connecting-progress callback. It acts only for the device type that
     * isConnectable also accepts, and only once a camera exists. It sets mode 1 with no result
     * callback.
     */
    private void enableSmartIaMode(DeviceInfo device)
    {
        if (device != null && device.isHtwo1())
        {
            AntsCamera camera = this.mCamera;
            if (camera != null)
            {
                camera.getCommandHelper().setSmartIaMode(1, null);
            }
        }
    }

    /**
     * Chains a fetch of the server device record into a request that applies default power-on and
     * power-off schedules. On success the device is queued for sync; a failure is ignored.
     */
    private void syncPowerSchedule(DeviceInfo deviceInfo)
    {
        ((ObservableSubscribeProxy) DeviceManager.getDeviceManager().getDeviceInfo(deviceInfo.uid).flatMap(serverDeviceInfo -> {
                    ServerDeviceInfoPowerSchedule defaultPowerOn = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
                    ServerDeviceInfoPowerSchedule defaultPowerOff = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");

                    return DeviceManager.getDeviceManager().setPowerSchedule(serverDeviceInfo, defaultPowerOn, defaultPowerOff);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(com.uber.autodispose.AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new SafeObserver<Object>()
                {
                    @Override
                    public void onSafeResponse(Object object)
                    {
                        AntsLog.d(TAG, " setServerDeviceInfoSchedulePower success");
                        if (deviceInfo != null)
                        {
                            DeviceManager.getDeviceManager().queueSyncDevice(deviceInfo.uid);
                        }
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e)
                    {

                    }
                });
    }

    /**
     * The same device check as enableSmartIaMode, so a connection is opened only for devices whose
     * listener can apply smart IA mode.
     */
    private boolean isConnectable(DeviceInfo deviceInfo)
    {
        return deviceInfo != null && deviceInfo.isHtwo1();
    }

    /**
     * Any Config event on the shared bus finishes this screen on the main thread. The subscription
     * is kept in exitSubscription and disposed in onDestroy.
     */
    private void subscribeExitEvent()
    {
        exitSubscription = EventBus.getInstance().toObservable(Config.class).observeOn(AndroidSchedulers.mainThread()).subscribe((event) -> {
            AntsLog.d(TAG, "rxbus call ConnectionExitEvent");
            finish();
        });
    }

    Disposable exitSubscription;

    private void disposeExitSubscription()
    {
        if (exitSubscription != null && !exitSubscription.isDisposed())
        {
            exitSubscription.dispose();
        }
    }

    /**
     * Prepends the uid to the stored comma list, so "A,B" becomes "uid,A,B", and records the
     * product key as the last bound type. Per-uid pin, alarm and freeze keys are cleared or reset
     * to fixed starting values, and the bind time is stamped.
     */
    private void saveBindPreferences(String uid)
    {
        String bindData = PreferenceManager.getInstance().getString("NEW_BIND_DEVICE_LIST");
        bindData = uid + "," + bindData;
        PreferenceManager.getInstance().putString("NEW_BIND_DEVICE_LIST", bindData);
        PreferenceManager.getInstance().putString("LAST_BIND_CAMERA_TYPE", FirmwareCompat.productKey);


        PreferenceManager.getInstance().remove("PINCODE_FINGERPRINT" + uid);
        PreferenceManager.getInstance().remove(uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"));
        PreferenceManager.getInstance().remove(uid + RegionUrlSuffix.withRegionSuffix("ALARM_VIDEO_FLAG"));

        PreferenceManager.getInstance().putLong("freeze_time_start" + uid, -1L);
        PreferenceManager.getInstance().putInt("freeze_try_times" + uid, 1);
        PreferenceManager.getInstance().putLong("DEVICE_BIND_TIME_PREFIX_" + uid, System.currentTimeMillis());
        PreferenceManager.getInstance().putInt(uid + RegionUrlSuffix.withRegionSuffix("ALARM_FREQUENCY"), 2);

        // Only for this product key, four numbered area flags are enabled and a sensitivity value
        // is stored.
        if ("d201".equals(FirmwareCompat.productKey))
        {
            PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_" + uid + "_" + 1, true);
            PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_" + uid + "_" + 2, true);
            PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_" + uid + "_" + 3, true);
            PreferenceManager.getInstance().putBoolean("DEVICE_AREA_STATUS_" + uid + "_" + 4, true);
            PreferenceManager.getInstance().putInt("DEVICE_AREA_SENSITY_" + uid, 5);
        }
    }

    /**
     * Trims the typed name. An empty or unchanged name navigates without a request. A new name is
     * sent to the server behind loading indicator 1, and navigation happens only after the server
     * accepts it.
     */
    private void submitCameraName()
    {
        String ameraNameTrim = mCameraNameEdit.getText().toString().trim();
        if (mDeviceInfo == null)
        {
            getHelper().showMessage(R.string.cameraSetting_name_hint_changeFailed);
        }
        else if (TextUtils.isEmpty(ameraNameTrim) || ameraNameTrim.equals(mDeviceInfo.nickName))
        {
            EventBus.getInstance().post(new Options());
            navigateAfterBind(mDeviceInfo);
        }
        else
        {
            showLoading(1);
            ((ObservableSubscribeProxy) DeviceManager.getDeviceManager().updateDevice(mDeviceInfo, ameraNameTrim).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(com.uber.autodispose.AutoDispose.autoDisposable(getScopeProvider())))
                    .subscribe(new SafeObserver<JSONObject>()
                    {

                        @Override
                        public void onSafeResponse(JSONObject object)
                        {
                            dismissLoading(1);
                            EventBus.getInstance().post(new Options());
                            navigateAfterBind(mDeviceInfo);
                        }

                        @Override
                        public void onSafeFailure(OkHttpException e)
                        {
                            dismissLoading(1);
                            getHelper().showMessage(R.string.cameraSetting_name_hint_changeFailed);
                        }
                    });
        }
    }

    /**
     * Chooses the next screen in priority order: the default purchase flow in one region, then the
     * baby-cam screen, then congratulations when a purchase should be shown, otherwise the premium
     * cloud screen. This screen finishes in every case.
     */
    private void navigateAfterBind(DeviceInfo deviceInfo)
    {
        if (RegionManager.isSea())
        {
            CloudManager.getInstance().openDefaultPurchase();
        }
        else if (deviceInfo != null && deviceInfo.isBabyCamSupported())
        {
            startActivityWithUid(BabyCamBindedSuccessActivity.class);
        }
        else if (CloudManager.getInstance().shouldShowPurchase())
        {
            toActivity(CongratulationsActivity.class);
        }
        else
        {
            toActivity(PremiumCloudActivity.class);
        }
        finish();
    }

    /**
     * The uid comes from the deviceUid field set in showBindSuccess, not from a DeviceInfo.
     */
    private void startActivityWithUid(Class activity)
    {
        Intent intent = new Intent(this, activity);
        intent.putExtra("uid", deviceUid);
        startActivity(intent);
    }

    /**
     * A single instance is shared by every post, so one removeCallbacks call cancels any pending
     * poll.
     */
    private Runnable checkBindKeyTask = new Runnable()
    {
        @Override
        public void run()
        {
            checkBindKey();
        }
    };

    /**
     * Loads the preset names into a three-column grid. Each position returns its own view type, so
     * view holders are never reused between positions.
     */
    private void initCameraNameList()
    {
        cameraNames = getResources().getStringArray(R.array.array_camera_name_preset);
        mCameraNamesList.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mCameraNamesList.setLayoutManager(layoutManager);
        mCameraNameAdapter = new BaseRecyclerAdapter(R.layout.item_camera_change_name)
        {

            @Override
            public void bindItem(BaseRecyclerAdapter.SparseViewHolder holder, int position)
            {
                // Every bind resets the item to white with grey text; the highlight is applied
                // afterwards by setNameItemState.
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.white));
                TextView itemText = holder.getTextView(R.id.tvCameraName);
                itemText.setTextColor(getResources().getColor(R.color.color_969696));
                itemText.setText(cameraNames[position]);
            }

            @Override
            public int getItemCount()
            {
                return cameraNames.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public int getItemViewType(int position)
            {
                return position;
            }
        };
        mCameraNameAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener()
        {
            // Tapping the highlighted item clears the text and the selection; tapping another item
            // selects it and fills the text. selectedNameIndex is set before setText, so the text
            // watcher finds the same index and changes nothing.
            @Override
            public void onItemClick(View view, int position)
            {
                if (selectedNameIndex != -1)
                {
                    setNameItemState(selectedNameIndex, R.drawable.bg_rv_item_normal);
                }
                if (selectedNameIndex == position)
                {
                    mCameraNameEdit.setText("");
                    selectedNameIndex = -1;
                    setNameItemState(position, R.drawable.bg_rv_item_normal);
                }
                else
                {
                    selectedNameIndex = position;
                    setNameItemState(position, R.drawable.bg_rv_item_selected);
                    mCameraNameEdit.setText(cameraNames[selectedNameIndex]);
                }
                // Moves the cursor to the end of whatever text the tap left.
                mCameraNameEdit.setSelection(mCameraNameEdit.getText().length());
            }
        });

        mCameraNamesList.setAdapter(mCameraNameAdapter);
    }

    /**
     * Finds the on-screen view for the index through the layout manager. The color argument is a
     * drawable resource: the selected drawable gets a highlight text color, and any other value
     * gets grey.
     */
    private void setNameItemState(int index, int color)
    {
        TextView tv = ((TextView) mCameraNamesList.getLayoutManager().findViewByPosition(index).findViewById(R.id.tvCameraName));
        if (color == R.drawable.bg_rv_item_selected)
        {
            tv.setTextColor(getResources().getColor(R.color.color_23CA7A));
        }
        else
        {
            tv.setTextColor(getResources().getColor(R.color.color_969696));
        }

        tv.setBackgroundResource(color);
    }
}
