/*
 * Shows the live video of one camera, chosen by the "uid" intent extra, above a tab strip whose
 * tabs depend on the device's abilities and share status. Each tab creates its fragment on first
 * use and keeps it for reuse. showFragment puts that fragment in the small or big container and
 * hides the other tab fragments. onCreate loads the extras and finishes if the device is unknown,
 * then wires views, drops restored fragments and builds the tabs, which also adds the live player.
 * Landscape hides the tab strip and small container. The PhotoViewController methods pass their
 * calls on to the player, control, message and preset fragments.
 */
package com.dorvania.yicamera.activity.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.CameraPlayerFragment;
import com.dorvania.yicamera.fragment.PanoramaFragment;
import com.dorvania.yicamera.fragment.PlayerMessageFragment;
import com.dorvania.yicamera.fragment.PresetManageFragment;
import com.dorvania.yicamera.fragment.PtzControlFragment;
import com.dorvania.yicamera.fragment.SceneFragment;
import com.dorvania.yicamera.fragment.TimelapsedSettingFragment;
import com.dorvania.yicamera.fragment.VoiceRespFragment;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.util.ViewIdGenerator;
import com.dorvania.yicamera.view.TabLayout;
import com.dorvania.yicamera.view.TabLayout.TabItem;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.babycam.MotionMagnificationEvent;
import com.syvolin.babycam.controller.BabyControllerFragment;
import com.syvolin.base.BaseMainActivity;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.fragment.CloudMyFragment;
import com.syvolin.cloud.newCloud.fragment.CloudVideoFragment;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends BaseMainActivity implements TabLayout.OnTabChangedListener, PhotoViewController {

    private TabLayout tabLayout;
    /**
     * Holds every tab fragment except the cloud ones, which use bigContainer; it is hidden in
     * fullscreen so the player gets the space.
     */
    private View smallContainer;
    private View divideLine;
    private LinearLayout lowBatteryTipLayout;
    private ImageView closeLowBatteryTipButton;

    /**
     * Created in initTabs and added to panelPlayer; it is not in hideAllFragments, so it stays
     * shown while tabs switch. Null before initTabs, which is why the forwarding methods check it.
     */
    private PanoramaFragment livePlayerFragment;
    /**
     * Each tab fragment below stays null until its tab is first selected in onTabSelected, then is
     * kept and reused on later selections.
     */
    private PtzControlFragment controlFragment;
    private PresetManageFragment presetFragment;
    private PlayerMessageFragment messageFragment;
    private CloudVideoFragment cloudVideoFragment;
    private CloudMyFragment cloudServiceFragment;
    private BabyControllerFragment babyFragment;
    private VoiceRespFragment doorbellFragment;
    private SceneFragment sceneFragment;

    private TimelapsedSettingFragment timelapseFragment;

    private String uid;
    private DeviceInfo deviceInfo;
    /**
     * Read from the intent and passed to the live player arguments and both cloud fragments.
     */
    private boolean needPinCode;

    /**
     * Filled once in initTabs; list order is the tab order, and it decides which tab is selected
     * first.
     */
    private List<TabItem> tabItems = new ArrayList<>();

    /**
     * Set only by enterFullscreen and exitFullscreen; onBackPressed reads it to decide between
     * rotating back and leaving.
     */
    private boolean landscapeMode = false;

    /**
     * Runs in one transaction: hides every created tab fragment, then shows the given fragment if
     * already added, or adds it to the container the first time. A null fragment does nothing.
     * commitAllowingStateLoss avoids an exception when this runs after the activity state is
     * saved, at the cost of that change possibly not being restored.
     */
    private void showFragment(Fragment fragment, int container) {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            hideAllFragments(fragmentTransaction);

            if (fragment.isAdded()) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.add(container, fragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Called on landscape from onConfigurationChanged and from onCreate when FORCE_LANDSCAPE is
     * set; bigContainer is left as it is.
     */
    private void enterFullscreen() {
        landscapeMode = true;
        tabLayout.setVisibility(View.GONE);
        smallContainer.setVisibility(View.GONE);
        divideLine.setVisibility(View.GONE);
    }

    private void exitFullscreen() {
        landscapeMode = false;
        tabLayout.setVisibility(View.VISIBLE);
        smallContainer.setVisibility(View.VISIBLE);
        divideLine.setVisibility(View.VISIBLE);
    }

    /**
     * Only fragments that exist and are added can be hidden, hence both checks per field.
     */
    private void hideAllFragments(FragmentTransaction fragmentTransaction) {
        if (controlFragment != null && controlFragment.isAdded()) fragmentTransaction.hide(controlFragment);
        if (presetFragment != null && presetFragment.isAdded()) fragmentTransaction.hide(presetFragment);
        if (messageFragment != null && messageFragment.isAdded()) fragmentTransaction.hide(messageFragment);
        if (cloudVideoFragment != null && cloudVideoFragment.isAdded()) fragmentTransaction.hide(cloudVideoFragment);
        if (cloudServiceFragment != null && cloudServiceFragment.isAdded()) fragmentTransaction.hide(cloudServiceFragment);
        if (timelapseFragment != null && timelapseFragment.isAdded()) fragmentTransaction.hide(timelapseFragment);
        if (sceneFragment != null && sceneFragment.isAdded()) fragmentTransaction.hide(sceneFragment);
        if (babyFragment != null && babyFragment.isAdded()) fragmentTransaction.hide(babyFragment);
        if (doorbellFragment != null && doorbellFragment.isAdded()) fragmentTransaction.hide(doorbellFragment);
    }

    /**
     * Each TabItem's last argument is its key, which onTabSelected and updateLivePlayback switch
     * on; keys run 0 to 8 with no tab for 4. Ids come from ViewIdGenerator so each tab button gets
     * its own view id.
     */
    private void initTabs() {
        TabItem tabControl = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.camera_playerTag_control),
                R.drawable.ic_camera_play_tab_direction_control,
                0);
        TabItem tabPresetPoint = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.camera_playerTag_collection),
                R.drawable.ic_camera_play_tab_collection,
                1);
        TabItem tabMessage = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.camera_playerTag_alarm),
                R.drawable.ic_camera_play_tab_alarm,
                2);
        TabItem tabCloud = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.camera_playerTag_cloud),
                R.drawable.ic_camera_play_tab_cloud,
                3);
        TabItem tabTimeLapse = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.camera_player_tag_timelapsed), R.drawable.ic_camera_play_tab_timelapsed, 5);
        TabItem tabScene = new TabItem(ViewIdGenerator.generateId(), getString(R.string.system_mode),
                R.drawable.ic_camera_play_tab_scene, 6);
        TabItem mTabBaby = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.baby_entrance_name),
                R.drawable.ic_camera_play_tab_baby,
                7);

        TabItem tabVoice = new TabItem(ViewIdGenerator.generateId(),
                getString(R.string.camera_doorbell_live_reply),
                R.drawable.ic_camera_play_tab_reply,
                8);
        // The add order below sets the visible order: control, preset, alert, scene, cloud,
        // timelapse, baby, reply. The scene tab (key 6) thus comes before cloud (key 3).
        if (deviceInfo.isControlPannelSupported()) {
            tabItems.add(tabControl);
        }
        // shareStatus 0 is required for the preset, scene, timelapse, baby and reply tabs, so a
        // device with any other share status never shows them.
        if (deviceInfo.isPresetSupported() && deviceInfo.shareStatus == 0) {
            tabItems.add(tabPresetPoint);
        }
        if (deviceInfo.isAlertSupported()) {
            tabItems.add(tabMessage);
        }
        if (deviceInfo.isSceneSupported() && deviceInfo.shareStatus == 0 && !deviceInfo.isD201()) {
            tabItems.add(tabScene);
        }
        // A device with cloud support still gets no cloud tab unless it is owned or its share
        // allows cloud; that case is only logged.
        if (deviceInfo.isCloudSupported()) {
            if (deviceInfo.isOwnerDevice() || deviceInfo.isShareCloudAllowed()) {
                tabItems.add(tabCloud);
            } else {
                AntsLog.D("no permission to view cloud");
            }
        }
        if (deviceInfo.isTimelapseSupported() && deviceInfo.shareStatus == 0) {
            tabItems.add(tabTimeLapse);
        }
        // Extends the bundle newInstance set up rather than replacing it, adding the pin code flag
        // and the FORCE_LANDSCAPE extra from this activity's intent.
        livePlayerFragment = PanoramaFragment.newInstance(uid);
        Bundle bundle = livePlayerFragment.getArguments();
        bundle.putBoolean("is_need_pin_code", needPinCode);
        bundle.putBoolean("FORCE_LANDSCAPE", getIntent().getBooleanExtra("FORCE_LANDSCAPE", false));
        livePlayerFragment.setArguments(bundle);
        if (deviceInfo.isBabyCamSupported() && deviceInfo.shareStatus == 0) {
            tabItems.add(mTabBaby);
        }
        if (deviceInfo.isD201() && deviceInfo.shareStatus == 0) {
            tabItems.add(tabVoice);
        }
        tabLayout.setTabItemSource(tabItems);
        // When the baby tab is present it is selected first; otherwise the first tab in list order.
        if (tabItems.contains(mTabBaby)) {
            // Example: with tabs control, alert, baby, indexOf gives 2, and the tab id at position
            // 2 is selected.
            tabLayout.selectTab(tabLayout.getTabIdAt(tabItems.indexOf(mTabBaby)));
        } else {
            tabLayout.selectTab(tabLayout.getTabIdAt(0));
        }
        // The player goes into panelPlayer, not a tab container.
        showFragment(livePlayerFragment, R.id.panelPlayer);

        // An extra of 5 matches the timelapse key and selects that tab over the default; any other
        // value leaves the default.
        int bottomTabShowIndex = getIntent().getIntExtra("bottom_tab_show_index", 0);
        if (bottomTabShowIndex == 5) {
            tabLayout.selectTab(tabTimeLapse.tabId);
        }
    }

    /**
     * tabLayout is looked up with the cloud module's R class, the other views with this module's.
     */
    private void initViews() {
        tabLayout = findView(com.syvolin.cloud.R.id.tabLayout);
        smallContainer = findViewById(R.id.smallContainer);
        divideLine = findViewById(R.id.divideLine);

        tabLayout.setOnTabChangedListener(this);

        lowBatteryTipLayout = findViewById(R.id.llLowBatteryTip);
        closeLowBatteryTipButton = findViewById(R.id.ivCloseLowBatteryTip);
        // Closing hides the layout but leaves lowBatteryTipShown true, so showLowBatteryTip will
        // not show it again until hideLowBatteryTip resets the flag.
        closeLowBatteryTipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lowBatteryTipLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * deviceInfo is null when DeviceManager has no device for the uid; onCreate checks this before
     * using it.
     */
    private void loadIntentExtras() {
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        needPinCode = getIntent().getBooleanExtra("is_need_pin_code", false);
    }

    /**
     * Keys 0, 1, 2, 5, 6, 7 and 8 use smallContainer and keep the live view on screen, so an
     * active but paused player is restarted. Any other key (here the cloud tab, 3) pauses a
     * playing camera. Example: going from cloud to alert with isActive true and isResumed false
     * calls startPlayback.
     */
    private void updateLivePlayback(TabItem itemSelected) {
        int itemIndex = itemSelected.key;
        if (itemIndex == 0
                || itemIndex == 1
                || itemIndex == 2
                || itemIndex == 5
                || itemIndex == 7
                || itemIndex == 8
                || itemIndex == 6) {
            if (livePlayerFragment != null && livePlayerFragment.isActive && !livePlayerFragment.isResumed) {
                livePlayerFragment.startPlayback();
            }
        } else {
            if (livePlayerFragment != null && livePlayerFragment.isResumed && livePlayerFragment.isActive) {
                livePlayerFragment.onPauseCamera();
            }
        }
    }

    /**
     * Fragments restored from saved state are not linked to the null fields here, so all are
     * removed before initTabs creates fresh ones; onCreate calls this first for that reason.
     */
    private void removeExistingFragments() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        AntsLog.d("PlayerActivity", "initView fragments:" + fragments);
        if (fragments != null && fragments.size() > 0) {
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : fragments) {
                ft.remove(f);
            }
            ft.commit();
        }
    }

    /**
     * show maps to a device info request on the player, and hide to hiding the player's controls.
     */
    @Override
    public void show() {
        if (livePlayerFragment != null) {
            livePlayerFragment.requestDeviceInfo();
        }
    }

    @Override
    public void hide() {
        if (livePlayerFragment != null) {
            livePlayerFragment.hideAllControls();
        }
    }

    /**
     * Flips the tab strip between visible and gone; it does not touch landscapeMode or the small
     * container.
     */
    @Override
    public void refresh() {
        if (tabLayout.getVisibility() == View.VISIBLE) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isPlaying() {
        return livePlayerFragment != null && livePlayerFragment.isPlaybackState();
    }

    /**
     * Returns the selected tab's key, not its position; 2 when no tab is selected.
     */
    @Override
    public int getCurrentIndex() {
        TabLayout.TabItem tabItem = tabLayout.getCurrentTabItem();
        if (tabItem != null) {
            return tabItem.key;
        } else {
            return 2;
        }
    }

    @Override
    public RadioButton getRadioButton(int index) {
        return tabLayout.getTabButton(index);
    }

    /**
     * Has no effect until the control tab has been opened once, since controlFragment is created
     * there.
     */
    @Override
    public void setZoomEnabled(boolean enabled) {
        if (controlFragment != null) {
            controlFragment.setPanoramaEnabled(enabled);
        }
    }

    /**
     * Takes a snapshot right away and passes the callback to it, rather than storing it.
     */
    @Override
    public void setSnapCallback(PhotoView.PhotoSnapCallback callback) {
        if (livePlayerFragment != null) {
            livePlayerFragment.snapshot(callback);
        }
    }

    /**
     * Returns requestSeek's result; -1 when there is no player. The callers here read -1 as
     * offline and -2 as no SD card.
     */
    @Override
    public int findIndexByTime(long time) {
        if (livePlayerFragment != null) {
            return livePlayerFragment.requestSeek(time);
        }
        return -1;
    }

    /**
     * Seeks only the message fragment, so nothing happens until the alert tab has been opened.
     */
    @Override
    public void seekTo(long time) {
        if (messageFragment != null) {
            messageFragment.seekToTime(time);
        }
    }

    @Override
    public void reset() {
        if (presetFragment != null) {

            presetFragment.refreshIfNotEditing();
        }
    }

    @Override
    public void release() {
        if (livePlayerFragment != null) {
            livePlayerFragment.clearDisplay();
        }
    }

    /**
     * For request 1002 with RESULT_OK and a nonzero alert_time, seeks the player one second later
     * and shows a message for result -1 (offline) or -2 (no SD card); other results show nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            final long alertTime = data.getLongExtra("alert_time", 0);
            if (alertTime != 0) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int result = livePlayerFragment.requestSeek(alertTime);
                        switch (result) {
                            case -1:
                                getHelper().showMessage(getString(R.string.camera_hint_offline));
                                break;
                            case -2:
                                getHelper().showMessage(getString(R.string.storage_hint_noSD));
                                break;
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Order matters: extras must be loaded before the null check, views before initTabs (which
     * uses tabLayout), and removeExistingFragments before initTabs. FLAG_KEEP_SCREEN_ON keeps the
     * display on while this window is visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needTransparent = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        loadIntentExtras();
        if (null == deviceInfo) {
            finish();
            return;
        }
        initViews();
        removeExistingFragments();
        initTabs();
        if (E911Manager.instance.shouldShowE911Prompt()) {
            showE911Dialog();
        }
        // The storage dialog is shown once per device: the key uid + "_show_alert" is stored true
        // before showing, so later visits skip it. It applies only to owned W102 devices with
        // cloud in service.
        DeviceCloudInfo deviceCloudInfo=CloudManager.getInstance().getDeviceCloudInfo(uid);
        if (deviceCloudInfo!=null&&deviceCloudInfo.isInService()&&deviceInfo.isW102() && deviceInfo.isOwnerDevice() && !PreferenceManager.getInstance().getBoolean(deviceInfo.uid + "_show_alert", false)) {
            PreferenceManager.getInstance().putBoolean(deviceInfo.uid  + "_show_alert", true);
            showStorageSettingDialog();
        }
        // Only the fullscreen layout is set here; the player receives the same flag through its
        // arguments.
        if (getIntent().getBooleanExtra("FORCE_LANDSCAPE", false)) {
            enterFullscreen();
        }
    }
    /**
     * The right button starts the E911 flow for this uid; the left button only closes the dialog.
     */
    public void showE911Dialog(){
        getHelper().showDialog(R.string.e911_fill_info, R.string.cancel, R.string.ok, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                E911Manager.instance.onE911Clicked(PlayerActivity.this,uid,null,0);
            }
        });
    }
    /**
     * The left button reuses this activity's own intent object, so its extras such as uid carry
     * over to CameraSettingActivity along with fromPlayer.
     */
    public void showStorageSettingDialog() {
        getHelper().showDialog(R.string.camera_w10_hint_storageSetting, R.string.system_goSet, R.string.system_got, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                Intent intent = getIntent();
                intent.setClass(getApplicationContext(), CameraSettingActivity.class);
                intent.putExtra("fromPlayer", true);
                startActivity(intent);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {

            }
        });
    }

    /**
     * In landscape, back asks for portrait and the activity stays open. When leaving, a D201
     * doorbell camera is closed first unless the floating player window is showing.
     */
    @Override
    public void onBackPressed() {
        if (landscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (!SuspendPlayerWindow.isShowing()) {
                if (deviceInfo != null && deviceInfo.isD201()) {
                    CameraManagerProxy.closeDoorbellCamera(deviceInfo.uid);
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Clearing the flag lets the next showLowBatteryTip show the tip again.
     */
    public void hideLowBatteryTip() {
        lowBatteryTipShown = false;
        if (lowBatteryTipLayout != null) {
            lowBatteryTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes showLowBatteryTip show the tip at most once until hideLowBatteryTip is called.
     */
    private boolean lowBatteryTipShown = false;

    public void showLowBatteryTip() {
        if (!lowBatteryTipShown) {
            lowBatteryTipShown = true;
            lowBatteryTipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any orientation other than landscape, not only portrait, leaves fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }


    /**
     * If the intent has a nonzero alert_time, the player seeks to it with the same messages as in
     * onActivityResult. The extra stays in the intent, so each resume repeats the seek. A new
     * MotionMagnificationEvent subscription is then made, observed on the main thread and bound to
     * this activity's AutoDispose scope.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int alertTime = getIntent().getIntExtra("alert_time", 0);
        if (alertTime != 0) {
            int result = livePlayerFragment.requestSeek(alertTime);
            switch (result) {
                case -1:
                    getHelper().showMessage(getString(R.string.camera_hint_offline));
                    break;
                case -2:
                    getHelper().showMessage(getString(R.string.storage_hint_noSD));
                    break;
            }
        }
        ((ObservableSubscribeProxy) EventBus.getInstance().toObservable(MotionMagnificationEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(this.getScopeProvider()))).subscribe(new Consumer<MotionMagnificationEvent>() {
            @Override
            public void accept(MotionMagnificationEvent event) throws Exception {
                // The magnification flag reaches the player only while it is resumed; events at
                // other times are dropped.
                if (livePlayerFragment != null && livePlayerFragment.isResumed) {
                    livePlayerFragment.setMagnification(event.enable);
                }
            }
        });

    }

    /**
     * Playback is updated before the switch so the player state matches the container the new tab
     * uses.
     */
    @Override
    public void onTabSelected(TabLayout tab, TabItem itemSelected, int index) {
        AntsLog.d("PlayerActivity", "onTabChanged ");
        updateLivePlayback(itemSelected);
        switch (itemSelected.key) {
            case 0:
                if (controlFragment == null) {
                    // The boolean is true for shared devices (shareStatus not 0).
                    controlFragment = PtzControlFragment.newInstance(uid, deviceInfo.shareStatus != 0);
                }
                showFragment(controlFragment, R.id.smallContainer);
                StatisticHelper.reportPlayerTabClick(this, StatisticHelper.PlayerTabClickEvent.CONTROL_TAB);
                break;
            case 1:
                if (presetFragment == null) {
                    presetFragment = PresetManageFragment.newInstance(uid);
                }
                showFragment(presetFragment, R.id.smallContainer);
                StatisticHelper.reportPlayerTabClick(this, StatisticHelper.PlayerTabClickEvent.PRESET_TAB);
                break;
            case 2:
                if (messageFragment == null) {
                    messageFragment = PlayerMessageFragment.newInstance(uid);
                }
                showFragment(messageFragment, R.id.smallContainer);
                StatisticHelper.reportPlayerTabClick(this, StatisticHelper.PlayerTabClickEvent.MESSAGE_TAB);
                break;
            case 3:
                // The fragment is chosen from the current service status on each selection: in
                // service shows the cloud video list, otherwise the cloud service page, both in
                // bigContainer. Whichever was created is kept, so both can exist after the status
                // changes.
                OrderInfo2 orderInfo =CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
                if (orderInfo != null && orderInfo.isInService()) {
                    if (cloudVideoFragment == null) {
                        cloudVideoFragment = CloudVideoFragment.newInstance2(deviceInfo.uid, deviceInfo.nickName, needPinCode, false,ServerUrls.getCloudVideoUrl(),null);
                    }
                    showFragment(cloudVideoFragment, R.id.bigContainer);
                } else {
                    if (cloudServiceFragment == null) {
                        cloudServiceFragment = CloudMyFragment.newInstance(deviceInfo.uid, deviceInfo.model, needPinCode);
                    }
                    showFragment(cloudServiceFragment, R.id.bigContainer);
                }
                StatisticHelper.reportPlayerTabClick(this, StatisticHelper.PlayerTabClickEvent.CLOUD_TAB);
                break;
            case 5: {
                if (timelapseFragment == null) {
                    timelapseFragment = TimelapsedSettingFragment.newInstance(uid);
                }
                showFragment(timelapseFragment, R.id.smallContainer);
                StatisticHelper.reportPlayerTabClick(this, StatisticHelper.PlayerTabClickEvent.TIMELAPSED_TAB);
            }
            break;
            case 7: {
                if (babyFragment == null) {
                    babyFragment = BabyControllerFragment.Companion.getInstance(deviceInfo.uid);
                }
                showFragment(babyFragment, R.id.smallContainer);
                StatisticHelper.reportPlayerTabClick(this, StatisticHelper.PlayerTabClickEvent.BABY_TAB);
            }
            break;
            // The reply and scene tabs report no statistics event, unlike the other cases; a key
            // with no case, such as 4, shows nothing.
            case 8: {
                if (doorbellFragment == null) {
                    doorbellFragment = VoiceRespFragment.Companion.newInstance(deviceInfo.uid);
                }
                showFragment(doorbellFragment, R.id.smallContainer);
            }
            break;
            case 6: {
                if (sceneFragment == null) {
                    sceneFragment = SceneFragment.newInstance(deviceInfo.uid);
                }
                showFragment(sceneFragment, R.id.smallContainer);
            }
            break;

        }
    }
}
