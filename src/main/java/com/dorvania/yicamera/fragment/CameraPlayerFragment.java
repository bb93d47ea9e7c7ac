package com.dorvania.yicamera.fragment;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.syvolin.base.http.Response;
import com.xiaomi.fastvideo.VideoFrame;
import com.xiaomi.fastvideo.DecodeOneVideoFrameCallback;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.decoder.util.DateUtil;
import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraNetworkMonitoringActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraPincodeSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraUpgradeActivity;
import com.dorvania.yicamera.activity.smartservice.ServiceManager;
import com.dorvania.yicamera.alert.api.ApiCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.alertsupport.bitmap.BitmapSaveBuilder;
import com.dorvania.yicamera.alertsupport.bitmap.BitmapSaveCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.TrafficInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.P2pResolutionJson;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.db.TrafficReportManager;
import com.dorvania.yicamera.image.task.SnapshotTaskBuilder;
import com.dorvania.yicamera.image.task.SnapshotTaskCallback;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.FloatWindowUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.dorvania.yicamera.view.PulsePopupWindow;
import com.dorvania.yicamera.view.WhiteLightControlView;
import com.syvolin.base.AppEventBus;
import com.syvolin.base.EventBusHolder;
import com.syvolin.base.RxBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.model.Checkpoint;
import com.syvolin.base.model.FlagHolder;
import com.syvolin.base.model.PositionHolder;
import com.syvolin.base.model.Sentinel;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.DeviceUtil;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.bean.E911Info;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.ffmuxer.FFMuxing;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.xiaomi.fastvideo.PhotoView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import jni.AecRecorder;
import jni.NativeBridge;
import org.json.JSONObject;

/**
 * Implements the camera listener for connect, frame and error callbacks, the click listener for
 * the buttons registered in setupViews, the history bar's progress and zoom listeners, the video
 * player's data-rate and tap listeners, and a sensor listener whose two callbacks are empty.
 */
public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {
    /**
     * Start of recorded playback in local milliseconds, taken from the activity's "alert_time"
     * extra after applyTimeZoneOffset; innerInitCamera passes it to setStartPlayTime, and
     * startPlayback passes it to the host's seekTo while isLive is false.
     */
    protected long alertTime;

    /**
     * The seek area; its screen position anchors the portrait snapshot, recording and panorama
     * popups, which are placed 60 dp above its top edge.
     */
    protected RelativeLayout contentLayout;

    /**
     * Set by setLandscapeLayout and cleared by setPortraitLayout; popup placement, tip margins and
     * tap handling all branch on it.
     */
    protected boolean isLandscape;

    private ImageButton btnSpeak;

    private ImageButton btnGoLive;

    private TextView kbpsText;

    protected ImageView snapshotView;

    private View noSdCardInfoView;

    private ImageButton btnSpeak2;

    /**
     * Tip banner inflated once in setupViews; showNetworkTip attaches it to the player layout, and
     * it leaves on its close button, on its timer, or through removeTipViews or removeSeekPanel.
     */
    private View networkErrorView;

    /**
     * Panorama or time-lapse popup, built on first use and then reused, so its texts follow the
     * isLapsedPhoto value of that first call.
     */
    private PopupWindow orientationPopup;

    /**
     * Faster-playback tip, inflated anew by each showFasterTip and set to null by removeHintView.
     */
    private View fasterTipView;

    private ImageButton btnGoLive2;

    private ImageButton btnSnapshot2;

    private ImageButton btnTalk;

    private ImageButton btnTalk2;

    private TextView halfTitleText;

    private String liveVideoText;

    /**
     * Wall-clock time at which the decoder last finished a frame, written by decodeCallback.
     */
    private long lastDecodeTime;

    /**
     * Hint popup created anew on each showHintPopup call; the close button and the 5 s timer
     * dismiss whichever popup is current at that moment.
     */
    private PopupWindow extraPopup;

    private String playbackText;

    private NativeBridge nativeBridge;

    /**
     * Main video surface, found in onViewCreated and initialised in setupViews; onDestroyView
     * releases it and sets it to null, so callers such as loadSnapshotPreview and snapshot test it
     * first.
     */
    protected AntsVideoPlayer3 videoPlayer;

    /**
     * Built in innerInitCamera with a gain preset and sample rate chosen by device model; frames
     * reach it only while isListening is true, and onDestroyView releases it.
     */
    private AntsAudioPlayer audioPlayer;

    /**
     * Camera session from CameraManagerProxy for this device; innerInitCamera registers this
     * fragment as its listener and onDestroyView removes it before stopping the session.
     */
    protected AntsCamera camera;

    /**
     * The player container (rlPlayer); tip banners are added to it, and its height is hdMode in
     * portrait and the whole parent in landscape.
     */
    protected RelativeLayout layoutGuide;

    /**
     * Portrait snapshot/recording popup; kept between calls and set to null by
     * dismissSettingPopups, so the next getPhotoPopup inflates a new one.
     */
    private PopupWindow photoPopup;

    /**
     * The activity's contentView layout, where the one-time guide view is added full size.
     */
    protected RelativeLayout bottomControls;

    /**
     * Landscape snapshot/recording popup, built by getPhotoSnapPopup and reused;
     * dismissSettingPopups also sets it to null.
     */
    private PopupWindow landscapeTipPopup;

    /**
     * Loading overlay on the progress layout; showProgressBar and dismissProgressBar wrap it so
     * progressStartTime and lastFrameTime follow its visibility.
     */
    private CameraProgressDialog loadingView;

    /**
     * One-time guide overlay; while it is attached isTipViewShown returns true and
     * checkFirmwareUpdate returns at once.
     */
    private View guideView;

    /**
     * Retry panel (rlRetry), shown by onConnectFailed and hidden again whenever a start, resume,
     * seek, resolution change or reconnect begins.
     */
    private RelativeLayout controlLayout;

    /**
     * Resolution popup built in setupViews from widget_resolution_select; showQualityPopup opens
     * it or, if open, closes it.
     */
    private PopupWindow configPopup;

    /**
     * Loading texts read once by loadStrings, which setupViews calls before creating the loading
     * overlay.
     */
    private String bufferingText;

    /**
     * The portrait speed button; setupViews stores the same view as speedText, and onClick
     * compares the tapped view with it to tell portrait from landscape.
     */
    private TextView btnSpeedDown;

    /**
     * Set when the user taps full screen or quit full screen; onConfigurationChanged reports it
     * with the rotation and clears it, so the report says whether the rotation came from those
     * buttons.
     */
    private boolean configChangedFlag;

    /**
     * Prefix of the connect message; the progress number and "%" are appended, so progress 40
     * shows the prefix followed by "40%". China regions use a different string resource.
     */
    private String connectingPrefix;

    /**
     * The landscape speed button, also stored as landscapeSpeedText.
     */
    private TextView btnSpeedUp;

    /**
     * Device record looked up by the "uid" argument in onViewCreated; connectionMode, isStopped,
     * isCloudOnly and networkType are written back here and some of them saved to AppDataBase.
     */
    protected DeviceInfo deviceInfo;

    /**
     * Written from charger_plugin in updateRealtimeState and set true by requestSeek;
     * updateRealtimeState and updateRecordState read it to choose hints and the posted FlagHolder
     * value.
     */
    private boolean isSeeking = false;

    /**
     * Result of FirmwareCompat for the current firmware; false together with an in-service cloud
     * order switches the update prompt to the not-supported-cloud message.
     */
    private boolean firmwareSupported;

    private boolean isMute = false;

    /**
     * True between startListening and stopListening; audio frames reach audioPlayer only while it
     * is set, and recording starts or stops the camera's audio stream only when it is false.
     */
    private boolean isListening = false;

    /**
     * True while innerReconnectCamera waits for its disconnect callback; it blocks a second
     * reconnect and keeps handleConnectError from showing the retry panel in the meantime.
     */
    private boolean isDestroyed = false;

    /**
     * True from the end of onViewCreated until onDestroyView.
     */
    public boolean isActive;

    /**
     * Set by innerInitCamera and cleared by onDestroyView; startPlayback starts or resumes the
     * camera only while it is true.
     */
    private boolean isConnecting = false;

    /**
     * True for live view and false for recorded playback; receiveVideoInfoChanged takes it from
     * each new stream, and it decides which talk and go-live buttons show and which name labels
     * the time.
     */
    protected boolean isLive = true;

    /**
     * True while the user drags the history bar; frame timestamps then stop moving startTime and
     * handleSeekResult returns without acting.
     */
    private boolean isDragging = false;

    /**
     * Current playback speed, 1, 2, 4 or 8; setPlaySpeedUI is its only writer.
     */
    private int playSpeed = 1;

    //版本信息
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();

    /**
     * Sum of the KB/s values shown while playing; dividing by rateSampleCount gives the mean rate
     * of the session.
     */
    private double kbpsTotal = 0.0;

    /**
     * Input of updateRecordState, which together with hasCloudRecord and isSeeking chooses the
     * FlagHolder value posted on the event bus.
     */
    private boolean hasSdCard = false;

    private boolean hasCloudRecord = false;

    /**
     * Lets the cloud-recording hint in updateRecordState appear once; closing the monitoring tip
     * also clears it.
     */
    private boolean isFirstLaunch = true;

    /**
     * Three readiness flags; updateRecordState posts nothing until all three are true, and
     * updateRealtimeState sets the second one.
     */
    private boolean[] readyFlags = {false, false, false};

    /**
     * True when the device supports motion cruise or motion tracking, computed in onViewCreated.
     */
    protected boolean isInitialized = false;

    /**
     * Runs checkTimeouts every 5 s and stops rescheduling once playState reaches 6;
     * removeHeartbeat cancels it.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
            if (playState != 6) {
                uiHandler.postDelayed(heartbeatTask, 5000L);
            }
        }
    };

    /**
     * Removes the faster tip; removeHintView cancels any pending run of it.
     */
    private Runnable checkConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            removeHintView();
        }
    };

    /**
     * Video frames received since the last network rate check; receiveVideoFrameData raises it
     * only while isCounting is true.
     */
    private int frameCounter = 0;

    /**
     * Frame whose timestamp updateFrameTimestamp last saved; receiveVideoInfoChanged clears it for
     * each new stream, and a non-null value at onDestroyView counts as one successful connect.
     */
    private AVFrame lastFrame = null;

    /**
     * Window geometry from the latest onScreenWindowChanged; roiRunnable logs it 1 s after the
     * last change.
     */
    private Bundle savedState = null;

    /**
     * Running count of events received by fetchEvents over partial callbacks, compared with the
     * reported total to know the list is complete.
     */
    private int eventIndex = 0;

    /**
     * Events shown on the history bar; an empty list makes onProgressStopped snap back to now
     * instead of seeking.
     */
    private ArrayList<CameraHistorySeekBarOrigin.Event> historyEvents = new ArrayList<>();

    /**
     * Seeks to seekTimestamp; onProgressStopped removes any earlier post and posts it 1 s ahead,
     * so several quick drags end in one seek, while requestSeek posts it at once.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            seekPlayback(seekTimestamp);
        }
    };

    /**
     * Previous scrub position, compared by onProgressChanged to choose the left or right arrow; -1
     * before the first scrub.
     */
    private long lastSeekProgress = -1L;

    /**
     * Time the loading overlay was shown, or -1 while it is hidden.
     */
    private long progressStartTime = -1L;

    private int connectTimeoutRetries = 0;

    /**
     * Arrival time of the latest video frame; showProgressBar and dismissProgressBar reset it to
     * -1.
     */
    private long lastFrameTime = -1L;

    private int connectState = 0;

    /**
     * Entry of the realtime-state polling loop; requestRealtimeState posts it again 3 s after
     * every answer or error.
     */
    Runnable autoRefreshRunnable = this::requestRealtimeState;

    /**
     * Landscape speed popup; setupViews assigns the same object to bottomMenuPopup.
     */
    private PopupWindow landscapeSpeedPopup;

    /**
     * Portrait speed label, the same view as btnSpeedDown.
     */
    private TextView speedText;

    private ImageButton btnListen;

    /**
     * Battery-drain hint panel, shown 5 minutes after showBatteryHint schedules it.
     */
    private LinearLayout batteryHintLayout;

    private TextView batteryHintText;

    protected ImageView cameraIcon;

    private View overlayView;

    /**
     * Pending battery-hint task; non-null only while one is scheduled, so showBatteryHint never
     * queues a second one.
     */
    private Runnable batteryHintRunnable;

    private PopupWindow morePopup;

    /**
     * Tip type last passed to showNetworkTip; the close button and the timer reset it to 0, and
     * both layout methods show it again after rotation.
     */
    private int displayMode;

    private ImageButton btnRecord2;

    /**
     * White light switch panel, visible only for devices with light switch support while the
     * camera is open.
     */
    private WhiteLightControlView whiteLightControl;

    private PopupWindow guidePopup;

    /**
     * stopCamera disconnects the session only while this is null.
     */
    protected AVFrame currentFrame;

    /**
     * Echo-cancelling recorder for bound devices; a talk tap creates it, and stopVoiceTalk and
     * onDestroyView close it and set it to null.
     */
    private AecRecorder audioRecorder;

    /**
     * Wall-clock start of the current recording; the recording timer and the 2000 ms too-short
     * check in onRecordInfo measure from it.
     */
    private long recordStartMillis;

    /**
     * True between startPlayback and onPauseCamera; connect errors, the share-right check and the
     * saved-file popups act only while it is set.
     */
    public boolean isResumed;

    /**
     * Blinking red dot and recording time, visible while recording.
     */
    private View recordIndicator;

    /**
     * Portrait popup returned by getPhotoPopup, kept so dismissTipPopups can close it.
     */
    private PopupWindow portraitTipPopup;

    private RelativeLayout playerLayout;


    /**
     * Player inside the floating window; while that window shows, video frames and the cached
     * snapshot go to it instead of videoPlayer.
     */
    private AntsVideoPlayer3 secondaryPlayer;

    /**
     * Rows of the resolution popup; showQualityPopup hides the row of the current resolution and
     * shows the other two.
     */
    private View autoResolutionView;

    private View normalResolutionView;

    private View highResolutionView;

    /**
     * Message shown once the camera reports full progress and before seeks and resolution or speed
     * changes.
     */
    private String connectedText;

    /**
     * Portrait speed rows; showMenuPopup hides the current speed's row and shows the others
     * according to 2X support.
     */
    private View speed1xView;

    /**
     * Uid handed to the floating window in showSuspendWindow.
     */
    protected String uid;

    private View speed2xView;

    private View speed4xView;

    /**
     * Last device info answer from requestDeviceInfo; the microphone tip (type 6) reads mic_mode
     * from it and is shown only once it is set.
     */
    protected AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp;

    private View speed8xView;

    /**
     * Landscape speed rows, the same views as bottomOptionRowA to bottomOptionRowD.
     */
    private View landscapeSpeed1xView;

    private ImageView snapshotImage;

    private View landscapeSpeed2xView;

    private View landscapeSpeed4xView;

    private View landscapeSpeed8xView;

    /**
     * Portrait speed popup; setupViews assigns the same object to fullscreenPopup.
     */
    private PopupWindow speedPopup;

    /**
     * Connection and play state, written only by setCameraState; see that method for the values.
     */
    private int playState = 0;

    /**
     * Read by stopListening, stopVoiceTalk and updateFrameTimestamp; while true the camera audio
     * stream and the disabled seek bar are kept.
     */
    private boolean isSpeaking = false;

    private boolean isRecording = false;

    private boolean isFirstPlay = true;

    /**
     * Set in setupViews right after videoPlayer.init; startCamera and resumeCamera do nothing
     * before it.
     */
    private boolean isPlayerReady = false;

    /**
     * Resolution choice: 0 auto, 1 high, 2 normal, as setCameraResolutionUI labels them; loaded
     * from deviceInfo.connectionMode and saved back there in onDestroyView.
     */
    private int resolution = 0;

    private boolean isPaused = false;

    private double zoomFactor = 0;

    /**
     * Outcome of updateP2pResolution's random lowering; resumeCamera on camera type 2 uses it to
     * request resolution type 2.
     */
    boolean isAutoSelected = false;

    /**
     * Set once a Relay or TCP session is seen, or at the first progress report of 25 % or more, so
     * the relay resolution check in receiveConnectingProgress runs once.
     */
    private boolean isRelayMode = false;

    private boolean batteryHintEnabled = true;

    private boolean[] cameraFlags = {false, false, false};

    /**
     * Shows the faster-playback tip when run.
     */
    private Runnable showFasterTipRunnable = new Runnable() {
        @Override
        public void run() {
            showFasterTip();
        }
    };

    private long lastActionMillis = 0;

    /**
     * Same 5 s timeout loop as heartbeatTask, stopping once playState is 6.
     */
    private Runnable timeoutCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
            if (playState != 6) {
                uiHandler.postDelayed(timeoutCheckRunnable, 5000L);
            }
        }
    };

    /**
     * Removes the faster tip; showFasterTip posts it 5 s after adding the tip.
     */
    private Runnable removeFasterTipRunnable = new Runnable() {
        @Override
        public void run() {
            removeHintView();
        }
    };

    /**
     * Keeps the low-performance warning to one showing per fragment.
     */
    private boolean hasShownLowPerfWarning = false;

    /**
     * Start of the current UI connect wait, or -1 when none; onPlayStarted sets it, data arrival
     * and errors reset it, and checkTimeouts reports after 30 s.
     */
    private long loadingStartMilliSeconds = -1;

    /**
     * Counts UI connect timeouts from 0 to 3 and then starts over; every pass reports the same
     * error.
     */
    private int connectRetryCount = 0;

    /**
     * Start of the UI video wait checked against 60 s by checkTimeouts; -1 means no wait, and
     * resetConnectTimer sets it back to -1.
     */
    private long videoStartMilliSeconds = -1;

    /**
     * Counts video timeouts from 0 to 4 and then starts over; every pass reports the same error.
     */
    private int videoRetryCount = 0;

    private Runnable frameCheckRunnable;

    /**
     * Landscape speed popup as dismissPopups sees it; the same object as landscapeSpeedPopup.
     */
    private PopupWindow bottomMenuPopup;

    /**
     * Subscriptions made in onCreate; AutoDispose ends them with the fragment's scope.
     */
    private Disposable positionEventDisposable;

    private Disposable checkpointEventDisposable;

    /**
     * Timeline of recorded events, reporting drags, zoom and progress back to this fragment.
     */
    private CameraHistorySeekBarOrigin historySeekBar;

    /**
     * Screen-off receiver; null when not registered, so unregisterScreenOffReceiver unregisters at
     * most once per registration.
     */
    private ScreenOffReceiver screenOffReceiver;

    private ImageButton btnRecord;

    protected ImageView previewImage;

    protected ImageButton btnListen2;

    /**
     * Shown while hands-free talk is on.
     */
    private TextView talkingText;

    /**
     * The "recording in progress" hint, shown for 1 s when a control is blocked by recording.
     */
    private TextView hintText;

    /**
     * Pulsing popup shown over the video while isTalking; created once and reused.
     */
    private PopupWindow speakPopup;

    private AntsVideoPlayer3 suspendVideoPlayer;

    private long lastCheckMillis;

    /**
     * Link to the network monitoring screen, shown by onConnectFailed in place of the retry panel
     * after two counted failures on camera type 2.
     */
    private View networkMonitorLayout;

    private String progressText;

    /**
     * Device uid from the fragment arguments; keys the TNP and freeze preferences and is sent to
     * the settings and E911 screens.
     */
    protected String cameraUid;

    private int retryCount;

    /**
     * Portrait speed popup as dismissPopups sees it; the same object as speedPopup.
     */
    private PopupWindow fullscreenPopup;

    /**
     * True while push-to-talk runs (startTalking to stopTalking); setLandscape and handleBackPress
     * ignore orientation requests meanwhile.
     */
    private boolean isTalking = false;

    /**
     * Cleared by stopPlayback and set by resumePlayback; onPauseCamera saves a last snapshot only
     * while it is true.
     */
    private boolean isPlaybackActive = true;

    private boolean isScaling = false;

    /**
     * Set when onProgressStopped queues a seek and cleared by receiveVideoInfoChanged; while true
     * updateFrameTimestamp leaves startTime and the saved timestamp alone.
     */
    private boolean hasLastFrame = false;

    /**
     * True while hands-free talk is on; it disables the seek bar and keeps the landscape seek area
     * hidden.
     */
    private boolean isLocked = false;

    /**
     * Whether the seek area may be used: true unless the device reports tfstat 5, set in
     * setupViews for forced landscape and by requestDeviceInfo.
     */
    private boolean allowLandscape = false;

    /**
     * Set while frames report privacy mode on Y30 devices outside China and by stopPlayback;
     * cleared after more than 100 frames without privacy mode.
     */
    private boolean isPrivacyMode = false;

    /**
     * True while the echo check of a hands-free talk start runs; talk taps then only show a toast,
     * and stopVoiceTalk leaves the echo recorder open.
     */
    private boolean isErrorShown = false;

    private boolean isFirstConnect = true;

    /**
     * Slides the landscape controls out of view.
     */
    private Runnable hideControlRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.hideBottomControls();
        }
    };

    private long mLastActionMillis = 0L;

    /**
     * Posted by scheduleHeartbeat; runs checkTimeouts every 5 s until playState is 6.
     */
    private Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.checkTimeouts();
            if (CameraPlayerFragment.this.playState != 6) {
                CameraPlayerFragment.this.uiHandler.postDelayed(this, 5000L);
            }
        }
    };

    private int mReconnectCount = 0;

    /**
     * Posted 15 s after onViewCreated and removed by the first video frame and by stopPlayback;
     * when it fires the session is dropped and reported as error -3003/-1000.
     */
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.log("CameraPlayerFragment", "connect timed out ");
            CameraPlayerFragment.this.getHandler().removeCallbacks(CameraPlayerFragment.this.retryTask);
            CameraPlayerFragment.this.camera.disconnect();
            CameraPlayerFragment.this.handleConnectError(-3003, -1000);
        }
    };

    /**
     * Refreshes the password and reconnects; unlike retryTask it does not raise reconnectCount.
     */
    private Runnable mRetryTask = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.refreshPasswordAndConnect(true);
        }
    };

    private int mConnectFailCount = 0;

    /**
     * Newest frame seen at the previous checkFreezeState call.
     */
    private AVFrame pendingFrame = null;

    /**
     * True when no new frame arrived between two checkFreezeState calls.
     */
    private boolean isFrozen = false;

    private Runnable mCheckFreezeRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.checkFreezeState();
        }
    };

    /**
     * Reference time in milliseconds, starting at creation; updateFrameTimestamp moves it with
     * frame times and onProgressStopped sets it to now.
     */
    private long startTime = new Date().getTime();

    private int frameCount = 0;

    Runnable scheduledTask;

    /**
     * Task that performDelayedAction runs when non-null.
     */
    private Runnable scheduledUiTask;

    /**
     * Landscape title bar; hidden by sliding it up by its own height and shown by sliding it back
     * to 0.
     */
    private View horizontalTitleBar;

    /**
     * Landscape side buttons; visible only in landscape and hidden by sliding them right by their
     * width.
     */
    protected View buttonsWrap;

    private ImageButton talkButton;

    protected int viewMode;

    private TextView titleText;


    private TextView landscapeSpeedText;

    private ImageView signalIcon;

    private ImageView batteryImage;

    private ImageView plugIcon;

    /**
     * Megabytes of this session handed to recordTraffic, copied from trafficMegabytes.
     */
    private double sessionTraffic = 0.0;

    /**
     * Whether the device clock is UTC; loaded from deviceInfo.isStopped and updated by
     * requestDeviceInfo, it is passed to every time-zone conversion of seek and event times.
     */
    private boolean isDeviceUtc = false;

    /**
     * Set by loadP2pResolution when the current time of day falls in a configured peak period.
     */
    boolean isHdSelected = false;

    /**
     * When true setCameraResolutionP2P sends 2 whatever type is asked for.
     */
    boolean isReduceResolution = false;

    /**
     * Retries made by retryTask since the last frame; receiveConnectingProgress gives up when it
     * exceeds 2, and frames, video info and the retry button reset it.
     */
    private int reconnectCount = 0;

    /**
     * Delay before retryTask fires when connect progress stalls.
     */
    private long retryDelayMs = 20000;

    /**
     * Runs after connectTimeoutMs (30 s by default). The pending retry is removed first, so a
     * retry cannot reconnect after the timeout has been reported as error -3003/-1000.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.debugWithTag("CameraPlayerFragment", "connect timed out ");
            getHandler().removeCallbacks(retryTask);
            camera.disconnect();
            handleConnectError(-3003, -1000);
        }
    };

    /**
     * Frame that was newest at the previous network rate check; the next rate is measured from its
     * frame number.
     */
    private AVFrame lastCheckedFrame = null;

    /**
     * True once a rate window has started in state 3; receiveVideoFrameData counts frames only
     * while it is set.
     */
    private boolean isCounting = false;

    /**
     * Last network rate samples, at most 8, averaged by checkNetworkRate.
     */
    private LinkedList<Float> rateHistory = new LinkedList<>();

    // previous frame, used to detect timestamp gaps while recording
    protected AVFrame lastAvFrame;

    /**
     * Set once the low-rate tip has shown; checkNetworkRate then returns at once.
     */
    private boolean isLoadingVideo = false;

    /**
     * Finger state of the last accepted window change; a non-finger change is accepted only right
     * after a finger one.
     */
    private boolean isFingerTouch = false;

    /**
     * Disposed in cancelDisposables together with hdDisposable when the view is destroyed.
     */
    private Disposable eventSubscription;

    /**
     * Reloads the history events; fetchEvents reposts it every 60 s.
     */
    private Runnable fetchEventsTask = new Runnable() {
        @Override
        public void run() {
            fetchEvents();
        }
    };

    /**
     * Peak and normal lowering rates and peak periods from ConfigStore, read by loadP2pResolution.
     */
    private P2pResolutionJson deviceSettings;

    private Disposable hdDisposable;

    /**
     * Motion tracking state from the latest device info answer.
     */
    protected int motionTrackState;

    protected ImageView timelapseIcon;

    /**
     * Portrait player height in pixels, computed in setupViews as screen width x 9 / 16 x 1.36.
     */
    protected int hdMode;

    private TextView seekText;

    /**
     * Monitoring-condition panel; its close button also clears isFirstLaunch.
     */
    private LinearLayout monitoringConditionLayout;

    /**
     * Inner part of the seek area; in portrait it sits 70 dp up inside a 140 dp slot and
     * setSeekBarInnerShown slides it down by 70 dp.
     */
    private View seekBarInnerLayout;

    /**
     * Portrait title bar; on devices that need it, it gets a 40 dp top margin.
     */
    private RelativeLayout verticalTitleBar;

    /**
     * Portrait info row, hidden in landscape and while the camera is closed.
     */
    private View portraitBar;

    /**
     * Portrait resolution label, also the anchor of the not-smooth hint.
     */
    private TextView modeTextView;

    private TextView qualityTextView;

    private ImageButton btnSnapshot;

    private ImageButton btnFullScreen;

    private ImageButton btnQuitFullScreen;

    private ImageView seekLeftIcon;

    private ImageView seekRightIcon;

    private TextView horizontalTitleText;

    private TextView timeHalfText;

    private ImageView closeMonitoringTipImage;

    private ImageView closeLiveTimeTipImage;

    /**
     * Text of the retry panel, set to the failure reason.
     */
    private TextView connectErrorText;

    /**
     * Name and time line, left unchanged while the landscape controls are hidden.
     */
    private TextView progressTimeText;

    private TextView elapsedTimeText;

    /**
     * Floating-window button (imageSuspend).
     */
    private ImageView ivPlayState;

    /**
     * Scrub tip with the time and direction arrow, hidden when the drag stops.
     */
    private View seekTipLayout;

    /**
     * Layout that hosts the loading overlay.
     */
    private RelativeLayout overlayLayout;


    /**
     * Landscape speed rows as setupViews names them; the same views as landscapeSpeed1xView to
     * landscapeSpeed8xView.
     */
    private View bottomOptionRowA;

    private View bottomOptionRowB;

    private View bottomOptionRowC;

    private View bottomOptionRowD;

    /**
     * Counted connect failures on camera type 2; at 2 onConnectFailed shows the monitor link, and
     * tapping that link resets it, as does a new stream.
     */
    private int connectFailCount = 0;

    /**
     * True while the seek panel is slid open in portrait; setSeekBarInnerShown and
     * setPortraitLayout keep it in step.
     */
    private boolean isAlarmShown = false;

    // refreshes every 5 seconds until the camera state becomes 6
    private Runnable statusRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.requestRealtimeState();
            if (CameraPlayerFragment.this.playState != 6) {
                CameraPlayerFragment fragment = CameraPlayerFragment.this;
                fragment.uiHandler.postDelayed(fragment.statusRefreshRunnable, 5000L);
            }
        }
    };

    private ArrayList<CameraHistorySeekBarOrigin.Event> eventList = new ArrayList<>();

    /**
     * Runs scheduledUiTask if one is set.
     */
    private Runnable delayedActionRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.performDelayedAction();
        }
    };

    /**
     * Seeks through requestSeek, so it acts only while playing.
     */
    private Runnable playAtTimeRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment fragment = CameraPlayerFragment.this;
            fragment.requestSeek(fragment.seekTimestamp);
        }
    };

    /**
     * Last time saved by updateFrameTimestamp: the frame time, or now when the frame time is over
     * 30 days old.
     */
    private long lastTimestamp = -1L;

    /**
     * Target of the pending seek in local milliseconds.
     */
    private long seekTimestamp;

    private AVFrame frame;

    /**
     * The host activity when it implements PhotoViewController; onResume starts playback only when
     * it is set, and seeks and device info are passed on to it.
     */
    protected PhotoViewController cameraSettingsHelper;

    /**
     * Permission helper for the host activity, created in onAttach.
     */
    private PermissionHelper permissionHelper;

    /**
     * Frame-animated recording point; setLoadingVisible expects an AnimationDrawable in it.
     */
    protected ImageView loadingImage;

    /**
     * Device uid, shown as the label in live view by onProgressChanged.
     */
    private String deviceUid;

    /**
     * Device nickname, shown as the label in playback by onProgressChanged.
     */
    private String cameraName;

    protected RelativeLayout contentLayout2;

    /**
     * Time the current stream started, or -1; onPauseCamera reports watch time only when it is
     * set.
     */
    private long lastPlayTime;

    private boolean hasStarted = false;

    /**
     * Set when an alert time was given, either from the activity extra or from result 1002 while
     * landscape seeking is not allowed.
     */
    private boolean hasAlertTime = false;

    /**
     * Toggled by landscape taps; while true the controls are hidden and onProgressChanged leaves
     * progressTimeText alone.
     */
    private boolean isHighlightShown = false;

    /**
     * Accelerometer source; startPlayback registers for it and onPauseCamera unregisters.
     */
    SensorManager sensorManager = null;

    /**
     * Start of hands-free talk; the reported duration is lastSpeakTime minus this.
     */
    private long lastTouchTime = 0;

    /**
     * End of hands-free talk, also written by updateLoadingTime.
     */
    private long lastSpeakTime = 0;

    /**
     * Set from receiveStopSpeakingStatus; the echo setup of a bound device's talk tap runs only
     * while it is true.
     */
    private boolean isFirstFrame = true;

    /**
     * RECORD_AUDIO, required before any talk tap is handled.
     */
    private String[] recordPermissions = new String[]{
        Manifest.permission.RECORD_AUDIO
    };

    /**
     * Storage permissions checked before snapshots and recordings, only on Android 9 and lower.
     */
    private String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Cleared when the user closes the battery hint.
     */
    private boolean isAudioOn = true;

    protected boolean isBackground = false;

    /**
     * Shows the faster tip; legacy-region users who are not logged in have it removed on pause and
     * on each new stream.
     */
    private Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            showFasterTip();
        }
    };

    /**
     * Raises reconnectCount and reconnects; receiveConnectingProgress re-arms it while progress
     * stays below 100.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            reconnectCount++;
            refreshPasswordAndConnect(true);
        }
    };

    private AVFrame cachedFrame = null;

    /**
     * Compares the newest frame with the one seen last time; see checkFreezeState.
     */
    private Runnable freezeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkFreezeState();
        }
    };

    protected RelativeLayout bottomControlsLayout;

    private boolean isDeviceMute;

    private TextView timestampText;

    protected ImageView ivLoading;

    /**
     * Frames since privacy mode ended; after more than 100 isPrivacyMode clears.
     */
    private int lastStatus = 0;

    /**
     * Error reports left for this fragment, shared by receiveErrorState and receivePasswordError,
     * so at most 15 are sent.
     */
    private int errorReportCount = 15;

    /**
     * Megabytes received while playing, adding frameSize / 1048576 per data-rate callback.
     */
    private double trafficMegabytes = 0.0d;

    /**
     * Number of KB/s samples added to kbpsTotal.
     */
    private int rateSampleCount = 0;

    private boolean tfChecked;

    /**
     * Delay of connectTimeoutTask after a start or resume.
     */
    private long connectTimeoutMs = 30000;

    /**
     * Guards a single connect report per fragment: the success report in receiveVideoInfoChanged
     * or the bad-close report in onDestroyView.
     */
    private boolean hasReportedClose;

    private AVFrame lastFrame2 = null;

    /**
     * Set in onViewCreated; covered-lens detection waits 5000 ms from it, and the connect time
     * report measures from it.
     */
    private long connectStartTime;

    /**
     * Set once the zoom scale falls to 0.65 or below.
     */
    private boolean isRecordStarted = false;

    private Runnable hideHintRunnable;

    private final static String TAG = "CameraPlayerFragment";

    private boolean isClosed;

    /**
     * Codec of the latest frame, written on the frame callback; 81 sends recordings to FFMuxing
     * instead of MP4Recorder.
     */
    private volatile short codecId = 0;

    private View mBottomView;

    protected ImageView imageView;

    /**
     * Uncovered frames counted since the covered tip appeared.
     */
    private int coveredFrameCount = 0;

    /**
     * True from the covered tip until more than 100 uncovered frames follow, so the tip shows once
     * per covered period.
     */
    private boolean isCovered = false;

    /**
     * Registered for ACTION_SCREEN_OFF; when the screen turns off with the floating window up,
     * listening stops and the window hides.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        /**
         * Last action received; only ACTION_SCREEN_OFF is acted on.
         */
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (SuspendPlayerWindow.isShowing()) {
                    stopListening();
                    SuspendPlayerWindow.hide(getActivity().getApplicationContext());
                }
            }
        }
    }

    // 检查固件更新
    private void checkFirmwareUpdate() {
        // Skipped in dogfood builds and while the guide overlay is on screen; tapping the guide
        // calls it again. The request needs serverName, protocol and currentVersion, which
        // requestFirmwareVersion fills before calling.
        if (!RegionManager.isDogfood && !isTipViewShown()) {
            // isMj1Supported chooses which client HttpClientFactory returns.
            CloudApi httpClient = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
            httpClient.checkFirmwareUpdate(deviceInfo.deviceModel, deviceInfo.did, deviceInfo.productId, updateInfo.serverName, updateInfo.protocol, deviceInfo.uid, updateInfo.currentVersion, new Callback2<DeviceUpdateInfo>() {
                @Override
                public void onSuccess(int code, DeviceUpdateInfo models) {
                    // Non-success codes and failures change nothing; on success any returned
                    // fields overwrite the cached update info before the prompt decision.
                    if (code == Response.getSuccessCode()) {
                        if (models != null) {
                            updateInfo.needUpdate = models.needUpdate;
                            updateInfo.forceUpdate = models.forceUpdate;
                            updateInfo.newVersion = models.newVersion;
                            updateInfo.newMessage = models.newMessage;
                            updateInfo.downloadPath = models.downloadPath;
                            updateInfo.multiMessage = models.multiMessage;
                        }
                        AntsLog.d("CameraPlayerFragment", " nCurrentVersion " + updateInfo.currentVersion);
                        firmwareSupported = FirmwareCompat.isFirmwareSupported(updateInfo.currentVersion, deviceInfo);
                        // NEED_UPDATE per uid stores the last answer: true when an update is
                        // pending and the fragment is visible, false otherwise.
                        if (!isHidden() && updateInfo.needUpdate) {
                            getHelper().putBoolean("NEED_UPDATE" + deviceInfo.uid, true);
                            long nowTime = System.currentTimeMillis();
                            long lastUpdatePromptTime = getHelper().getLong("UPDATE_UPGRADE_PROMPT_TIME" + deviceInfo.uid, 0);
                            // A prompt is due for a forced update, the first time ever (stored
                            // time 0), or when daysBetween the last prompt and now is more than 7:
                            // 8 days prompts, 7 does not.
                            boolean isPrompt = updateInfo.forceUpdate || lastUpdatePromptTime == 0
                                    || DateTimeUtil.daysBetween(lastUpdatePromptTime, nowTime) > 7;
                            boolean isSupportCloud = false;
                            OrderInfo2 cloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
                            if (cloudInfo != null && cloudInfo.isInService()) {
                                isSupportCloud = true;
                            }
                            // With an in-service cloud order and unsupported firmware one extra
                            // prompt may be forced; its flag starts true and is turned off the
                            // first time it is used.
                            if (isSupportCloud && !firmwareSupported && getHelper().getBoolean("UPDATE_UPGRADE_DEVICE_NOT_SUPPORT_CLOUD" + deviceInfo.uid, true)) {
                                // 设备在一天内活跃过时提示一次，并不再重复提示
                                if (System.currentTimeMillis() - deviceInfo.lastActiveTimestamp <= 24 * 60 * 60 * 1000) {
                                    getHelper().putBoolean("UPDATE_UPGRADE_DEVICE_NOT_SUPPORT_CLOUD" + deviceInfo.uid, false);
                                    isPrompt = true;
                                }
                            }
                            if (isPrompt) {
                                // The prompt time is saved before the dialog shows, so the 7-day
                                // wait starts now whatever the user picks.
                                getHelper().putLong("UPDATE_UPGRADE_PROMPT_TIME" + deviceInfo.uid, nowTime);
                                OnDialogButtonClickListener listener = new OnDialogButtonClickListener() {
                                    @Override
                                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                                        // Cancel on a forced update finishes the activity; the
                                        // camera was already stopped before the dialog.
                                        if (updateInfo.forceUpdate) {
                                            getActivity().finish();
                                        }
                                    }

                                    @Override
                                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                                        // silentUpgrade comes from the live camera info when
                                        // present; the upgrade screen then gets the uid and the
                                        // whole update info, and a forced update also finishes
                                        // this activity.
                                        if (camera != null && camera.getCameraInfo().deviceInfo != null)
                                            updateInfo.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                                        Intent intent = new Intent(getActivity(), CameraUpgradeActivity.class);
                                        intent.putExtra("uid", deviceInfo.uid);
                                        intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                                        startActivity(intent);
                                        if (updateInfo.forceUpdate) {
                                            getActivity().finish();
                                        }
                                    }
                                };
                                int msgId = R.string.update_version_hint_latestRelease;
                                if (isSupportCloud && !firmwareSupported) {
                                    msgId = R.string.camera_update_not_support_cloud;
                                }
                                // A forced update stops the camera and shows a single-button
                                // dialog; an optional one offers cancel and update.
                                if (updateInfo.forceUpdate) {
                                    stopCamera();
                                    getHelper().showSingleButtonDialog(msgId, R.string.update_update, false, listener);
                                } else {
                                    getHelper().showDialog(msgId, R.string.cancel, R.string.update_update, listener);
                                }
                            }
                        } else {
                            getHelper().putBoolean("NEED_UPDATE" + deviceInfo.uid, false);
                        }
                    }
                }

                @Override
                public void onFailure(int code, Bundle data) {

                }
            });
        }
    }

    // 请求预版本
    private void requestPreVersion() {
        // Asks the camera for its pre-version and stores it in updateInfo, which travels whole to
        // the upgrade screen; errors are only logged. requestDeviceInfo calls it when rollback is
        // supported.
        AntsLog.i("CameraPlayerFragment", "getPreVersion IN:");
        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String version) {
                AntsLog.i("CameraPlayerFragment", "getPreVersion-onResult:" + version);
                updateInfo.preVersion = version;
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.i("CameraPlayerFragment", "getPreVersion-onError =" + errorCode);
            }
        });

    }

    private void openAlbum(boolean isCapture) {
        // IS_VIDEO tells the album whether the saved item was a recording; both popups pass the
        // flag they were built with.
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("IS_VIDEO", isCapture);
        startActivity(intent);
    }

    private void removeGuideView() {
        // Either may be null before setupViews or before any guide was shown.
        if (bottomControls == null || guideView == null) {
            return;
        }
        bottomControls.removeView(guideView);
    }

    private void showCameraTips() {
        // Portrait only; SHOW_CMERA_TIPS flips to false the first time, so the guide appears once
        // per install.
        if (isLandscape) {
            return;
        }
        boolean showCameraTips = getHelper().getBoolean("SHOW_CMERA_TIPS", true);
        if (showCameraTips) {
            guideView = View.inflate(getContext(), R.layout.camera_guide, null);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing the guide lets checkFirmwareUpdate run, so an update check skipped
                    // while the guide was up is done on close.
                    bottomControls.removeView(guideView);
                    checkFirmwareUpdate();
                }
            });
            // -1, -1 are MATCH_PARENT for width and height.
            bottomControls.addView(guideView, -1, -1);
            getHelper().putBoolean("SHOW_CMERA_TIPS", false);
        }
    }

    private void removeSeekPanel() {
        // The banner may sit in any parent, so it is removed through its own parent; the layout
        // methods then show it again with the new margins.
        if (networkErrorView.getParent() != null) {
            ((ViewGroup) networkErrorView.getParent()).removeView(networkErrorView);
        }
    }

    private void hidePlayerHint() {
        // Also re-enables the history bar that onProgressStopped disabled for tfstat 5.
        noSdCardInfoView.setVisibility(View.GONE);
        setSeekBarEnabled(true);
    }

    private void removeHintView() {
        // Removes the faster tip and its pending runnable, then drops the reference so
        // showFasterTip starts fresh.
        if (fasterTipView != null && fasterTipView.getParent() != null) {
            layoutGuide.removeView(fasterTipView);
        }
        getHandler().removeCallbacks(checkConnectionRunnable);
        fasterTipView = null;
    }

    private PopupWindow getPhotoSnapPopup(String path, final boolean isCapture) {

        // Built once with a BitmapDrawable background, which with outside-touchable lets a tap
        // outside dismiss it.
        if (landscapeTipPopup == null) {

            View contentView = View.inflate(getContext(), R.layout.cl_photo_snap_popup_h, null);

            landscapeTipPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            landscapeTipPopup.setFocusable(true);
            landscapeTipPopup.setOutsideTouchable(true);
            landscapeTipPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        View view = landscapeTipPopup.getContentView();

        ImageView ivPhoto = view.findViewById(R.id.ivPhoto);
        ImageLoader.displayCenterCrop(getActivity(), path, ivPhoto, R.drawable.img_camera_pic_def);
        // The listener is set on every call, so the album opens with the latest isCapture even
        // though the popup is reused.
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isCapture);
            }
        });
        return landscapeTipPopup;
    }

    private void updateRecordState() {
        // Nothing is posted until all three flags are set. Then: not seeking with SD card and
        // cloud posts true (plus a one-time hint); cloud with SD card while seeking posts false;
        // cloud otherwise true; no cloud false.
        if (readyFlags[0] && readyFlags[1] && readyFlags[2]) {
            if (!isSeeking && hasSdCard && hasCloudRecord) {
                EventBusHolder.getInstance().post(new FlagHolder(true));
                if (isFirstLaunch) {
                    // The hint goes through uiHandler and clears isFirstLaunch when it runs, so it
                    // appears once.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isFirstLaunch = false;
                            getHelper().showMessage(R.string.camera_w10_hintCVR);
                        }
                    });
                }
            } else if (hasCloudRecord) {
                if (hasSdCard && isSeeking) {
                    EventBusHolder.getInstance().post(new FlagHolder(false));
                } else {
                    EventBusHolder.getInstance().post(new FlagHolder(true));
                }
            } else {
                EventBusHolder.getInstance().post(new FlagHolder(false));
            }
        }
    }

    /**
     * 获取拍照弹窗
     *
     * @param path
     * @param isVideo
     * @return
     */
    private PopupWindow getPhotoPopup(String path, final boolean isVideo) {
        // Built once and reused; dismissSettingPopups sets it to null, so a later call builds a
        // new one. The dismiss listener does nothing.
        if (photoPopup == null) {
            View contentView = View.inflate(getContext(), R.layout.cl_photo_snap_popup, null);
            photoPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            photoPopup.setFocusable(true);
            photoPopup.setOutsideTouchable(true);
            photoPopup.setBackgroundDrawable(new BitmapDrawable());
            photoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        View view = photoPopup.getContentView();
        ImageView ivPhoto = view.findViewById(R.id.ivPhoto);
        ImageLoader.displayCenterCrop(getActivity(), path, ivPhoto, R.drawable.img_camera_pic_def);
        TextView tvMsg = view.findViewById(R.id.tvSaveMsg);
        // The save message and album flag follow isVideo: recordings get the video text and open
        // the album on videos.
        if (isVideo) {
            tvMsg.setText(R.string.profile_album_save_video);
        } else {
            tvMsg.setText(R.string.profile_album_hint_save_capture);
        }
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        View btnEnterPhoto = view.findViewById(R.id.btnEnterAlbum);
        btnEnterPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        return photoPopup;
    }

    /**
     * 更新控制栏的显示状态
     * <p>
     * 根据参数 isRealTime 决定哪些控制按钮应该显示，哪些应该隐藏。
     *
     * @param isRealTime 播放是否处于实时模式
     */
    private void updateControlsVisibility(boolean isRealTime) {
        // 根据是否是实时模式来调整按钮的显示
        if (isRealTime) {
            // Live view shows either the tap-to-talk pair (cloud-only devices) or the
            // hold-to-speak pair, never both; playback hides both and shows go-live.
            if (deviceInfo.isCloudOnly) {
                btnTalk.setVisibility(View.VISIBLE); // 显示对讲按钮
                btnTalk2.setVisibility(View.VISIBLE); // 显示横屏对讲按钮
                btnSpeak.setVisibility(View.GONE); // 隐藏按住说话按钮
                btnSpeak2.setVisibility(View.GONE); // 隐藏横屏按住说话按钮
            } else {
                btnTalk.setVisibility(View.GONE); // 隐藏对讲按钮
                btnTalk2.setVisibility(View.GONE); // 隐藏横屏对讲按钮
                btnSpeak.setVisibility(View.VISIBLE); // 显示按住说话按钮
                btnSpeak2.setVisibility(View.VISIBLE); // 显示横屏按住说话按钮
            }
            btnGoLive.setVisibility(View.GONE); // 隐藏回到直播按钮
            btnGoLive2.setVisibility(View.GONE); // 隐藏横屏回到直播按钮
        } else {
            btnTalk.setVisibility(View.GONE); // 隐藏对讲按钮
            btnTalk2.setVisibility(View.GONE); // 隐藏横屏对讲按钮
            btnSpeak.setVisibility(View.GONE); // 隐藏按住说话按钮
            btnSpeak2.setVisibility(View.GONE); // 隐藏横屏按住说话按钮
            btnGoLive.setVisibility(View.VISIBLE); // 显示回到直播按钮
            btnGoLive2.setVisibility(View.VISIBLE); // 显示横屏回到直播按钮
        }
    }

    /**
     * 创建一个说话提示的弹出窗口
     * 该方法使用布局文件 widget_speak_popup 创建一个提示窗口，并设置其宽度和高度为自适应内容
     *
     * @return 返回创建的弹出窗口对象
     */
    private PopupWindow createSpeakPopup() {
        // 使用 View.inflate 加载指定布局创建视图
        View view = View.inflate(getContext(), R.layout.widget_speak_popup, null);
        // 创建一个 PulsePopupWindow 实例，设置宽度和高度为自适应内容
        return new PulsePopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 更新播放速度控制按钮的显示和功能。
     * <p>
     * 根据设备是否支持调整回放速度以及当前播放速度，决定播放速度控制按钮的显示和功能。
     *
     * @param isPreview 是否处于预览状态，决定播放速度控制按钮的显示
     */
    private void updatePlaySpeedControls(boolean isPreview) {
        // 检查设备是否支持本地播放速度调整
        if (deviceInfo.isLocalPlaybackSpeedAdjustSupported()) {
            // isPreview receives isLive, so this branch is recorded playback: the buttons show and
            // the camera's reported speed is reconciled with playSpeed; in live view any speed but
            // 1 is reset. Devices without local speed support skip all of it.
            if (!isPreview) {
                // 非预览状态下显示速度控制按钮，并查询相机当前的播放速度
                btnSpeedDown.setVisibility(View.VISIBLE);
                btnSpeedUp.setVisibility(View.VISIBLE);
                camera.getCommandHelper().getVideoPlayMode(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp data) {
                        if (data.getSpeed() != playSpeed) {
                            // 相机速度与当前速度不一致时，重新应用当前速度并通知相机
                            setVideoPlayMode(playSpeed, false);
                            setPlaySpeedUI(playSpeed);
                        }
                    }

                    @Override
                    public void onError(int error) {
                    }
                });
            } else {
                // 如果处于预览状态，隐藏速度控制按钮并确保播放速度为1
                btnSpeedDown.setVisibility(View.GONE);
                btnSpeedUp.setVisibility(View.GONE);
                if (playSpeed != 1) {
                    // 如果播放速度不为1，设置为1并通知相机
                    setPlaySpeedUI(1);
                    setVideoPlayMode(1, false);
                }
            }
        }
    }

    /**
     * setupViews calls it before creating the loading overlay, so these texts exist for the first
     * connect message.
     */
    private void loadStrings() {
        bufferingText = getString(R.string.camera_buffing);
        if (RegionManager.isChina()) {
            connectingPrefix = getString(R.string.camera_initing_channel);
        } else {
            connectingPrefix = getString(R.string.camera_initing);
        }
        liveVideoText = getString(R.string.live_video);
        playbackText = getString(R.string.camera_playback);
    }

    // 显示全景弹窗的方法，用于控制是否显示全景图或延时摄影的弹窗
    private void showPanoramaPopup(final boolean isLapsedPhoto) {
        // Landscape calls are ignored; the popup sits 60 dp above the seek area and closes itself
        // after 5 s.
        if (isLandscape) {
            return;
        }
        // Built only when null and not cleared in this class, so the time-lapse or panorama text
        // picked on the first call stays for later calls.
        if (orientationPopup == null) {
            View contentView = View.inflate(getActivity(), R.layout.pop_panorama_capture, null);
            Button btnView = ((Button) contentView.findViewById(R.id.btnEnterPanorama));
            if (isLapsedPhoto) {
                ImageView ivProcessing = ((ImageView) contentView.findViewById(R.id.ivProcessing));
                TextView tvSaveMsg = contentView.findViewById(R.id.tvSaveMsg);
                ivProcessing.setImageResource(R.drawable.ic_tab_timelapsed_nor);
                tvSaveMsg.setText(R.string.timelapse_hint_generate);
                btnView.setText(R.string.timelapse_title01);
            }
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AlbumActivity.class);
                    // The album opens on time-lapse or panorama items to match the popup.
                    if (isLapsedPhoto) {
                        intent.putExtra("IS_TIMELAPSED", true);
                    } else {
                        intent.putExtra("IS_PANORAMA", true);
                    }
                    startActivity(intent);
                    StatisticHelper.reportPanoramaList(getActivity(), StatisticHelper.EntryPanoramaEvent.FROM_PLAYER_ACTIVITY);
                }
            });
            orientationPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            orientationPopup.setFocusable(true);
            orientationPopup.setOutsideTouchable(true);
            orientationPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        if (orientationPopup != null && !orientationPopup.isShowing()) {
            final int[] contentLoc = new int[2];
            contentLayout.getLocationOnScreen(contentLoc);
            orientationPopup.showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0
                    , contentLoc[1] - ScreenUtils.dpToPx(60.0F));
            doInUI(new Runnable() {
                @Override
                public void run() {
                    orientationPopup.dismiss();
                }
            }, 5000L);
        }
    }

    private void innerInitCamera() {
        // key_aes is 1 for H20 devices and 0 otherwise; the audio player gets it with the gain
        // preset and sample rate.
        int key_aes = 0;
        if (deviceInfo.isH20()) {
            key_aes = 1;
        }

        // The preset and rate depend on the model; the player starts at once but receives frames
        // only while listening.
        if (deviceInfo.isHtwo1()) {
            audioPlayer = new AntsAudioPlayer("GAIN_LOW", key_aes, 8000, deviceInfo.deviceModel);
        } else if (deviceInfo.isPlatformSupported()) {
            audioPlayer = new AntsAudioPlayer("DEFAULT", key_aes, 16000, deviceInfo.deviceModel);
        } else {
            audioPlayer = new AntsAudioPlayer("GAIN_HIGH", key_aes, 8000, deviceInfo.deviceModel);
        }
        audioPlayer.startPlay();
        P2PDevice p2pDevice = deviceInfo.toP2PDevice();
        // The proxy supplies the session for this P2P description; this fragment becomes its
        // listener before connect, so the progress and error callbacks of this connect reach it.
        camera = CameraManagerProxy.getCamera(p2pDevice);
        camera.setAntsCameraListener(this);
        // For TNP cameras the proxy is asked to close its earliest TNP connection, passing this
        // uid, before connecting.
        if (camera instanceof AntsCameraTnp) {
            CameraManagerProxy.closeEarliestConnectTnpCamera(camera.getUID());
        }
        // The short log line carries only the first 10 characters of uid and p2pid through
        // shortenText; the debug line below logs them in full.
        AntsLog.D("AntsCamera connect, uid:" + shortenText(p2pDevice.uid) + ", p2pid:" + shortenText(p2pDevice.p2pid)
                + ", type:" + p2pDevice.getTypeDes());
        AntsLog.d("CameraPlayerFragment", "AntsCamera connect, uid:" + p2pDevice.uid + ", p2pid:" + p2pDevice.p2pid
                + ", type:" + p2pDevice.getTypeDes()
                + ", model:" + p2pDevice.model
                + ", tnpSeverString:" + p2pDevice.tnpServerString);
        // isConnecting gates startPlayback's start and resume. connect, reset and
        // setEnableListening(false) run in that order, and in playback the start time is set
        // before any stream is asked for.
        isConnecting = true;
        camera.connect();
        camera.reset();
        camera.setEnableListening(false);
        if (!isLive) {
            AntsLog.d("CameraPlayerFragment", "AntsCamera set seek time:" + alertTime);
            camera.setStartPlayTime(alertTime);
        }
        AntsLog.D("innerInitCamera");
        // State 1 makes the first startPlayback call startCamera.
        setCameraState(1);
        AntsLog.d("CameraPlayerFragment", "------------------------ mAntsCamera.getDeviceModel() = " + camera.getDeviceModel());

    }

    private void innerPauseCamera() {
        // Pauses the stream, ends push-to-talk and marks state 4, so the next startPlayback
        // resumes instead of starting.
        camera.pausePlay();
        stopTalking();
        AntsLog.D("innerPauseCamera");
        setCameraState(4);
    }

    // 显示加载视图
    private void showProgressBar() {
        AntsLog.d("CameraPlayerFragment", "showProgressBar");
        // Clears the frame clock so the next frame is timed against this loading period.
        loadingView.show();
        progressStartTime = System.currentTimeMillis();
        lastFrameTime = -1L;
    }

    /**
     * Asks the cloud for the device password and then reconnects in every outcome: a success code
     * updates the password first, while another code or a network failure reconnects with the old
     * one.
     */
    private void refreshPasswordAndConnect(final boolean isRefreshConfig) {
        // Firmware version 0 sends an empty ownerId.
        if (deviceInfo.firmwareVersion == 0) {
            deviceInfo.ownerId = "";
        }
        // isUsingThirdPartyServer selects the client from HttpClientFactory.
        CloudApi apiClient = HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer());
        apiClient.getStatusInfo(UserManager.getInstance().getUserInfo().getUserId(),
                deviceInfo.did, deviceInfo.ownerId, new Callback2<String>() {
                    @Override
                    public void onFailure(int code, Bundle data) {
                        AntsLog.d("CameraPlayerFragment", "doRefreshPasswordAndConnectCamera onFailure " + code);
                        innerReconnectCamera();
                    }

                    @Override
                    public void onSuccess(int code, String pwd) {
                        if (code == Response.getSuccessCode()) {
                            AntsLog.d("CameraPlayerFragment", "onRefreshPasswordSuccess-from server");
                            camera.updatePasswordOnly(pwd);
                            innerReconnectCamera();
                        } else {
                            AntsLog.e("CameraPlayerFragment", "refresh password error code = " + code);
                            innerReconnectCamera();
                        }
                    }
                });
    }

    private void loadThumbnail(String path) {
        // Finished recording: the file goes to the media scanner, then AlbumManager supplies a
        // cover path (the file itself when empty) that message 10000 turns into the recording
        // popup, only while resumed.
        if (path != null) {
            scanAndNotify(getContext(), path, true);
            //加载封面图片
            AlbumManager.getInstance().deliverPathWithFlag(path, false, true,
                    new AlbumManager.PathCallback() {
                        @Override
                        public void onPath(String filePath) {
                            String finalPath = path;
                            if (!TextUtils.isEmpty(filePath)) {
                                finalPath = filePath;
                            }
                            AntsLog.d("CameraPlayerFragment", "thumbnailPath=" + filePath);
                            if (isResumed) {

                                uiHandler.sendMessage(uiHandler.obtainMessage(10000, finalPath));
                            }
                            AlbumManager.getInstance().resetCounts();
                        }
                    });
        }
    }

    private void resumeCamera() {
        // Only acts once setupViews has initialised the player. It reconnects, resends the
        // resolution, then camera type 2 sets the session's resolution type (2 when auto-lowering
        // chose it) and other types refresh the label.
        if (this.isPlayerReady) {
            this.camera.connect();
            setCameraResolutionP2P(this.resolution, false);

            if (camera.getCameraType() == 2) {
                if (isAutoSelected) {
                    camera.setResolutionType(2);
                } else {
                    camera.setResolutionType(resolution);
                }
            } else {
                // With isManual true this also reports a quality-change statistic from the current
                // to the same resolution.
                setCameraResolutionUI(resolution, true);
            }

            // Play resumes, the 30 s UI connect timer starts, tips and panels clear, and the state
            // becomes 2 as after a fresh start.
            camera.resumePlay();
            onPlayStarted();
            removeTipViews();
            showProgressBar();
            refreshView();

            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            setControlsDisabled(false);

            AntsLog.D("innerResumeCamera");
            setCameraState(2);

        }
    }

    private void showQualityPopup(View anchorView, int position) {
        // A second tap on the label closes the popup.
        if (this.configPopup.isShowing()) {
            this.configPopup.dismiss();
        } else {
            // The active choice's row is hidden: auto (0) shows normal and high, normal (2) shows
            // auto and high, high (1) shows auto and normal.
            if (this.resolution == 0) {
                autoResolutionView.setVisibility(View.GONE);
                normalResolutionView.setVisibility(View.VISIBLE);
                highResolutionView.setVisibility(View.VISIBLE);

            } else if (this.resolution == 2) {
                autoResolutionView.setVisibility(View.VISIBLE);
                normalResolutionView.setVisibility(View.GONE);
                highResolutionView.setVisibility(View.VISIBLE);

            } else if (this.resolution == 1) {
                autoResolutionView.setVisibility(View.VISIBLE);
                normalResolutionView.setVisibility(View.VISIBLE);
                highResolutionView.setVisibility(View.GONE);

            }
            int[] location = new int[2];
            anchorView.getLocationInWindow(location);
            View contentView = this.configPopup.getContentView();
            // Measured with UNSPECIFIED specs so the popup height is known before showing.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int x = location[0];
            // Portrait (position 1) places it above the anchor: an anchor at y 900 with a 300 px
            // popup gives y 600. Landscape places it at the anchor's bottom edge.
            int y = position == 1 ? location[1] - contentView.getMeasuredHeight() : location[1] + anchorView.getHeight();
            this.configPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        }
    }

    private void showNetworkTip(int tipType) {
        // Type 0 means no tip, which is what displayMode holds after a tip closes, so rotating
        // does not bring a closed tip back.
        if (tipType == 0) {
            return;
        }
        // Any tip view already present is removed first, so one banner shows at a time.
        removeTipViews();
        // The banner is added only if detached; in landscape it gets 100 dp side margins and an 80
        // dp bottom margin.
        if (this.networkErrorView.getParent() == null) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (isLandscape) {
                params.setMargins(ScreenUtils.dpToPx(100.0F), 0, ScreenUtils.dpToPx(100.0F), ScreenUtils.dpToPx(80.0F));
            }
            this.layoutGuide.addView(this.networkErrorView, params);
        }
        // Tips stay 5000 ms; the covered-lens tip (type 4) stays 10000 ms.
        int duration = 5000;
        TextView textView = networkErrorView.findViewById(R.id.net_text);
        if (tipType == 1) {
            textView.setText(R.string.network_3g);
        } else if (tipType == 2) {
            textView.setText(R.string.network_unstable_recordQualitu);
        } else if (tipType == 3) {
            // The first not-smooth tip also shows a hint at the resolution label, until its close
            // button sets FRIST_SET_CAMERA_PLAYER_NOT_SMOOTH.
            if (!PreferenceManager.getInstance().getBoolean("FRIST_SET_CAMERA_PLAYER_NOT_SMOOTH")) {
                showHintPopup(modeTextView, getString(R.string.camera_player_not_smooth), true, "");
            }
            textView.setText(R.string.network_unstable_changeVision);
        } else if (tipType == 4) {
            duration = 10000;
            textView.setText(R.string.camera_hint_cover_tips);
        } else if (tipType == 5) {
            textView.setText(R.string.network_hint_busy);
        } else if (tipType == 6) {
            // The microphone tip needs the device info answer; without it the text is left as it
            // was.
            if (deviceInfoResp != null) {
                if (deviceInfoResp.mic_mode == 100) {
                    textView.setText(R.string.camera_mic_on_msg);
                } else {
                    textView.setText(R.string.camera_mic_off_msg);
                }
            }
        }
        ImageView deleteImage = networkErrorView.findViewById(R.id.noNetworkDeleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutGuide.removeView(networkErrorView);
                displayMode = 0;
            }
        });
        // The timer checks the parent first, so a banner already closed by hand or by
        // removeTipViews is left alone; when it removes one, displayMode goes back to 0.
        doInUI(new Runnable() {
            @Override
            public void run() {
                if (networkErrorView.getParent() != null) {
                    layoutGuide.removeView(networkErrorView);
                    displayMode = 0;
                }
            }
        }, duration);

    }

    private void startCamera(boolean shouldConnect) {
        // No-op until the player is ready.
        if (!isPlayerReady) {
            return;
        }
        if (shouldConnect) {
            camera.connect();
        }
        AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
        // A Relay or TCP session marks isRelayMode and selects normal (2).
        if (!isRelayMode) {
            if ("Relay".equals(sessionInfo.modeDes) || "TCP".equals(sessionInfo.modeDes)) {
                resolution = 2;
                isRelayMode = true;
            }

        }
        // The saved CAMERA_PLAYER_HD choice then sets the resolution, and with nothing saved (-1)
        // normal (2) is used; the label and the camera both get it before startPlay.
        int resolutionSetting = PreferenceManager.getInstance().getInt("CAMERA_PLAYER_HD", -1);
        if (resolutionSetting == -1) {
            resolution = 2;
        } else {
            resolution = resolutionSetting;

        }
        setCameraResolutionUI(resolution, true);
        setCameraResolutionP2P(resolution, false);
        // onPlayStarted arms the 30 s UI connect timeout read by checkTimeouts.
        camera.startPlay();
        onPlayStarted();
        // The overlay shows connectedText if already connected, otherwise the prefix with the
        // current progress, e.g. 40 gives the prefix and "40%".
        if (camera.isConnected()) {
            loadingView.setMessage(connectedText);
        } else {
            loadingView.setMessage(connectingPrefix + camera.getConnectingProgress() + "%");
        }

        removeTipViews();
        showProgressBar();
        refreshView();

        controlLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        AntsLog.D("innerStartCamera");
        // State 2, then the realtime-state polling starts for devices with hasPowerSupply.
        setCameraState(2);
        scheduleRefresh();
    }

    /**
     * Called from uiHandler: isError is true for a finished recording (10000) and false for a
     * snapshot (10001), and message is the file or cover path. Earlier tip popups close first and
     * this one closes after 2 s.
     */
    private void showTipPopup(final String message, boolean isError) {
        int[] location = new int[2];
        dismissTipPopups();
        if (isLandscape) {
            this.landscapeTipPopup = this.getPhotoSnapPopup(message, isError);
            if (isError) {
                btnRecord2.getLocationOnScreen(location);

            } else {
                this.btnSnapshot2.getLocationOnScreen(location);
            }
            // The landscape popup sits 110 dp left of the record or snapshot button, near its
            // vertical centre less 25 dp; e.g. a button at x 1800 with 110 dp = 330 px gives x
            // 1470.
            int xOffset = location[0] - ScreenUtils.dpToPx(110.0F);
            int yOffset = location[1] + btnRecord2.getHeight() / 2 - ScreenUtils.dpToPx(25.0F);
            this.landscapeTipPopup.showAtLocation(this.layoutGuide, Gravity.NO_GRAVITY, xOffset, yOffset);

        } else {
            this.portraitTipPopup = this.getPhotoPopup(message, isError);
            this.contentLayout.getLocationOnScreen(location);
            // Portrait puts it full width, 60 dp above the seek area.
            this.portraitTipPopup.showAtLocation(this.contentLayout, Gravity.NO_GRAVITY, 0, location[1] - ScreenUtils.dpToPx(60.0F));
        }
        doInUI(new Runnable() {
            @Override
            public void run() {
                dismissTipPopups();
            }
        }, 2000L);
    }

    private void stopCamera() {
        // Stops and resets the stream and marks state 5; the session disconnects only when
        // currentFrame is null.
        camera.stopPlay();
        camera.reset();

        AntsLog.D("innerStopCamera");
        setCameraState(5);
        if (camera != null && currentFrame == null) {
            camera.disconnect(null);
        }

    }

    private void showMenuPopup(View anchorView, int orientation) {
        // 2X-capable devices offer 1X and 2X, others 1X, 4X and 8X; the current speed's row is
        // always hidden.
        int fullVisible = deviceInfo.isSpeed2XSupported() ? View.VISIBLE : View.GONE;
        int partialVisible = deviceInfo.isSpeed2XSupported() ? View.GONE : View.VISIBLE;
        // Orientation 1 uses the portrait popup above the anchor; other values use the landscape
        // popup, placed under the anchor. A tap while open closes it.
        if (orientation == 1) {
            if (this.speedPopup.isShowing()) {
                this.speedPopup.dismiss();
            } else {
                if (this.playSpeed == 1) {
                    this.speed1xView.setVisibility(View.GONE);
                    this.speed2xView.setVisibility(fullVisible);
                    this.speed4xView.setVisibility(partialVisible);
                    this.speed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 4) {
                    this.speed4xView.setVisibility(View.GONE);
                    this.speed1xView.setVisibility(View.VISIBLE);
                    this.speed2xView.setVisibility(fullVisible);
                    this.speed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 2) {
                    this.speed2xView.setVisibility(View.GONE);
                    this.speed1xView.setVisibility(View.VISIBLE);
                    this.speed4xView.setVisibility(partialVisible);
                    this.speed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 8) {
                    this.speed8xView.setVisibility(View.GONE);
                    this.speed4xView.setVisibility(partialVisible);
                    this.speed2xView.setVisibility(fullVisible);
                    this.speed1xView.setVisibility(View.VISIBLE);

                }
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                View contentView = this.speedPopup.getContentView();
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int x = location[0];
                int y = orientation == 1 ? location[1] - contentView.getMeasuredHeight() : location[1] + anchorView.getHeight();
                this.speedPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
            }
        } else {
            if (this.landscapeSpeedPopup.isShowing()) {
                this.landscapeSpeedPopup.dismiss();
            } else {
                if (this.playSpeed == 1) {
                    this.landscapeSpeed1xView.setVisibility(View.GONE);
                    this.landscapeSpeed2xView.setVisibility(fullVisible);
                    this.landscapeSpeed4xView.setVisibility(partialVisible);
                    this.landscapeSpeed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 4) {
                    this.landscapeSpeed4xView.setVisibility(View.GONE);
                    this.landscapeSpeed2xView.setVisibility(fullVisible);
                    this.landscapeSpeed1xView.setVisibility(View.VISIBLE);
                    this.landscapeSpeed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 2) {
                    this.landscapeSpeed2xView.setVisibility(View.GONE);
                    this.landscapeSpeed1xView.setVisibility(View.VISIBLE);
                    this.landscapeSpeed4xView.setVisibility(partialVisible);
                    this.landscapeSpeed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 8) {
                    this.landscapeSpeed8xView.setVisibility(View.GONE);
                    this.landscapeSpeed2xView.setVisibility(fullVisible);
                    this.landscapeSpeed4xView.setVisibility(partialVisible);
                    this.landscapeSpeed1xView.setVisibility(View.VISIBLE);

                }

                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                View contentView = this.landscapeSpeedPopup.getContentView();
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int x = location[0];
                int y = orientation == 1 ? location[1] - contentView.getMeasuredHeight() : location[1] + anchorView.getHeight();
                this.landscapeSpeedPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
            }
        }
    }

    private void showSuspendWindow() {
        // Runs only if the floating window is not already up. The window plays through its own
        // player, and its close button stops listening and hides it.
        if (!SuspendPlayerWindow.isShowing()) {
            dismissPopups();
            SuspendPlayerWindow.show(getActivity().getApplicationContext(), uid);
            secondaryPlayer = SuspendPlayerWindow.getPlayer();
            View suspendView = SuspendPlayerWindow.getView();
            View closeButton = suspendView.findViewById(R.id.imageCloseSuspend);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopListening();
                    if (getActivity() != null) {
                        SuspendPlayerWindow.hide(getActivity().getApplicationContext());
                    }
                }
            });

            // Hardware decoding defaults on only for whitelisted phones (result 1); the stored
            // isHardDecode preference can override it and isValidResult makes the final choice.
            int decodeType = PhoneModelChecker.getInstance().checkWhiteBlackList();
            boolean decoderEnabled = PreferenceManager.getInstance().getBooleanWithDefault("isHardDecode", decodeType == 1 ? true : false);

            boolean isHardwareDecode = PhoneModelChecker.getInstance().isValidResult(decodeType, decoderEnabled);
            secondaryPlayer.init(this.getContext(), isHardwareDecode, this.deviceInfo.model, null, null);
            // The floating player is laid out at 214 x 121 dp.
            secondaryPlayer.layOutPortrait(ScreenUtils.dpToPx(214.0F), ScreenUtils.dpToPx(121.0F));
            try {
                // Sends the user to the home screen so the window floats over other apps; a
                // failure to launch home is only printed.
                Intent launchHome = new Intent();
                launchHome.setAction(Intent.ACTION_MAIN);
                launchHome.addCategory(Intent.CATEGORY_HOME);
                startActivity(launchHome);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    private void setCameraState(int state) {
        // Only writer of playState: 1 init, 2 started, 3 playing, 4 paused, 5 stopped, 6 connect
        // failed, 7 closed by stopPlayback. The 5 s loops stop at 6, and error callbacks ignore 6
        // and 7.
        AntsLog.D("mCurrentAntsCameraState change to:" + state);
        this.playState = state;
    }

    private boolean isTipViewShown() {
        // True only while the guide view is attached to a parent.
        if (guideView == null) {
            return false;
        } else {
            return guideView.getParent() != null;
        }
    }

    private void showFasterTip() {
        // Tapping the tip opens the service purchase; it sits 67 dp high at the bottom and removes
        // itself after 5 s.
        fasterTipView = View.inflate(getContext(), R.layout.layout_video_faster_tip, null);
        fasterTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeHintView();
                ServiceManager.getInstance().buyService(getContext());
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(67.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (isLandscape) {
            params.setMargins(ScreenUtils.dpToPx(100.0F), 0, ScreenUtils.dpToPx(100.0F), ScreenUtils.dpToPx(80.0F));
        }
        layoutGuide.addView(fasterTipView, params);
        doInUI(removeFasterTipRunnable, 5000L);

    }

    private void updateRecordTime() {
        // Shows the time since recordStartMillis and flips the red dot 400 ms later, so repeated
        // calls make it blink.
        long elapsedTime = System.currentTimeMillis() - recordStartMillis;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recordIndicator.getVisibility() == View.INVISIBLE) {
                    recordIndicator.setVisibility(View.VISIBLE);
                } else {
                    recordIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }, 400L);
        elapsedTimeText.setText(TimeUtils.formatDurationHms(elapsedTime));
    }

    private void showE911Dialog() {
        // Both outcomes show a dialog and hide the activity's loading; the host must be a
        // BaseActivity for the casts.
        E911Manager.instance.onE911Clicked((BaseActivity) getActivity(), cameraUid, new E911Manager.AlertCallback() {
            @Override
            public void onFailure() {
                SimpleDialog dialog = SimpleDialog.newInstance();
                dialog.setMessage(getString(R.string.e911_send_fail));
                dialog.setMessageStyle(0);
                dialog.setPositiveText(getString(R.string.ok));
                dialog.setNegativeText(getString(R.string.cancel));
                dialog.setAutoDismiss(false);
                dialog.show(getFragmentManager());
                ((BaseActivity) getActivity()).dismissLoading();
            }
            @Override
            public void onSuccess() {

                SimpleDialog dialog = SimpleDialog.newInstance();
                dialog.setMessage(getString(R.string.e911_send_success));
                dialog.setMessageStyle(0);
                dialog.setPositiveText(getString(R.string.ok));
                dialog.hideNegativeButton();
                dialog.setAutoDismiss(true);
                dialog.show(getFragmentManager());
                ((BaseActivity) getActivity()).dismissLoading();
            }
        }, 2);
    }

    private void animateSlide(View view, boolean isHorizontal, float distance) {
        // Slides along X or Y to an absolute offset over 500 ms with strong deceleration; 0
        // restores the view, its width or height moves it out.
        ViewPropertyAnimator animator = view.animate().setStartDelay(0L);
        if (isHorizontal) {
            animator.translationX(distance);
        } else {
            animator.translationY(distance);
        }
        animator.setInterpolator(new DecelerateInterpolator(3.0F)).setDuration(500L).start();

    }

    /**
     * Runs every 5 s from the heartbeat. After 30 s of loading without data the UI reports state
     * -9999, after 60 s from video start -9998, both with reason -1005, which handleConnectError
     * turns into a silent reconnect.
     */
    private void checkTimeouts() {
        AntsLog.d("CameraPlayerFragment", "checkConnectTimeout, loadingStartMilliSeconds:" + loadingStartMilliSeconds + ", videoStartMilliSeconds:" + videoStartMilliSeconds);

        //连接超时：加载超过30秒
        if (loadingStartMilliSeconds != -1 && System.currentTimeMillis() - loadingStartMilliSeconds > 30 * 1000) {
            // Both branches report the same error; the counter only cycles 0 to 3 and resets on
            // the fourth timeout, so only the logs differ.
            if (connectRetryCount <= 2) {
                AntsLog.d("CameraPlayerFragment", "checkConnectTimeout UI auto reconnect after 30 seconds");
                connectRetryCount++;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            } else {
                AntsLog.d("CameraPlayerFragment", "checkConnectTimeout UI show error after 30 seconds");
                connectRetryCount = 0;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            }
        }
        //视频流：超过60秒
        if (videoStartMilliSeconds != -1 && System.currentTimeMillis() - videoStartMilliSeconds > 60 * 1000) {
            // Same pattern for video with limit 3: the counter reaches 4 and then resets.
            if (videoRetryCount <= 3) {
                AntsLog.d("CameraPlayerFragment", "checkVideoFlowTimeout UI auto reconnect after 60 seconds");
                videoRetryCount++;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            } else {
                AntsLog.d("CameraPlayerFragment", "checkVideoFlowTimeout UI show error after 60 seconds");
                videoRetryCount = 0;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            }
        }
    }

    private void scheduleRefresh() {
        // Only devices with hasPowerSupply poll battery, charger and signal.
        if (deviceInfo.hasPowerSupply()) {
            uiHandler.post(autoRefreshRunnable);
        }
    }

    private void requestE911() {
        // Without cached E911 info it is fetched first and the dialog shown when it arrives;
        // AutoDispose drops the result once the fragment's scope ends.
        if (E911Manager.instance.getE911Info() == null) {
            E911Manager.instance.requestE911Info()
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(getScopeProvider()))
                    .subscribe(new BaseObserver<E911Info>() {
                        @Override
                        public void onNext(E911Info e911) {
                            showE911Dialog();
                        }
                    });
        } else {
            showE911Dialog();
        }
    }

    private void startListening() {
        // Guarded by isListening so repeated taps do not restart audio. Audio focus is taken,
        // buffered audio cleared, the camera's audio stream requested and both buttons switched to
        // the on icon.
        if (isListening) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "start listening");
        isListening = true;
        getHelper().setAudioFocus(getContext(), true);
        if (audioPlayer != null) {
            audioPlayer.clearBuffer();
            audioPlayer.startPlay();
        }
        camera.startListening();
        btnListen.setImageResource(R.drawable.ic_voice_on);
        btnListen2.setBackgroundResource(R.drawable.ic_h_voice_on);


    }

    private void checkThreeGNetwork() {
        // On mobile data tip type 1 shows, and displayMode keeps it across rotation.
        if (getHelper().isMobileNetwork()) {
            displayMode = 1;
            showNetworkTip(1);
        }
    }

    private void showBatteryHint() {
        // Schedules one hint 300000 ms (5 minutes) ahead; cancelPendingTask clears it when
        // charging starts or the hint is closed. Some battery models get a different text.
        if (batteryHintEnabled && batteryHintRunnable == null) {
            batteryHintRunnable = new Runnable() {
                @Override
                public void run() {
                    batteryHintLayout.setVisibility(View.VISIBLE);
                    if (deviceInfo.isW102() || deviceInfo.isD201() || deviceInfo.isW102s() || deviceInfo.isW12ga()) {
                        batteryHintText.setText(getString(R.string.notification_battery_power_wastingHint03));
                    } else {
                        batteryHintText.setText(getString(R.string.notification_w10_wastingPowerHint03));
                    }

                }
            };
            uiHandler.postDelayed(batteryHintRunnable, 300000L);

        }

    }

    private void checkCameraRight() {
        // Only shared devices (shareStatus not 0) are checked. Code 41407 while resumed stops the
        // camera and shows a confirm dialog whose right button finishes the activity.
        if (this.deviceInfo.shareStatus == 0) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.getSharePassword(userInfo.getUserName(), this.deviceInfo.uid, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                if (response.optInt("code", -1) == 41407 && CameraPlayerFragment.this.isResumed) {
                    CameraPlayerFragment.this.stopCamera();
                    CameraPlayerFragment.this.getHelper().showConfirmDialog(R.string.share_hint_noCameraRight, new OnDialogButtonClickListener() {

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            CameraPlayerFragment.this.getActivity().finish();
                        }

                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        }
                    });
                }
            }

            @Override
            public void handleFailure(int errorCode, String description) {
            }
        });
    }

    // Shows the last saved snapshot of the device in the player while it connects.
    private void loadSnapshotPreview() {
        // Reads the file on a background thread; the bitmap goes to whichever player is visible.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // The path comes from getNickname, the same path saveLastSnapshot writes; a
                // missing file gives no preview.
                File file = new File(CameraPlayerFragment.this.deviceInfo.getNickname());
                try {
                    if (file.exists()) {
                        return BitmapUtil2.loadBitmap(CameraPlayerFragment.this.deviceInfo.getNickname());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    if (SuspendPlayerWindow.isShowing()) {
                        if (CameraPlayerFragment.this.secondaryPlayer != null) {
                            CameraPlayerFragment.this.secondaryPlayer.addBitmap(bitmap);
                        }
                    } else if (CameraPlayerFragment.this.videoPlayer != null) {
                        CameraPlayerFragment.this.videoPlayer.addBitmap(bitmap);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    private void checkPinCode() {
        // Posted to the UI thread. Firmware version 1 opens the PIN screen for result 1001, which
        // onActivityResult turns into a password update or finish; others reset freeze_time_start
        // to -1 and freeze_try_times to 1 when either was set.
        doInUI(new Runnable() {
            @Override
            public void run() {
                if (deviceInfo.firmwareVersion == 1) {
                    Intent intent = new Intent(CameraPlayerFragment.this.getActivity(), CameraPincodeSettingActivity.class);
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("pincodeType", "checkPincode");
                    startActivityForResult(intent, 1001);
                } else {
                    AntsLog.d("CameraPlayerFragment", "checkPinCode uid=" + cameraUid);
                    int times = PreferenceManager.getInstance().getInt("freeze_try_times" + cameraUid, 1);
                    if (PreferenceManager.getInstance().getLong("freeze_time_start" + cameraUid, -1L) >= 0L || times > 1) {
                        PreferenceManager.getInstance().putLong("freeze_time_start" + cameraUid, -1L);
                        PreferenceManager.getInstance().putInt("freeze_try_times" + cameraUid, 1);
                    }
                }
            }
        });
    }

    private void registerScreenOffReceiver() {
        // Reuses the receiver object; unregisterScreenOffReceiver is the matching call.
        if (screenOffReceiver == null) {
            screenOffReceiver = new ScreenOffReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(screenOffReceiver, filter);
    }

    // Randomly lowers the resolution on relayed (Relay/TCP) sessions, using the configured rates.
    private void updateP2pResolution(boolean reduceSize, P2pResolutionJson p2pResolutionJson, boolean connectSuccess) {
        // reduceSize selects the peak rate, connectSuccess allows acting on the result; only
        // resolution 1 with a positive result changes the stream.
        AntsLog.d("CameraPlayerFragment", "p2pResolution isPeak=" + reduceSize + " mUIResolution=" + resolution);
        isAutoSelected = false;
        int randomPercent = new Random().nextInt(100);
        AntsLog.d("CameraPlayerFragment", "p2pResolution val=" + randomPercent + " mP2pResolutionJson.normalRate=" + p2pResolutionJson.normalRate);
        AntsCamera.SessionInfo info = camera.getSessionInfo();
        AntsLog.d("CameraPlayerFragment", "p2pResolution sessionInfo.modeDes = " + info.modeDes);
        // An empty modeDes is logged as Unknown; any reported mode sets isRelayMode, direct ones
        // included.
        if (TextUtils.isEmpty(info.modeDes)) {
            info.modeDes = "Unknown";
        } else {
            isRelayMode = true;
        }
        if (!info.modeDes.equals("Relay") && !info.modeDes.equals("TCP")) {
            isAutoSelected = false;
        } else if (reduceSize) {
            // randomPercent is 0..99, so the rates act as percentages. With peakRate 30, resolution 1 is
            // lowered on about 30 of 100 connects. Any other resolution is always marked.
            isAutoSelected = resolution == 1 && randomPercent < p2pResolutionJson.peakRate || resolution != 1;
        } else if (randomPercent < p2pResolutionJson.normalRate) {
            isAutoSelected = true;
        }
        // When applied, displayMode 5 makes the busy tip come back on rotation and the camera is
        // asked for type 5.
        if (resolution == 1 && isAutoSelected && connectSuccess) {
            displayMode = 5;
            setCameraResolutionP2P(5, false);
        }
        AntsLog.d("CameraPlayerFragment", "p2pResolution isReduceResolution=" + isAutoSelected);
    }

    private void stopPlayback() {
        uiHandler.removeCallbacks(mConnectTimeoutRunnable);
        getHandler().removeCallbacks(retryTask);
        // Marks playback as stopped by the user; resumePlayback sets isPlaybackActive back, but not
        // isPrivacyMode.
        isPrivacyMode = true;
        isPlaybackActive = false;
        // Clears the timeline, hides the title bar, pauses the stream and shows the closed view;
        // timeouts and retries are removed both before and after, so none fires into state 7.
        historySeekBar.clearEvents();
        hideHorizontalTitleBar();
        camera.pausePlay();
        dismissProgressBar();
        updateCloseView(true);
        uiHandler.removeCallbacks(mCheckFreezeRunnable);
        setCameraState(7);
        uiHandler.removeCallbacks(mConnectTimeoutRunnable);
        getHandler().removeCallbacks(retryTask);
    }

    private void takeSnapshot() {
        try {
            // Captures the rendered picture, saves it as a .jpg under DCIM on a background
            // builder, adds it to the gallery and then saveSnapshot shows the popup; a null bitmap
            // or a failed save ends quietly.
            videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                @Override
                public void onSnap(Bitmap bmp) {
                    if (bmp == null) {
                        return;
                    }
                    BitmapSaveBuilder b = new BitmapSaveBuilder();
                    b.setBitmap(bmp);
                    b.setPath(FileUtils.getDcimFilePath(".jpg"));
                    b.setCallback(new BitmapSaveCallback() {
                        @Override
                        public void onComplete(String path) {
                            FileUtils.saveToGallery(CameraPlayerFragment.this.requireContext(), path, true);
                            CameraPlayerFragment.this.saveSnapshot(path);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                    b.build().execute(new Void[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumePlayback() {
        // Takes the newest frame as the freeze baseline before marking playback active.
        checkFreezeState();
        isPlaybackActive = true;
    }

    private void startTalking() {
        // isTalking makes repeated calls a no-op until stopTalking clears it.
        if (isTalking) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "start speaking");
        isTalking = true;
        // Keeps the screen on while talking.
        getHelper().setKeepScreenOn(getContext(), true);
        if (speakPopup == null) {
            speakPopup = createSpeakPopup();
        }
        // Landscape centres the pulse popup on the video; portrait places it at x = width / 2 - 50
        // dp and y = top + height / 2 - 50 dp.
        if (isLandscape) {
            speakPopup.showAtLocation(videoPlayer, Gravity.CENTER, 0, 0);
        } else {
            int[] location = new int[2];
            videoPlayer.getLocationOnScreen(location);
            int x = (videoPlayer.getWidth() / 2) - ScreenUtils.dpToPx(50.0F);
            int y = (location[1] + (videoPlayer.getHeight() / 2)) - ScreenUtils.dpToPx(50.0F);
            speakPopup.showAtLocation(videoPlayer, 0, x, y);
        }
        // Speaking starts on the camera and local listening stops.
        if (camera != null) {
            camera.startSpeaking();
            stopListening();
        }
    }

    private void dismissPopups() {
        // fullscreenPopup and bottomMenuPopup are the same objects as speedPopup and
        // landscapeSpeedPopup, so this closes the resolution popup and both speed popups.
        if (configPopup != null && configPopup.isShowing()) {
            configPopup.dismiss();
        }
        if (fullscreenPopup != null && fullscreenPopup.isShowing()) {
            fullscreenPopup.dismiss();
        }
        if (bottomMenuPopup != null && bottomMenuPopup.isShowing()) {
            bottomMenuPopup.dismiss();
        }
    }

    private void startVoiceTalk() {
        // Listening starts before the lock check, so a repeat call still makes sure audio plays.
        // isLocked marks hands-free talk; talk mode 1 switches the audio player, and the seek bar
        // and landscape seek area are disabled meanwhile.
        startListening();
        if (isLocked) {
            return;
        }
        isLocked = true;
        if (camera != null) {
            camera.startSpeaking(1);
        }
        audioPlayer.setTalkMode(1);
        btnTalk.setImageResource(R.drawable.ic_speaking);
        btnTalk2.setBackgroundResource(R.drawable.ic_h_speaking);
        talkingText.setVisibility(View.VISIBLE);
        setSeekBarEnabled(false);
        if (isLandscape && deviceInfo.isFullFeatured()) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void dismissSettingPopups() {
        // Unlike dismissTipPopups, the references are cleared, so the next popup is inflated
        // again.
        if (photoPopup != null && photoPopup.isShowing()) {
            photoPopup.dismiss();
            photoPopup = null;
        }
        if (landscapeTipPopup != null && landscapeTipPopup.isShowing()) {
            landscapeTipPopup.dismiss();
            landscapeTipPopup = null;
        }
    }

    private String shortenText(String text) {
        // Keeps the first 10 characters for logs: a 20-character uid logs as its first 10, and
        // null or empty gives "".
        if (!TextUtils.isEmpty(text)) {
            if (text.length() >= 10) {
                text = text.substring(0, 10);
            }
        } else {
            return "";
        }
        return text;
    }

    private void scheduleHeartbeat() {
        // Posts mHeartbeat 5 s ahead; it then reposts itself until state 6.
        if (uiHandler != null) {
            uiHandler.postDelayed(mHeartbeat, 5000L);
        }
    }

    private void dismissProgressBar() {
        // Hides the overlay and clears both loading timestamps.
        AntsLog.d("CameraPlayerFragment", "dismissProgressBar");
        loadingView.hide();
        progressStartTime = -1L;
        lastFrameTime = -1L;
    }

    private void stopListening() {
        // No-op when not listening.
        if (!isListening) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "stop listening");
        isListening = false;
        audioPlayer.clearBuffer();
        // The camera audio stream is kept while isSpeaking is true.
        if (!isSpeaking) {
            camera.stopListening();
        }
        btnListen.setImageResource(R.drawable.ic_voice_off);
        btnListen2.setBackgroundResource(R.drawable.ic_h_voice_off);
    }

    private void hideHintText() {
        hintText.setVisibility(View.GONE);
    }

    /**
     * Maps a connect failure to a message or to a silent reconnect. errorCode picks the branch and
     * paramCode is the number in brackets: errorCode -1000 with paramCode -3003 shows the network
     * failure text followed by "(-3003)".
     */
    private void handleConnectError(int paramCode, int errorCode) {
        String failureReason;
        switch (errorCode) {
            // -1007 closes the earliest TNP connection for this uid and reconnects; -1005 and
            // -1002 reconnect without a message.
            case -1007:
                CameraManagerProxy.closeEarliestConnectTnpCamera(camera.getUID());
                refreshPasswordAndConnect(true);
                failureReason = "";
                break;
            case -1006:
                failureReason = getString(R.string.camera_w10_hint_connectMax) + "(" + paramCode + ")";
                break;
            case -1005:
                refreshPasswordAndConnect(true);
                failureReason = "";
                break;
            case -1003:
                failureReason = getString(R.string.network_connectNetworkFailed) + "(" + paramCode + ")";
                break;
            case -1002:
                refreshPasswordAndConnect(camera.getCameraType() != 2);
                failureReason = "";
                break;
            case -1001:
                failureReason = getString(R.string.camera_hint_offline) + "(" + paramCode + ")";
                break;
            case -1000:
                failureReason = getString(R.string.network_connectNetworkFailed) + "(" + paramCode + ")";
                break;
            case -998:
                failureReason = getString(R.string.network_connectNetworkFailed) + "(" + paramCode + ")";
                break;
            default:
                failureReason = "";
                break;
        }
        // Whatever the reason, recording, push-to-talk and hands-free talk stop, and listening
        // stops with them.
        if (isRecording()) {
            stopRecording(true);
        }
        stopTalking();
        stopVoiceTalk(true);
        // The retry panel appears only for a non-empty reason and while no reconnect is waiting
        // for its disconnect (isDestroyed).
        if (!TextUtils.isEmpty(failureReason) && !isDestroyed) {
            onConnectFailed(failureReason);
        }
        if (camera != null && camera.getCameraType() == 2) {
            // Camera type 2 only: -3001 re-initialises PPPP; -3007 and -3023 refresh the TNP
            // server string and license, first from preferences, else from the server, whose DID,
            // InitString and License are cached for next time.
            if (paramCode == -3001) {
                DeviceManager.initPppp(true);
            } else if (paramCode == -3007 || paramCode == -3023) {
                String serverString = PreferenceManager.getInstance().getString("TNP_SEV_PREFIX_" + this.cameraUid);
                String licenseKey = PreferenceManager.getInstance().getString("TNP_KEY_PREFIX_" + this.cameraUid);
                if (!TextUtils.isEmpty(serverString) && !TextUtils.isEmpty(licenseKey)) {
                    camera.updateTnpConnectInfo(serverString, licenseKey);
                } else {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    new UserApi(userInfo.loadToken(), userInfo.getTokenSecret()).getTnpDeviceInfo(userInfo.getUserName(), this.cameraUid, new SessionCallback() {
                        @Override
                        public void handleSuccess(int responseCode, JSONObject jsonObject) {
                            if (jsonObject != null) {
                                int code = jsonObject.optInt("code");
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (code == Response.getSuccessCode() && data != null) {
                                    String sDid = data.optString("DID", "");
                                    String sServerName = data.optString("InitString", "");
                                    String sLicense = data.optString("License", "");
                                    PreferenceManager.getInstance().putString("TNP_DID_PREFIX_" + CameraPlayerFragment.this.cameraUid, sDid);
                                    PreferenceManager.getInstance().putString("TNP_SEV_PREFIX_" + CameraPlayerFragment.this.cameraUid, sServerName);
                                    PreferenceManager.getInstance().putString("TNP_KEY_PREFIX_" + CameraPlayerFragment.this.cameraUid, sLicense);
                                    if (!TextUtils.isEmpty(sServerName) && !TextUtils.isEmpty(sLicense)) {
                                        AntsCamera antsCamera = CameraPlayerFragment.this.camera;
                                        if (antsCamera != null) {
                                            antsCamera.updateTnpConnectInfo(sServerName, sLicense);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void handleFailure(int errorCode, String msg) {
                        }
                    });
                }
            }
        }
    }

    private void cancelPendingTask() {
        // Cancels and forgets the pending battery hint so a later showBatteryHint may schedule a
        // new one.
        Runnable runnable = batteryHintRunnable;
        if (runnable != null) {
            uiHandler.removeCallbacks(runnable);
            batteryHintRunnable = null;
        }
    }

    private void stopRecording(boolean stopCamera) {
        // No-op when MP4Recorder is not encoding.
        if (!MP4Recorder.getInstance().isEncoding()) {
            return;
        }
        // Turns the camera audio off again unless the user is listening, undoing startRecording.
        if (!isListening) {
            camera.stopListening();
        }
        // Auto resolution (0) was pinned to a fixed one while recording, so 0 is sent again now;
        // Y31 devices skip both steps.
        if (resolution == 0 && !deviceInfo.isY31()) {
            setCameraResolutionP2P(0, false);
        }
        MP4Recorder.getInstance().stopVideo();
        // The file is added to the gallery before the UI resets; the landscape seek area returns
        // only when the device supports it and no hands-free talk runs.
        FileUtils.saveToGallery(requireContext(), MP4Recorder.getInstance().getFilename(), false);
        setSeekBarEnabled(true);
        btnRecord.setImageResource(R.drawable.ic_record_start);
        btnRecord2.setBackgroundResource(R.drawable.ic_h_record_start);
        recordIndicator.setVisibility(View.INVISIBLE);
        AntsLog.d("CameraPlayerFragment", "stopRecording ");
        if (allowLandscape && isLandscape && !isLocked && deviceInfo.isFullFeatured() && deviceInfo.isSdcardSupported() && deviceInfo.isStreamingDevice()) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateFrameTimestamp(AVFrame avFrame) {
        // Frame timestamps are in seconds. A frame 1 s or more away from startTime moves startTime
        // to it unless a drag or queued seek is active: startTime 1000000 ms and a frame at 1002 s
        // give 1002000 ms.
        long frameTime = avFrame.getTimeStamp() * 1000L;
        if (Math.abs(frameTime - startTime) >= 1000L && !isDragging && !hasLastFrame) {
            startTime = frameTime;
            if (isSpeaking) {
                updateLoadingTime();
            }
        }
        // On the first frame, or each 60 s of frame time, the saved timestamp is refreshed and
        // startTime set to now.
        if (!isDragging && !hasLastFrame && (lastFrame == null || avFrame.getTimeStamp() - lastFrame.getTimeStamp() >= 60)) {
            long now = new Date().getTime();
            startTime = now;
            // Frame times more than 30 days behind the clock are not trusted.
            if (now - frameTime < 2592000000L) {
                saveLastFrameTimestamp(frameTime);
                lastFrame = avFrame;
            } else {
                saveLastFrameTimestamp(now);
            }
        }
    }

    private void onOrientationChange(Configuration newConfig) {
        // Landscape configurations get the landscape layout, any other orientation the portrait
        // one.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else {
            setPortraitLayout();
        }
    }

    private void innerReconnectCamera() {
        // isDestroyed blocks overlapping reconnects: it stays true until the disconnect callback
        // returns either way, then startCamera(true) runs on the UI thread. mReconnectCount counts
        // every call, blocked or not.
        mReconnectCount++;
        if (!isDestroyed) {
            isDestroyed = true;
            dismissPopups();
            showProgressBar();
            hideHorizontalTitleBar();
            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            AntsLog.d("CameraPlayerFragment", "innerReconnectCamera");
            camera.disconnect(new CameraCommandHelper.OnCommandResponse<String>() {
                @Override
                public void onResult(String result) {
                    CameraPlayerFragment.this.isDestroyed = false;
                    CameraPlayerFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraPlayerFragment.this.startCamera(true);
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                    CameraPlayerFragment.this.isDestroyed = false;
                    CameraPlayerFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraPlayerFragment.this.startCamera(true);
                        }
                    });
                }
            });
        }
    }

    private void stopTalking() {
        // Ends push-to-talk started by startTalking; hands-free talk ends in stopVoiceTalk.
        if (!isTalking) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "stop speaking");
        isTalking = false;
        if (speakPopup != null) {
            speakPopup.dismiss();
        }
        if (camera != null) {
            camera.stopSpeaking();
        }
    }

    private void doGoLive() {
        // Shows loading, hides controls, stops recorded playback and asks the camera to go live;
        // receiveVideoInfoChanged then takes isLive from the new stream.
        AntsLog.d("CameraPlayerFragment", "doGolive");
        dismissPopups();
        loadingView.setMessage(progressText);
        loadingView.show();
        showProgressBar();
        hideHorizontalTitleBar();
        controlLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        if (camera != null) {
            camera.stopRecordPlay();
            camera.goLive();
        }
        StatisticHelper.reportBackLive(getContext(), isLandscape);
    }

    private void subscribeEvents() {
        // PositionHolder events are only logged; a Checkpoint event refreshes the password and
        // reconnects. Both arrive on the main thread and end with the fragment's scope.
        positionEventDisposable = ((ObservableSubscribeProxy<PositionHolder>) RxBus.getInstance().toObservable(PositionHolder.class)
                .observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(event -> onPositionEvent(event.position));
        checkpointEventDisposable = ((ObservableSubscribeProxy<Checkpoint>) RxBus.getInstance().toObservable(Checkpoint.class)
                .observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(event -> refreshPasswordAndConnect(true));
    }

    private void stopVoiceTalk(boolean force) {
        // Bound devices release the echo recorder here unless the echo check is still running
        // (isErrorShown).
        if (deviceInfo.isBound() && !isErrorShown) {
            audioPlayer.stopMstarAudioWrite();
            if (audioRecorder != null) {
                audioRecorder.close2();
            }
            audioRecorder = null;
        }
        // force also stops listening; the hold-to-speak listener passes false, leaving listening
        // as it was.
        if (force) {
            stopListening();
        }
        // The rest runs only if hands-free talk was on.
        if (!isLocked) {
            return;
        }
        isLocked = false;
        if (camera != null) {
            camera.stopSpeaking();
        }
        audioPlayer.setTalkMode(0);
        btnTalk.setImageResource(R.drawable.ic_speak);
        btnTalk2.setBackgroundResource(R.drawable.ic_h_speak);
        talkingText.setVisibility(View.INVISIBLE);
        // The seek bar stays disabled while isSpeaking is true.
        setSeekBarEnabled(!isSpeaking);
        if (allowLandscape && isLandscape && !isSpeaking && deviceInfo.isFullFeatured()) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void checkNetworkRate() {
        // Once the low-rate tip has shown, checks return at once with counting off.
        if (isLoadingVideo) {
            isCounting = false;
            return;
        }
        float rate = 0f;
        // Measured only while playing (state 3); any other state empties the window.
        if(playState == 3) {
            if (isCounting) {
                // Rate is frames received over frame numbers advanced since the last check, capped
                // at 1: 30 frames while numbers went from 100 to 150 gives 0.6.
                if (lastCheckedFrame != null && lastAvFrame != null && lastCheckedFrame.getFrmNo() < lastAvFrame.getFrmNo()) {
                    rate = (float) frameCounter / (lastAvFrame.getFrmNo() - lastCheckedFrame.getFrmNo());
                    if (rate > 1) {
                        rate = 1;
                    }
                } else {
                    rate = 0;
                }
                AntsLog.d("CameraPlayerFragment", "network check rate:" + String.format("%.3f", rate));
                // Keeps the last 8 samples.
                if (rateHistory.size() >= 8) {
                    rateHistory.remove(0);
                }
                rateHistory.add(rate);
            }
            AntsLog.d("CameraPlayerFragment", "network check rate_rates:" + rateHistory.toString());
            // With 8 samples, a mean below 0.5 after dropping the lowest shows tip 3 once.
            if (rateHistory.size() >= 8) {
                float checkRate = averageRate(rateHistory, true);
                AntsLog.d("CameraPlayerFragment", "network check rate_average:" + String.format("%.3f", checkRate));
                if (checkRate < 0.5f && !isLoadingVideo) {
                    displayMode = 3;
                    showNetworkTip(3);
                    isLoadingVideo = true;
                }
            }
            // The first call in state 3 only opens the window; its first sample comes from the
            // next call.
            isCounting = true;
            frameCounter = 0;
            lastCheckedFrame = lastAvFrame;
        } else {
            isCounting = false;
            frameCounter = 0;
            lastCheckedFrame = null;
            rateHistory.clear();
        }
    }

    private void resetViewOffsets() {
        // Returns the title bar, seek area and side buttons to their resting offsets.
        horizontalTitleBar.setTranslationY(0);
        contentLayout.setTranslationY(0);
        buttonsWrap.setTranslationX(0);
    }

    private void removeHeartbeat() {
        // Removes heartbeatTask; mHeartbeat goes with the full handler clear in onDestroyView.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(heartbeatTask);
        }
    }

    private boolean seekPlayback(long startTime) {

        // Resets the UI for loading and clears the picture before seeking.
        dismissPopups();
        loadingView.setMessage(connectedText);
        showProgressBar();
        onPlayerReset();
        controlLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);

        // A target within the last 10 s counts as live: isLive is set, recorded playback stops and
        // false is returned. Older targets are converted to device time with revertTimeZoneOffset
        // and sought, returning true.
        if (startTime > new Date().getTime() - 10 * 1000)  {
            AntsLog.d("CameraPlayerFragment", "go live");
            if (camera != null) {
                isLive = true;
                camera.stopRecordPlay();
                camera.goLive();
            }
            return false;
        } else {
            AntsLog.d("CameraPlayerFragment", "seek to:" + DateUtil.formatToNormalStyle(startTime));
            if (camera != null) {
                isLive = false;
                long deviceTime = startTime;
                deviceTime = DateTimeUtil.revertTimeZoneOffset(deviceTime, isDeviceUtc);

                camera.seekTo(deviceTime);
            }
        }
        return true;
    }

    // Average of the rates, optionally leaving out the lowest one.
    private float averageRate(LinkedList<Float> rates, boolean isRemoveMin) {
        // Null or empty gives 0.
        if (rates == null || rates.size() == 0) {
            return 0;
        }
        float average = 0;
        int len = rates.size();
        float min = rates.get(0);
        for (float rate : rates) {
            average += rate;
            if (min > rate) {
                min = rate;
            }
        }
        // Dropping the minimum: [0.2, 0.6, 0.8, 1.0] sums to 2.6, less 0.2 is 2.4, over 3 values
        // gives 0.8.
        if (isRemoveMin) {
            average -= min;
            len--;
        }
        average /= len;

        return average;
    }

    private void requestFirmwareVersion() {

        // Runs only while the camera has no firmware version. serverName and protocol are filled
        // first; the version answer then triggers checkFirmwareUpdate.
        if (!TextUtils.isEmpty(camera.getCameraInfo().firmwareVersion)) {
            return;
        }
        updateInfo.serverName = CommonUtils.getFirmwareTag(deviceInfo, camera.getCameraInfo().deviceInfo);
        updateInfo.protocol = CommonUtils.getRegionCode();
        camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(final String value) {
                AntsLog.d("firmware", value);
                updateInfo.currentVersion = value;
                checkFirmwareUpdate();
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    private void saveLastSnapshot() {
        // Saves a picture for the device list only while the fragment is active, creating the
        // cache directory if missing.
        if (getHelper().isFragmentActive()) {
            File dir = new File(FileUtils.getExternalCacheRoot(AntsApplication.getAppContext()) + "/.ants/home/device_last_snapshot/");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (videoPlayer != null) {
                try {
                    AntsLog.d("CameraPlayerFragment", "saveLastSnapshot()");
                    videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                        @Override
                        public void onSnap(Bitmap bitmap) {
                            AntsLog.d("CameraPlayerFragment", "start save bitmap !");
                            if (bitmap == null) {
                                return;
                            }
                            AntsLog.d("CameraPlayerFragment", "start save bitmap !");
                            // Scaled to 640 x 360 and the original recycled, then written to the
                            // getNickname path that loadSnapshotPreview reads.
                            Bitmap snapshot = BitmapUtil2.scaleBitmap(bitmap, 640, 360);
                            bitmap.recycle();
                            SnapshotTaskBuilder builder = new SnapshotTaskBuilder();
                            builder.setBitmap(snapshot);

                            builder.setPath(deviceInfo.getNickname());
                            builder.setCallback(new SnapshotTaskCallback() {
                                @Override
                                public void onFailure() {
                                }

                                @Override
                                public void onComplete(String path) {
                                    // A Sentinel event is posted when the snapshot file is
                                    // written.
                                    AppEventBus.getInstance().post(new Sentinel());
                                }
                            });
                            builder.build().execute();
                            // Firmware version 1 also stores a copy blurred with radius 40 at the
                            // getAlias path; the same builder is reused with new values after the
                            // first task is built.
                            if (deviceInfo.firmwareVersion == 1) {
                                builder.setBitmap(FileUtils.blurBitmap(snapshot, 40));
                                builder.setPath(deviceInfo.getAlias());
                                builder.setCallback(new SnapshotTaskCallback() {
                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public void onComplete(String path) {
                                        AppEventBus.getInstance().post(new Sentinel());
                                    }
                                });
                                builder.build().execute();
                            }
                        }
                    });
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void cancelDisposables() {
        // Disposes each subscription only while still active.
        if (eventSubscription != null && !eventSubscription.isDisposed())
        {
            eventSubscription.dispose();
        }
        if (hdDisposable != null && !hdDisposable.isDisposed())
        {
            hdDisposable.dispose();
        }
    }

    private void recordTraffic() {
        // Adds this session's megabytes to the day's stored total for this user, device and
        // network type.
        TrafficInfo trafficInfo = new TrafficInfo();
        trafficInfo.uid = UserManager.getInstance().getUserInfo().getUserId();
        trafficInfo.did = deviceInfo.uid;
        trafficInfo.time = DateTimeUtil.getTodayStartMillis();
        // isWifi is 1 on Wi-Fi and 0 on mobile data, as the traffic screen reads it.
        if (getHelper().isMobileNetwork()) {
            trafficInfo.isWifi = 0;
        } else {
            trafficInfo.isWifi = 1;
        }
        // Because time is a long and uid a String, this is string concatenation, not addition.
        // For example, 86400000, "abc" and 1 give "86400000abc1", one key per day, user and
        // network type.
        trafficInfo.id = trafficInfo.time + trafficInfo.uid + trafficInfo.isWifi;
        // todayTraffic is what earlier sessions saved under the same id today.
        double todayTraffic = TrafficReportManager.getInstance().getTraffic(trafficInfo);
        trafficInfo.megabytes = sessionTraffic + todayTraffic;
        TrafficReportManager.getInstance().saveTraffic(trafficInfo);
    }

    private void unregisterScreenOffReceiver() {

        // The reference is cleared after unregistering, so a second call does nothing.
        if (screenOffReceiver != null) {
            getActivity().unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    private void scanAndNotify(Context context, String path, boolean isVideo) {
        // Broadcasts a media scan for the file; recordings also go through AlbumManager's scan.
        if (context != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
            if (isVideo) {
                AlbumManager.getInstance().scanMediaFile(getActivity().getApplicationContext(), path);
            }
        }
    }

    /**
     * Fetches and applies the device password without reconnecting, unlike the boolean overload;
     * failures are only logged.
     */
    private void refreshPasswordAndConnect() {
        if (deviceInfo.firmwareVersion == 0) {
            deviceInfo.ownerId = "";
        }
        CloudApi cloudApi = HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer());

        String uid = UserManager.getInstance().getUserInfo().getUserId();
        cloudApi.getStatusInfo(uid, deviceInfo.did, deviceInfo.ownerId, new ApiCallback<String>() {
            @Override
            public void onSuccess(int code, String result) {
                if (code == Response.getSuccessCode()) {
                    AntsLog.d("CameraPlayerFragment", "onRefreshPasswordSuccess-from server:" + result);

                    camera.updatePasswordOnly(result);

                } else {
                    AntsLog.e("CameraPlayerFragment", "refresh password error code = " + code);
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle info) {
                AntsLog.d("CameraPlayerFragment", "doRefreshPasswordAndConnectCamera onFailure " + errorCode);
            }
        });
    }

    private void startRecording() {
        // No-op while already encoding.
        if (MP4Recorder.getInstance().isEncoding()) {
            return;
        }
        // Recording needs audio, so the camera's audio stream starts even when the user is not
        // listening.
        if (!isListening) {
            camera.startListening();
        }
        // Auto resolution is pinned for the recording: a last frame 1280 px wide or more asks for
        // high (1), narrower for normal (2), e.g. 1920 gives 1 and 640 gives 2.
        if (lastAvFrame != null && resolution == 0 && !deviceInfo.isY31()) {
            setCameraResolutionP2P(lastAvFrame.getVideoWidth() >= 1280 ? 1 : 2, false);
        }
        String fileName = FileUtils.createMediaFilePath(".mp4");
        AntsLog.d("CameraPlayerFragment", "startRecording fileName=" + fileName);
        // isLive is passed to the recorder; then the timer, icons and red dot switch to recording.
        MP4Recorder.getInstance().startRecord(fileName, isLive);
        recordStartMillis = System.currentTimeMillis();
        // setLoadingVisible(0) hides and stops the recording point animation.
        setLoadingVisible(0);
        elapsedTimeText.setText(DateTimeUtil.formatDurationHms(0L));
        btnRecord.setImageResource(com.dorvania.yicamera.R.drawable.ic_record_stop);
        btnRecord2.setBackgroundResource(com.dorvania.yicamera.R.drawable.ic_h_record_stop);
        recordIndicator.setVisibility(View.VISIBLE);
        StatisticHelper.reportClickEvent(getContext(), StatisticHelper.ClickEvent.RECORD);
        if (isLandscape && deviceInfo.isFullFeatured()) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
        // If the recorder did not start encoding, a failure toast shows.
        if (!MP4Recorder.getInstance().isEncoding()) {
            getHelper().showToast(com.dorvania.yicamera.R.string.camera_record_fail);
        }
    }

    private void setCameraResolutionP2P(int type, boolean isReconnect) {
        // isReduceResolution forces normal (2) for every request.
        AntsLog.d("CameraPlayerFragment", "p2pResolution setCameraResolutionP2P, type:" + type + " isReduceResolution:" + isReduceResolution);
        if (isReduceResolution) {
            type = 2;
        }
        if (camera != null) {
            // isReconnect closes popups and shows loading; every call clears the picture and hides
            // the retry and monitor panels before sending the command, whose answer is ignored.
            if (isReconnect) {
                dismissPopups();
                loadingView.setMessage(connectedText);
                showProgressBar();
            }
            onPlayerReset();
            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            camera.getCommandHelper().setResolution(type, new CameraCommandHelper.OnCommandResponse<Integer>() {
                @Override
                public void onResult(Integer result) {
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }

    private void setCameraResolutionUI(int type, boolean isManual) {
        AntsLog.d("CameraPlayerFragment", "p2pResolution setCameraResolutionUI:" + type + ", isManual:" + isManual);
        // 0 auto, 1 high, 2 normal on both labels; isManual reports the change from the previous
        // resolution before it is replaced.
        if (type == 0) {
            modeTextView.setText(com.dorvania.yicamera.R.string.resolution_auto);
            qualityTextView.setText(com.dorvania.yicamera.R.string.resolution_auto);
        } else if (type == 1) {
            modeTextView.setText(com.dorvania.yicamera.R.string.system_resolution_high);
            qualityTextView.setText(com.dorvania.yicamera.R.string.system_resolution_high);
        } else if (type == 2) {
            modeTextView.setText(com.dorvania.yicamera.R.string.system_resolution_normal);
            qualityTextView.setText(com.dorvania.yicamera.R.string.system_resolution_normal);
        }
        if (isManual) {
            StatisticHelper.reportQualityChange(getContext(), resolution, type);
        }
        resolution = type;
        // On H.265 devices choosing high resets the speed to 1, mirroring setPlaySpeedUI, which
        // drops high to normal for faster speeds.
        if (deviceInfo != null && deviceInfo.supportsFeature(com.syvolin.base.bean.DeviceFeature.h265Support) && type == 1 && playSpeed != 1) {
            setPlaySpeedUI(1);
            setVideoPlayMode(1, false);
        }
    }

    private void setVideoPlayMode(int speed, boolean isReconnect) {
        // Same shape as setCameraResolutionP2P but sends the playback speed; the answer is only
        // logged.
        AntsLog.d("CameraPlayerFragment", "p2pResolution setCameraResolutionP2P, type:" + speed + " isReduceResolution:" + isReduceResolution);
        if (camera != null) {
            if (isReconnect) {
                dismissPopups();
                loadingView.setMessage(connectedText);
                showProgressBar();
            }
            onPlayerReset();
            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            camera.getCommandHelper().setVideoPlayMode(speed, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp resp) {
                    AntsLog.d("CameraPlayerFragment", " obj: speed " + resp.getSpeed());
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }

    private void setPlaySpeedUI(int speed) {
        // Updates both labels for 1, 2, 4 or 8; any other value leaves the labels but still
        // becomes playSpeed.
        if (speed == 1) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_1X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_1X);
        } else if (speed == 2) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_2X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_2X);
        } else if (speed == 4) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_4X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_4X);
        } else if (speed == 8) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_8X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_8X);
        }
        playSpeed = speed;
        // A speed above 1 at high drops to normal (2): picking 4X at high sends resolution 2 here,
        // then the caller sends speed 4.
        if (resolution == 1 && speed != 1) {
            setCameraResolutionUI(2, false);
            setCameraResolutionP2P(2, false);
        }
    }

    private void loadP2pResolution() {
        // Current time and period ends are all parsed as HH:mm, so they compare on one day. A
        // current time inside a period, ends included, sets isHdSelected and stops: 19:00-23:00
        // contains 21:30. A bad entry is printed and skipped.
        deviceSettings = ConfigStore.getP2pResolutionJson();
        AntsLog.d("CameraPlayerFragment", "p2pResolution peakRate=" + deviceSettings.peakRate + " normalRate=" + deviceSettings.normalRate);
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String currTime = formatter.format(currentDate);// 当前时间

        isHdSelected = false;

        AntsLog.d("CameraPlayerFragment", "p2pResolution currTime="+ currTime + "  mP2pResolutionJson.peakPeriods.size()=" + deviceSettings.peakPeriods.size());
        for (int i = 0; i < deviceSettings.peakPeriods.size(); i++) {
            AntsLog.d("CameraPlayerFragment", "p2pResolution StartTime=" + deviceSettings.peakPeriods.get(i).getStartTime() + " EndTime=" + deviceSettings.peakPeriods.get(i).getEndTime());
            try {
                Date start = formatter.parse(deviceSettings.peakPeriods.get(i).getStartTime());
                Date end = formatter.parse(deviceSettings.peakPeriods.get(i).getEndTime());
                Date current =formatter.parse(currTime);
                AntsLog.d("CameraPlayerFragment", "current.getTime()=" + current.getTime() + " start.getTime()=" + start.getTime() + " end.getTime()=" + end.getTime());

                if(current.getTime() >= start.getTime() && current.getTime() <= end.getTime()){
                    isHdSelected = true;
                    return;
                }

            }catch(ParseException e){
                e.printStackTrace();
            }
        }
    }

    // Loads the events of the last 720 hours into the history bar and refreshes them every minute.
    private void fetchEvents() {
        // Clears and refetches the last 720 hours (30 days) and repeats every minute.
        historyEvents.clear();
        eventIndex = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, -720);
        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();
        // Results may come in parts; eventIndex counts them and the bar is filled once the count
        // equals total, e.g. parts of 50 and 20 for total 70. An error clears the bar.
        camera.getCommandHelper().getEvents(startTime, endTime, new CameraCommandHelper.OnGetEventsCommandResponse() {
            @Override
            public void onError(int errorCode) {
                AntsLog.d("CameraPlayerFragment", "getEvents onError");
                historySeekBar.setEvents(null);
            }

            @Override
            public void onEvents(List<EventInfo> list, int total) {
                AntsLog.d("CameraPlayerFragment", "getEvents onEvents, part:" + (list != null ? list.size() : 0) + ", total:" + total);
                if (list != null) {
                    for (EventInfo info : list) {
                        eventIndex++;
                        CameraHistorySeekBarOrigin.Event event = new CameraHistorySeekBarOrigin.Event();
                        // Each event starts at its day time converted to local time and ends
                        // length seconds later.
                        event.endTime = (event.startTime = DateTimeUtil.applyTimeZoneOffset(info.sTimeDay.getTimeInMillis(), isDeviceUtc)) + info.length * 1000;
                        historyEvents.add(event);
                    }
                }
                if (eventIndex == total) {
                    historySeekBar.setEvents(historyEvents);
                }
            }
        });
        // Removing before posting keeps a single refresh queued.
        uiHandler.removeCallbacks(fetchEventsTask);
        uiHandler.postDelayed(fetchEventsTask, 60000L);
    }

    // The record buttons start and stop through it; it is also the host's entry for
    // PhotoViewController.hide(), which the message list (PlayerMessageFragment) calls to stop a
    // running recording.
    public void toggleRecording() {
        if (!MP4Recorder.getInstance().isEncoding()) {
            startRecording();
        } else {
            stopRecording(true);
        }
    }

    private void handleSeekResult(long seekTime) {
        // Ignored while dragging. A jump to live shows the loading point only if isLive is false;
        // after a seek it shows 10 s later unless the device reports the camera closed or the
        // stream is live.
        if (isDragging) {
            return;
        }
        if (!seekPlayback(seekTime)) {
            if (!isLiveStreaming()) {
                setLoadingVisible(1);
            }
        } else {
            doInUI(new Runnable() {
                @Override
                public void run() {
                    if (camera == null
                            || camera.getCameraInfo().deviceInfo == null
                            || camera.getCameraInfo().deviceInfo.close_camera != 1) {
                        if (!isLiveStreaming()) {
                            setLoadingVisible(1);
                        }

                    }
                }
            }, 10000);
        }
    }

    private void updateRealtimeState(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp mobileRsp) {
        AntsLog.D("getDeviceInfo battery: " + mobileRsp.battery_precent + "  charge: " + mobileRsp.charger_plugin + " signal: " + mobileRsp.signal_quality);

        // Only devices with hasPowerSupply use the battery and signal icons.
        if (!deviceInfo.hasPowerSupply()) {
            AntsLog.D("not w10, return ");
            return;
        }
        // charger_plugin 1 means charging; it is stored in isSeeking and shows the plug icon.
        boolean charge = mobileRsp.charger_plugin == 1;
        isSeeking = charge;
        plugIcon.setVisibility(charge ? View.VISIBLE : View.GONE);
        // Not charging at 20 % or less shows the host's low-battery tip; otherwise the tip is
        // hidden.
        if (!isSeeking && mobileRsp.battery_precent <= 20 && getActivity() != null && getActivity() instanceof PlayerActivity) {
            ((PlayerActivity) getActivity()).showLowBatteryTip();
        } else if (getActivity() instanceof PlayerActivity) {
            ((PlayerActivity) getActivity()).hideLowBatteryTip();
        }

        int batteryCapacity = mobileRsp.battery_precent;

        // Percent maps to level 0-4 on the battery drawable, and signal quality to 0-4 on the
        // signal drawable.
        batteryImage.getDrawable().setLevel(getBatteryLevel(batteryCapacity));

        signalIcon.getDrawable().setLevel(getSignalLevel(mobileRsp.signal_quality));

        // Charging cancels the battery hint; on battery, non-D201 devices clear isCloudOnly and
        // the hint is scheduled.
        if (isSeeking) {
            cancelPendingTask();
        } else {
            if (!deviceInfo.isD201()) {
                deviceInfo.isCloudOnly = false;
            }
            showBatteryHint();
        }
        updateControlsVisibility(isLive);
        // Marks the second ready flag so updateRecordState may post.
        readyFlags[1] = true;
        updateRecordState();
    }

    private void updateProgressBar(long timeStampMs) {
        // The bar is null before setupViews finds it.
        if (historySeekBar != null) {
            historySeekBar.setProgress(timeStampMs);
        }
    }

    public void setMagnification(boolean isCheck) {
        videoPlayer.setMotionMagnification(isCheck);
    }

    protected void setLandscapeLayout() {
        // Full-screen landscape: the video is 9/16 of screenHeight high, capped at screenWidth,
        // and centred by a top margin; width 1080 and height 1600 give 900 px with margin 90,
        // height 2340 gives 1080 with margin 0.
        isLandscape = true;
        removeSeekPanel();
        showNetworkTip(displayMode);
        buttonsWrap.setVisibility(View.VISIBLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        verticalTitleBar.setVisibility(View.GONE);
        int height = ScreenUtils.screenHeight * 9 / 16;
        int minWidth = ScreenUtils.screenWidth;
        if (height > minWidth) {
            height = minWidth;
        }
        int paddingTop = (ScreenUtils.screenWidth - height) / 2;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = paddingTop;
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.layOutLandscape();
        AntsLog.d("CameraPlayerFragment", "setUpLandLandscapeLayout height : " + height + ", ScreenUtil.screenWidth : " + ScreenUtils.screenWidth);

        horizontalTitleBar.setVisibility(View.VISIBLE);
        portraitBar.setVisibility(View.GONE);
        modeTextView.setVisibility(View.GONE);

        // The bar switches to landscape mode at 60 dp, with the seek area at the bottom.
        historySeekBar.setMode(1);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(60));
        historySeekBar.setLayoutParams(seekParams);

        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(60));
        contentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.rlPlayer);
        contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.setLayoutParams(contentLayoutParams);
        // The seek area stays hidden unless landscape seeking is allowed, the bar is enabled, no
        // hands-free talk runs, and the device is full featured with SD card and streaming
        // support.
        if (!allowLandscape || isSeekBarDisabled() || isLocked || !deviceInfo.isFullFeatured()) {
            contentLayout.setVisibility(View.INVISIBLE);
        } else if (!deviceInfo.isSdcardSupported() || !deviceInfo.isStreamingDevice()) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
        RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) seekBarInnerLayout.getLayoutParams();
        linearLayoutParams.setMargins(0, 0, 0, 0);
        seekBarInnerLayout.setTranslationY(0);
        // The guide view is for portrait only.
        removeGuideView();
    }

    public int getSignalLevel(int level) {
        // Values above -10 count as 100, -85 or below as 0, others scale linearly: -50 gives (85 -
        // 50) x 100 / 75 = 46, level 2; exactly -10 gives 100, level 4.
        int floorLevel = -85;
        if (level > -10) {
            level = 100;
        } else if (level <= -85) {
            level = 0;
        } else {
            level = Math.abs(floorLevel) + level;
            level = level * 100 / 75;
        }

        if (level > 75) {
            return 4;
        } else if (level > 50) {
            return 3;
        } else if (level > 25) {
            return 2;
        } else if (level > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    protected void setPortraitLayout() {
        // Portrait restores the window, the player height hdMode, a 70 dp seek area below the
        // player and the inner seek layout 70 dp up.
        isLandscape = false;
        removeSeekPanel();
        showNetworkTip(displayMode);
        buttonsWrap.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hdMode));
        verticalTitleBar.setVisibility(View.VISIBLE);
        videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoPlayer.layOutPortrait();
        AntsLog.d("CameraPlayerFragment", "setupPortraitLayout mPlayerHeight : " + hdMode + ", ScreenUtil.screenWidth : " + ScreenUtils.screenWidth);

        horizontalTitleBar.setVisibility(View.GONE);
        portraitBar.setVisibility(View.VISIBLE);
        modeTextView.setVisibility(View.VISIBLE);
        historySeekBar.setVisibility(View.VISIBLE);
        historySeekBar.setTranslationY(0);
        historySeekBar.setMode(0);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(70));
        historySeekBar.setLayoutParams(seekParams);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(70));
        contentLayoutParams.addRule(RelativeLayout.BELOW, R.id.rlPlayer);
        contentLayoutParams.setMargins(0, 0, 0, 0);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setVisibility(View.VISIBLE);
        updatePortraitViews();
        RelativeLayout.LayoutParams llayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(140));
        llayoutParams.setMargins(0, ScreenUtils.dpToPx(-70), 0, 0);
        seekBarInnerLayout.setLayoutParams(llayoutParams);

        // The E911 button shows in the US region for devices this user owns.
        if (E911Manager.instance.isUsRegion() && deviceInfo.shareStatus == 0) {
            findView(R.id.ivE911).setVisibility(View.VISIBLE);
            findView(R.id.ivE911).setOnClickListener(this);
        }
        // The seek panel counts as closed again.
        isAlarmShown = false;
    }

    protected void setupViews(View contentView) {
        // Must run after innerInitCamera since it reads camera. It sets up the decoder, player
        // sizes, every button and the three popups.
        networkErrorView = View.inflate(getContext(), R.layout.cl_network, null);
        bottomControls = (RelativeLayout) this.getActivity().findViewById(R.id.contentView);
        // Hardware decoding: whitelist default, then the isHardDecode preference, then
        // isValidResult; baby-cam devices always decode in software.
        int result = PhoneModelChecker.getInstance().checkWhiteBlackList();
        boolean defaultHardDecode = result == 1;
        boolean hardDecode = PreferenceManager.getInstance().getBoolean("isHardDecode", defaultHardDecode);
        boolean valid = PhoneModelChecker.getInstance().isValidResult(result, hardDecode);
        if (deviceInfo.isBabyCamSupported()) {
            valid = false;
        }
        videoPlayer.init(getContext(), valid, deviceInfo.deviceModel, hardDecodeCallback, decodeCallback);
        // From here startCamera and resumeCamera may run.
        isPlayerReady = true;
        // Camera type 2 uses frame flow pattern 5, others 1.
        if (camera.getCameraType() == 2) {
            videoPlayer.setFrameFlowPattern(5);
        } else {
            videoPlayer.setFrameFlowPattern(1);
        }
        // The surface scale 1.36 is the same factor used for hdMode.
        videoPlayer.setSurfaceScale(1.36F);
        videoPlayer.setOnMotionClickListener(this);
        videoPlayer.setOnDataRateChangedListener(this);
        layoutGuide = contentView.findViewById(R.id.rlPlayer);
        overlayLayout = contentView.findViewById(R.id.rlCameraProgressLayout);
        // Integer width x 9 / 16, then x 1.36 and truncated: width 1080 gives 607, then 825 px.
        hdMode = (int) (ScreenUtils.screenWidth * 9 / 16 * 1.36F);
        layoutGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hdMode));
        AntsLog.d("CameraPlayerFragment", "setupViews mPlayerHeight : " + hdMode + ", ScreenUtil.screenWidth : " + ScreenUtils.screenWidth);
        contentLayout = contentView.findViewById(R.id.seekBarLayout);
        historySeekBar = contentView.findViewById(R.id.horizontalVideoSeekBar);
        // The bar starts at the current time.
        setMagnificationTime(new GregorianCalendar().getTimeInMillis());
        historySeekBar.setOnProgressChangeListener(this);
        historySeekBar.setScaleStatsListener(this);
        horizontalTitleText = contentView.findViewById(R.id.horizontalTitle);
        horizontalTitleText.setText(deviceInfo.nickName);


        noSdCardInfoView = contentView.findViewById(R.id.tvNoSDCardInfo);
        noSdCardInfoView.setOnClickListener(this);

        loadStrings();

        loadingView = new CameraProgressDialog(getContext(), overlayLayout);

        controlLayout = contentView.findViewById(R.id.rlRetry); //重试按钮
        connectErrorText = contentView.findViewById(R.id.tvConnectError);
        contentView.findViewById(R.id.ivConnectRetry).setOnClickListener(this);

        networkMonitorLayout = contentView.findViewById(R.id.networkMonitorLayout);
        TextView networkMonitorTextView = findView(R.id.networkMonitorText);
        // The monitor link is drawn underlined.
        networkMonitorTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        networkMonitorTextView.getPaint().setAntiAlias(true);
        networkMonitorTextView.setOnClickListener(this);
        progressTimeText = contentView.findViewById(R.id.tvProgressTime2);
        recordIndicator = contentView.findViewById(R.id.recLayout);
        loadingImage = contentView.findViewById(R.id.ivRecordPoint);
        elapsedTimeText = contentView.findViewById(R.id.tvRecTime);

        ivPlayState = contentView.findViewById(R.id.imageSuspend);


        seekTipLayout = contentView.findViewById(R.id.llseekTip);
        seekLeftIcon = contentView.findViewById(R.id.ivSeekLeft);
        seekRightIcon = contentView.findViewById(R.id.ivSeekRight);
        seekText = contentView.findViewById(R.id.tvSeek);
        btnTalk = contentView.findViewById(R.id.btnTalk);
        btnTalk2 = contentView.findViewById(R.id.btnTalk2);
        btnSpeak = contentView.findViewById(R.id.btnSpeak);
        btnListen = contentView.findViewById(R.id.btnListen);
        btnSnapshot = contentView.findViewById(R.id.btnSnapshot);
        btnRecord = contentView.findViewById(R.id.btnRecord);
        btnGoLive = contentView.findViewById(R.id.btnGoLive);
        btnFullScreen = contentView.findViewById(R.id.btnFullScreen);
        btnQuitFullScreen = contentView.findViewById(R.id.btnQuitFullScreen);
        portraitBar = contentView.findViewById(R.id.llPortraitInfo);
        kbpsText = contentView.findViewById(R.id.tvKbps);
        ImageView ivAlarm = findView(R.id.ivAlarmRing);
        buttonsWrap = contentView.findViewById(R.id.hllButtonsWrap);
        btnListen2 = contentView.findViewById(R.id.btnListen2);
        btnSpeak2 = contentView.findViewById(R.id.btnSpeak2);
        btnSnapshot2 = contentView.findViewById(R.id.btnSnapshot2);
        btnRecord2 = contentView.findViewById(R.id.btnRecord2);
        btnGoLive2 = contentView.findViewById(R.id.btnGoLive2);
        qualityTextView = findView(R.id.rlResolutionLandscape);
        modeTextView = findView(R.id.rlResolutionPortrait);
        contentView.findViewById(R.id.llOverlayInfo);
        TextView tvDebugInfo = contentView.findViewById(R.id.tvDebugInfo);

        btnListen.setOnClickListener(this);
        btnSnapshot.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnGoLive.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);
        btnQuitFullScreen.setOnClickListener(this);
        // Hold-to-speak buttons use a touch listener; the other buttons go through onClick.
        btnSpeak.setOnTouchListener(talkTouchListener);
        btnSpeak2.setOnTouchListener(talkTouchListener);
        btnTalk.setOnClickListener(this);
        btnTalk2.setOnClickListener(this);

        ivPlayState.setOnClickListener(this);
        btnListen2.setOnClickListener(this);
        btnGoLive2.setOnClickListener(this);
        btnRecord2.setOnClickListener(this);
        btnSnapshot2.setOnClickListener(this);


        signalIcon = contentView.findViewById(R.id.ivSignal);
        batteryImage = contentView.findViewById(R.id.ivBattery);
        if (deviceInfo.hasPowerSupply()) {
            signalIcon.setVisibility(View.VISIBLE);
            batteryImage.setVisibility(View.VISIBLE);
        }
        plugIcon = contentView.findViewById(R.id.ivPlug);
        batteryHintLayout = contentView.findViewById(R.id.llLiveLongTime);
        batteryHintText = contentView.findViewById(R.id.tvLiveLongTime);
        closeLiveTimeTipImage = contentView.findViewById(R.id.ivCloseLiveTimeTip);
        closeLiveTimeTipImage.setOnClickListener(this);

        monitoringConditionLayout = contentView.findViewById(R.id.llMonitoringCondition);

        closeMonitoringTipImage = contentView.findViewById(R.id.ivCloseMonitoringTip);
        closeMonitoringTipImage.setOnClickListener(this);

        qualityTextView.setOnClickListener(this);
        modeTextView.setOnClickListener(this);

        horizontalTitleBar = contentView.findViewById(R.id.horizontalTitleBar);
        contentView.findViewById(R.id.btnQuitHalf).setOnClickListener(this);
        contentView.findViewById(R.id.btnCameraSetting).setOnClickListener(this);

        halfTitleText = contentView.findViewById(R.id.tvTitleHalf);
        timeHalfText = contentView.findViewById(R.id.tvTimeHalf);
        verticalTitleBar = contentView.findViewById(R.id.verticalTitleBar);
        seekBarInnerLayout = contentView.findViewById(R.id.seekBarInnerLayout);

        if (DeviceUtil.needsTitleBarOffset()) {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) verticalTitleBar.getLayoutParams();
            relativeLayoutParams.topMargin = ScreenUtils.dpToPx(40);
        }
        if (!com.syvolin.base.util.ScreenUtils.needsStatusBarPadding()) {
            verticalTitleBar.setPadding(0, 0, 0, 0);
        }
        hintText = contentView.findViewById(R.id.tvIsRecordingPrompt);
        hintText.setOnClickListener(this);
        talkingText = contentView.findViewById(R.id.tvTalking);

        // Resolution rows report through hdClickListener.
        View popupWindowLayout = View.inflate(getContext(), R.layout.widget_resolution_select, null);
        normalResolutionView = popupWindowLayout.findViewById(R.id.tvNormal);
        highResolutionView = popupWindowLayout.findViewById(R.id.tvHigh);
        autoResolutionView = popupWindowLayout.findViewById(R.id.tvAuto);
        normalResolutionView.setOnClickListener(hdClickListener);
        highResolutionView.setOnClickListener(hdClickListener);
        autoResolutionView.setOnClickListener(hdClickListener);

        configPopup = new PopupWindow(popupWindowLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        configPopup.setFocusable(true);
        configPopup.setOutsideTouchable(true);
        configPopup.setBackgroundDrawable(new ColorDrawable(0));

        View popupWindowView = View.inflate(getContext(), R.layout.widget_speed_select, null);
        speed1xView = popupWindowView.findViewById(R.id.tv1X);
        speed2xView = popupWindowView.findViewById(R.id.tv2X);
        speed4xView = popupWindowView.findViewById(R.id.tv4X);
        speed8xView = popupWindowView.findViewById(R.id.tv8X);
        speed1xView.setOnClickListener(zoomClickListener);
        speed2xView.setOnClickListener(zoomClickListener);
        speed4xView.setOnClickListener(zoomClickListener);
        speed8xView.setOnClickListener(zoomClickListener);

        View bottomMenuView = View.inflate(getContext(), R.layout.widget_speed_select_land, null);
        // Each landscape row is stored under two field names that point at the same view.
        landscapeSpeed1xView = bottomOptionRowA = bottomMenuView.findViewById(R.id.tv1X_land);
        landscapeSpeed2xView = bottomOptionRowB = bottomMenuView.findViewById(R.id.tv2X_land);
        landscapeSpeed4xView = bottomOptionRowC = bottomMenuView.findViewById(R.id.tv4X_land);
        landscapeSpeed8xView = bottomOptionRowD = bottomMenuView.findViewById(R.id.tv8X_land);
        bottomOptionRowA.setOnClickListener(zoomClickListener);
        bottomOptionRowB.setOnClickListener(zoomClickListener);
        bottomOptionRowC.setOnClickListener(zoomClickListener);
        bottomOptionRowD.setOnClickListener(zoomClickListener);

        // The two visibility values are swapped on purpose. When 2X is supported, the 1X and 2X
        // rows show and the 4X and 8X rows are hidden. Otherwise 2X is hidden and the 4X and 8X
        // rows show instead.
        int speed2xVisibility, speed4x8xVisibility = View.GONE;
        if (deviceInfo.isSpeed2XSupported()) {
            speed2xVisibility = View.VISIBLE;
        } else {
            speed2xVisibility = View.GONE;
            speed4x8xVisibility = View.VISIBLE;
        }
        speed1xView.setVisibility(View.VISIBLE);
        speed2xView.setVisibility(speed2xVisibility);
        speed4xView.setVisibility(speed4x8xVisibility);
        speed8xView.setVisibility(speed4x8xVisibility);

        bottomOptionRowA.setVisibility(View.VISIBLE);
        bottomOptionRowB.setVisibility(speed2xVisibility);
        bottomOptionRowC.setVisibility(speed4x8xVisibility);
        bottomOptionRowD.setVisibility(speed4x8xVisibility);

        // speedPopup and fullscreenPopup are one object, as are landscapeSpeedPopup and
        // bottomMenuPopup below.
        speedPopup = fullscreenPopup = new PopupWindow(popupWindowView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fullscreenPopup.setFocusable(true);
        fullscreenPopup.setOutsideTouchable(true);
        fullscreenPopup.setBackgroundDrawable(new ColorDrawable(0));

        landscapeSpeedPopup = bottomMenuPopup = new PopupWindow(bottomMenuView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomMenuPopup.setFocusable(true);
        bottomMenuPopup.setOutsideTouchable(true);
        bottomMenuPopup.setBackgroundDrawable(new ColorDrawable(0));

        // The speed labels double as the speed buttons.
        speedText = btnSpeedDown = findView(R.id.rlSpeedPortrait);
        btnSpeedDown.setOnClickListener(this);
        landscapeSpeedText = btnSpeedUp = findView(R.id.rlSpeedLandscape);
        btnSpeedUp.setOnClickListener(this);

        timelapseIcon = findView(R.id.ivTimelapsing);

        // The inner seek layout is 140 dp high and shifted 70 dp up, so half of it shows until
        // setSeekBarInnerShown slides it.
        RelativeLayout.LayoutParams llayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(140));
        llayoutParams.setMargins(0, ScreenUtils.dpToPx(-70), 0, 0);
        seekBarInnerLayout.setLayoutParams(llayoutParams);

        Bundle bundle = getArguments();
        // FORCE_LANDSCAPE locks sensor landscape and allows seeking unless tfstat is 5, the state
        // that shows the no-SD-card hint; otherwise the activity is locked to portrait.
        boolean forceLandscape = bundle.getBoolean("FORCE_LANDSCAPE", false);
        if (forceLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            allowLandscape = camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.tfstat != 5;
            setLandscapeLayout();
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (E911Manager.instance.isUsRegion() && deviceInfo.shareStatus == 0) {
            findView(R.id.ivE911).setVisibility(View.VISIBLE);
            findView(R.id.ivE911).setOnClickListener(this);
        }

        whiteLightControl  = contentView.findViewById(R.id.ll_white_light_control);

        // The light panel gets the command helper to send switch commands.
        if (deviceInfo != null && deviceInfo.isLightSwitchSupported()) {
            whiteLightControl.setVisibility(View.VISIBLE);
            whiteLightControl.setCameraCommandHelper(camera.getCommandHelper());
        } else {
            whiteLightControl.setVisibility(View.GONE);
        }
    }

    /**
     * 横屏标题栏滑出隐藏
     */
    protected void hideHorizontalTitleBar() {
        animateSlide(horizontalTitleBar, false, -horizontalTitleBar.getHeight());
    }

    protected void onConnectFailed(String reason) {
        // Closes popups and loading and sets state 6, which stops the 5 s loops, then shows the
        // reason on the retry panel.
        AntsLog.d("CameraPlayerFragment", "fail to connect camera:" + reason);
        dismissPopups();
        dismissProgressBar();

        setCameraState(6);
        if (camera != null && camera.getCameraType() == 2) {
            /*after two counted failures, show the network monitor view instead*/
            if (connectFailCount == 2) {
                networkMonitorLayout.setVisibility(View.VISIBLE);
                return;
            }
            connectFailCount++;
        }
        connectErrorText.setText(reason);
        controlLayout.setVisibility(View.VISIBLE);
    }

    protected void hideBottomControls() {
        // Slides the seek area down by its height and the side buttons right by their width.
        animateSlide(contentLayout, false, contentLayout.getHeight());
        animateSlide(buttonsWrap, true, buttonsWrap.getWidth());
    }

    protected void showHorizontalTitleBar() {
        // Slides the title bar back; when done, the label is refreshed from the last frame time
        // (seconds x 1000).
        horizontalTitleBar.animate().translationY(0)
                .setStartDelay(0)
                .setInterpolator(new DecelerateInterpolator(3f)).setDuration(500L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (lastAvFrame != null) {
                    onProgressChanged(lastAvFrame.getTimeStamp()*1000l, false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    public void hideAllControls() {
        hideHorizontalTitleBar();
        hideBottomControls();
    }

    protected void showAllControls() {
        showHorizontalTitleBar();
        updateContentVisibility();
    }

    protected void updateContentVisibility() {
        // Only SD-card devices slide the seek area back, visible under the same conditions as
        // after rotation; the side buttons always return.
        if (deviceInfo.isSdcardSupported()) {
            if (allowLandscape && isLandscape && !isLocked && deviceInfo.isOnline() && deviceInfo.isStreamingDevice() && deviceInfo.isSdcardSupported()) {
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.INVISIBLE);
            }
            animateSlide(contentLayout, false, 0);
        }
        animateSlide(buttonsWrap, true, 0);
    }

    protected void setSeekBarInnerShown(boolean shown) {
        // Shown slides it 70 dp down, hidden returns it, and isAlarmShown follows.
        if (shown) {
            animateSlide(seekBarInnerLayout, false, ScreenUtils.dpToPx(70));
        } else {
            animateSlide(seekBarInnerLayout, false, 0);
        }
        isAlarmShown = shown;
    }

    public void showHintTextTemporarily() {
        // Shows the recording hint for 1 s, without restarting the timer if it is already visible.
        if (hintText.getVisibility() != View.VISIBLE) {
            hintText.setVisibility(View.VISIBLE);
            doInUI(new Runnable() {
                @Override
                public void run() {
                    hideHintText();
                }
            }, 1000L);
        }
    }

    public void showHintPopup(View anchor, String content, boolean isShow, String key) {
        // A non-empty key is stored true so callers can limit the popup to one showing.
        if (!TextUtils.isEmpty(key)) {
            PreferenceManager.getInstance().putBoolean(key, true);
        }

        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.layout_camera_player_hinttext_pop, null);
        TextView text = inflate.findViewById(R.id.textView);
        ImageView close = inflate.findViewById(R.id.iv_close);
        extraPopup = new PopupWindow(inflate);
        extraPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        extraPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setText(content);
        if (isShow) {
            close.setVisibility(View.VISIBLE);
        }

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        inflate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // y puts the popup above the anchor by its own height plus the anchor height: anchor at
        // 900, popup 120, anchor 60 gives 720.
        final int y = location[1] - extraPopup.getContentView().getMeasuredHeight() - anchor.getMeasuredHeight();
        extraPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], y);
        extraPopup.setTouchable(true);
        extraPopup.setFocusable(true);
        extraPopup.setOutsideTouchable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extraPopup != null) {
                    extraPopup.dismiss();
                }
                // Closing by hand stops the not-smooth hint from showing again.
                PreferenceManager.getInstance().putBoolean("FRIST_SET_CAMERA_PLAYER_NOT_SMOOTH", true);
            }
        });
        // Dismissed after 5 s; an error during dismiss is printed.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (extraPopup != null) {
                        extraPopup.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
    }

    public boolean isPlaybackState() {
        // True only in state 6, the failed state.
        return playState == 6;
    }

    public boolean isRecording()
    {
        return MP4Recorder.getInstance().isEncoding();
    }

    public void setLoadingVisible(int visible) {
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingImage.getDrawable();
        // Any positive value shows and starts the animation; 0 or less hides and stops it.
        if (visible > 0) {
            loadingImage.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            loadingImage.setVisibility(View.GONE);
            frameAnimation.stop();
        }
    }

    @Override
    public void onScaleStats(int scaleStats) {
        StatisticHelper.reportZoomInOut(getContext(), scaleStats);
    }

    @Override
    public void onDragStateChanged(boolean isStartDrag) {
        // isDragging pauses frame timestamp updates and seek results.
        isDragging = isStartDrag;
    }

    @Override
    public void onProgressStopped(long progress) {
        AntsLog.d("CameraPlayerFragment", "onProgressChanged");
        // More than 30 days back (2592000000 ms) or no events snaps the bar to now; tfstat 5 then
        // shows the no-SD-card hint for 1.5 s and disables the bar. Otherwise the seek is queued 1
        // s ahead and the host gets the position.
        startTime = new Date().getTime();
        seekTipLayout.setVisibility(View.GONE);
        if (startTime - progress > 2592000000L || historyEvents.size() == 0) {
            updateProgressBar(startTime);
            if (camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.tfstat == 5) {
                noSdCardInfoView.setVisibility(View.VISIBLE);
                historySeekBar.setEnabled(false);
                if (configPopup != null) {
                    configPopup.dismiss();
                }
                doInUI(new Runnable() {
                    @Override
                    public void run() {
                        hidePlayerHint();
                    }
                }, 1500L);
            }
        } else {
            seekTimestamp = progress;
            // hasLastFrame freezes timestamp updates until the new stream's info arrives.
            hasLastFrame = true;
            this.uiHandler.removeCallbacks(seekRunnable);
            this.uiHandler.postDelayed(seekRunnable, 1000);
            if (cameraSettingsHelper !=null){
                cameraSettingsHelper.seekTo(progress);
            }
        }
    }

    public void exitHalfScreen() {
        // Faster playback is reset to 1X before leaving; the activity then gets RESULT_OK and goes
        // back.
        if (!isLive && playSpeed != 1) {
            setVideoPlayMode(1, false);
        }
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
        getActivity().onBackPressed();
    }

    @Override
    public void onProgressChanged(long progress, boolean isSeekProgressNotify) {
        AntsLog.d("CameraPlayerFragment", "onProgressChanging");
        String curCameraName;
        // Live view labels the time with deviceUid, playback with cameraName.
        if (isLive) {
            curCameraName = deviceUid;
        } else {
            curCameraName = cameraName;
        }
        String time = TimeUtils.formatFullTime(progress);
        timeHalfText.setText(curCameraName + " | " + time);
        // While the landscape controls are hidden only the half-screen title updates.
        if (!isHighlightShown) {
            progressTimeText.setText(curCameraName + " | " + time);
        }
        // Scrub notifications show the tip; moving forward sets the left arrow image, moving back
        // the right one.
        if (isSeekProgressNotify) {
            long previousProgress = lastSeekProgress;
            lastSeekProgress = progress;
            if (lastSeekProgress != -1) {
                seekTipLayout.setVisibility(View.VISIBLE);
                seekText.setText(time);
                if (previousProgress < progress) {
                    seekLeftIcon.setImageResource(R.drawable.ic_hf_zuo_nor);
                } else if (previousProgress > progress) {
                    seekRightIcon.setImageResource(R.drawable.ic_hf_you_nor);
                }
            }
        }
    }

    protected void disableControls() {
        // Disables every control and the history bar; enableControls undoes it.
        btnListen.setEnabled(false);
        btnSnapshot.setEnabled(false);
        btnRecord.setEnabled(false);
        btnGoLive.setEnabled(false);
        btnSpeak.setEnabled(false);
        btnTalk.setEnabled(false);
        btnTalk2.setEnabled(false);
        btnFullScreen.setEnabled(false);
        btnListen2.setEnabled(false);
        btnSnapshot2.setEnabled(false);
        btnRecord2.setEnabled(false);
        btnGoLive2.setEnabled(false);
        btnSpeak2.setEnabled(false);
        qualityTextView.setEnabled(false);
        modeTextView.setEnabled(false);
        ivPlayState.setEnabled(false);
        setSeekBarEnabled(false);
    }

    protected void saveSnapshot(final String path) {
        scanAndNotify(getContext(), path, false);
        AlbumManager.getInstance().deliverPath(path, false, new AlbumManager.PathCallback() {
            @Override
            public void onPath(String savedPath) {
                // fall back to the original file when no new path is returned
                if (TextUtils.isEmpty(savedPath)) {
                    savedPath = path;
                }
                if (isResumed) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(10001, savedPath));
                }
                AlbumManager.getInstance().resetCounts();
            }
        });
    }

    public void onPauseCamera() {
        // Pause path: stops sensors, recording, popups and timers, and saves a last snapshot if a
        // frame was seen and playback is active.
        if (RegionFlags.isLegacy && !UserManager.getInstance().getUserInfo().isLoggedIn()) {
            getHandler().removeCallbacks(checkStatusRunnable);
        }
        sensorManager.unregisterListener(this);
        isResumed = false;
        stopRecording(true);
        dismissSettingPopups();
        getHandler().removeCallbacks(retryTask);
        getHandler().removeCallbacks(connectTimeoutTask);
        if(lastAvFrame != null && isPlaybackActive)
        {
            saveLastSnapshot();
        }
        // With the floating window up the stream keeps going to it and the cached picture is shown
        // there; otherwise hands-free talk ends with listening and the camera pauses. Listening
        // stops in both cases a few steps later.
        if (SuspendPlayerWindow.isShowing()) {
            stopVoiceTalk(false);
            secondaryPlayer.resume();
            loadSnapshotPreview();
        } else {
            stopVoiceTalk(true);
            innerPauseCamera();
        }
        noSdCardInfoView.setVisibility(View.GONE);
        hideHintText();
        doInUI(new Runnable() {
            @Override
            public void run() {
                videoPlayer.pause();
            }
        });
        stopListening();

        // Watch time is reported only if a stream started (lastPlayTime set by
        // receiveVideoInfoChanged).
        if (lastPlayTime != -1) {
            long playTime = System.currentTimeMillis() - lastPlayTime;
            StatisticHelper.reportCameraWatchDuration(getContext(), deviceInfo.deviceModel, playTime);
            if (videoPlayer != null && videoPlayer.getHasSensorScrolled()) {
                StatisticHelper.reportSensorScrolled(getContext(), (int) playTime);
            }
        }
        if (camera != null) {
            camera.stopSpeaking();
        }
        cancelPendingTask();
    }

    public void handleBackPress() {
        // With FORCE_LANDSCAPE, back leaves the activity. Otherwise back only rotates to portrait,
        // and does nothing while isTalking is set.
        if (getArguments().getBoolean("FORCE_LANDSCAPE", false)) {
            getActivity().onBackPressed();
        } else {
            if (!isTalking) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the PIN check: OK updates the camera password from deviceInfo.thumbnailUrl when
        // it differs; any other result finishes the activity.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (!camera.isSamePasswrod(deviceInfo.thumbnailUrl)) {
                    camera.updatePassword(deviceInfo.thumbnailUrl);
                }
            } else {
                getActivity().finish();
            }
        } else if (requestCode == 1002) {
            // 1002 returns an alert time: with seeking allowed the camera restarts from it in
            // playback; otherwise only hasAlertTime is set.
            if (data != null) {
                long alertTime = data.getLongExtra("alert_time", -1);
                if (alertTime != -1) {
                    long alertTimeMillis = TimeUtils.applyTimeZoneOffset(alertTime, isDeviceUtc);
                    if (allowLandscape) {
                        isLive = false;
                        camera.setStartPlayTime(alertTimeMillis);
                    } else {
                        hasAlertTime = true;
                    }
                }

            }
        }else if(requestCode == 2021)
        {
            // 2021 returns from the overlay permission screen; if now allowed, message 10010 opens
            // the floating window.
            if(FloatWindowUtil.isFloatWindowAllowed(getContext()))
            {
                if(uiHandler != null) {
                    uiHandler.sendEmptyMessage(10010);
                }
            }else
            {
                getHelper().showToast(R.string.others_authority_suspendWindow_noAuthority);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host implementing PhotoViewController is kept as cameraSettingsHelper; onResume starts
        // playback only when it is set.
        permissionHelper = PermissionHelper.forActivity(activity);
        if (activity instanceof PhotoViewController) {
            cameraSettingsHelper = (PhotoViewController) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTalk:
            case R.id.btnTalk2:
                // Talk needs RECORD_AUDIO; without it permission is requested with code 108.
                if (permissionHelper.hasAll(recordPermissions)) {
                    StatisticHelper.reportWatchPageCallMode(getContext(), StatisticHelper.CallMode.PHONE);

                    // While the echo check runs, taps only show a toast.
                    if (isErrorShown) {
                        getHelper().showToast(R.string.cameraSetting_basic_audioMode_certificating);
                        break;
                    }
                    // The first tap turns hands-free talk on; the next one turns it off and
                    // reports its duration.
                    if (isLocked == false)
                    {
                        // Bound devices with an audio player build the echo canceller, verify it
                        // with the camera and start talking only on success; this runs only while
                        // isFirstFrame is true.
                        if(deviceInfo.isBound() && audioPlayer != null) {

                            if(camera!=null && isFirstFrame) {
                                if (audioRecorder != null) {
                                    audioRecorder.close2();
                                }
                                audioRecorder = new AecRecorder();
                                audioRecorder.open(8000, 1, 0, 2000, 15);
                                audioRecorder.start3();
                                audioPlayer.setAudioProcess(audioRecorder);
                                ((AntsCameraTnp) camera).setAudioProcess(audioRecorder);
                                isErrorShown = true;

                                camera.getCommandHelper().doVerityMstarAec(audioRecorder, new CameraCommandHelper.OnCommandResponse<Integer>() {
                                    @Override
                                    public void onResult(Integer result) {
                                        startVoiceTalk();
                                        isErrorShown = false;
                                        audioPlayer.startMstarAudioWrite(new AntsAudioPlayer.OnCommandResponse<Integer>() {
                                            @Override
                                            public void onResult(Integer result) {
                                            }

                                            @Override
                                            public void onError(int errCode) {
                                                isErrorShown = false;

                                            }
                                        });
                                        lastTouchTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public void onError(int errCode) {
                                        isErrorShown = false;
                                        getHelper().showToast(R.string.cameraSetting_basic_audioMode_certificatingFailed);
                                    }
                                });
                            }
                        }
                        // Devices that are not bound start hands-free talk directly.
                        if(!deviceInfo.isBound()) {
                            startVoiceTalk();
                            lastTouchTime = System.currentTimeMillis();
                        }
                    } else
                    {
                        stopVoiceTalk(true);
                        // Duration is lastSpeakTime minus lastTouchTime.
                        lastSpeakTime = System.currentTimeMillis();
                        StatisticHelper.reportHandFreeModeTime(getContext(), lastSpeakTime - lastTouchTime);
                    }
                } else {

                    permissionHelper.requestPermissions(getContext(), 108, null, recordPermissions);
                }
                break;
            case R.id.btnQuitFullScreen:
                handleBackPress();
                // configChangedFlag marks the coming configuration change as button-driven.
                configChangedFlag = true;
                break;
            case R.id.btnSnapshot:
            case R.id.btnSnapshot2:
                // Android 9 and lower need storage permission; without it only a toast shows.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (PermissionHelper.checkPermissions(getContext(), storagePermissions)) {
                        takeSnapshot();
                        StatisticHelper.reportClickEvent(getActivity(), StatisticHelper.ClickEvent.PRINT_SCREEN);
                    } else {
                        getHelper().showToast(R.string.others_authority_sd);
                    }
                } else {
                    takeSnapshot();
                    StatisticHelper.reportClickEvent(getActivity(), StatisticHelper.ClickEvent.PRINT_SCREEN);
                }
                break;
            case R.id.btnRecord:
            case R.id.btnRecord2:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (PermissionHelper.checkPermissions(getContext(), storagePermissions)) {
                        toggleRecording();
                    } else {
                        getHelper().showToast(R.string.others_authority_sd);
                    }
                } else {
                    toggleRecording();
                }
                break;
            case R.id.btnFullScreen:
                StatisticHelper.reportCameraViewConfigChanged(getActivity());
                setLandscape();
                configChangedFlag = true;
                break;
            case R.id.btnQuitHalf:
                exitHalfScreen();
                break;
            case R.id.btnGoLive:
            case R.id.btnGoLive2:
                // Go-live, resolution, settings and speed are blocked while recording and show the
                // hint instead.
                if (!isRecording()) {
                    doGoLive();
                } else {
                    showHintTextTemporarily();
                }
                break;
            case R.id.btnListen:
            case R.id.btnListen2:
                if (!isListening) {
                    startListening();
                } else {
                    stopListening();
                }
                break;
            case R.id.rlResolutionPortrait:
            case R.id.rlResolutionLandscape:
                if (!isRecording()) {
                    // The portrait label opens the popup above itself, the landscape label below.
                    showQualityPopup(v, v == modeTextView ? 1 : 0);
                } else {
                    showHintTextTemporarily();

                }
                break;
            case R.id.btnCameraSetting:
                if (!isRecording()) {
                    Intent intent = new Intent(getActivity(), CameraSettingActivity.class);
                    intent.putExtra("uid", cameraUid);
                    startActivity(intent);
                    dismissPopups();
                } else {
                    showHintTextTemporarily();
                }
                break;
            case R.id.networkMonitorText:
                // Resets the failure count and opens the monitor screen with the current intent's
                // extras.
                connectFailCount = 0;
                networkMonitorLayout.setVisibility(View.GONE);
                Intent intent = getActivity().getIntent();
                intent.setClass(getActivity(), CameraNetworkMonitoringActivity.class);
                startActivity(intent);
                break;
            case R.id.tvNoSDCardInfo:
                hidePlayerHint();
                break;
            case R.id.tvIsRecordingPrompt:
                hideHintText();
                break;
            case R.id.rlSpeedLandscape:
            case R.id.rlSpeedPortrait:
                if (!isRecording()) {
                    showMenuPopup(v, v == btnSpeedDown ? 1 : 0);
                } else {
                    showHintTextTemporarily();
                }
                break;
            case R.id.ivConnectRetry:
                // A manual retry clears reconnectCount before reconnecting.
                reconnectCount = 0;
                refreshPasswordAndConnect(true);
                break;
            case R.id.ivE911:
                requestE911();
                break;
            case R.id.imageSuspend:
                StatisticHelper.reportSuspendClick(getContext());
                // Without overlay permission, API 23 and later open the permission screen (result
                // 2021); older APIs only show a toast.
                if(FloatWindowUtil.isFloatWindowAllowed(getActivity().getApplicationContext()))
                {
                    showSuspendWindow();
                }else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getHelper().showToast(R.string.others_authority_suspendWindow);
                        try {
                            Intent intentSettings = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getActivity().getPackageName()));
                            startActivityForResult(intentSettings, 2021);
                        }catch(Exception e){
                            // no overlay permission screen available
                        }
                    }else{
                        getHelper().showToast(R.string.others_authority_suspendWindow_noAuthority);
                    }
                }
                break;
            case R.id.imageCloseSuspend:
                SuspendPlayerWindow.hide(getActivity().getApplicationContext());
                break;
            case R.id.ivCloseLiveTimeTip:
                batteryHintLayout.setVisibility(View.GONE);
                cancelPendingTask();
                // Closing the battery hint cancels the pending one and clears isAudioOn.
                isAudioOn = false;
                break;
            case R.id.ivCloseMonitoringTip:
                monitoringConditionLayout.setVisibility(View.GONE);
                isFirstLaunch = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the host's current index is 3 the layout is left untouched.
        if (cameraSettingsHelper != null && cameraSettingsHelper.getCurrentIndex() == 3) {
            return;
        }
        onOrientationChange(newConfig);

        if (configPopup != null && configPopup.isShowing()) {
            configPopup.dismiss();
        }
        // Reports whether the change came from a button, then clears the flag.
        StatisticHelper.reportCameraViewSource(getContext(), configChangedFlag);
        configChangedFlag = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscriptions start at creation, before the view exists.
        subscribeEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_player, container, false);
    }

    @Override
    public void onDataRateChanged(int streamSize, int frameSize) {
        runOnUiThread(() -> {
            try {
                // Any data ends the UI connect wait, even outside state 3; only state 3 counts
                // traffic and updates the rate text.
                tickDataRate();
                if (playState != 3) {
                    return;
                }
                double streamKb = 1.0D * frameSize;

                trafficMegabytes += streamKb / (1024 * 1024);

                // streamSize / 8 gives the shown KB/s: 1600 shows "200KB/s".
                int kbps = (int) (streamSize / 8d);
                String sizeWithUnit = kbps + "KB/s";
                kbpsText.setText(sizeWithUnit);

                // kbpsTotal sums the shown rates and rateSampleCount counts them, so kbpsTotal /
                // rateSampleCount is the mean rate over the playing period.
                kbpsTotal += kbps;
                rateSampleCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Teardown runs audio, recorder listener, echo recorder, traffic, close report, camera,
        // saved resolution, players, handlers, success count, subscriptions and receiver, in that
        // order.
        stopListening();
        MP4Recorder.getInstance().setRecordListener(null);
        if (deviceInfo.isBound()) {
            audioPlayer.stopMstarAudioWrite();
            if (audioRecorder != null) {
                audioRecorder.close2();
            }
            audioRecorder = null;
        }

        if (secondaryPlayer != null) {
            secondaryPlayer = null;
        }
        isConnecting = false;
        // Traffic is saved only if any was counted.
        if (trafficMegabytes > 0.0D) {
            saveRateStats();
        }
        // If no success was reported for this fragment, the close counts as a bad close.
        if (!hasReportedClose && camera != null) {
            StatisticHelper.reportCameraView(getContext(),
                    StatisticHelper.CameraViewEvent.BAD_CLOSEWINDOE, deviceInfo.deviceModel, camera.getCameraTypeDes(), camera.getUID());
            hasReportedClose = true;
        }

        // The camera is stopped only if removing this fragment as listener succeeds.
        if (camera != null && camera.removeAntsCameraListener(this)) {
            stopCamera();
        }

        if (configPopup != null && configPopup.isShowing()) {
            configPopup.dismiss();
        }

        // The last resolution is saved as the device's connectionMode for the next open.
        if (deviceInfo != null && resolution != deviceInfo.connectionMode) {
            AntsLog.d("CameraPlayerFragment", "save resolution:" + resolution);
            deviceInfo.connectionMode = resolution;
            AppDataBase.getDatabase(getContext()).saveDeviceInfo(deviceInfo);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (videoPlayer != null) {
            videoPlayer.setOnMotionClickListener(null);
            videoPlayer.setOnDataRateChangedListener(null);
            videoPlayer.setOnPizJumpListener(null);
            videoPlayer.release();
            videoPlayer = null;
        }
        // Both handlers are cleared after the loops are removed, so no queued runnable reaches
        // released views.
        releaseHandlers();
        uiHandler.removeCallbacksAndMessages(null);
        getHandler().removeCallbacksAndMessages(null);
        // A saved frame means the stream played, so COUNT_OF_SUCCESS_CONNECT goes up by one.
        if (lastFrame != null) {
            int countOfSuccess = PreferenceManager.getInstance().getInt(
                    "COUNT_OF_SUCCESS_CONNECT",
                    0
            );
            PreferenceManager.getInstance().putInt("COUNT_OF_SUCCESS_CONNECT", ++countOfSuccess);
            AntsLog.d("CameraPlayerFragment", "receiveConnectSuccess-->countOfSuccessConnect:" + countOfSuccess);
        }

        isActive = false;
        releaseCameraResources();

        getHandler().removeCallbacksAndMessages(null);
        getHandler().post(hideHintRunnable);
    }

    @Override
    public void onFrameBufferIsFull() {
        AntsLog.d("CameraPlayerFragment", "onFrameBufferIsFull");
        // Warns once, on Htwo1 devices only.
        if (!hasShownLowPerfWarning && deviceInfo.isHtwo1()) {
            getHelper().showWarning(R.string.others_lowPerformance);
            hasShownLowPerfWarning = true;
        }
    }

    @Override
    public void onLongTimeDecodeErrorHappened() {
        AntsLog.d("CameraPlayerFragment", "onLongTimeDecodeErrorHappened");
    }

    @Override
    public void onLongTimeNoDataHappened() {
        AntsLog.d("CameraPlayerFragment", "onLongTimeNoDataHappened");
    }

    @Override
    public void onMotionClick(View view, MotionEvent event) {
        // Portrait taps toggle the seek panel when landscape seeking is allowed, no hands-free
        // talk runs, the state is not 6 and the device is full featured with an SD card; landscape
        // taps toggle all controls.
        if (!isLandscape) {
            if (allowLandscape && (!isLocked) && !isPlaybackState() && deviceInfo.isFullFeatured() && deviceInfo.isSdcardSupported()) {
                setSeekBarInnerShown(!isAlarmShown);
            }
        } else {
            if (isHighlightShown) {
                clearHighlight();
            } else {
                drawHighlight();
            }
            isHighlightShown = !isHighlightShown;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears every pending fragment-handler task, then arms the connect timeout and starts
        // playback when the host is a PhotoViewController.
        getHandler().removeCallbacksAndMessages(null);
        if (cameraSettingsHelper != null) {
            getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs);
            startPlayback();
        }
    }

    @Override
    public void onScreenScaleChanged(float scale) {
        // Truncates to one decimal: 0.68 becomes 0.6. A value of 0.65 or less sets isRecordStarted
        // once.
        float roundedScale = (float) ((int) (scale * 10) * 1.0 / 10);
        AntsLog.d("CameraPlayerFragment", "onScreenScaleChanged factor:" + roundedScale);
        if (roundedScale <= 0.65 && !isRecordStarted) {
            isRecordStarted = true;
        }
    }

    @Override
    public void onScreenWindowChanged(boolean isMoving, int startX, int startY, int endX, int endY, int touchX, int touchY) {
        AntsLog.d("CameraPlayerFragment", "onScreenWindowChanged:" + startX + "," + startY + ", (" + endX + "," + endY + "," + touchX + "," + touchY + "), isFinger:" + isMoving + ", isLive:" + isLive + ", state:" + playState);
        // Only Htwo1 devices playing live report windows; a non-finger change not preceded by a
        // finger one is skipped, and the latest window is logged 1 s after the last change.
        if (deviceInfo.isHtwo1() && isLive && playState == 3) {
            if (!(isMoving) && !this.isFingerTouch) {
                return;
            }
            Bundle options = new Bundle();
            options.putBoolean("isFinger", isMoving);
            options.putInt("width", startX);
            options.putInt("height", startY);
            options.putInt("x1", endX);
            options.putInt("y1", endY);
            options.putInt("x2", touchX);
            options.putInt("y2", touchY);
            this.savedState = options;
            this.isFingerTouch = isMoving;
            this.uiHandler.removeCallbacks(roiRunnable);
            this.uiHandler.postDelayed(roiRunnable, 1000L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AntsLog.d("CameraPlayerFragment", "------------------- = onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The uid argument selects the device; an unknown uid finishes the activity.
        cameraUid = getArguments().getString("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(cameraUid);
        // An unknown uid still gets a placeholder DeviceInfo before the activity finishes, because
        // onDestroyView calls deviceInfo.isBound() without a null check.
        if(deviceInfo == null) {
            deviceInfo = new DeviceInfo();

            getActivity().finish();
            return;
        }
        isInitialized = deviceInfo.isMotionCruiseSupported() || deviceInfo.isMotionTrackSupported();

        cameraName = deviceInfo.nickName;
        deviceUid = deviceInfo.uid;
        // connectionMode holds the last resolution and isStopped the device UTC flag.
        resolution = deviceInfo.connectionMode;
        isDeviceUtc = deviceInfo.isStopped;

        // An alert_time extra switches to playback from that time, converted to local time.
        long alertTimeFromIntent = getActivity().getIntent().getLongExtra("alert_time", -1);
        if (alertTimeFromIntent != -1) {
            long localAlertTime = DateTimeUtil.applyTimeZoneOffset(alertTimeFromIntent, isDeviceUtc);
            hasAlertTime = true;
            alertTime = localAlertTime;
            isLive = false;
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        videoPlayer = view.findViewById(R.id.videoPlayer);

        // Order matters: the camera must exist before setupViews reads it; then mobile data, PIN,
        // share rights and the speed buttons are checked.
        innerInitCamera();
        setupViews(view);
        checkThreeGNetwork();

        if (getArguments() != null && !getArguments().getBoolean("is_need_pin_code", true)) {
            AntsLog.D("ignore pincode");
        } else {
            checkPinCode();
        }

        checkCameraRight();
        initPlaybackState();
        lastPlayTime = -1;
        hasReportedClose = false;
        connectStartTime = System.currentTimeMillis();

        // mConnectTimeoutRunnable fires after 15 s unless a video frame arrives first.
        this.uiHandler.postDelayed(mConnectTimeoutRunnable, 15000L);
        needTransparent = false;

        // Guests upload a visit record.
        if (deviceInfo.shareStatus != 0) {
            DeviceShareManager.getInstance().uploadVisitRecordByInvitee(cameraUid, new DeviceShareManager.ResultCallback<Boolean>() {
                @Override
                public void onResult(boolean isSuccess, int code, Boolean isShared) {
                    if (isSuccess) {//上传访问记录成功
                        AntsLog.d("CameraPlayerFragment", " upload visit record success");
                    }
                }
            });
        }

        // Recorder errors reset the recording UI on the main thread and toast through 10002;
        // results under 2000 ms are deleted.
        MP4Recorder.getInstance().setRecordListener(new MP4Recorder.RecordListener() {
            @Override
            public void onRecordError(int errorCode, String filePath) {
                // Acts only while attached to an activity.
                if (getActivity() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Handler handler = uiHandler;
                            handler.sendMessage(handler.obtainMessage(
                                    10002,
                                    Integer.valueOf(R.string.camera_record_fail)
                            ));
                            if (!isListening) {
                                camera.stopListening();
                            }
                            if (resolution == 0 && !deviceInfo.isY31()) {
                                setCameraResolutionP2P(0, false);
                            }
                            setSeekBarEnabled(true);
                            btnRecord.setImageResource(R.drawable.ic_record_start);
                            btnRecord2.setBackgroundResource(R.drawable.ic_h_record_start);
                            recordIndicator.setVisibility(View.INVISIBLE);
                            if (allowLandscape) {
                                if (isLandscape && !isLocked) {
                                    if (deviceInfo.isFullFeatured() && deviceInfo.isSdcardSupported()) {
                                        contentLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onRecordInfo(int code, String filePath) {
                AntsLog.d("CameraPlayerFragment", "CameraPlayerFragment onRecordInfo code=" + code + ",filePath=" + filePath);
                // Recordings finishing within 2000 ms of recordStartMillis are deleted and
                // reported as too short. An empty path is treated as a failure.
                if (System.currentTimeMillis() - recordStartMillis < 2000) {
                    MP4Recorder.getInstance().deleteTrashFile(filePath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getHelper().showToast(R.string.camera_record_too_short);
                        }
                    });
                } else {
                    if (!TextUtils.isEmpty(filePath)) {
                        // Both API branches load the thumbnail.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            loadThumbnail(filePath);
                        } else {
                            AntsLog.d("CameraPlayerFragment", "走了showRecordEnd");
                            loadThumbnail(filePath);
                        }
                    } else {
                        Handler handler = uiHandler;
                        handler.sendMessage(handler.obtainMessage(
                                10002,
                                Integer.valueOf(R.string.camera_record_fail)
                        ));
                    }
                }
            }
        });

        isActive = true;
    }

    public int requestSeek(long timestamp) {
        // Returns 1 when a seek is queued, -2 when playing with tfstat 5 or no device info, -1
        // when not playing.
        if (playState == 3) {
            if (camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.tfstat != 5) {
                seekTimestamp = timestamp;
                isSeeking = true;
                uiHandler.removeCallbacks(seekRunnable);
                uiHandler.post(seekRunnable);
                return 1;
            }
            return -2;
        }
        return -1;
    }

    public void startPlayback() {
        // Unregistering before registering keeps one accelerometer listener.
        resetSensors();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER
        ), SensorManager.SENSOR_DELAY_UI);
        isResumed = true;
        halfTitleText.setText(deviceInfo.nickName);
        horizontalTitleText.setText(deviceInfo.nickName);
        // Resumes the surface on the UI thread; the cached snapshot is shown until frames arrive.
        doInUI(new Runnable() {
            @Override
            public void run() {
                videoPlayer.resume();
            }
        });

        loadSnapshotPreview();
        scheduleHeartbeat();
        // States 0 and 1 start the camera and 4 resumes it; 3 and any other state keep the current
        // stream.
        if (isConnecting) {
            switch (playState) {
                case 0:
                case 1:
                    getHandler().removeCallbacks(connectTimeoutTask);
                    getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs);
                    startCamera(true);
                    break;
                case 3:
                    break;
                case 4:
                    getHandler().removeCallbacks(connectTimeoutTask);
                    getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs);
                    resumeCamera();
                    break;
            }
        }

        // In playback the host is told the start position.
        if (!isLive && cameraSettingsHelper != null) {
            cameraSettingsHelper.seekTo(alertTime);
        }
        updateControlsVisibility(isLive);
    }

    protected void enableControls() {
        btnListen.setEnabled(true);
        btnSnapshot.setEnabled(true);
        btnRecord.setEnabled(true);
        btnGoLive.setEnabled(true);
        btnSpeak.setEnabled(true);
        btnTalk.setEnabled(true);
        btnTalk2.setEnabled(true);
        btnFullScreen.setEnabled(true);
        btnListen2.setEnabled(true);
        btnSnapshot2.setEnabled(true);
        btnRecord2.setEnabled(true);
        btnGoLive2.setEnabled(true);
        btnSpeak2.setEnabled(true);
        qualityTextView.setEnabled(true);
        modeTextView.setEnabled(true);
        ivPlayState.setEnabled(true);
        // The seek bar stays disabled while recording or in hands-free talk.
        if (MP4Recorder.getInstance().isEncoding() || isLocked) {
            setSeekBarEnabled(false);
        } else {
            setSeekBarEnabled(true);
        }
    }

    @Override
    public void receiveAudioFrameData(AVFrame audioFrame) {
        // Audio plays only while listening; recording gets it regardless.
        if (audioPlayer != null && isListening) {
            audioPlayer.addAvFrame(audioFrame);
        }
        if (MP4Recorder.getInstance().isEncoding()) {
            MP4Recorder.getInstance().writeAudioFrame(audioFrame);
        }
    }

    @Override
    public void receiveConnectingProgress(int progress) {
        AntsLog.D("receiveConnectProgress:" + progress);
        getHandler().removeCallbacks(connectTimeoutTask);
        // Any progress report cancels the connect timeout. Below 100 the retry is re-armed for
        // retryDelayMs (20000 ms), so it fires only if progress stalls for that long.
        if (progress != 100) {
            getHandler().removeCallbacks(retryTask);
            // More than 2 retries with progress still below 100 end the attempt as error
            // -3003/-1000 and reset the counter.
            if (reconnectCount > 2) {
                AppLogger.debugWithTag("CameraPlayerFragment", "reconnect time out " + reconnectCount);
                reconnectCount = 0;
                camera.disconnect();
                handleConnectError(-3003, -1000);
                return;
            }
            getHandler().postDelayed(retryTask, retryDelayMs);
            loadingView.setMessage(connectingPrefix + progress + "%");
            // The first report at 25 % or more checks the session mode once; Relay or TCP reloads
            // the saved CAMERA_PLAYER_HD choice.
            if (!isRelayMode && progress >= 25) {
                isRelayMode = true;
                AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
                if ("Relay".equals(sessionInfo.modeDes) || "TCP".equals(sessionInfo.modeDes)) {
                    resolution = PreferenceManager.getInstance().getIntValue("CAMERA_PLAYER_HD");
                    setCameraResolutionUI(resolution, false);
                    setCameraResolutionP2P(resolution, false);
                }
            }
        } else {
            loadingView.setMessage(connectedText);
            getHandler().removeCallbacks(retryTask);
        }
    }

    @Override
    public void receiveErrorState(String action, int state, int code) {
        AntsLog.D("receiveErrorState, step:" + action + ", state:" + state + ", reason:" + code);
        // At most 15 reports per fragment, shared with password errors.
        if (errorReportCount > 0) {
            StatisticHelper.reportP2PConnectError(getContext(), deviceInfo.deviceModel, action, "" + state, camera.getUID());
            errorReportCount--;
        }
        // Clears both UI timers so checkTimeouts does not report the same wait again.
        resetConnectTimer();
        // Ignored while paused, after a failure (6) or while closed (7).
        if (isResumed && playState != 6 && playState != 7) {
            handleConnectError(state, code);
        }
    }

    @Override
    public void receiveP2pTypeInfo(String p2pType, int connectedState) {
        CameraManagerProxy.recordP2pInfo(getActivity().getApplicationContext(), cameraUid, p2pType, connectedState);
    }

    @Override
    public void receivePasswordError(int errorCode, int retryId) {
        if (errorReportCount > 0) {
            StatisticHelper.reportReceivePasswordError(getContext(), deviceInfo.deviceModel, "" + errorCode, "" + retryId);
            errorReportCount--;
        }
        resetConnectTimer();
        if (isResumed && playState != 6 && playState != 7) {
            // retryId becomes the bracketed code and errorCode chooses the branch.
            handleConnectError(retryId, errorCode);
        }
    }

    @Override
    public void receiveStopSpeakingStatus(int isSpeaking) {
        AntsLog.d("CameraPlayerFragment", "receiveStopSpeakingStatus=" + isSpeaking);
        // Non-zero sets isFirstFrame, which the bound-device echo setup requires.
        isFirstFrame = isSpeaking != 0;
    }

    protected void handleOtherMessage(Message msg) {

    }

    @Override
    public void receiveVideoFrameData(AVFrame avFrame) {
        AntsLog.d(TAG, " receiveVideoFrameData getFrmNo=" + avFrame.getFrmNo() + " avFrame.isIFrame=" + avFrame.isIFrame());
        // Per frame: store the codec, clear retries and timeouts, update the covered and privacy
        // tips, count for the rate check, hand the frame to the visible player and any recorder,
        // then store loss values.
        codecId = avFrame.getCodecId();
        lastFrameTime = System.currentTimeMillis();
        reconnectCount = 0;
        getHandler().removeCallbacks(retryTask);
        getHandler().removeCallbacks(connectTimeoutTask);
        uiHandler.removeCallbacks(mConnectTimeoutRunnable);
        if (!deviceInfo.isV1()) {
            // Covered-frame detection is skipped for V1 devices and for the first 5000 ms after
            // connectStartTime, so early frames never raise the covered tip.
            if (System.currentTimeMillis() - connectStartTime > 5000) {
                if (avFrame.isCovered()) {
                    if (!isCovered) {
                        // The covered tip shows once on entering the covered state.
                        displayMode = 4;
                        showNetworkTip(displayMode);
                        coveredFrameCount = 0;
                        isCovered = true;
                    }
                } else if (isCovered) {
                    // clear the covered state only after a run of uncovered frames
                    coveredFrameCount++;
                    // After more than 100 uncovered frames the covered tip may show again.
                    if (coveredFrameCount > 100) {
                        coveredFrameCount = 0;
                        isCovered = false;
                    }
                }
            }
        }

        if (!RegionManager.isChina() && deviceInfo.isY30()) {
            AntsLog.d(TAG, " isInPrivacyMode: " + avFrame.isInPrivacyMode());
            if (avFrame.isInPrivacyMode()) {
                if (!isPrivacyMode) {
                    displayMode = 6;
                    // The microphone tip shows only once device info has arrived.
                    if (deviceInfoResp != null) {
                        showNetworkTip(displayMode);
                    }
                    lastStatus = 0;
                    isPrivacyMode = true;
                }
            } else if (isPrivacyMode) {
                lastStatus++;
                if (lastStatus > 100) {
                    lastStatus = 0;
                    isPrivacyMode = false;
                }
            }
        }

        if (isCounting) {
            frameCounter++;
        }

        if (SuspendPlayerWindow.isShowing()) {
            secondaryPlayer.addAvFrame(avFrame);
        } else {
            if (videoPlayer != null) {
                videoPlayer.addAvFrame(avFrame);
            }
        }

        // Codec 81 records through FFMuxing, others through MP4Recorder; a gap over 3 s between
        // frames while recording shows tip 2.
        if (codecId == 81) {
            if (FFMuxing.getInstance().isRecording()) {
                FFMuxing.getInstance().recordVideoFrame(avFrame, deviceInfo);
                if (lastAvFrame != null) {
                    if (((long) avFrame.getTimeStamp() - lastAvFrame.getTimeStamp()) > 3) {
                        displayMode = 2;
                        showNetworkTip(displayMode);
                    }
                }
            }
        } else {
            if (MP4Recorder.getInstance().isEncoding()) {
                MP4Recorder.getInstance().writeVideoFrame(avFrame);
                if (lastAvFrame != null) {
                    if (((long) avFrame.getTimeStamp() - lastAvFrame.getTimeStamp()) > 3) {
                        displayMode = 2;
                        showNetworkTip(displayMode);
                    }
                }
            }
        }

        lastAvFrame = avFrame;

        // Loss values are clamped to 0..100 and stored in deviceInfo.pirSensitivity and
        // motionSensitivity.
        byte inloss = avFrame.getInloss();
        byte outloss = avFrame.getOutloss();

        if (inloss < 0) {
            inloss = 0;
        } else if (inloss > 100) {
            inloss = 100;
        }
        if (outloss < 0) {
            outloss = 0;
        } else if (outloss > 100) {
            outloss = 100;
        }

        deviceInfo.pirSensitivity = inloss;
        deviceInfo.motionSensitivity = outloss;

        updateFrameTimestamp(avFrame);
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(retryTask);
    }

    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {
        AntsLog.d(TAG, "receiveVideoInfoChanged isFromAlertVideoPlay=" + hasAlertTime + " mIsHaveSD=" + allowLandscape);
        // A new stream ends loading, resets frame tracking, takes isLive, enables controls, loads
        // events and enters state 3.
        dismissProgressBar();
        showCameraTips();
        connectFailCount = 0;
        lastFrame = null;
        hasLastFrame = false;
        AntsLog.d(TAG, " liveFlag: " + Integer.toBinaryString(avFrame.liveFlag));
        isLive = avFrame.isLive();
        updateControlsVisibility(isLive);
        updatePlaySpeedControls(isLive);
        enableControls();
        fetchEvents();
        setCameraState(3);
        // Connect time is measured from connectStartTime and reported at most once for this
        // fragment, however many times the video info changes.
        if (!hasReportedClose && camera != null) {
            long time = System.currentTimeMillis() - connectStartTime;
            StatisticHelper.reportCameraViewConnectTime(getContext(), time, deviceInfo.deviceModel, camera.getCameraTypeDes());
            StatisticHelper.reportCameraView(getContext(), StatisticHelper.CameraViewEvent.SUCCESS, deviceInfo.deviceModel, camera.getCameraTypeDes(), camera.getUID());
            hasReportedClose = true;
        }

        if (RegionFlags.isLegacy && !UserManager.getInstance().getUserInfo().isLoggedIn()) {
            getHandler().removeCallbacks(checkStatusRunnable);
        }

        // Watch time starts here.
        lastPlayTime = System.currentTimeMillis();
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(retryTask);


    }

    public void setLandscape() {
        // Orientation requests are ignored while isTalking is set.
        if (!isTalking) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    protected void updateCloseView(boolean isclose) {
        AntsLog.e(TAG, "isclose:" + isclose);
        // The light panel shows only when supported and the camera is open.
        if (deviceInfo != null && (deviceInfo.isLightSwitchSupported() && !isclose)) {
            whiteLightControl.setVisibility(View.VISIBLE);
            if (camera != null) {
                whiteLightControl.setCameraCommandHelper(camera.getCommandHelper());
            }
        } else {
            whiteLightControl.setVisibility(View.GONE);
        }
        // Closed shows the closed panel and hides the time and portrait bar; open restores them,
        // the bar only in portrait.
        if (isclose) {
            findView(R.id.llClose).setVisibility(View.VISIBLE);
            timeHalfText.setVisibility(View.GONE);
            portraitBar.setVisibility(View.GONE);
        } else {
            findView(R.id.llClose).setVisibility(View.GONE);
            timeHalfText.setVisibility(View.VISIBLE);
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                portraitBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void snapshot(final PhotoView.PhotoSnapCallback callback) {
        // Snaps only after a frame arrived; otherwise the callback is not called.
        if (videoPlayer != null) {
            if (lastAvFrame != null) {
                videoPlayer.snap(callback);
            }
        }
    }

    @Override
    public void receiveSendIOError(final int avChannelId, final int errorCode) {
        return;
    }

    @Override
    public void onFrameRateCalculate(int rate) {

    }

    public void requestDeviceInfo() {
        AntsLog.d(TAG, "start to getDeviceInfo!");
        // Posted 100 ms later; the answer updates motion tracking, light state, talk mode, UTC
        // offset, firmware checks, SD card state, the closed state and frame rate.
        doInUI(new Runnable() {
            @Override
            public void run() {
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                        AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp ptzInfoResp = resp != null ? resp.pizInfo : null;
                        if (ptzInfoResp != null) {
                            motionTrackState = ptzInfoResp.motionTrackState;
                        }
                        AntsLog.d(TAG, "getDeviceInfo onResult!");
                        if (whiteLightControl != null && resp != null) {
                            whiteLightControl.updateLightState(resp.switch_light);
                        }
                        deviceInfoResp = resp;
                        if (resp == null) {
                            AntsLog.d(TAG, "deviceinfo is null");
                            return;
                        }
                        AntsLog.d(TAG, "getDeviceInfo onResult!    deviceInfo.speak_mode = " + resp.speak_mode);
                        // speak_mode 2 sets isCloudOnly (tap-to-talk buttons) and other positive
                        // values clear it; a change is saved.
                        if (resp.speak_mode > 0) {
                            boolean isCloudOnly = resp.speak_mode == 2;
                            if (deviceInfo.isCloudOnly != isCloudOnly) {
                                deviceInfo.isCloudOnly = isCloudOnly;
                                updateControlsVisibility(isLive);
                                AppDataBase.getDatabase(getContext()).saveDeviceInfo(deviceInfo);
                            }
                        }
                        onDeviceInfoApplied(resp);
                        if (resp.v2_extend_version_rollback > 0) {
                            requestPreVersion();
                            updateInfo.supportRecover = true;
                        }
                        // UTC time needs is_utc_time 1 and either a hardware version or interface
                        // version 4 or higher; the offset hour is then sent to the camera.
                        if (resp.is_utc_time == 1 && (resp.hardware_version != 0 || resp.interface_version >= 4)) {
                            isDeviceUtc = true;
                            camera.setDevice2UtcOffsetHour(DateTimeUtil.getTimezoneOffsetHours(isDeviceUtc));
                        } else {
                            isDeviceUtc = false;
                        }

                        // The flag is persisted in isStopped so onViewCreated starts with it next
                        // time.
                        if (deviceInfo.isStopped != isDeviceUtc) {
                            AntsLog.d(TAG, "save isDeviceUtc:" + isDeviceUtc);
                            deviceInfo.isStopped = isDeviceUtc;
                            AppDataBase.getDatabase(getContext()).saveDeviceInfo(deviceInfo);
                        }
                        AntsLog.d(TAG, "getDeviceInfo isDeviceUtc:" + isDeviceUtc);

                        // Only owners check firmware.
                        if (deviceInfo.shareStatus == 0) {
                            requestFirmwareVersion();
                        }

                        AntsLog.d(TAG, "getDeviceInfo deviceInfo.tfstat=" + resp.tfstat);
                        // tfstat 5 disables landscape seeking and closes the seek panel.
                        if (resp.tfstat == 5) {
                            allowLandscape = false;
                            if (isAlarmShown) {
                                setSeekBarInnerShown(false);
                            }
                        } else {
                            allowLandscape = true;
                        }

                        // close_camera 1 stops playback and shows the closed view; otherwise
                        // playback is marked active.
                        if (resp.close_camera == 1) {
                            stopPlayback();
                        } else {
                            resumePlayback();
                        }
                        deviceInfo.networkType = resp.frame_rate;
                        // The SD card state is reported once per camera.
                        boolean isHadCheck = getHelper().getBoolean("SDCARD_STATE_CHECKED_" + camera.getUID(), false);
                        if (!isHadCheck) {
                            StatisticHelper.reportSdcardState(getActivity(), resp.tfstat, resp.total);
                            getHelper().putBoolean("SDCARD_STATE_CHECKED_" + camera.getUID(), true);
                        }

                    }

                    @Override
                    public void onError(int error) {
                        AntsLog.d(TAG, "getDeviceInfo onError!");
                    }
                });
            }
        }, 100);
    }

    protected void onDeviceInfoApplied(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
        // Resets the host helper and logs the time-lapse remainder.
        if (cameraSettingsHelper != null) {
            cameraSettingsHelper.reset();
        }
        setLapseTime(resp.v1_lapse_left_time);
    }

    public int getSignalLevel2(int gbValueProperty) {
        // Above 100 gives 5, then 4, 3, 2, 1 in steps of 25, and 0 for 0 or less: 60 gives 3.
        int levelSignal = 0;
        if (gbValueProperty > 100) {
            levelSignal = 5;
        } else if (gbValueProperty > 75) {
            levelSignal = 4;
        } else if (gbValueProperty > 50) {
            levelSignal = 3;
        } else if (gbValueProperty > 25) {
            levelSignal = 2;
        } else if (gbValueProperty > 0) {
            levelSignal = 1;
        }

        return levelSignal;
    }

    protected void setSeekBarEnabled(boolean enabled) {
        if (historySeekBar != null) {
            historySeekBar.setEnabled(enabled);
        }
    }

    @Override
    public void receiveConnectSuccess() {

    }

    @Override
    public void onTouchDisabled() {


    }

    public void refreshView() {

    }

    @Override
    public void receiveSpeakEnableInfo(boolean isChatSupported) {

    }

    public void requestRealtimeState() {

        // Repeats 3 s after every answer or error; answers update battery and signal.
        camera.getCommandHelper().getRealtimeState(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp response) {
                updateRealtimeState(response);
                uiHandler.postDelayed(autoRefreshRunnable, 3000);
            }

            @Override
            public void onError(int code) {
                uiHandler.postDelayed(autoRefreshRunnable, 3000);

            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * The fragment's own main-thread messages: 10000 a recording saved (its cover path), 10001 a
     * snapshot saved (its path), 10002 a failure text (string id), 10010 the floating window
     * allowed. Any other code is left to handleOtherMessage.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    showTipPopup((String) msg.obj, true);
                    break;
                case 10001:
                    showTipPopup((String) msg.obj, false);
                    break;
                case 10002:
                    // msg.obj must be an Integer string id for 10002.
                    getHelper().showToast((Integer) msg.obj);
                    break;
                case 10010:
                    showSuspendWindow();
                    break;
                default:
                    handleOtherMessage(msg);
                    break;
            }
        }
    };

    private HardDecodeExceptionCallback hardDecodeCallback = new HardDecodeExceptionCallback() {
        @Override
        public void onHardDecodeException(Exception e) {
            // A device that fails to decode in hardware is played in software from then on.
            AntsLog.e(TAG, "hard decode exception " + e);
            // Stores isHardDecode false, which setupViews and showSuspendWindow read.
            PreferenceManager.getInstance().putBoolean("isHardDecode", false);
        }

        @Override
        public void onOtherException(Throwable throwable) {
            AntsLog.e(TAG, "decode exception " + throwable);
        }

        @Override
        public void onDecodePerformance(long decodeMs) {
        }
    };

    private DecodeOneVideoFrameCallback decodeCallback = new DecodeOneVideoFrameCallback() {
        @Override
        public void onDecodeOneVideoFrameFinish(VideoFrame videoFrame) {
            lastDecodeTime = System.currentTimeMillis();
        }
    };

    // Press and hold to talk.
    private View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down starts hands-free talk; up or cancel stops it without ending listening.
            // Returning true keeps the whole gesture on this button.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startVoiceTalk();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopVoiceTalk(false);
            }
            return true;
        }
    };

    // The quality popup: normal 2, high 1, auto 0; the choice is kept for the next start.
    private View.OnClickListener hdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // tvHigh gives 1, tvAuto 0, any other row 2.
            int type = v.getId() == R.id.tvHigh ? 1 : v.getId() == R.id.tvAuto ? 0 : 2;
            if (configPopup != null) {
                configPopup.dismiss();
            }
            // Saved before applying, so startCamera uses it next time.
            PreferenceManager.getInstance().putInt("CAMERA_PLAYER_HD", type);
            setCameraResolutionUI(type, true);
            setCameraResolutionP2P(type, true);
        }
    };

    // The playback speed popups (portrait and landscape rows): 1x, 2x, 4x, 8x.
    private View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Unknown ids fall back to 1X.
            int speed = (id == R.id.tv2X || id == R.id.tv2X_land) ? 2
                    : (id == R.id.tv4X || id == R.id.tv4X_land) ? 4
                    : (id == R.id.tv8X || id == R.id.tv8X_land) ? 8 : 1;
            if (speedPopup != null) {
                speedPopup.dismiss();
            }
            if (landscapeSpeedPopup != null) {
                landscapeSpeedPopup.dismiss();
            }
            setPlaySpeedUI(speed);
            setVideoPlayMode(speed, true);
        }
    };

    private Runnable roiRunnable = new Runnable() {
        @Override
        public void run() {
            // Only logs the stored window.
            AntsLog.d(TAG, "screen window " + savedState);
        }
    };

    // The connect timer that checkTimeouts reads starts when play is asked for.
    // A stream change (resolution, speed) starts from an empty picture.
    protected void onPlayerReset() {
        // Clears the picture; called before resolution, speed and seek changes.
        if (videoPlayer != null) {
            videoPlayer.clearView();
        }
    }

    // The host's panorama capture request: only the panorama player (PanoramaFragment) captures.
    public void clearDisplay() {
    }

    private void onPlayStarted() {
        // Starts the 30 s UI connect wait.
        loadingStartMilliSeconds = System.currentTimeMillis();
    }

    private void resetConnectTimer() {
        // Stops both UI waits.
        loadingStartMilliSeconds = -1;
        videoStartMilliSeconds = -1;
    }

    // Data arriving ends the connect wait.
    private void tickDataRate() {
        loadingStartMilliSeconds = -1;
    }

    private void removeTipViews() {
        // Removes the network tip and the faster tip.
        if (networkErrorView != null && networkErrorView.getParent() != null) {
            ((ViewGroup) networkErrorView.getParent()).removeView(networkErrorView);
        }
        removeHintView();
    }

    private void dismissTipPopups() {
        if (landscapeTipPopup != null && landscapeTipPopup.isShowing()) {
            landscapeTipPopup.dismiss();
        }
        if (portraitTipPopup != null && portraitTipPopup.isShowing()) {
            portraitTipPopup.dismiss();
        }
    }

    private void setControlsDisabled(boolean disabled) {
        if (disabled) {
            disableControls();
        } else {
            enableControls();
        }
    }

    // A stream whose newest frame has not moved since the last check counts as frozen.
    private void checkFreezeState() {
        isFrozen = lastAvFrame != null && lastAvFrame == pendingFrame;
        pendingFrame = lastAvFrame;
    }

    private void updateLoadingTime() {
        // Records now in lastSpeakTime.
        lastSpeakTime = System.currentTimeMillis();
    }

    private void saveLastFrameTimestamp(long timestamp) {
        lastTimestamp = timestamp;
    }

    private void onPositionEvent(int position) {
        AntsLog.d(TAG, "position event " + position);
    }

    private int getBatteryLevel(int percent) {
        // Percent to level: 76 gives 4, 51 gives 3, 26 gives 2, 1 gives 1, 0 gives 0.
        if (percent > 75) {
            return 4;
        } else if (percent > 50) {
            return 3;
        } else if (percent > 25) {
            return 2;
        } else if (percent > 0) {
            return 1;
        }
        return 0;
    }

    private boolean isLiveStreaming() {
        return isLive;
    }

    private boolean isSeekBarDisabled() {
        // True only when the bar exists and is disabled.
        return historySeekBar != null && !historySeekBar.isEnabled();
    }

    private void updatePortraitViews() {
        updateControlsVisibility(isLive);
    }

    private void setMagnificationTime(long timeMillis) {
        updateProgressBar(timeMillis);
    }

    private void saveRateStats() {
        // Copies the session traffic and stores it.
        sessionTraffic = trafficMegabytes;
        recordTraffic();
    }

    private void releaseHandlers() {
        removeHeartbeat();
        cancelPendingTask();
    }

    private void releaseCameraResources() {
        cancelDisposables();
        unregisterScreenOffReceiver();
    }

    private void clearHighlight() {
        showAllControls();
    }

    private void drawHighlight() {
        hideAllControls();
    }

    // Speed controls show in playback only.
    private void initPlaybackState() {
        updatePlaySpeedControls(isLive);
    }

    private void resetSensors() {
        // Unregistering first keeps startPlayback from adding a second listener.
        sensorManager.unregisterListener(this);
    }

    private void setLapseTime(int leftTime) {
        AntsLog.d(TAG, "time-lapse left " + leftTime);
    }

    private void performDelayedAction() {
        if (scheduledUiTask != null) {
            scheduledUiTask.run();
        }
    }

}
