/*
 * Plays a device's cloud recordings day by day, with a scrolling time bar, a thumbnail list, a
 * speed choice, snapshots, range download and delete, and prompts to buy, activate or bind cloud
 * service. Loading runs in two steps through DeviceCloudViewModel. A whole-day query returns
 * events and a CloudVideoParser whose markers split the day into slices. A query for one slice
 * then returns the URL, which the player opens at an offset the parser computes. A one-second
 * timer maps the player position back to device time, moves the bar and queries the next slice as
 * a slice end nears; seeks, day changes, speed changes and pause/resume all re-enter this path
 * through queryCloudVideo or updateTimeBarForSpeed. Fields such as the seek targets, slice index,
 * slice end times and last query range are state shared between these steps, and onViewCreated
 * must bind the views before any of them runs.
 */
package com.syvolin.cloud.newCloud.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.UserInfo;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppParams;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.base.event.AlbumUpdateEvent;
import com.syvolin.base.glide.ImageLoader;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.permission.PermissionUtil;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.view.calendar.CalendarDay;
import com.syvolin.cloud.R;
import com.syvolin.cloud.constants.ActionNames;
import com.syvolin.cloud.constants.CloudConstants;
import com.syvolin.cloud.newCloud.CloudModule;
import com.syvolin.cloud.newCloud.activity.CloudManagementActivity;
import com.syvolin.cloud.newCloud.adapter.CloudImageAdapter;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;
import com.syvolin.cloud.newCloud.bean.CloudRecordInfo;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo;
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean;
import com.syvolin.cloud.newCloud.bean.QuickViewDay;
import com.syvolin.cloud.newCloud.bean.QuickViewInfo;
import com.syvolin.cloud.newCloud.bean.QuickViewStat;
import com.syvolin.cloud.newCloud.download.CloudImageDbManager;
import com.syvolin.cloud.newCloud.download.CloudImageManager;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.download.CloudRecordDbManager;
import com.syvolin.cloud.newCloud.download.CloudRecordManager;
import com.syvolin.cloud.newCloud.event.CloudUploadSwitchEvent;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;
import com.syvolin.cloud.newCloud.media.CloudVideoView;
import com.syvolin.cloud.newCloud.timing.CalendarDialog;
import com.syvolin.cloud.newCloud.util.CloudVideoParser;
import com.syvolin.cloud.newCloud.util.LoadCallback;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudViewModel;
import com.dorvania.yicamera.view.CameraHistorySeekBar;
import com.syvolin.cloud.widget.DragSelectionAreaView;
import com.syvolin.cloud.widget.LoadingOverlay;
import com.syvolin.cloud.widget.ScrollDateView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 云回看视频播放详情 fragment
 */
public class CloudVideoFragment extends BaseUiFragment implements DragSelectionAreaView.DragSelectListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private static final String TAG = "CloudVideoFragment";
    /**
     * Static, so every instance of the fragment shares it. Several click handlers set it to true,
     * and resumePlayback clears it and renews lastRefreshTime; nothing else in this class reads
     * either value.
     */
    private static boolean needRefresh = true;
    private static long lastRefreshTime;
    private ImageButton deleteButton;
    /**
     * Number of selectable days: the device's maximum active video days plus one, or 31 when no
     * cloud info exists or the sum is 1 or less. videoDays holds this many entries, oldest first,
     * with today last.
     */
    protected int dayCount;
    private ImageView recordAnimView;
    /**
     * Player position in ms at which the current stream was opened or seeked; 0 after a fresh
     * slice load. The progress timer maps it back to device time to find the slice the stream
     * started in, and it moves the bar only once the position has reached it.
     */
    private int seekOffset;
    protected int currentDayIndex;                                          // 当前天的索引
    /**
     * Updated as a side effect of getSliceByTime and getPlayCurEndSlice, and incremented by the
     * progress timer when it moves on to the next slice. It indexes the parser's markers.
     */
    private int sliceIndex;                                 // 当前选中时间段
    /**
     * Comma-separated second timestamps of the days found to have video. onQuickViewLoaded builds
     * it only in the non-China branch, and it is passed to the thumbnail index page.
     */
    private String videoTimeStamps;
    private TimerTask progressTimerTask;                            // 定时任务
    private ViewGroup recordAnimContainer;
    /**
     * Created only in initViews when a device was found, so the code that reads its size without a
     * null check assumes a device is present.
     */
    protected List<CloudImageInfo> imageList;
    private ScrollDateView dateView;
    protected CloudImageAdapter imageAdapter;
    private RelativeLayout cloudImageLayout;
    private PopupWindow photoPopup;
    private RelativeLayout activateProgressPanel; // 激活云服务进度加载界面UI
    private PopupWindow snapPopup;
    private LinearLayout buttonsLayout;
    private RecordStateListener recordListener;
    private LinearLayout seekTipLayout;          // 滚动播放时间提示UI
    private LinearLayout connectRetryLayout;     // 错误显示界面背景UI
    private RelativeLayout titleBarLayout;               // 标题栏
    private Date startDate;
    private RelativeLayout videoRelativeLayout;          // 播放背景UI
    private Date stopDate;
    private RelativeLayout ctrlStateLayout;
    /**
     * Labels from one of two speed array resources. onItemClick maps the chosen label to
     * playbackSpeed by comparing it with the individual speed strings.
     */
    private String[] speedNames;
    private RelativeLayout verticalTitleBar;                        // 横竖屏切换标题栏
    private RelativeLayout pincodeLayout;        // 权限验证界面UI
    private DeviceSwitchCallback deviceSwitchCallback;
    private CloudVideoParser videoParser;                           // 多段视频解析
    private RelativeLayout playerCtrlLayout;
    private CameraHistorySeekBar seekBar;                           // 滚动的拖动条UI
    private boolean controlPanelShown;
    private RelativeLayout selectCameraLayout;           // 设备列表
    private LoadingOverlay bufferingOverlay;
    private int videoHeight;
    private DragSelectionAreaView dragSelectView;                   // 拖动选择UI
    private Disposable busDisposable;
    private LinearLayout controlPanel;                              // 播放器控制栏目
    private TextView aiIndexText;
    private PopupWindow speedPopup;  // 速度列表
    private View speedPopupView;
    private View cameraPopupView;
    private PopupWindow cameraPopup; // 设备列表
    private View remindLayout;
    private Timer progressTimer;
    private ListView speedListView;                      // 倍速选择ListView
    private RelativeLayout openCloudLayout;
    protected String deviceUid;                                     // 当前设备UID
    private ListView imageListView;
    private String videoUrl;                                        // 视频URL
    private ListView cameraListView;
    private View cloudHintView;                                     // 云提醒提示UI
    private SpeedAdapter speedAdapter;
    /**
     * True until the pin code check passes. While it is set, resumePlayback does not start
     * playback and startPlayingTime is kept for use after unlock.
     */
    private boolean needPinCode;
    private int selectedSpeedIndex;
    protected DeviceInfo2 device;                                     //当前选择的设备
    /**
     * Day index of the last silent speed-change query. updateTimeBarOnSpeedChange ignores
     * responses for any other day.
     */
    private int pendingDayIndex;
    private Button toActivateButton;                                // 订阅或去激活云服务
    public boolean landscape;                                       //是否横屏播放
    /**
     * Day handed to deleteDayVideos, read back when the delete-day result arrives so that this day
     * can be marked empty.
     */
    private CloudVideoDay deletingDay;
    private View toActiveLayout;
    /**
     * In landscape, true while videoClickListener has slid the bars off screen. enterLandscape
     * resets it to false.
     */
    private boolean fullscreenExpanded;
    private DeviceCloudViewModel viewModel;
    private View toBindLayout;
    private boolean timerScheduled;                                 // 定时任务是否已启动
    private View networkTipView;
    /**
     * True while the user holds the time bar. The progress timer and SeekRunnable do nothing while
     * it is set.
     */
    private boolean seeking;
    /**
     * Cloud state read from CloudManager's cache in onViewCreated and resumePlayback. cloudInfo
     * below is filled instead from view-model results and from checkCloudState.
     */
    private DeviceCloudInfo deviceCloudInfo;
    private CloudVideoView videoView;
    public boolean downloadMode;
    private TextView expireTextView;
    private CloudVideoView introVideoView;
    /**
     * Set by showFailure and cleared when buffering ends. If the player then fails, the retry
     * failure shows while this is set; otherwise only a short message appears.
     */
    private boolean showRetry;
    private FrameLayout loseEfficacyLayout;
    private ImageView seekLeftView;
    /**
     * Chooses what the select bar's confirm button runs: a download when true, a delete when
     * false.
     */
    private boolean downloadSelect;
    private FrameLayout closeLayout;
    private ImageView seekRightView;
    /**
     * Set while the timer loads the next slice, so queryCloudVideo and the buffering-start event
     * do not show the buffering overlay. It is cleared when the new slice renders its first frame.
     */
    private boolean switchingSlice;
    private ImageView calendarView;
    private ImageView fullscreenButton;
    /**
     * Set when the thumbnail page picks another day. The next startPlayback then skips its
     * whole-day query once and clears the flag.
     */
    private boolean skipNextLoad;
    private ImageView playPauseView;
    private TextView connectErrorText;
    private DeviceCloudInfo cloudInfo;
    private TextView connectErrorAction;
    /**
     * Pixel x positions of the selection handles on the time bar. updateSelectionArea turns them
     * back into times after the bar scrolls or scales.
     */
    private float leftSelectX;
    CloudRepository cloudRepository;
    private TextView seekTimeText;
    private float rightSelectX;
    DeviceBuilder statsReporter;
    private TextView speedText;
    private long selectStartTime;
    DeviceManager deviceManager;
    private TextView downloadSelectPrompt;
    private long selectEndTime;
    UserSettings userSettings;
    private TextView downloadPeriodText;
    /**
     * Device time in ms to open once a slice query returns. It is set before each slice query and
     * by SeekRunnable.setSeekTime, and onCloudVideoInfo clamps it to a recorded range.
     */
    private long playingDeviceTime;
    CloudImageManager cloudImageManager;
    private CheckBox audioCheckBox;
    /**
     * Device time in ms where the slice being played ends. It starts from the query end, is
     * clamped each tick to the end of the last segment that starts before it, and decides when the
     * next slice loads.
     */
    private long playingSliceEnd;
    AppParams appParams;
    private CheckBox audioCheckBoxL;
    private long sliceEndDeviceTime;                                // 当前选中时间段的结束时间戳
    HttpEngine appConfig;
    private ImageButton snapshotButton;
    /**
     * Device time in ms saved by pausePlayback so that the next load resumes there; zero means
     * none. onCloudVideoInfo checks it before startPlayingTime and clears it once used.
     */
    private long seekTimeOverride;
    private ImageButton snapshotButtonL;
    /**
     * Device time in ms requested from outside: the arguments, the activity intent, the calendar
     * or the thumbnail page. Zero means play the latest event of the day.
     */
    private long startPlayingTime;
    private ImageButton recordButton;
    /**
     * Last network tip type shown; 0 means none, and other values choose the text in
     * showNetworkTip. It is kept so that onConfigurationChanged can rebuild the tip after a
     * rotation.
     */
    private int networkTipType;
    private Disposable countdownDisposable;
    protected String firmwareVersion = "";
    /**
     * When true, slice tracking and the date picker are bypassed, and a finished stream restarts
     * through startPlayback.
     */
    private boolean continuousPlayback = false;
    /**
     * Day index derived from a requested start time, or -1. initDateView starts on it, and the
     * first manual date change clears it.
     */
    private int startDayIndex = -1;
    /**
     * Speed the user chose: 1, 2, 4, 8, 16 or 32. Queries send only 1, 2 or 4 to the server; the
     * player's click type carries the chosen speed as well.
     */
    private int playbackSpeed = 1;
    /**
     * Last bar position reported by the listener. The rest of the class treats it as milliseconds,
     * as toSeconds(seekBarTime) in onItemClick shows.
     */
    private long seekBarTime = 0L;
    private String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * True between resumePlayback and pausePlayback. Video-info responses and snapshot popups are
     * ignored while it is false.
     */
    private boolean foregroundRunning = false;
    private boolean showCameraSelect = false;
    /**
     * Set while the pin code screen covers the video, so that failures keep the retry layout
     * hidden and buffering shows no overlay.
     */
    private boolean hideConnectRetry = false;
    private boolean firstResume = true;                             // 是否是第一次进入
    /**
     * Used only for log output. onViewCreated sets it to the default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Range, in seconds, of the last queryCloudVideo call. A span of a whole day or more marks the
     * response as a day overview; a shorter span marks it as a single slice.
     */
    private long queryStartTime = 0L;
    private long queryEndTime = 0L;
    private String introPath = "http://cdn.example/publicfiles/homecam/gesture/CloudStorage_Tutorial_en_us.mp4";
    /**
     * Replaced by loadAlertSwitch with whether the alert mode equals "1". When false and no
     * thumbnails exist, several paths show the open-cloud layout instead of the image list.
     */
    private boolean firstLoad = true;
    private ArrayList<SeekBarEvent> events = new ArrayList<>();             // 对应seekBar数据组
    protected ArrayList<CloudVideoDay> videoDays = new ArrayList<>();
    /**
     * Handles two message codes sent from this class: 1000 carries a saved snapshot path to show,
     * and 1001 comes from RecordStateListener to stop the record animation. It binds to the looper
     * of the thread that creates the fragment and also runs the delayed UI tasks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 1000) {
                if (what == 1001) {
                    hideRecordAnim();
                }
            } else {
                showSnapshotPopup((String) message.obj, false);
                dismissLoading();
            }
        }
    };
    /**
     * Makes the first quick-view result also load thumbnails for all days, once per instance.
     */
    private boolean firstLoadFlag = true;
    /**
     * Posted 30 s after openVideo starts a stream. If the player is still preparing by then,
     * playback stops with the retry failure. Rendering start, player errors and showFailure remove
     * it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.isPreparing()) {
                setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
                showFailure(true, R.string.network_connectNetworkFailed);
            }
        }
    };
    /**
     * A single reusable instance, so that removeCallbacks in seekToPosition can cancel a pending
     * seek before posting the next one.
     */
    private SeekRunnable seekRunnable = new SeekRunnable();
    /**
     * Previous bar time seen during a drag, -1 before the first. It is used only to pick the arrow
     * images.
     */
    private long lastSeekTime = -1;
    /**
     * Time bar events. A drag start halts progress updates, a drag end seeks, and every move
     * updates seekBarTime, the seek tip and the selection window.
     */
    private CameraHistorySeekBar.ProgressChangeListener progressListener = new CameraHistorySeekBar.ProgressChangeListener() {
        @Override
        public void onDragStateChanged(boolean isCaptureEvent) {
            // In select mode the bar only moves the selection window, so the seek state is left
            // alone.
            if (!downloadMode) {
                seeking = isCaptureEvent;
                seekOffset = 0;
                if (isCaptureEvent) {
                    // Progress ticks stop for the drag. They restart when the next stream renders
                    // its first frame or finishes buffering.
                    toggleTimerTask(false);
                    setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
                    connectErrorText.setVisibility(View.INVISIBLE);
                    connectErrorAction.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onProgressFinished(long currentTimeSeconds) {
            AppLogger.errorWithTag(TAG, "onProgressChanged time=" + currentTimeSeconds);
            if (!downloadMode) {
                seekToPosition(currentTimeSeconds);
            }
        }

        @Override
        public void onProgressChanged(long currentTimeSeconds, boolean isTouchCaptureView) {
            // Recorded in every mode, because speed changes read the latest bar time.
            seekBarTime = currentTimeSeconds;
            if (isTouchCaptureView && !downloadMode) {
                String curTimeStr = DateUtils2.formatClockTimeWithSeconds(currentTimeSeconds);
                // On the first move only the time is stored. From the second move on, the tip
                // shows the time and the two arrow images swap drawables by direction; an equal
                // time leaves them unchanged.
                if (lastSeekTime != -1) {
                    seekTipLayout.setVisibility(View.VISIBLE);
                    seekTimeText.setText(curTimeStr);
                    if (currentTimeSeconds - lastSeekTime < 0) {
                        seekLeftView.setImageResource(R.drawable.ic_hf_zuo_nor);
                        seekRightView.setImageResource(R.drawable.ic_hf_you_pre);
                    } else if (currentTimeSeconds - lastSeekTime > 0) {
                        seekLeftView.setImageResource(R.drawable.ic_hf_zuo_pre);
                        seekRightView.setImageResource(R.drawable.ic_hf_you_nor);
                    }
                }
                lastSeekTime = currentTimeSeconds;
            }
            // Keeps the selection times in step with the handles as the bar scrolls. It does
            // nothing outside download mode.
            updateSelectionArea();
        }

        @Override
        public void onTouchDisabled() {

        }
    };
    private CameraHistorySeekBar.ScaleStatsListener scaleListener = new CameraHistorySeekBar.ScaleStatsListener() {
        @Override
        public void onScaleStateChanged(int mode) {
            // Recomputes the selection 600 ms after a scale change rather than at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSelectionArea();
                }
            }, 600L);
        }
    };
    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer player) {
            // A checked audio box means muted, so the stream starts with the sound state the box
            // shows.
            setMute(audioCheckBox.isChecked());
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer player, int percent) {
        }
    };
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            // A failed stream cancels the 30 s prepare timeout first, so that it cannot report a
            // second failure.
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            // With showRetry set the user gets the retry layout; otherwise only a short message
            // shows and the layout stays as it is.
            setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
            if (showRetry) {
                showFailure(true, R.string.network_connectNetworkFailed);
            } else {
                getHelper().showMessage(R.string.cloud_playFailed);
            }
            return true;
        }
    };
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer player, int what, int extra) {
            switch (what) {
                // First frame of a stream. Outside continuous mode, the device time at the current
                // position goes to getSliceByTime only to update sliceIndex, and then the progress
                // ticks start.
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                    handler.removeCallbacks(timeoutRunnable);
                    setPlayerState(AV_STATUS.AV_STATUS_PLAYING);
                    if (!continuousPlayback) {
                        long deviceTime = videoParser.locateSeekPoint(videoView.getCurrentPosition(), playbackSpeed).time;
                        getSliceByTime(deviceTime);
                        toggleTimerTask(true);
                    }
                    // Speed-adjusting devices get a player factor from the chosen speed: 8, 16 and
                    // 32 give 2, 4 and 8 (speed / 4), and 2 gives 2. Speed 1 and 4 leave the
                    // factor as it was set earlier.
                    if (device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) {
                        if (playbackSpeed == 8 || playbackSpeed == 16 || playbackSpeed == 32) {
                            videoView.setClickType(2, playbackSpeed / 4);
                        } else if (playbackSpeed == 2) {
                            videoView.setClickType(2, 2);
                        }
                    }
                    // The slice change is complete once a frame renders, so any later buffering
                    // shows the overlay again.
                    switchingSlice = false;
                    setMute(audioCheckBox.isChecked());
                    break;
                }
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    setMute(audioCheckBox.isChecked());
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                // Ticks stop while the player buffers and restart at buffering end. During a slice
                // switch the overlay stays hidden.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_BUFFERING_START:");
                    toggleTimerTask(false);
                    if (!switchingSlice) {
                        setPlayerState(AV_STATUS.AV_STATUS_BUFFERING);
                    }
                    break;
                // After buffering, showRetry is cleared so a later error shows only a message. The
                // slice index is recomputed from the position, and ticks resume even in continuous
                // mode.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    int currentPosition = videoView.getCurrentPosition();
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_BUFFERING_END:" + (videoView.getCurrentPosition() - seekOffset)
                            + " CurrentPosition=" + videoView.getCurrentPosition());
                    showRetry = false;
                    setPlayerState(AV_STATUS.AV_STATUS_PLAYING);
                    if (!continuousPlayback) {
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_BUFFERING_END: getCurrentPosition=" + videoView.getCurrentPosition());
                        long deviceTime = videoParser.locateSeekPoint(currentPosition, playbackSpeed).time;
                        getSliceByTime(deviceTime);
                    }
                    toggleTimerTask(true);
                    setMute(audioCheckBox.isChecked());
                    break;
                }
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    AppLogger.errorWithTag(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                default:
                    AppLogger.errorWithTag(TAG, "show info:" + what);
                    break;
            }
            return true;
        }
    };
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer player) {
            AppLogger.errorWithTag(TAG, "onSeekComplete CurrentPosition=" + videoView.getCurrentPosition());
        }
    };
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer player) {
            // A stream that ends within 10 s of its duration counts as a real end. Continuous mode
            // then restarts; otherwise the no-more-video message shows without retry. An earlier
            // end counts as a network failure with retry. Example: position 595000 of 600000 ms is
            // a real end, and 500000 is not.
            toggleTimerTask(false);
            long currentPosition = player.getCurrentPosition();
            long duration = player.getDuration();
            AppLogger.errorWithTag(TAG, "onCompletion mCurrentPosition=" + currentPosition + " mDuration=" + duration);
            if (currentPosition + 10000L >= duration) {
                if (continuousPlayback) {
                    startPlayback();
                } else {
                    showFailure(false, R.string.cloud_noMoreVideo);
                }
            } else {
                showFailure(true, R.string.network_connectNetworkFailed);
            }
        }
    };
    /**
     * Taps on the video area. On the China platform branch the play/pause image flips visibility
     * and gets the icon for whether the player is playing. In portrait the control panel toggles
     * unless a selection is open; in landscape four bars slide out or back.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isYiHomeChina()) {
                if (videoView != null && events.size() > 0) {
                    playPauseView.setImageResource(videoView.isPlaying()
                            ? R.drawable.cl_cloud_video_playing
                            : R.drawable.cl_cloud_video_pause);
                    if (playPauseView.getVisibility() == View.VISIBLE) {
                        playPauseView.setVisibility(View.GONE);
                    } else {
                        playPauseView.setVisibility(View.VISIBLE);
                    }
                } else {
                    playPauseView.setVisibility(View.GONE);
                }
            }
            if (!landscape) {
                if (downloadMode) {
                    return;
                }
                toggleControlPanel(!controlPanelShown);
                return;
            }
            if (!fullscreenExpanded) {
                // Slide-out offsets: the title bar moves up by its height, the time bar down by
                // its height, the side buttons right by twice their width, and the state layout
                // left by its width. An offset of 0 brings all four back.
                animateView(titleBarLayout, false, -titleBarLayout.getHeight());
                animateView(seekBar, false, seekBar.getHeight());
                animateView(buttonsLayout, true, buttonsLayout.getWidth() * 2);
                animateView(ctrlStateLayout, true, -ctrlStateLayout.getWidth());
            } else {
                animateView(titleBarLayout, false, 0.0F);
                animateView(seekBar, false, 0.0F);
                animateView(buttonsLayout, true, 0.0F);
                animateView(ctrlStateLayout, true, 0.0F);
            }
            fullscreenExpanded = !fullscreenExpanded;
        }
    };
    /**
     * Cached devices with cloud support, rebuilt in onViewCreated and resumePlayback. They back
     * the camera picker and hasSharedCloudDevice.
     */
    private List<DeviceInfo2> supportedDevices = new ArrayList<>();

    /**
     * 查询云录像视频列表
     *
     * @param speed
     * @param dayIndex
     * @param startTime
     * @param endTime
     */
    private void queryCloudVideo(int speed, int dayIndex, long startTime, long endTime) {
        AppLogger.errorWithTag(TAG, "getCloudVideoInfo dateIndex: " + dayIndex + " speed=" + speed);
        AppLogger.errorWithTag(TAG, " startTime ts: " + startTime + " endTime ts: " + endTime + " startTime ds: "
                + dateFormat.format(toMillis(startTime)) + " endTime ds: " + dateFormat.format(toMillis(endTime)));
        // The server receives only 1, 2 or 4. Any faster choice becomes 4 for speed-adjusting
        // devices without 2x support and 2 otherwise. Example: playbackSpeed 16 on such a device
        // queries at 4.
        if (speed > 1) {
            speed = device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)
                    && !device.supportsFeature(DeviceFeature.Speed2XSupport) ? 4 : 2;
        }
        // The bar stays disabled until onCloudVideoInfo handles the response.
        seekBar.setEnabled(false);
        if (!switchingSlice) {
            setPlayerState(AV_STATUS.AV_STATUS_BUFFERING);
        }
        // A span under 86400 s asks for one slice. onCloudVideoInfo uses queryStartTime and
        // queryEndTime the same way to tell the two kinds of response apart.
        boolean isPartialDay = Math.abs(endTime - startTime) < 86400L;
        toggleTimerTask(false);
        queryStartTime = startTime;
        queryEndTime = endTime;
        // With no device found nothing is sent, so the bar stays disabled and the buffering state
        // remains.
        if (device != null) {
            viewModel.loadCloudVideoInfo(speed, deviceUid, dayIndex, startTime, endTime, isPartialDay, firmwareVersion,
                    device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust));
        }
    }

    /**
     * 刷新云服务按钮状态
     */
    private void refreshCloudButtons() {
        toActivateButton.setOnClickListener(this);
        toBindLayout.setOnClickListener(this);
        // Three cases: device cloud info is known, only a device uid exists, or there is no
        // device. Each case picks the activate button's text and may show the hint, intro and buy
        // entries.
        if (deviceCloudInfo != null) {
            toActivateButton.setOnClickListener(this);
            DateUtils2.daysBetween(System.currentTimeMillis(), deviceCloudInfo.getEndTime());
            // For devices that are not shared: China users get the subscribe text when the device
            // is bound or needs no activation, and the activate text otherwise. Other users see
            // subscribe with the hint only while out of service, and neither while in service.
            if (device == null || !device.isShared()) {
                if (userSettings.isChinaUser()) {
                    if (deviceCloudInfo.hasBind() || !deviceCloudInfo.shouldActive()) {
                        toActivateButton.setText(R.string.cloud_empty_text_cloud_service_to_subscribe);
                    } else {
                        toActivateButton.setText(R.string.cloud_activate_go);
                    }
                    toActivateButton.setVisibility(View.VISIBLE);
                } else if (!deviceCloudInfo.isInService()) {
                    toActivateButton.setText(R.string.cloud_empty_text_cloud_service_to_subscribe);
                    toActivateButton.setVisibility(View.VISIBLE);
                    findView(R.id.cloud_hint_tv).setVisibility(View.VISIBLE);
                } else {
                    toActivateButton.setVisibility(View.GONE);
                    findView(R.id.cloud_hint_tv).setVisibility(View.GONE);
                }
            }

            // On either IoT platform, a device with no binding and no video gets the try-out offer
            // when the account is a trial user or can purchase. The inner platform check then
            // shows the IoT buy entry.
            if ((com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotFlavor())
                    || com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotSecondaryFlavor()))
                    && !deviceCloudInfo.hasBind() && !deviceCloudInfo.hasVideo()) {
                if (CloudManager.getInstance().isTrialUser() || CloudManager.getInstance().isPurchasable()) {
                    toActivateButton.setText(R.string.cloud_to_experience);
                    toActivateButton.setVisibility(View.VISIBLE);

                    findView(R.id.cloud_hint_tv).setVisibility(View.VISIBLE);
                    ((TextView) findView(R.id.cloud_hint_tv)).setText(R.string.cloud_to_experience_hint);

                    findView(R.id.cloud_intro_rl).setVisibility(View.VISIBLE);
                    findView(R.id.cloud_intro_rl).setOnClickListener(this);
                    if (!com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotFlavor()) &&
                            !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotSecondaryFlavor())) {
                        findView(R.id.clound_to_buy).setVisibility(View.VISIBLE);
                    } else {
                        findView(R.id.iot_cloud_to_buy).setVisibility(View.VISIBLE);
                    }
                    findView(R.id.cloud_rl).setOnClickListener(this);
                    findView(R.id.iot_cloud_rl).setOnClickListener(this);
                }
            }
        } else if (!TextUtils.isEmpty(deviceUid)) {
            // Without device cloud info, a free-cloud record that needs activation takes priority
            // over the try-out offer.
            FreeCloudInfo freeCloudInfo = CloudManager.getInstance().getFreeCloudInfo(deviceUid);
            toActivateButton.setVisibility(View.VISIBLE);
            if (freeCloudInfo != null && freeCloudInfo.shouldActive()) {
                toActivateButton.setText(R.string.cloud_activate_go);
            } else if (CloudManager.getInstance().isTrialUser() || CloudManager.getInstance().isPurchasable()) {
                toActivateButton.setText(R.string.cloud_to_experience);
                toActivateButton.setVisibility(View.VISIBLE);

                findView(R.id.cloud_hint_tv).setVisibility(View.VISIBLE);
                ((TextView) findView(R.id.cloud_hint_tv)).setText(R.string.cloud_to_experience_hint);

                findView(R.id.cloud_intro_rl).setVisibility(View.VISIBLE);
                findView(R.id.cloud_intro_rl).setOnClickListener(this);
                if (!com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotFlavor()) &&
                        !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotSecondaryFlavor())) {
                    findView(R.id.clound_to_buy).setVisibility(View.VISIBLE);
                } else {
                    findView(R.id.iot_cloud_to_buy).setVisibility(View.VISIBLE);
                }
                findView(R.id.cloud_rl).setOnClickListener(this);
                findView(R.id.iot_cloud_rl).setOnClickListener(this);

            } else {
                toActivateButton.setVisibility(View.VISIBLE);
                toActivateButton.setText(R.string.cloud_empty_text_cloud_service_to_subscribe);
            }
        } else {
            if (CloudManager.getInstance().isTrialUser() || CloudManager.getInstance().isPurchasable()) {
                toActivateButton.setText(R.string.cloud_to_experience);
                toActivateButton.setVisibility(View.VISIBLE);

                findView(R.id.cloud_hint_tv).setVisibility(View.VISIBLE);
                ((TextView) findView(R.id.cloud_hint_tv)).setText(R.string.cloud_to_experience_hint);
                findView(R.id.cloud_intro_rl).setVisibility(View.VISIBLE);
                findView(R.id.cloud_intro_rl).setOnClickListener(this);
                if (!com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotFlavor()) &&
                        !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getIotSecondaryFlavor())) {
                    findView(R.id.clound_to_buy).setVisibility(View.VISIBLE);
                } else {
                    findView(R.id.iot_cloud_to_buy).setVisibility(View.VISIBLE);
                }
                findView(R.id.cloud_rl).setOnClickListener(this);
                findView(R.id.iot_cloud_rl).setOnClickListener(this);
            } else {
                toActivateButton.setVisibility(View.VISIBLE);
                toActivateButton.setText(R.string.cloud_to_experience);
            }
        }
        // Last, the remind, bind and activate layouts are reset from the available service.
        updateCloudLayout();
    }

    /**
     * 获取offset对应的时间片
     *
     * @param offset
     * @return
     */
    private TimeSlice getSliceByTime(long offset) {
        // A slice whose start and end are both 0 means no slice was found. Callers check start > 0
        // and end > start before using it.
        TimeSlice timeSlice = new TimeSlice();
        if (videoParser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = videoParser.getMarkers();
            if (markers != null && markers.size() > 0) {
                // At or after the last marker, the slice runs to the midnight that ends the
                // current day, in ms. Example: with markers 08:00, 14:00 and 20:00, offset 21:00
                // gives 20:00 to 24:00 and sliceIndex 2, and offset 15:00 gives 14:00 to 20:00 and
                // sliceIndex 1.
                if (offset >= markers.get(markers.size() - 1).time) {
                    timeSlice.start = markers.get(markers.size() - 1).time;
                    timeSlice.end = toMillis(videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60);
                    sliceIndex = markers.size() - 1;
                    return timeSlice;
                }
                // Before the first marker nothing matches, and sliceIndex keeps its previous
                // value.
                for (int i = 0; i < markers.size() - 1; i++) {
                    if (offset >= markers.get(i).time && offset < markers.get(i + 1).time) {
                        timeSlice.start = markers.get(i).time;
                        timeSlice.end = markers.get(i + 1).time;
                        sliceIndex = i;
                        return timeSlice;
                    }
                }
            }
        }
        return timeSlice;
    }

    /**
     * 云服务到期时间（前端本地计算），到期七天内显示优惠标志
     */
    private void showCloudLoseEfficacy() {
        NearlysevendayBean nearlysevendayBean = CloudManager.getInstance().getNearlySevenDayBeanData();
        // Shown only for CN accounts on the platform named in the server config check, with the
        // bean present and the trial flag unset. Both close controls set that flag.
        if (nearlysevendayBean != null && TextUtils.equals("CN", userSettings.getAccountInfo().getRegion()) && TextUtils.equals(appConfig.serverInfo.getConfig().platform, "yihome") && !CloudManager.getInstance().getTrialFlag()) {
            loseEfficacyLayout.setVisibility(View.VISIBLE);
            // When isOverdue() returns false and the end time is still ahead, a live countdown to
            // the end runs. Otherwise the banner counts whole days until the seven-day extension
            // ends.
            boolean isOverdue = !nearlysevendayBean.isOverdue();
            long endTime = nearlysevendayBean.getEndTime();
            if (isOverdue && endTime > System.currentTimeMillis()) {
                AppLogger.errorWithTag(TAG, "showCloudLoseEfficacy  111");
                startCountdown((endTime - System.currentTimeMillis()) / 1000);
            } else {
                AppLogger.errorWithTag(TAG, "showCloudLoseEfficacy  222");
                long diff = nearlysevendayBean.getAddSevenEndTime() - System.currentTimeMillis();
                // Partial days round up. Example: 1.5 days left is 129600000 ms, giving 1 with a
                // remainder, so 2 days show. A count of 0 or less hides the banner.
                long remainder = diff % 86400000L;
                long days = diff / 86400000L;
                if (remainder != 0) {
                    days += 1;
                }
                if (days <= 0) {
                    loseEfficacyLayout.setVisibility(View.GONE);
                } else {
                    loseEfficacyLayout.setVisibility(View.VISIBLE);
                    expireTextView.setVisibility(View.VISIBLE);
                    expireTextView.setText(getString(R.string.distanced_offer_ends, days));
                }
            }
        } else {
            loseEfficacyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取offset对应的时间片
     *
     * @param offset
     * @return
     */
    private TimeSlice getPlayCurEndSlice(long offset) {
        // Unlike getSliceByTime, a time at or after the last marker, or before the first, returns
        // 0 for both ends. The timer treats an end of 0 as "keep the current slice end".
        TimeSlice timeSlice = new TimeSlice();
        AppLogger.errorWithTag(TAG, "getPlayCurEndSlice lDeviceTime:" + offset);
        if (videoParser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = videoParser.getMarkers();
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size() - 1; i++) {
                    if (offset >= markers.get(i).time && offset < markers.get(i + 1).time) {
                        timeSlice.start = markers.get(i).time;
                        timeSlice.end = markers.get(i + 1).time;
                        sliceIndex = i;
                        return timeSlice;
                    }
                }
            }
        }
        return timeSlice;
    }

    /**
     * 获取curSliceEndIndex对应的时间片
     *
     * @param curSliceEndIndex
     * @return
     */
    private TimeSlice getPlaySlice(int curSliceEndIndex) {
        // A negative index, no parser or no markers return 0/0. An index at or past the last
        // marker gives the last marker to the day's end. Example: with 3 markers, index 1 gives
        // marker 1 to marker 2, and index 2 gives marker 2 to midnight.
        TimeSlice timeSlice = new TimeSlice();
        AppLogger.errorWithTag(TAG, "getPlaySlice index:" + curSliceEndIndex);
        if (videoParser != null && curSliceEndIndex >= 0) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = videoParser.getMarkers();
            if (markers != null && markers.size() > 0) {
                if (curSliceEndIndex >= markers.size() - 1) {
                    timeSlice.start = markers.get(markers.size() - 1).time;
                    timeSlice.end = toMillis(videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60);
                    return timeSlice;
                }
                timeSlice.start = markers.get(curSliceEndIndex).time;
                timeSlice.end = markers.get(curSliceEndIndex + 1).time;
            }
        }
        return timeSlice;
    }

    /**
     * 创建PopupWindow
     *
     * @param view       弹出的View
     * @param width      PopupWindow 宽度
     * @param height     PopupWindow 高度
     * @param isCameraSelect 是否为设备选择
     * @return PopupWindow
     */
    private PopupWindow createPopupWindow(View view, int width, int height, boolean isCameraSelect) {
        final PopupWindow mPopupWindow = new PopupWindow(view, width, height);
        // The popup is focusable and has an empty bitmap background. The content's touch listener
        // returns false, so touches still reach the list items.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(isCameraSelect ? R.style.popSelectDeviceAnimation : R.style.popVideoSpeedAnimation);
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
        return mPopupWindow;
    }

    /**
     * 显示错误UI, 及激活云服务按钮
     *
     * @param isShowBtn 是否显示加载错误及加载按钮
     * @param errMsg    错误信息资源
     */
    private void showFailure(boolean isShowBtn, int errMsg) {
        // Stops the stream, the timeout and the progress ticks, then shows the error text. With
        // isShowBtn the text becomes a clickable retry, since tvConnectError runs startPlayback,
        // and the URL is cleared so that openVideo reloads instead of reusing it.
        showRetry = isShowBtn;
        videoView.stopPlayback();
        AppLogger.errorWithTag(TAG, " showFailure: isShowBtn " + isShowBtn + " isOpenCloud: " + ((cloudInfo == null) ? " null" : (Object) Boolean.valueOf(cloudInfo.isOpenCloud())));
        if (handler != null) handler.removeCallbacks(timeoutRunnable);
        toggleTimerTask(false);
        videoView.setVisibility(View.INVISIBLE);
        setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
        connectRetryLayout.setVisibility(View.VISIBLE);
        connectErrorText.setVisibility(View.VISIBLE);

        if (isShowBtn) {
            // Do Show the button
            videoUrl = null;
            connectErrorText.setClickable(true);
            connectErrorText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cloud_connect_retry, 0, 0);
            connectErrorAction.setVisibility(View.GONE);
        } else {
            // Hidden the button
            connectErrorText.setClickable(false);
            connectErrorText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        connectErrorText.setText(errMsg);
        // With no events the bar stays disabled, since there is nothing to seek to.
        if (events.size() == 0) {
            seekBar.setEnabled(false);
        }
        // While the pin code screen is up, the error layout stays hidden.
        if (hideConnectRetry) {
            connectRetryLayout.setVisibility(View.GONE);
        }
        // Runs only when the activation panel is hidden. With the alert mode not "1" and no
        // thumbnails, the open-cloud layout replaces the image list, and the remind layout hides
        // when a service exists.
        if (activateProgressPanel.getVisibility() == View.GONE) {
            remindLayout.getVisibility();
            if (openCloudLayout.getVisibility() == View.GONE && !firstLoad && imageList.size() <= 0) {
                openCloudLayout.setVisibility(View.VISIBLE);
            }
            if (cloudImageLayout.getVisibility() == View.VISIBLE && !firstLoad && imageList.size() <= 0) {
                cloudImageLayout.setVisibility(View.GONE);
            }
            if (CloudManager.getInstance().isHasService() && remindLayout.getVisibility() == View.VISIBLE) {
                remindLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * check thumbnail boundary
     * if offset is within timeline boundary, return original offset
     * if offset is outside the boundary, choose the closest boundary
     *
     * @param offset
     * @return
     */
    private long clampToSlice(long offset) {
        if (videoParser != null) {
            List<CloudVideoParser.SeekRange> seekRanges = videoParser.getSeekRanges();
            if (seekRanges != null && seekRanges.size() > 0) {
                // Example with ranges 100–200 and 300–400: 50 gives 100, 500 gives 400, 250 gives
                // 300, and 150 stays 150. A value exactly at a range end, such as 200, also stays.
                if (offset <= seekRanges.get(0).start) {
                    return seekRanges.get(0).start;
                } else if (offset >= seekRanges.get(seekRanges.size() - 1).end) {
                    return seekRanges.get(seekRanges.size() - 1).end;
                } else {
                    for (int i = 0; i < seekRanges.size() - 1; i++) {
                        if (offset > seekRanges.get(i).end && offset <= seekRanges.get(i + 1).start) {
                            return seekRanges.get(i + 1).start;
                        }
                    }
                }
            }
        }
        return offset;
    }

    /**
     * 分享（保存）截屏（视频）提示
     *
     * @param url     本地地址
     * @param isVideo 是否截屏视频
     */
    private void showSnapshotPopup(String url, boolean isVideo) {
        int[] location = new int[2];
        // Landscape anchors the popup to the side snapshot button, 110 dp to its left with the
        // popup's top 25 dp above the button's middle. Portrait spans the width, 60 dp above the
        // control bar.
        if (landscape) {
            snapPopup = getSnapPopup(url, isVideo);
            snapshotButtonL.getLocationOnScreen(location);
            snapPopup.showAtLocation(videoRelativeLayout, Gravity.NO_GRAVITY,
                    location[0] - ScreenUtils.dpToPxInt(110, getActivity()),
                    location[1] + snapshotButtonL.getHeight() / 2 - ScreenUtils.dpToPxInt(25, getActivity()));
        } else {
            photoPopup = getPhotoPopup(url, isVideo);
            playerCtrlLayout.getLocationOnScreen(location);
            photoPopup.showAtLocation(playerCtrlLayout, Gravity.NO_GRAVITY, 0,
                    location[1] - ScreenUtils.dpToPxInt(60, getActivity()));
        }
        // Either popup closes after 2 s.
        handler.postDelayed(new Runnable() {
            public void run() {
                dismissPopups();
            }
        }, 2000);
    }

    /**
     * 跳转到相册
     *
     * @param isVideo 展示视频或图片
     */
    private void openAlbum(boolean isVideo) {
        ARouter.getInstance().build("/system/album").withBoolean("IS_VIDEO", isVideo).navigation();
    }

    /**
     * 平移控件
     *
     * @param v 控件View
     * @param isHorizontal 是否水平移动
     * @param y 移动距离
     */
    private void animateView(View v, boolean isHorizontal, float y) {
        ViewPropertyAnimator animator = v.animate().setStartDelay(0L);
        if (isHorizontal) {
            animator.translationX(y);
        } else {
            animator.translationY(y);
        }
        // Runs for 500 ms with a decelerate factor of 3. The translation is absolute, so repeated
        // calls with the same value end in the same place.
        animator.setInterpolator(new DecelerateInterpolator(3F)).setDuration(500L).start();
    }

    /**
     * 获取云视频列表
     *
     * @param info 对应的日期实体类数据
     */
    private void onCloudVideoInfo(Map<String, Object> info) {
        // Responses that arrive while the fragment is paused or hidden are dropped.
        if (!foregroundRunning) {
            AppLogger.errorWithTag(TAG, "getCloudVideoInfo isForegroundRunning" + foregroundRunning);
            return;
        }
        seekBar.setEnabled(true);

        // A response for a day other than currentDayIndex is stale and is ignored.
        Integer dateIndex = info == null ? null : (Integer) info.get("date_index");
        if (dateIndex != null && dateIndex != currentDayIndex) {
            return;
        }
        // An empty or missing result clears events and the URL and shows the retry failure. A
        // pending external start time is dropped unless the pin code still blocks playback.
        if (info == null || info.isEmpty()) {
            seekTimeOverride = 0;
            if (startPlayingTime > 0 && !needPinCode) {
                startPlayingTime = 0;
            }
            setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
            videoUrl = null;
            events.clear();
            seekBar.setEvents(events);
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.setVisibility(View.INVISIBLE);
            }
            showFailure(true, R.string.network_connectNetworkFailed);
            return;
        }
        // Day-overview response: it carries the URL, events and parser for the whole day. Playback
        // then narrows to the slice that holds the target time.
        long endTime = Math.abs(queryEndTime - queryStartTime);
        if (endTime >= 24 * 60 * 60) {
            videoUrl = (String) info.get("url");
            AppLogger.errorWithTag(TAG, "getCloudVideoInfo 1: " + videoUrl);
            events.clear();
            events.addAll((List) info.get("events"));
            if (events.size() > 0) {
                videoParser = (CloudVideoParser) info.get("parser");
                // Start of the day's last event, used as the target when no seek is pending.
                long eventStartTime = events.get(events.size() - 1).getStartTime();
                CloudVideoParser.Segment lastSegment = videoParser.getSegments().get(videoParser.getSegments().size() - 1);
                // sliceEndDeviceTime is where the day's video ends in device time: the last
                // segment's start plus its duration times 1, 2, or 4 for any other speed. Example:
                // start 72000000 and duration 600000 at speed 8 give 72000000 + 2400000.
                if (playbackSpeed == 1) {
                    sliceEndDeviceTime = lastSegment.startTime + lastSegment.duration;
                } else if (playbackSpeed == 2) {
                    sliceEndDeviceTime = lastSegment.startTime + lastSegment.duration * 2L;
                } else {
                    sliceEndDeviceTime = lastSegment.startTime + lastSegment.duration * 4L;
                }
                playingSliceEnd = sliceEndDeviceTime;

                // Resume after a pause: the saved time's slice is queried. Without a valid slice
                // the override is dropped and playback restarts.
                if (seekTimeOverride > 0 && videoParser != null) {
                    getSliceByTime(seekTimeOverride);
                    TimeSlice timeSlice = getPlaySlice(sliceIndex);
                    seekOffset = 0;
                    refreshSeekBarEvents(false);
                    if (timeSlice != null && timeSlice.start > 0 && timeSlice.end > timeSlice.start) {
                        queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(timeSlice.start), toSeconds(timeSlice.end));
                        return;
                    }
                    seekTimeOverride = 0;
                    startPlayback();
                } else if (startPlayingTime > 0 && videoParser != null) {
                    refreshSeekBarEvents(false);
                    startPlayingTime = clampToSlice(startPlayingTime);

                    TimeSlice timeSlice = getSliceByTime(startPlayingTime);
                    if (timeSlice != null && timeSlice.start > 0 && timeSlice.end > timeSlice.start) {
                        queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(timeSlice.start), toSeconds(timeSlice.end));
                        playingDeviceTime = startPlayingTime;
                        return;
                    }
                    if (!needPinCode) {
                        startPlayingTime = 0;
                    }
                    startPlayback();
                } else {
                    // Default path: the bar jumps to the last event. With one marker or none, the
                    // whole-day URL opens at the event's offset; otherwise the slice holding the
                    // event is queried. Example: markers 08:00, 14:00 and 20:00 with a last event
                    // at 16:30 query 14:00 to 20:00.
                    refreshSeekBarEvents(true);
                    if (videoParser.getMarkers().size() <= 1) {
                        openVideo(videoParser.locateInSegments(events.get(events.size() - 1).getStartTime()).offset);
                    } else {
                        CopyOnWriteArrayList<CloudVideoParser.Marker> markers = videoParser.getMarkers();
                        // An event before the first marker gets a slice from the day's start.
                        if (eventStartTime < markers.get(0).time) {
                            queryCloudVideo(playbackSpeed, currentDayIndex, videoDays.get(currentDayIndex).timeStamp, toSeconds(markers.get(0).time));
                            AppLogger.errorWithTag(TAG, "getCloudVideoInfo 0 startTime: " + dateFormat.format(toMillis(videoDays.get(currentDayIndex).timeStamp)) + " endTime: " + dateFormat.format(markers.get(0).time));
                            playingDeviceTime = eventStartTime;
                        } else if (eventStartTime < markers.get(markers.size() - 1).time) {
                            for (int i = 1; i < markers.size(); i++) {
                                if (eventStartTime < markers.get(i).time) {
                                    queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(markers.get(i - 1).time), toSeconds(markers.get(i).time));
                                    playingDeviceTime = eventStartTime;
                                    AppLogger.errorWithTag(TAG, "getCloudVideoInfo 2 startTime: " + dateFormat.format(markers.get(i - 1).time) + " endTime: " + dateFormat.format(markers.get(i).time));
                                    break;
                                }
                            }
                        } else {
                            // After the last marker the slice ends at the day's end, which is
                            // already in seconds here.
                            queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(markers.get(markers.size() - 1).time), videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60);
                            AppLogger.errorWithTag(TAG, "getCloudVideoInfo 3 startTime: " + dateFormat.format(markers.get(markers.size() - 1).time) + " endTime: " + dateFormat.format((videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60) * 1000L));
                            playingDeviceTime = eventStartTime;
                        }
                    }
                }
            } else {
                // A day with no events is marked empty, so later startPlayback calls go through
                // checkCloudState.
                videoDays.get(currentDayIndex).isHasVideo = false;
                seekBar.setEvents(events);
                showFailure(false, R.string.cloud_noVideo_Upload);
            }
        } else {
            // Slice response: the player opens at the offset the parser computes for the target.
            // The priority is the same as above: the pause override, then the external time, then
            // playingDeviceTime.
            playingSliceEnd = toMillis(queryEndTime);
            AppLogger.errorWithTag(TAG, "getCloudVideoInfo 4: " + info.get("url"));
            videoUrl = (String) info.get("url");
            if (seekTimeOverride > 0) {
                setSeekBarProgress(seekTimeOverride);
                openVideo(videoParser.computeOffsetForTime(seekTimeOverride, playbackSpeed).offset);
                seekTimeOverride = 0;
            } else if (startPlayingTime > 0) {
                setSeekBarProgress(startPlayingTime);
                openVideo(videoParser.computeOffsetForTime(startPlayingTime, playbackSpeed).offset);
                if (!needPinCode) {
                    startPlayingTime = 0;
                }
            } else {
                long playTime = clampToSlice(playingDeviceTime);
                openVideo(videoParser.computeOffsetForTime(playTime, playbackSpeed).offset);
            }
        }
    }

    /**
     * 开始录像
     */
    private void showRecordAnim() {
        if (CloudRecordManager.getInstance().isRecording() && !continuousPlayback) {
            recordButton.setVisibility(View.GONE);
            recordAnimContainer.setVisibility(View.VISIBLE);
            ((AnimationDrawable) recordAnimView.getDrawable()).start();
        }
    }

    /**
     * 获取新速度视频地址后调用
     *
     * @param info 视频的信息
     */
    private void updateTimeBarOnSpeedChange(Map<String, Object> info) {
        // Handles the silent queries made on a speed change. It mirrors onCloudVideoInfo but
        // always aims at the current bar time.
        if (!foregroundRunning) return;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        seekBar.setEnabled(true);
        Integer dateIndex = info == null ? null : (Integer) info.get("date_index");
        // Only the response to the latest silent query counts.
        if (dateIndex != null && dateIndex == pendingDayIndex && !info.isEmpty()) {
            long endTime = Math.abs(queryEndTime - queryStartTime);
            if (endTime >= 24 * 60 * 60) {
                AppLogger.errorWithTag(TAG, "updateCouldTimeBar4SpeedChange getCloudVideoInfo -1: " + info.get("url"));
                videoUrl = (String) info.get("url");
                List<SeekBarEvent> newEvents = (List) info.get("events");
                events.clear();
                events.addAll(newEvents);
                seekBar.setEvents(events);
                if (events.size() > 0) {
                    // markers are taken from the parser in use before the new one is applied
                    CopyOnWriteArrayList<CloudVideoParser.Marker> markers = videoParser.getMarkers();
                    videoParser = (CloudVideoParser) info.get("parser");
                    CloudVideoParser.Segment lastSegment = videoParser.getSegments().get(videoParser.getSegments().size() - 1);
                    if (playbackSpeed == 1) {
                        sliceEndDeviceTime = lastSegment.startTime + lastSegment.duration;
                    } else if (playbackSpeed == 2) {
                        sliceEndDeviceTime = lastSegment.startTime + lastSegment.duration * 2L;
                    } else {
                        sliceEndDeviceTime = lastSegment.startTime + lastSegment.duration * 4L;
                    }
                    playingSliceEnd = sliceEndDeviceTime;
                    long curTime = seekBarTime;
                    // The next silent query runs from the slice start holding the bar time to the
                    // day's end. A bar time before the first marker instead runs from the day
                    // start to that marker.
                    if (curTime < markers.get(0).time) {
                        updateTimeBarForSpeed(playbackSpeed, currentDayIndex, false, videoDays.get(currentDayIndex).timeStamp, toSeconds(markers.get(0).time));
                        AppLogger.errorWithTag(TAG, "updateCouldTimeBar4SpeedChange getCloudVideoInfo 0 startTime: " + sdf.format(toMillis(videoDays.get(currentDayIndex).timeStamp)) + " endTime: " + sdf.format(markers.get(0).time));
                        playingDeviceTime = curTime;
                    } else if (curTime < markers.get(markers.size() - 1).time) {
                        for (int i = 1; i < markers.size(); i++) {
                            if (curTime < markers.get(i).time) {
                                updateTimeBarForSpeed(playbackSpeed, currentDayIndex, false, toSeconds(markers.get(i - 1).time), videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60);
                                playingDeviceTime = curTime;
                                AppLogger.errorWithTag(TAG, "updateCouldTimeBar4SpeedChange getCloudVideoInfo 2 startTime: " + sdf.format(markers.get(i - 1).time) + " endTime: " + sdf.format(videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60));
                                break;
                            }
                        }
                    } else {
                        updateTimeBarForSpeed(playbackSpeed, currentDayIndex, false, toSeconds(markers.get(markers.size() - 1).time), videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60);
                        AppLogger.errorWithTag(TAG, "updateCouldTimeBar4SpeedChange getCloudVideoInfo 3 startTime: " + sdf.format(markers.get(markers.size() - 1).time) + " endTime: " + sdf.format((videoDays.get(currentDayIndex).timeStamp + 24 * 60 * 60) * 1000L));
                        playingDeviceTime = curTime;
                    }
                } else {
                    videoDays.get(pendingDayIndex).isHasVideo = false;
                    showFailure(false, R.string.cloud_noVideo_Upload);
                }
            } else {
                // Slice response: the player reopens where the bar already is, clamped to a
                // recorded range.
                AppLogger.errorWithTag(TAG, "updateCouldTimeBar4SpeedChange getCloudVideoInfo 4: " + info.get("url"));
                playingSliceEnd = toMillis(queryEndTime);
                videoUrl = (String) info.get("url");

                setSeekBarProgress(seekBarTime);
                long playTime = clampToSlice(seekBarTime);
                openVideo(videoParser.computeOffsetForTime(playTime, playbackSpeed).offset);
            }
        }
    }

    private void startDownload() {
        // Re-enables what the record button disabled, stores the request in the record database
        // and starts recording. It then leaves select mode without resuming play and opens the
        // download list.
        dateView.setEnabled(true);
        fullscreenButton.setEnabled(true);
        speedText.setEnabled(true);
        UserInfo user = userSettings.getAccountInfo();
        CloudRecordInfo recordInfo = new CloudRecordInfo(playbackSpeed, user.getUserId(), deviceUid, 1, selectStartTime, selectEndTime, System.currentTimeMillis());
        CloudRecordDbManager.getInstance().init(getContext().getApplicationContext());
        CloudRecordDbManager.getInstance().insertRecord(recordInfo);
        CloudRecordManager.getInstance().startRecording(recordInfo, getScopeProvider());
        exitSelectMode(true);
        ARouter.getInstance().build("/cloud/videodownload").navigation();
    }

    private boolean hasSharedCloudDevice() {
        // True when any cloud device is shared with this account and its cloud is not disabled.
        if (supportedDevices != null && supportedDevices.size() > 0) {
            for (DeviceInfo2 info : supportedDevices) {
                if (info.isShared() && !info.isCloudDisabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasAnyVideo() {
        // Stays false until a quick-view result marks a day.
        for (CloudVideoDay day : videoDays) {
            if (day.isHasVideo) {
                return true;
            }
        }
        return false;
    }

    private long toSeconds(long millis) {
        // Integer division drops the sub-second part: 1999 gives 1.
        return millis / 1000L;
    }

    private void removeNetworkTip() {
        if (networkTipView.getParent() != null) {
            ((ViewGroup) networkTipView.getParent()).removeView(networkTipView);
        }
    }

    /**
     * 开启或关闭进度定时任务
     */
    private void toggleTimerTask(boolean enable) {
        // A cancelled Timer or TimerTask cannot be scheduled again, so disabling throws both away
        // and enabling builds new ones. timerScheduled prevents scheduling the same task twice.
        if (enable) {
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            if (progressTimerTask == null) {
                progressTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped while the user drags and before a stream is loaded.
                                if (videoParser != null && videoUrl != null && videoView.isPlaying() && !seeking) {
                                    int currentPosition = videoView.getCurrentPosition();
                                    int duration = videoView.getDuration();
                                    // deviceTime is the device clock time in ms at the player
                                    // position, found through the parser and the speed.
                                    long deviceTime = videoParser.locateSeekPoint(currentPosition, playbackSpeed).time;
                                    // playingSliceEnd never passes the end of the last segment
                                    // that starts before it.
                                    long sliceEnd = getSliceEndTime();
                                    if (playingSliceEnd > sliceEnd) {
                                        playingSliceEnd = sliceEnd;
                                    }
                                    // Above speed 1, the slice end comes from the slice holding
                                    // the stream's start point, seekOffset. An end of 0 from
                                    // getPlayCurEndSlice leaves it unchanged.
                                    if (playbackSpeed != 1) {
                                        long startDeviceTime = videoParser.locateSeekPoint(seekOffset, playbackSpeed).time;
                                        long curSliceEnd = getPlayCurEndSlice(startDeviceTime).end;
                                        if (curSliceEnd != 0L) {
                                            playingSliceEnd = curSliceEnd;
                                            AppLogger.errorWithTag(TAG, "getPlayCurEndSlice mPlayingSliceEndDeviceTime:"
                                                    + playingSliceEnd + " lDeviceTime=" + deviceTime);
                                        }
                                    }
                                    // The next slice loads when one exists and either the device
                                    // time is within 5 s of the slice end while still 5 s short of
                                    // the day's video end, or the position has passed the
                                    // duration. Example: slice end 12:00:00 and device time
                                    // 11:59:56 qualify, since 11:59:55 ≤ 11:59:56.
                                    if (sliceIndex < videoParser.getMarkers().size() - 1
                                            && (playingSliceEnd - 5000L <= deviceTime && deviceTime < sliceEndDeviceTime - 5000L
                                            || currentPosition > duration)
                                            && videoParser.getMarkers().size() > 1) {
                                        // move on to the next slice
                                        sliceIndex++;
                                        TimeSlice timeSlice = getPlaySlice(sliceIndex);
                                        seekOffset = 0;
                                        switchingSlice = true;
                                        if (timeSlice != null && timeSlice.start > 0 && timeSlice.end > timeSlice.start) {
                                            AppLogger.errorWithTag(TAG, "toggleTimerTask getCloudVideoInfo");
                                            // At speed 1 the query covers the next slice only.
                                            // Faster speeds ask from the slice start to the end of
                                            // the day's video.
                                            if (playbackSpeed == 1) {
                                                queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(timeSlice.start),
                                                        toSeconds(timeSlice.end));
                                            } else {
                                                queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(timeSlice.start),
                                                        toSeconds(sliceEndDeviceTime));
                                            }
                                        }
                                    } else if (currentPosition >= seekOffset && deviceTime < sliceEndDeviceTime - 1000L) {
                                        if (deviceTime >= toMillis(videoDays.get(currentDayIndex).timeStamp)) {
                                            seekBar.setProgress(videoParser.locateSeekPointFromStart(currentPosition, playbackSpeed).time);
                                        }
                                    }
                                    // At or past the end of the day's video, playback stops with
                                    // the no-more-video message.
                                    if (videoView != null && deviceTime >= sliceEndDeviceTime && currentPosition <= duration) {
                                        stopAtEnd();
                                    }
                                }
                            }
                        });
                    }
                };
            }
            if (!timerScheduled && progressTimer != null && progressTimerTask != null) {
                timerScheduled = true;
                // The first tick comes after 1 s and then every 1 s. The task posts its work to
                // the UI thread because Timer runs it on its own thread.
                progressTimer.schedule(progressTimerTask, 1000L, 1000L);
            }
        } else {
            timerScheduled = false;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressTimerTask != null) {
                progressTimerTask.cancel();
                progressTimerTask = null;
            }
        }
    }

    private void startCountdown(long seconds) {
        // Any running countdown is disposed first, so only one updates the text.
        if (countdownDisposable != null) {
            if (!countdownDisposable.isDisposed()) {
                countdownDisposable.dispose();
            }
            countdownDisposable = null;
        }
        // Ticks 0 to seconds-1, one per second, tied to the fragment's scope. Each tick shows
        // seconds - tick, and the last tick disposes instead of showing. Example: seconds 3 shows
        // 3, then 2, and stops at tick 2.
        countdownDisposable = ((ObservableSubscribeProxy) Observable.interval(0L, 1L, TimeUnit.SECONDS).take(seconds).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))).subscribe((Consumer<Long>) tick -> {
            if (tick.longValue() == seconds - 1L) {
                if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
                    countdownDisposable.dispose();
                }
                countdownDisposable = null;
            } else {
                showRenewCountdown(seconds - tick);
            }
        });
    }

    private void unregisterBus() {
        if (busDisposable != null && !busDisposable.isDisposed()) {
            AppLogger.errorWithTag(TAG, " unRegisterBus");
            busDisposable.dispose();
        }
    }

    private void initDateView() {
        dateView.setPositionChangeListener(new ScrollDateView.PositionChangeListener() {
            @Override
            public void onPositionChanged(int position) {
                // Day changes are ignored while the picker is disabled, in continuous mode or when
                // there is no device.
                if (dateView != null && dateView.isEnabled() && !continuousPlayback && !TextUtils.isEmpty(deviceUid)) {
                    AppLogger.errorWithTag(TAG, "mCurrentDatePosition:" + position);
                    currentDayIndex = position;
                    // A manual change drops the requested start day, so later loads do not jump
                    // back to it.
                    if (startDayIndex >= 0) {
                        startDayIndex = -1;
                    }
                    toggleTimerTask(false);
                    playVideoDay(videoDays.get(position));
                }
            }
        });
        // The first day shown is the requested start day if there is one, otherwise today, the
        // last entry.
        if (startDayIndex >= 0) {
            currentDayIndex = startDayIndex;
        } else {
            currentDayIndex = videoDays.size() - 1;
        }
        dateView.setVideoDays(videoDays);
    }

    private void updateCloudLayout() {
        // With an available service, a bound in-service device hides all three layouts. Otherwise
        // the remind layout shows, plus the bind entry when any cloud device exists. Without a
        // service only the activate layout shows.
        if (CloudManager.getInstance().getAvailableService() != null) {
            if (deviceCloudInfo != null && deviceCloudInfo.hasBind() && deviceCloudInfo.isInService()) {
                remindLayout.setVisibility(View.GONE);
                toBindLayout.setVisibility(View.GONE);
                toActiveLayout.setVisibility(View.GONE);
            } else {
                remindLayout.setVisibility(View.VISIBLE);
                if (supportedDevices != null && supportedDevices.size() > 0) {
                    toBindLayout.setVisibility(View.VISIBLE);
                }
                toActiveLayout.setVisibility(View.GONE);
            }
        } else {
            toBindLayout.setVisibility(View.GONE);
            toActiveLayout.setVisibility(View.VISIBLE);
            remindLayout.setVisibility(View.GONE);
        }
    }

    private void initCameraSelect() {
        // Built only with a device and at least one cloud device. setListViewHeight depends on
        // this because it measures item 0.
        if (!TextUtils.isEmpty(deviceUid) && supportedDevices.size() > 0) {
            selectCameraLayout = (RelativeLayout) findView(R.id.select_camera_rl);
            selectCameraLayout.setOnClickListener(this);
            CameraAdapter cameraAdapter = new CameraAdapter(getContext());
            cameraPopupView = LayoutInflater.from(getContext()).inflate(R.layout.cl_video_speed_select_popupwindow, null);
            selectCameraLayout.measure(0, 0);
            cameraListView = cameraPopupView.findViewById(R.id.speedList);
            if (getActivity() != null) {
                cameraListView.setDivider(ContextCompat.getDrawable(getActivity(), R.color.white10));
                cameraListView.setDividerHeight(1);
            }
            cameraListView.setPadding(ScreenUtils.dpToPxInt(22.0F, getActivity()), 0, ScreenUtils.dpToPxInt(22.0F, getActivity()), 0);
            cameraPopupView.findViewById(R.id.llVideoSpeed).setBackgroundResource(R.drawable.device_select_corner_bg);
            cameraListView.setAdapter(cameraAdapter);
            setListViewHeight(cameraListView);
            // A height of -2 is WRAP_CONTENT. The width is fixed at 220 dp.
            cameraPopup = createPopupWindow(cameraPopupView, ScreenUtils.dpToPxInt(220.0F, getActivity()), -2, true);
            cameraListView.setOnItemClickListener(this);
        }
    }

    /**
     * Silent counterpart of queryCloudVideo used on speed changes. Its result goes to
     * updateTimeBarOnSpeedChange, which checks pendingDayIndex rather than currentDayIndex.
     */
    private void updateTimeBarForSpeed(int speed, int dayIndex, boolean needUpdateTimeBar, long startTime, long endTime) {
        // needUpdateTimeBar replaces the start with the day's start, which makes this a whole-day
        // query.
        if (needUpdateTimeBar) {
            startTime = videoDays.get(dayIndex).timeStamp;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        boolean isPartialDay = true;
        int querySpeed;
        // Same speed mapping as queryCloudVideo: the server receives 1, 2 or 4.
        if (speed > 1) {
            querySpeed = device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)
                    && !device.supportsFeature(DeviceFeature.Speed2XSupport) ? 4 : 2;
        } else {
            querySpeed = speed;
        }
        seekBar.setEnabled(false);
        if (!switchingSlice) {
            setPlayerState(AV_STATUS.AV_STATUS_BUFFERING);
        }
        if (Math.abs(endTime - startTime) >= 86400L) {
            isPartialDay = false;
        }
        AppLogger.errorWithTag(TAG, "updateCouldTimeBar4SpeedChange getCloudVideoInfo dateIndex: " + dayIndex + " startTime: "
                + sdf.format(new Date(toMillis(startTime))) + " endTime: " + sdf.format(new Date(toMillis(endTime)))
                + " seekBarCurTime=" + sdf.format(new Date(toMillis(seekBarTime))) + " speed=" + speed
                + " needUpdateTimeBar=" + needUpdateTimeBar + " isPartialDay=" + isPartialDay);
        toggleTimerTask(false);
        pendingDayIndex = dayIndex;
        if (device != null) {
            viewModel.loadSilentCloudVideoInfo(querySpeed, deviceUid, dayIndex, startTime, endTime, isPartialDay, firmwareVersion,
                    device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust));
        }
    }

    private PopupWindow getSnapPopup(String url, boolean isVideo) {
        // One popup is created and then reused. Each call reloads the image and resets the click
        // target for the new file type.
        if (snapPopup == null) {
            View view = View.inflate(getContext(), R.layout.cl_photo_snap_popup_h, null);
            snapPopup = new PopupWindow(view, -2, -2);
            snapPopup.setFocusable(true);
            snapPopup.setOutsideTouchable(true);
            snapPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        ImageView photoView = (ImageView) snapPopup.getContentView().findViewById(R.id.ivPhoto);
        ImageLoader.load(getActivity(), url, photoView, R.drawable.img_camera_pic_def);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        return snapPopup;
    }

    /**
     * 按时间定位缩略图列表（列表按时间倒序）
     */
    private void updateImagePosition(long time) {
        AppLogger.errorWithTag(TAG, "updateImagePosition time:" + time);
        if (time > 0L && imageList != null && !imageList.isEmpty()) {
            // Binary search over a list in descending time order for the last image created at or
            // after time. Example with times 50, 40, 30, 20, 10 and time 35: mid 2 (30 < 35) sets
            // high to 1; mid 0 (50) moves low to 1, and image 1 (40) is not ≤ 35; mid 1 equals
            // high, so row 1 is selected.
            int low = 0;
            int high = imageList.size() - 1;
            while (low <= high) {
                int mid = (low + high) / 2;
                long createTime = imageList.get(mid).createTime;
                // Reaching high ends the search on that row.
                if (mid == high) {
                    imageListView.setSelection(high);
                    return;
                }
                if (createTime < time) {
                    high = mid - 1;
                    continue;
                }
                low = mid + 1;
                // When the next image is at or before time, mid is the boundary row.
                if (imageList.get(low).createTime <= time) {
                    imageListView.setSelection(mid);
                    return;
                }
            }
        }
    }

    private PopupWindow getPhotoPopup(String url, boolean isVideo) {
        // Built once and reused. The save text and both click targets are reset on every call for
        // the current file type.
        if (photoPopup == null) {
            View view = View.inflate(getContext(), R.layout.cl_photo_snap_popup, null);
            photoPopup = new PopupWindow(view, -1, -2);
            photoPopup.setFocusable(true);
            photoPopup.setOutsideTouchable(true);
            photoPopup.setBackgroundDrawable(new BitmapDrawable());
            photoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        View contentView = photoPopup.getContentView();
        ImageView photoView = contentView.findViewById(R.id.ivPhoto);
        ImageLoader.load(getActivity(), url, photoView, R.drawable.img_camera_pic_def);
        TextView saveMsgText = contentView.findViewById(R.id.tvSaveMsg);
        if (isVideo) {
            saveMsgText.setText(R.string.profile_album_save_video);
        } else {
            saveMsgText.setText(R.string.profile_album_hint_save_capture);
        }
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        contentView.findViewById(R.id.btnEnterAlbum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        return photoPopup;
    }

    /**
     * With moveToLast, the bar moves to the start of the latest event.
     */
    private void refreshSeekBarEvents(boolean moveToLast) {
        seekBar.setEvents(events);
        if (events.size() > 0) {
            seekBar.setEnabled(true);
            if (moveToLast) {
                seekBar.setProgress(events.get(events.size() - 1).getStartTime());
            }
        }
    }

    private void initSeekBar(View view) {
        seekBar = view.findViewById(R.id.horizontalVideoSeekBar);
        // Mode 0 is the style that updateSeekBarLayout also sets for portrait. Without a device,
        // no listeners are attached and the bar stays inert.
        seekBar.setMode(0);
        if (!TextUtils.isEmpty(deviceUid)) {
            seekBar.setOnProgressChangeListener(progressListener);
            seekBar.setScaleStatsListener(scaleListener);
        }
    }

    private void setSeekBarProgress(long time) {
        long progress = clampToSlice(time);
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    private void showNetworkTip(int type) {
        // Type 0 means no tip.
        if (type == 0) {
            return;
        }
        // The view is attached once. In landscape it gets 100 dp side margins and sits 80 dp above
        // the bottom.
        if (networkTipView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (landscape) {
                params.setMargins(ScreenUtils.dpToPxInt(100.0F, getActivity()), 0,
                        ScreenUtils.dpToPxInt(100.0F, getActivity()), ScreenUtils.dpToPxInt(80.0F, getActivity()));
            }
            videoRelativeLayout.addView(networkTipView, params);
        }
        TextView netText = networkTipView.findViewById(R.id.net_text);
        if (type == 1) {
            netText.setText(R.string.network_3g);
        } else if (type == 2) {
            netText.setText(R.string.network_unstable_recordQualitu);
        } else if (type == 3) {
            netText.setText(R.string.network_unstable_changeVision);
        }
        ((ImageView) networkTipView.findViewById(R.id.noNetworkDeleteImage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the tip clears networkTipType, so it is not rebuilt after a rotation.
                networkTipType = 0;
                videoRelativeLayout.removeView(networkTipView);
            }
        });
        // Each call removes the tip after 5 s. A tip already closed or removed is left as it is.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkTipView.getParent() != null) {
                    networkTipType = 0;
                    videoRelativeLayout.removeView(networkTipView);
                }
            }
        }, 5000L);
    }

    private void initSeekTip() {
        seekTipLayout = (LinearLayout) findView(R.id.llseekTip);
        seekLeftView = (ImageView) findView(R.id.ivSeekLeft);
        seekRightView = (ImageView) findView(R.id.ivSeekRight);
        seekTimeText = (TextView) findView(R.id.tvSeek);
        seekTipLayout.setVisibility(View.INVISIBLE);
    }

    private void updateSelectionArea() {
        if (!downloadMode) {
            return;
        }
        // The bar turns the handle x positions into the times they cover, so the window keeps its
        // pixels while its times follow scrolling and scaling.
        Pair pair = seekBar.getTimeRange(leftSelectX, rightSelectX);
        selectStartTime = (Long) pair.first;
        selectEndTime = (Long) pair.second;
        dragSelectView.setSelectTimes(selectStartTime, selectEndTime);
    }

    private void observeViewModel() {
        // Every observer is bound to the fragment's lifecycle, so results are delivered only while
        // it is at least started.
        viewModel.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if (loading) {
                    showLoading();
                } else {
                    dismissLoading();
                }
            }
        });
        viewModel.getDeviceCloudInfo().observe(this, new Observer<DeviceCloudInfo>() {
            @Override
            public void onChanged(DeviceCloudInfo info) {
                cloudInfo = info;
                if (cloudInfo != null) {
                    // Hides the activate button and hint when more than 7 days of service remain,
                    // or when auto-renew is on during service.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (DateUtils2.daysBetween(System.currentTimeMillis(), cloudInfo.getEndTime()) > 7
                                    || cloudInfo.isAutoRenew() && cloudInfo.isInService()) {
                                toActivateButton.setVisibility(View.GONE);
                                if (cloudHintView != null) {
                                    cloudHintView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        });
        viewModel.getCloudInfo().observe(this, new Observer<DeviceCloudInfo>() {
            @Override
            public void onChanged(DeviceCloudInfo info) {
                cloudInfo = info;
                // Without bound, in-service cloud info, the image list gives way to the activation
                // panel.
                if (cloudInfo == null || !cloudInfo.isInService() || !cloudInfo.hasBind()) {
                    cloudImageLayout.setVisibility(View.GONE);
                    activateProgressPanel.setVisibility(View.VISIBLE);
                    updateCloudLayout();
                }
                // Message order: an available service that is unbound or not in use asks to
                // associate; upload turned off says so; otherwise the message says no video was
                // uploaded.
                if (CloudManager.getInstance().getAvailableService() != null
                        && (cloudInfo == null || !cloudInfo.isInService() || !cloudInfo.hasBind())) {
                    showFailure(false, R.string.cloud_associate_remind);
                } else if (cloudInfo != null && !cloudInfo.isOpenCloud()) {
                    showFailure(false, R.string.cloud_videoUpload_off);
                } else {
                    showFailure(false, R.string.cloud_noVideo_Upload);
                }
            }
        });
        viewModel.getQuickViewInfo().observe(this, new Observer<QuickViewInfo>() {
            @Override
            public void onChanged(QuickViewInfo info) {
                onQuickViewLoaded(info);
                // Only the first quick-view result triggers the all-days thumbnail load, and only
                // when the cached device info reports video.
                if (firstLoadFlag) {
                    firstLoadFlag = false;
                    if (!TextUtils.isEmpty(deviceUid)) {
                        DeviceCloudInfo info1 = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
                        if (info1 != null && info1.hasVideo()) {
                            loadAllCloudImages();
                        }
                    }
                }
            }
        });
        viewModel.getCloudVideoInfo().observe(this, new Observer<Map<String, Object>>() {
            @Override
            public void onChanged(Map<String, Object> map) {
                onCloudVideoInfo(map);
            }
        });
        viewModel.getSilentCloudVideoInfo().observe(this, new Observer<Map<String, Object>>() {
            @Override
            public void onChanged(Map<String, Object> map) {
                updateTimeBarOnSpeedChange(map);
            }
        });
        // A non-null result means success. The deleted day is marked empty and replayed, which
        // falls back to checkCloudState; the dates reload; and cached images from the day's first
        // to last second are dropped. Example: timeStamp T removes T*1000 to (T+86399)*1000 ms.
        viewModel.getDeleteDayResult().observe(this, result -> {
            if (result != null) {
                loadCloudImages();
                CloudVideoDay day = deletingDay;
                day.isHasVideo = false;
                playVideoDay(day);
                loadVideoDates(currentDayIndex);
                long timeStamp = deletingDay.timeStamp;
                removeCloudImages(deviceUid, timeStamp * 1000L, (86400L + timeStamp - 1L) * 1000L);
                getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
                showControlPanel(false);
            } else {
                getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
            }
        });
        // A range delete success leaves select mode and resumes play, then refreshes the images
        // and dates.
        viewModel.getDeleteRangeResult().observe(this, result -> {
            if (result != null) {
                exitSelectMode(false);
                removeCloudImages(deviceUid, selectStartTime, selectEndTime);
                loadVideoDates(currentDayIndex);
                getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
            } else {
                getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
            }
        });
    }

    private void initVideoDays() {
        videoDays.clear();
        Calendar calendar;
        // Day boundaries follow GMT+8 for China users and the device's zone otherwise.
        if (userSettings.isChinaUser()) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        } else {
            calendar = Calendar.getInstance(TimeZone.getDefault());
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Milliseconds are not reset on the calendar, but toSeconds drops them.
        long todayStart = toSeconds(calendar.getTimeInMillis());
        // Oldest first, today last. Example: dayCount 3 gives todayStart-172800, todayStart-86400
        // and todayStart, in seconds.
        for (int i = 0; i < dayCount; i++) {
            CloudVideoDay day = new CloudVideoDay();
            day.timeStamp = todayStart - (dayCount - 1 - i) * 86400L;
            day.isHasVideo = false;
            videoDays.add(day);
        }
        // Reads the activity's seek time, which replaces any value from the arguments (0 when the
        // extra is absent), and derives startDayIndex from it.
        parseParams(getActivity().getIntent());
    }

    private void initViews() {
        networkTipView = View.inflate(getContext(), R.layout.cl_network, null);
        aiIndexText = (TextView) findView(R.id.tvAiIndexText);
        aiIndexText.setVisibility(View.VISIBLE);
        aiIndexText.setOnClickListener(this);
        aiIndexText.setEnabled(false);
        TableLayout hudView = (TableLayout) findView(R.id.hud_view);
        toActivateButton = (Button) findView(R.id.toActivate);
        toActiveLayout = findView(R.id.rlToActive);
        toBindLayout = findView(R.id.rlToBind);
        cloudImageLayout = (RelativeLayout) findView(R.id.cloudImageLayout);
        activateProgressPanel = (RelativeLayout) findView(R.id.rlActivateProgressPanel);
        buttonsLayout = (LinearLayout) findView(R.id.llButtonsL);
        titleBarLayout = (RelativeLayout) findView(R.id.rlTitleBarL);
        videoView = (CloudVideoView) findView(R.id.video_view);
        introVideoView = (CloudVideoView) findView(R.id.introVideo);
        introVideoView.initVideoView();
        ctrlStateLayout = (RelativeLayout) findView(R.id.rlVideoCtrlState);
        connectRetryLayout = (LinearLayout) findView(R.id.llConnectRetry);
        connectErrorText = (TextView) findView(R.id.tvConnectError);
        connectErrorAction = (TextView) findView(R.id.tvConnectErrorAction);
        fullscreenButton = (ImageView) findView(R.id.ibCloudFullscreen);
        speedText = (TextView) findView(R.id.tvVideoSpeed);
        dragSelectView = (DragSelectionAreaView) findView(R.id.dragSelectAreaView);
        videoRelativeLayout = (RelativeLayout) findView(R.id.videoRelative);
        verticalTitleBar = (RelativeLayout) findView(R.id.verticalTitleBar);
        if (ScreenUtils.hasNotch()) {
            ((RelativeLayout.LayoutParams) verticalTitleBar.getLayoutParams()).topMargin = ScreenUtils.dpToPxInt(40.0F, getContext());
        }
        if (!ScreenUtils.instance.isImmersiveSupported()) {
            verticalTitleBar.setPadding(0, 0, 0, 0);
        }
        downloadSelectPrompt = (TextView) findView(R.id.downloadSelectTimePrompt);
        downloadPeriodText = (TextView) findView(R.id.downloadSelectTimePrompt2);
        TextView progressPromptText = (TextView) findView(R.id.cloudProgressPromptText);
        dateView = (ScrollDateView) findView(R.id.recDateView);
        controlPanel = (LinearLayout) findView(R.id.llControlPanel);
        imageListView = (ListView) findView(R.id.cloudImageListView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoRelativeLayout.getLayoutParams();
        // The video area height comes from videoHeight, which onViewCreated computes before this
        // runs.
        layoutParams.height = videoHeight;
        videoRelativeLayout.setLayoutParams(layoutParams);
        videoRelativeLayout.setOnClickListener(videoClickListener);
        playerCtrlLayout = (RelativeLayout) findView(R.id.player_ctrl_rl);
        audioCheckBox = (CheckBox) findView(R.id.cbAudio);
        snapshotButton = (ImageButton) findView(R.id.ibSnapshot);
        recordButton = (ImageButton) findView(R.id.ibCloudRecord);
        recordAnimView = (ImageView) findView(R.id.ibCloudRecordAnim);
        deleteButton = (ImageButton) findView(R.id.ibCloudDelete);
        recordAnimContainer = (ViewGroup) findView(R.id.flRecordAnimContainer);
        // The thumbnail list and its adapter exist only when a device was found; otherwise
        // imageList stays null.
        if (device != null) {
            imageList = new ArrayList<>();
            imageAdapter = new CloudImageAdapter(getContext(), imageList);
            imageListView.setAdapter(imageAdapter);
            TextView emptyView = (TextView) findView(R.id.tvEmpty);
            imageListView.setEmptyView(emptyView);
        }
        audioCheckBoxL = (CheckBox) findView(R.id.cbAudioL);
        snapshotButtonL = (ImageButton) findView(R.id.ibSnapshotL);
        setImageLayoutVisibility(View.VISIBLE);
        connectErrorAction.setOnClickListener(this);
        speedText.setOnClickListener(this);
        connectErrorText.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        audioCheckBox.setOnCheckedChangeListener(this);
        audioCheckBoxL.setOnCheckedChangeListener(this);
        snapshotButtonL.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        recordAnimContainer.setOnClickListener(this);
        recordAnimView.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        imageListView.setOnItemClickListener(this);
        dragSelectView.setOnDragSelectListener(this);
        findView(R.id.cancelSelectText).setOnClickListener(this);
        findView(R.id.sureSelectText).setOnClickListener(this);
        findView(R.id.ibQuitFullscreen).setOnClickListener(this);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnBufferingUpdateListener(bufferingListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnClickListener(videoClickListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnSeekCompleteListener(seekCompleteListener);
        introVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int what, int extra) {
                introVideoView.setVisibility(View.GONE);
                return true;
            }
        });
        introVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                introVideoView.setVisibility(View.GONE);
            }
        });
        // With no device, the error area shows the no-device warning, the retry click is removed
        // and the picker icon appears.
        if (!TextUtils.isEmpty(deviceUid)) {
            bufferingOverlay = new LoadingOverlay(getContext(), videoRelativeLayout);
            bufferingOverlay.setMessage(getString(R.string.camera_buffing));
        } else {
            connectRetryLayout.setVisibility(View.VISIBLE);
            connectErrorText.setText(R.string.cloud_no_device_warning);
            connectErrorText.setLineSpacing(ScreenUtils.dpToPxInt(4.0F, getActivity()), 1.0F);
            connectErrorText.setOnClickListener(null);
            findView(R.id.tvConnectErrorAction).setVisibility(View.GONE);
            findView(R.id.select_camera_iv).setVisibility(View.VISIBLE);
        }
        needTransparent = false;
        // Audio starts muted with both checkboxes checked, following the checked-means-muted rule.
        videoView.setMute(true);
        audioCheckBox.setChecked(true);
        audioCheckBoxL.setChecked(true);
        if (device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) {
            speedText.setVisibility(View.VISIBLE);
            speedAdapter = new SpeedAdapter(getContext());
            if (device.supportsFeature(DeviceFeature.Speed2XSupport)) {
                speedNames = getResources().getStringArray(R.array.video_speed_2x_type);
            } else {
                speedNames = getResources().getStringArray(R.array.video_speed_type);
            }
            speedPopupView = LayoutInflater.from(getContext()).inflate(R.layout.cl_video_speed_select_popupwindow, null);
            speedText.measure(0, 0);
            speedPopup = createPopupWindow(speedPopupView, speedText.getMeasuredWidth(), -2, false);
            speedListView = speedPopupView.findViewById(R.id.speedList);
            speedPopupView.findViewById(R.id.llVideoSpeed).setBackgroundResource(R.drawable.ic_video_speed_bg);
            speedListView.setAdapter(speedAdapter);
            speedListView.setOnItemClickListener(this);
            // The last label starts out selected.
            selectedSpeedIndex = speedNames.length - 1;
            // On close, a label that still reads 1X is replaced with the selected label.
            speedPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (speedText.getText().toString().trim().equals(getString(R.string.system_play_1X))) {
                        speedText.setText(speedNames[selectedSpeedIndex]);
                    }
                }
            });
            // The initial label depends on the speed and the device's speed features; the player
            // gets the current speed as its click factor.
            if (playbackSpeed == 1) {
                if (device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) {
                    speedText.setText(getString(R.string.system_play_1X));
                } else if (device != null && device.supportsFeature(DeviceFeature.cloud16XSupport)) {
                    speedText.setText(getString(R.string.system_play_16X));
                }
            } else {
                speedText.setText(getString(R.string.system_play_1X));
            }
            videoView.setClickType(2, playbackSpeed);
        } else {
            speedText.setVisibility(View.GONE);
        }
        initCameraSelect();
        if (!TextUtils.isEmpty(deviceUid)) {
            findView(R.id.cloud_setting_iv).setOnClickListener(this);
        }
        pincodeLayout = (RelativeLayout) findView(R.id.pincode_rl);
        pincodeLayout.setOnClickListener(this);
        findView(R.id.tv_openCloud).setOnClickListener(this);
        findView(R.id.ivBack).setOnClickListener(this);
        if (!showCameraSelect && !TextUtils.isEmpty(deviceUid)) {
            findView(R.id.ivBack).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.ivBack).setVisibility(View.GONE);
        }
    }

    private boolean isYiHomeChina() {
        // Requires a China account and a match on the platform string from the server config. It
        // gates the calendar and play/pause controls.
        return userSettings.isChinaUser() && TextUtils.equals(appConfig.serverInfo.getConfig().platform, "yihome");
    }

    private boolean isInSamePlaySlice(long first, long second) {
        // Two times share a slice when both lie before the first marker, both lie at or after the
        // last, or both fall in the same [marker i, marker i+1). Example with markers 08:00 and
        // 14:00: 09:00 and 13:00 match, but 13:00 and 15:00 do not. With no parser or no markers
        // the result is false.
        if (videoParser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = videoParser.getMarkers();
            if (markers != null && markers.size() > 0) {
                if (first < markers.get(0).time && second < markers.get(0).time) {
                    return true;
                }
                if (first >= markers.get(markers.size() - 1).time && second >= markers.get(markers.size() - 1).time) {
                    return true;
                }
                for (int i = 0; i < markers.size() - 1; i++) {
                    if (first >= markers.get(i).time && first < markers.get(i + 1).time
                            && second >= markers.get(i).time && second < markers.get(i + 1).time) {
                        return true;
                    }
                }
            }
            return false;
        }
        AppLogger.errorWithTag(TAG, "isInSamePlaySlice -> mCloudVideoParser is null");
        return false;
    }

    private boolean isWithinLastHour() {
        long now = new Date().getTime();
        // True when either end of the selection lies within one hour (3600000 ms) of now, whether
        // before or after it.
        return Math.abs(now - selectStartTime) < 3600000L || Math.abs(now - selectEndTime) < 3600000L;
    }

    public static CloudVideoFragment newInstance(String uid, String nickname, boolean needPinCode, long seekTime, boolean showCameraSelect, String introPath, DeviceSwitchCallback listener) {
        // Device arguments are written only for a non-empty uid, so a fragment with no device
        // reads the defaults. The callback is stored on the instance, not in the bundle.
        CloudVideoFragment fragment = new CloudVideoFragment();
        fragment.setDeviceSwitchCallback(listener);
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(uid)) {
            bundle.putString("uid", uid);
            bundle.putString("chooseDeviceNickname", nickname);
            bundle.putBoolean("is_need_pin_code", needPinCode);
            bundle.putLong("CLOUD_SEEK_TIME", seekTime);
            bundle.putBoolean("CLOUD_FRAGMENT_SHOW_CAMERA_SELECT", showCameraSelect);
        }
        bundle.putString("CLOUD_INTRO_PATH", introPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static CloudVideoFragment newInstance2(String uid, String nickname, boolean needPinCode, boolean showCameraSelect, String introPath, DeviceSwitchCallback listener) {
        return newInstance(uid, nickname, needPinCode, 0L, showCameraSelect, introPath, listener);
    }

    private void setPlayerState(AV_STATUS status) {
        // Buffering shows the overlay only when the current day has video (or in continuous mode)
        // and the pin screen is not up; currentDayIndex must be valid. Only the playing state
        // enables the controls.
        switch (status) {
            case AV_STATUS_BUFFERING:
                if ((videoDays != null && videoDays.get(currentDayIndex).isHasVideo || continuousPlayback) && !hideConnectRetry) {
                    bufferingOverlay.show();
                }
                setControlsEnabled(false);
                break;
            case AV_STATUS_PLAYING:
                bufferingOverlay.hide();
                setControlsEnabled(true);
                break;
            case AV_STATUS_STOPPED:
                bufferingOverlay.hide();
                setControlsEnabled(false);
                break;
            default:
                break;
        }
    }

    private long getSliceEndTime() {
        // Walks the segments in list order, stops at the first one that starts at or after
        // playingSliceEnd, and returns the end of the one before. Example: segments 0+100 and
        // 200+50 with playingSliceEnd 300 give 250. The result is 0 if the first segment already
        // starts at or after it.
        long end = 0L;
        for (CloudVideoParser.Segment segment : videoParser.getSegments()) {
            long start = segment.startTime;
            if (start >= playingSliceEnd) {
                break;
            }
            end = segment.duration + start;
        }
        return end;
    }

    private void exitSelectMode(boolean keepPaused) {
        // With keepPaused false, progress ticks and the player resume. The selection views and the
        // error layout hide either way.
        downloadMode = false;
        if (!keepPaused) {
            toggleTimerTask(true);
            if (videoView != null) {
                videoView.start();
            }
        }
        setImageLayoutVisibility(View.VISIBLE);
        seekTipLayout.setVisibility(View.INVISIBLE);
        dragSelectView.setVisibility(View.GONE);
        connectRetryLayout.setVisibility(View.INVISIBLE);
        findView(R.id.download_ctrl_rl).setVisibility(View.GONE);
        findView(R.id.llDownloadSelect).setVisibility(View.GONE);
    }

    private void openVideo(int offset) {
        videoView.setVisibility(View.VISIBLE);
        // An empty URL reloads instead: the offsets are reset and startPlayback queries again.
        if (!TextUtils.isEmpty(videoUrl)) {
            connectRetryLayout.setVisibility(View.INVISIBLE);
            if (audioCheckBox != null) {
                setMute(audioCheckBox.isChecked());
            }
            videoView.setVideoPath(videoUrl);
            if (isYiHomeChina()) {
                playPauseView.setImageResource(R.drawable.cl_cloud_video_playing);
            }
            AppLogger.warnWithTag(TAG, "openVideo stopPlayback");
            AppLogger.errorWithTag(TAG, "mVideoPath: " + videoUrl);
            // The player gets 30 s to prepare before timeoutRunnable reports a failure.
            handler.postDelayed(timeoutRunnable, 30000L);
            videoView.start();
            // seekOffset keeps the opened offset, and ticks ignore positions before it.
            if (offset > 0) {
                seekOffset = offset;
                videoView.seekTo(offset);
            }
            // The thumbnail list scrolls to the bar time.
            updateImagePosition(seekBar.getProgress());
            return;
        }
        AppLogger.warnWithTag(TAG, "Null Data Source\n");
        seekOffset = 0;
        seekTimeOverride = 0L;
        startPlayback();
    }

    private void setControlsEnabled(boolean enabled) {
        audioCheckBox.setEnabled(enabled);
        audioCheckBoxL.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        snapshotButtonL.setEnabled(enabled);
        speedText.setEnabled(enabled);
        // Shared devices never get record or delete, whatever the player state.
        if (device != null && device.isShared()) {
            recordButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            recordButton.setEnabled(enabled);
            deleteButton.setEnabled(enabled);
        }
    }

    private void parseParams(Intent intent) {
        if (intent != null) {
            startPlayingTime = intent.getLongExtra("CLOUD_SEEK_TIME", 0L);
            AppLogger.errorWithTag("CloudVideoActivity", "parseParams mStartPlayingDeviceTime:" + startPlayingTime);
        }
        // Scans from today backwards and takes the first day whose start is before the time.
        // Example: a time three hours into yesterday is not after today's start, so yesterday's
        // index is picked.
        if (startPlayingTime > 0L && videoDays.size() > 0) {
            for (int i = videoDays.size() - 1; i >= 0; i--) {
                if (startPlayingTime > toMillis(videoDays.get(i).timeStamp)) {
                    AppLogger.errorWithTag(TAG, "mStartPlayingDate:" + i);
                    startDayIndex = i;
                    return;
                }
            }
        }
    }

    private void updateSeekBarLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        // Landscape uses a 56 dp full-width bar with a thin pointer and faint scales. Portrait
        // uses 54 dp with 20 dp side margins and a 16 dp bottom margin.
        if (landscape) {
            layoutParams.height = ScreenUtils.dpToPxInt(56.0F, getActivity());
            layoutParams.setMargins(0, 0, 0, 0);
            seekBar.setLayoutParams(layoutParams);
            seekBar.setEventScaleBottomIndentation(false);
            seekBar.setPointerWidth(ScreenUtils.dpToPxInt(1.0F, getActivity()));
            seekBar.setPointerColor(getResources().getColor(R.color.color_pointer_horizontal));
            seekBar.setLongScaleHeight(ScreenUtils.dpToPxInt(25.0F, getActivity()));
            seekBar.setLongScaleColor(getResources().getColor(R.color.white10));
            seekBar.setShortScaleColor(getResources().getColor(R.color.white10));
            seekBar.setTimeFontColor(getResources().getColor(R.color.white50));
            seekBar.setTranslationY(0.0F);
            seekBar.setMode(1);
            seekBar.setBackgroundResource(R.drawable.player_ctrl_land_bg);
        } else {
            seekBar.setTranslationY(0.0F);
            layoutParams.height = ScreenUtils.dpToPxInt(54.0F, getActivity());
            seekBar.setEventScaleBottomIndentation(true);
            layoutParams.setMargins(ScreenUtils.dpToPxInt(20.0F, getActivity()), 0,
                    ScreenUtils.dpToPxInt(20.0F, getActivity()), ScreenUtils.dpToPxInt(16.0F, getActivity()));
            seekBar.setPointerColor(getResources().getColor(R.color.color_pointer_vertical));
            seekBar.setPointerWidth(ScreenUtils.dpToPxInt(2.0F, getActivity()));
            seekBar.setShortScaleHeight(ScreenUtils.dpToPxInt(10.0F, getActivity()));
            seekBar.setLongScaleColor(getResources().getColor(R.color.color_long_scale));
            seekBar.setShortScaleColor(getResources().getColor(R.color.color_long_scale));
            seekBar.setTimeFontColor(getResources().getColor(R.color.color_seek_time));
            seekBar.setLayoutParams(layoutParams);
            seekBar.setMode(0);
            seekBar.setBackgroundResource(R.drawable.player_ctrl_port_bg);
        }
    }

    private void pausePlayback() {
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        foregroundRunning = false;
        // A pending selection is closed without resuming.
        if (downloadMode) {
            exitSelectMode(true);
        }
        if (videoView != null) {
            // The current position becomes seekTimeOverride only when no other target is pending,
            // so the next load resumes there. Position 0 saves nothing.
            if (startPlayingTime <= 0L && seekTimeOverride <= 0L && !continuousPlayback) {
                int currentPosition = videoView.getCurrentPosition();
                seekOffset = currentPosition;
                if (currentPosition > 0) {
                    seekTimeOverride = videoParser.locateSeekPoint(currentPosition, playbackSpeed).time;
                }
            }
            videoView.pause();
        }
        if (introVideoView != null) {
            introVideoView.pause();
        }
        toggleTimerTask(false);
        dismissPopups();
    }

    private void loadAlertSwitch() {
        String uid = deviceUid;
        // Also refreshes the device field. The alert mode sets firstLoad, and with bound
        // in-service cloud the open-cloud layout replaces the image list only when the mode is not
        // "1", the bind entry is hidden and no thumbnails exist.
        if (uid != null && (device = deviceManager.findDevice(uid)) != null) {
            deviceManager.fetchAlertSwitch("", deviceUid, new BaseObserver<AlertSwitchInfo>() {
                @Override
                public void onNext(AlertSwitchInfo info) {
                    firstLoad = "1".equals(info.mode);
                    if (cloudInfo != null && cloudInfo.hasBind() && cloudInfo.isInService()) {
                        if (!firstLoad && toBindLayout.getVisibility() == View.GONE && imageList.size() <= 0) {
                            openCloudLayout.setVisibility(View.VISIBLE);
                            cloudImageLayout.setVisibility(View.GONE);
                        } else {
                            openCloudLayout.setVisibility(View.GONE);
                            cloudImageLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    private void checkCloudState() {
        // Past days use the cached cloud info and show the no-video message at once. For today a
        // fresh query runs, and its observer picks the message.
        if (currentDayIndex != videoDays.size() - 1) {
            DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
            cloudInfo = info;
            if (info == null || !info.isInService() || !cloudInfo.hasBind()) {
                cloudImageLayout.setVisibility(View.GONE);
                activateProgressPanel.setVisibility(View.VISIBLE);
                updateCloudLayout();
            }
            showFailure(false, R.string.cloud_noVideo_Upload);
            return;
        }
        viewModel.loadCloudInfo(deviceUid);
    }

    private void checkNetwork() {
        // Only mobile networks get a tip here, as type 1.
        if (getHelper().isMobileNetwork()) {
            networkTipType = 1;
            showNetworkTip(1);
        }
    }

    private void loadAllCloudImages() {
        if (device != null) {
            // The range starts dayCount-1 days before now, in seconds. Example: 31 days gives now
            // - 2592000. The index text is enabled on success and on failure.
            long now = DateUtils2.getCurrentTime() / 1000L;
            int days = dayCount;
            cloudImageManager.loadCloudImagesForDays(videoDays, deviceUid, firmwareVersion, now - days * 86400L + 86400L, days, false,
                    new LoadCallback<List<CloudImageInfo>>() {
                @Override
                public void onSuccess(List<CloudImageInfo> list) {
                    aiIndexText.setEnabled(true);
                    loadCloudImages();
                }

                @Override
                public void onFailure() {
                    aiIndexText.setEnabled(true);
                }
            });
        }
    }

    private void checkPinCode(String uid) {
        if (device != null) {
            // A device with a pin code locks the view behind the pin layout and blocks the date
            // picker and settings until the pin page returns OK with request 1001. Without a pin
            // code, the per-uid freeze counters in preferences are reset.
            if (needPinCode) {
                if (!TextUtils.isEmpty(device.getPinCode())) {
                    hideConnectRetry = true;
                    setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
                    videoRelativeLayout.setBackground(getResources().getDrawable(R.drawable.img_camera_blur_pic_def));
                    connectRetryLayout.setVisibility(View.GONE);
                    pincodeLayout.setVisibility(View.VISIBLE);
                    dateView.setEnabled(false);
                    findView(R.id.cloud_setting_iv).setOnClickListener(null);
                } else {
                    needPinCode = false;
                    firmwareVersion = device.getFirmwareVersion();
                    int tryTimes = PreferenceManager.getInstance().getInt("freeze_try_times" + uid, 1);
                    if (PreferenceManager.getInstance().getLong("freeze_time_start" + uid, -1L) >= 0L || tryTimes > 1) {
                        PreferenceManager.getInstance().putLong("freeze_time_start" + uid, -1L);
                        PreferenceManager.getInstance().putInt("freeze_try_times" + uid, 1);
                    }
                }
            } else {
                firmwareVersion = device.getFirmwareVersion();
            }
        }
    }

    private void startPlayback() {
        setPlayerState(AV_STATUS.AV_STATUS_BUFFERING);
        connectRetryLayout.setVisibility(View.INVISIBLE);
        // With no day yet known to have video, the date overview loads first, for startDayIndex or
        // today, clamped to the list.
        if (!hasAnyVideo()) {
            int dayIndex = startDayIndex;
            if (dayIndex <= -1) {
                dayIndex = videoDays.size() - 1;
            }
            loadVideoDates(dayIndex > videoDays.size() - 1 ? videoDays.size() - 1 : dayIndex);
            return;
        }
        if (videoDays.get(currentDayIndex).isHasVideo) {
            // skipNextLoad skips this whole-day load once.
            if (!skipNextLoad) {
                queryCloudVideo(playbackSpeed, currentDayIndex, videoDays.get(currentDayIndex).timeStamp,
                        86400L + videoDays.get(currentDayIndex).timeStamp);
            }
        } else {
            // An empty day shows its reason through checkCloudState instead of querying.
            checkCloudState();
        }
        skipNextLoad = false;
    }

    private void removeCloudImages(String uid, long startTime, long endTime) {
        // The adapter is refreshed only when the manager reports cached images in the range.
        if (cloudImageManager.hasCachedImages(uid, startTime, endTime)) {
            BaseAdapter adapter = imageAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void hideRecordAnim() {
        recordButton.setVisibility(View.VISIBLE);
        recordAnimContainer.setVisibility(View.GONE);
    }

    private void showDeleteDialog() {
        AppLogger.errorWithTag(TAG, " mCurrentPosition: " + currentDayIndex + " mVideoDays: "
                + (videoDays == null ? 0 : videoDays.size()));
        // Builds the confirmation message from the day's date and tells the handler whether the
        // day is today.
        if (videoDays != null && currentDayIndex < videoDays.size() && currentDayIndex >= 0) {
            CloudVideoDay day = videoDays.get(currentDayIndex);
            String dateText = DateUtils2.formatDate(day.timeStamp * 1000L);
            boolean isToday = currentDayIndex == videoDays.size() - 1;
            String.format(getString(R.string.cloud_deleteAllVideo), dateText);
            String confirmMessage = String.format(getString(R.string.cloud_deleteVideoConfirm), dateText);
            DeleteVideoDialog deleteDialog = DeleteVideoDialog.newInstance(dateText, true);
            deleteDialog.setOptionListener(new DeleteOptionHandler(this, isToday, confirmMessage, day));
            deleteDialog.show(getChildFragmentManager());
        }
    }

    private void playVideoDay(CloudVideoDay day) {
        // A day with video stops the player and queries the whole day plus its thumbnails. An
        // empty day clears the events, URL and thumbnails and lets checkCloudState show the
        // reason.
        if (day != null && day.isHasVideo) {
            videoView.stopPlayback();
            videoView.setVisibility(View.INVISIBLE);
            connectRetryLayout.setVisibility(View.INVISIBLE);
            seekOffset = 0;
            long timeStamp = day.timeStamp;
            queryCloudVideo(playbackSpeed, currentDayIndex, timeStamp, timeStamp + 86400L);
            loadCloudImages();
        } else {
            events.clear();
            seekBar.setEvents(events);
            videoView.stopPlayback();
            videoView.setVisibility(View.INVISIBLE);
            videoUrl = null;
            if (imageList != null) {
                imageList.clear();
                imageAdapter.notifyDataSetChanged();
            }
            checkCloudState();
        }
    }

    private void dismissPopups() {
        if (photoPopup != null && photoPopup.isShowing()) {
            photoPopup.dismiss();
        }
        if (snapPopup != null && snapPopup.isShowing()) {
            snapPopup.dismiss();
        }
    }

    private void registerBus() {
        // Upload-switch changes from the app-wide bus hide the error layout. The subscription ends
        // with the fragment's scope or in unregisterBus.
        busDisposable = ((ObservableSubscribeProxy) EventBus.getInstance().listen(CloudUploadSwitchEvent.class).observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new Consumer<CloudUploadSwitchEvent>() {
            @Override
            public void accept(CloudUploadSwitchEvent event) throws Exception {
                AppLogger.errorWithTag(TAG, "rxbus call CloudUploadSwitchEvent");
                connectRetryLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void setImageLayoutVisibility(int visibility) {
        // With a device, the thumbnail list takes the visibility and the index text is enabled
        // only while visible. Without one, the activation panel takes it.
        if (device != null) {
            cloudImageLayout.setVisibility(visibility);
            activateProgressPanel.setVisibility(View.GONE);
            aiIndexText.setEnabled(visibility == View.VISIBLE);
        } else {
            cloudImageLayout.setVisibility(View.GONE);
            activateProgressPanel.setVisibility(visibility);
        }
    }

    private void resumePlayback() {
        boolean trialUser = CloudManager.getInstance().isTrialUser();
        // When the account can neither try nor buy, or a shared cloud device exists, the offer
        // views shown earlier are hidden and the control bar returns.
        if ((!trialUser && !CloudManager.getInstance().isPurchasable() || hasSharedCloudDevice())
                && findView(R.id.cloud_intro_rl).getVisibility() == View.VISIBLE) {
            findView(R.id.cloud_intro_rl).setVisibility(View.GONE);
            toActivateButton.setVisibility(View.GONE);
            findView(R.id.cloud_hint_tv).setVisibility(View.GONE);
            if (findView(R.id.clound_to_buy).getVisibility() == View.VISIBLE) {
                findView(R.id.clound_to_buy).setVisibility(View.GONE);
                playerCtrlLayout.setVisibility(View.VISIBLE);
            }
            if (findView(R.id.iot_cloud_to_buy).getVisibility() == View.VISIBLE) {
                findView(R.id.iot_cloud_to_buy).setVisibility(View.GONE);
                playerCtrlLayout.setVisibility(View.VISIBLE);
            }
        }
        if (introVideoView != null && introVideoView.getVisibility() == View.VISIBLE) {
            introVideoView.reopenVideo();
        }
        foregroundRunning = true;
        if (deviceSwitchCallback != null) {
            DeviceInfo2 selected = deviceSwitchCallback.getCurrentDevice();
            // If the host has switched devices meanwhile, the host takes over and nothing below
            // runs.
            if (selected != null && !selected.getUid().equals(deviceUid)) {
                // showCloudVideo records the device and builds the fragment for it.
                deviceSwitchCallback.showCloudVideo(selected);
                return;
            }
        }
        if (!TextUtils.isEmpty(deviceUid)) {
            device = deviceManager.findDevice(deviceUid);
            deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
        }
        if (deviceCloudInfo != null) {
            // Same day-count rule as in onViewCreated: maximum active days plus one, or 31.
            dayCount = deviceCloudInfo.getMaxVideoActiveDays() + 1;
        }
        if (dayCount <= 1) {
            dayCount = 31;
        }
        if (device != null) {
            findView(R.id.share_icon_iv).setVisibility(device.isShared() ? View.VISIBLE : View.INVISIBLE);
        }
        supportedDevices.clear();
        for (DeviceInfo2 info : deviceManager.getCachedDevices()) {
            if (info.supportsFeature(DeviceFeature.cloudSupport)) {
                supportedDevices.add(info);
            }
        }
        refreshCloudButtons();
        if (dateView != null) {
            dateView.setEnabled(true);
        }
        if (fullscreenButton != null) {
            fullscreenButton.setEnabled(true);
        }
        if (speedText != null) {
            speedText.setEnabled(true);
        }
        // Playback starts only with a device and no pin code pending.
        if (!TextUtils.isEmpty(deviceUid) && !needPinCode) {
            startPlayback();
        }
        if (!continuousPlayback) {
            toggleTimerTask(true);
        }
        showRecordAnim();
        // Only the refresh flag and the stamp change here; once 180 s have passed, the next resume
        // renews the stamp.
        if (needRefresh || System.currentTimeMillis() - lastRefreshTime > 180000L || cloudInfo == null) {
            needRefresh = false;
            lastRefreshTime = System.currentTimeMillis();
        }
        // The activate button ends up visible exactly when CloudManager reports no service,
        // overriding what refreshCloudButtons set.
        toActivateButton.setVisibility(CloudManager.getInstance().isHasService() ? View.GONE : View.VISIBLE);
    }

    final void deleteDayVideos(CloudVideoDay day) {
        if (day == null) {
            return;
        }
        // deletingDay is read when the result arrives. The range sent is the whole day, in
        // seconds.
        deletingDay = day;
        long timeStamp = day.timeStamp;
        long endTime = timeStamp + 86400L;
        toggleTimerTask(false);
        if (videoView != null) {
            videoView.pause();
        }
        viewModel.deleteDayVideos(deviceUid, timeStamp, endTime);
    }

    private void takeSnapshot() {
        // Saved files are announced to the album and the media scanner. The popup is sent through
        // the handler, and only while in the foreground.
        ImageUtils.saveSnapshot(videoView.getSnapshot(), Boolean.FALSE, getContext(), new ImageUtils.SaveCallback() {
            @Override
            public void onSaved(String path) {
                EventBus.getInstance().post(new AlbumUpdateEvent());
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(new File(path)));
                getActivity().sendBroadcast(intent);
                if (foregroundRunning) {
                    handler.sendMessage(handler.obtainMessage(1000, path));
                }
            }
        });
    }

    private void deleteSelectedVideos() {
        // Rejects a range with either end within an hour of now, a range over 1 hour, and a range
        // that touches no event.
        if (isWithinLastHour()) {
            getHelper().showMessage(R.string.cloud_unableDeleteVideo_inHour);
            return;
        }
        if (selectEndTime - selectStartTime > 3600000L) {
            getHelper().showToast(R.string.cloud_videoDeletePeriod_err);
            return;
        }
        // the selection must touch at least one event
        boolean hasEvent = false;
        for (SeekBarEvent event : events) {
            // Overlap covers three cases: the start inside an event, the end inside one, or an
            // event wholly inside the range. Example: an event 10:00–10:05 and a selection
            // 09:58–10:02 match on the end.
            if (event.getStartTime() <= selectStartTime && selectStartTime <= event.getEndTime()
                    || event.getStartTime() <= selectEndTime && selectEndTime <= event.getEndTime()
                    || selectStartTime <= event.getStartTime() && event.getEndTime() <= selectEndTime) {
                hasEvent = true;
                break;
            }
        }
        if (!hasEvent) {
            getHelper().showToast(R.string.cloud_selectTime);
            return;
        }
        getHelper().showConfirmDialog(R.string.cloud_videoDeleteConfirm, new OnDialogButtonClickListener() {
            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                dateView.setEnabled(true);
                fullscreenButton.setEnabled(true);
                speedText.setEnabled(true);
                // The server receives the times in seconds, and the result arrives through
                // getDeleteRangeResult.
                viewModel.deleteVideos(deviceUid, toSeconds(selectStartTime), toSeconds(selectEndTime));
            }

            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }
        });
    }

    private void seekToPosition(long time) {
        setControlsEnabled(false);
        seekTipLayout.setVisibility(View.INVISIBLE);
        setPlayerState(AV_STATUS.AV_STATUS_BUFFERING);
        // Seeks are debounced: a new call within 1 s replaces the pending one, so the last call
        // wins. startPlayingTime is cleared so a later load does not jump back to it.
        handler.removeCallbacks(seekRunnable);
        seekRunnable.setSeekTime(time);
        handler.postDelayed(seekRunnable, 1000L);
        seekOffset = 0;
        startPlayingTime = 0L;
    }

    private void downloadSelectedVideos() {
        // Free space is checked on external storage when mounted, otherwise on the data directory.
        // 73400320 bytes or less is refused.
        File dir = Environment.getExternalStorageState().equals("mounted") ? Environment.getExternalStorageDirectory()
                : Environment.getDataDirectory();
        StatFs statFs = new StatFs(dir.getPath());
        long blockSize = statFs.getBlockSize();
        if (statFs.getAvailableBlocks() * blockSize <= 73400320L) {
            getHelper().showToast(R.string.cloud_insufficientSpace);
            return;
        }
        // A download may span at most 600000 ms.
        if (selectEndTime - selectStartTime > 600000L) {
            getHelper().showToast(R.string.cloud_videoDownloadPeriod_err);
            return;
        }
        // the selection must touch at least one event
        boolean hasEvent = false;
        for (SeekBarEvent event : events) {
            if (event.getStartTime() <= selectStartTime && selectStartTime <= event.getEndTime()
                    || event.getStartTime() <= selectEndTime && selectEndTime <= event.getEndTime()
                    || selectStartTime <= event.getStartTime() && event.getEndTime() <= selectEndTime) {
                hasEvent = true;
                break;
            }
        }
        if (!hasEvent) {
            getHelper().showToast(R.string.cloud_selectTime);
            return;
        }
        // On a mobile network the user must confirm before the download starts.
        if (getHelper().isMobileNetwork()) {
            getHelper().showDialog(R.string.cloud_noWifiHint, R.string.cancel, R.string.cloud_noWifi_continue,
                    new OnDialogButtonClickListener() {
                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    startDownload();
                }

                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }
            });
            return;
        }
        startDownload();
    }

    private void seekToTime(long time) {
        // A time on another day switches the picker, and that day's load then uses
        // startPlayingTime. On the current day it seeks directly.
        startPlayingTime = time;
        seekTimeOverride = 0L;
        if (time > 0L && videoDays.size() > 0) {
            for (int i = videoDays.size() - 1; i >= 0; i--) {
                if (startPlayingTime > toMillis(videoDays.get(i).timeStamp)) {
                    startDayIndex = i;
                    break;
                }
            }
        }
        int dayIndex = startDayIndex;
        if (dayIndex != currentDayIndex && dayIndex >= 0) {
            dateView.setPosition(dayIndex);
        } else {
            seekToPosition(time);
        }
    }

    /**
     * Pauses playback and opens a selection window centred on the bar position. It runs from
     * progress − 299 s to progress + 300 s (599 s), so it fits the 600000 ms download limit by
     * default. The handles sit half a window's pixel width either side of the bar's centre, in the bar's x.
     */
    private void enterSelectMode(boolean forDownload) {
        downloadMode = true;
        videoView.pause();
        toggleTimerTask(false);
        dismissPopups();
        long progress = seekBar.getProgress();
        int halfWidth = seekBar.secondsToPixels(300L);
        selectStartTime = progress - 300000L + 1000L;
        selectEndTime = progress + 300000L;
        leftSelectX = seekBar.getWidth() / 2 - halfWidth;
        rightSelectX = seekBar.getWidth() / 2 + halfWidth;
        dragSelectView.setLineColor(forDownload);
        dragSelectView.setSelection(halfWidth, selectStartTime, selectEndTime);
        // Hiding the thumbnail list makes room for the selection bar shown next.
        setImageLayoutVisibility(View.GONE);
        dragSelectView.setVisibility(View.VISIBLE);
        findView(R.id.download_ctrl_rl).setVisibility(View.VISIBLE);
        findView(R.id.llDownloadSelect).setVisibility(View.VISIBLE);
        if (forDownload) {
            downloadSelectPrompt.setText(R.string.cloud_videoDownloadSelect);
            downloadPeriodText.setText(R.string.cloud_videoDownloadPeriod);
        } else {
            downloadSelectPrompt.setText(R.string.cloud_videoDeleteSelect);
            downloadPeriodText.setText(R.string.cloud_videoDeletePeriod);
        }
    }

    final void startDeleteSelection() {
        showControlPanel(false);
        dateView.setEnabled(false);
        fullscreenButton.setEnabled(false);
        speedText.setEnabled(false);
        downloadSelect = false;
        enterSelectMode(false);
    }

    private void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // The height is one item's height times the count, capped at 10 rows. Example: 3 items of
        // 120 px give 360 px, and 14 items give 1200 px. Item 0 must exist.
        View itemView = adapter.getView(0, null, listView);
        itemView.measure(0, 0);
        int itemHeight = itemView.getMeasuredHeight();
        int count = adapter.getCount();
        listView.setLayoutParams(count <= 10 ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeight * count)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeight * 10));
    }

    private void stopAtEnd() {
        toggleTimerTask(false);
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            showFailure(false, R.string.cloud_noMoreVideo);
        }
    }

    private void setMute(boolean mute) {
        // Unmuting asks for audio focus first.
        if (!mute) {
            getHelper().requestAudioFocus(getContext(), true);
        }
        if (videoView != null) {
            videoView.setMute(mute);
        }
    }

    private void enterLandscape() {
        landscape = true;
        setImageLayoutVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.GONE);
        verticalTitleBar.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
        playerCtrlLayout.setBackground(null);
        controlPanel.setVisibility(View.GONE);
        findView(R.id.ivBack).setVisibility(View.GONE);
        titleBarLayout.setVisibility(View.VISIBLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        videoRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The video keeps a 16:9 shape inside the screen. Example: ScreenUtils height 2000 and
        // width 1080 give 2000×1125, which is taller than 1080, so 1920×1080 with top margin 0;
        // height 1600 gives 1600×900 with margin 90.
        int width = ScreenUtils.getScreenHeight(getActivity());
        int height = width * 9 / 16;
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        if (screenWidth <= height) {
            width = screenWidth * 16 / 9;
            height = screenWidth;
        }
        int topMargin = (ScreenUtils.getScreenWidth(getActivity()) - height) / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.topMargin = topMargin;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(params);
        updateSeekBarLayout();
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams ctrlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ctrlParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.videoRelative);
        playerCtrlLayout.setLayoutParams(ctrlParams);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ctrlStateLayout.getLayoutParams();
        layoutParams.bottomMargin = ScreenUtils.dpToPxInt(56.0F, getActivity());
        ctrlStateLayout.setLayoutParams(layoutParams);
        titleBarLayout.setTranslationY(0.0F);
        buttonsLayout.setTranslationX(0.0F);
        ctrlStateLayout.setTranslationX(0.0F);
        // The bars start out shown.
        fullscreenExpanded = false;
    }

    private void loadVideoDates(int dayIndex) {
        // Runs only once videoDays is filled. The range covers the oldest day's start to the end
        // of day dayCount-1.
        if (videoDays.size() > dayCount - 1) {
            seekBar.setEnabled(false);
            long startTime = videoDays.get(0).timeStamp;
            long endTime = 86400L + videoDays.get(dayCount - 1).timeStamp;
            AppLogger.errorWithTag(TAG, " start ts: " + startTime + " end ts: " + endTime);
            AppLogger.errorWithTag(TAG, " start ds: " + dateFormat.format(toMillis(startTime)) + " end ds: "
                    + dateFormat.format(toMillis(endTime)));
            viewModel.loadQuickViewInfo(deviceUid, startTime, endTime);
        } else {
            AppLogger.warnWithTag(TAG, "size invalid, skip get cloud video dates");
        }
    }

    private void enterPortrait() {
        landscape = false;
        setImageLayoutVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        dateView.setVisibility(View.VISIBLE);
        verticalTitleBar.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.VISIBLE);
        playerCtrlLayout.setBackground(getResources().getDrawable(R.drawable.player_ctrl_bg));
        controlPanel.setVisibility(View.VISIBLE);
        titleBarLayout.setVisibility(View.GONE);
        if (!showCameraSelect && !TextUtils.isEmpty(deviceUid)) {
            findView(R.id.ivBack).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.ivBack).setVisibility(View.GONE);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight);
        params.topMargin = 0;
        params.bottomMargin = 0;
        videoRelativeLayout.setLayoutParams(params);
        RelativeLayout.LayoutParams ctrlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ctrlParams.addRule(RelativeLayout.BELOW, R.id.videoRelative);
        playerCtrlLayout.setLayoutParams(ctrlParams);
        // Restores the panel state from before the rotation.
        showControlPanel(controlPanelShown);
        updateSeekBarLayout();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ctrlStateLayout.getLayoutParams();
        layoutParams.bottomMargin = 0;
        ctrlStateLayout.setLayoutParams(layoutParams);
        ctrlStateLayout.setTranslationX(0.0F);
    }

    protected void toggleControlPanel(boolean show) {
        if (show) {
            controlPanel.setVisibility(View.VISIBLE);
        } else {
            controlPanel.setVisibility(View.GONE);
        }
        controlPanelShown = show;
    }

    protected void showControlPanel(boolean show) {
        if (show) {
            controlPanel.setVisibility(View.VISIBLE);
        } else {
            controlPanel.setVisibility(View.GONE);
        }
        controlPanelShown = show;
    }

    public void onQuickViewLoaded(QuickViewInfo info) {
        seekBar.setEnabled(true);
        if (info != null) {
            StringBuffer buffer = new StringBuffer();
            // Only the first stat's days are read.
            if (info.getStats() != null && info.getStats().size() > 0) {
                for (QuickViewDay quickViewDay : ((QuickViewStat) info.getStats().get(0)).getDays()) {
                    AppLogger.errorWithTag(TAG, " qvDay ts: " + quickViewDay);
                    AppLogger.errorWithTag(TAG, " qvDay ds: " + quickViewDay.toDateString(dateFormat));
                    for (CloudVideoDay videoDay : videoDays) {
                        long timeStamp = videoDay.timeStamp;
                        AppLogger.errorWithTag(TAG, " videoDay ts: " + timeStamp + " ds: " + dateFormat.format(toMillis(timeStamp)));
                        // China users match a day by its exact start. Others match when the
                        // quick-view start or end falls strictly inside a day. Example: a day
                        // start S and a quick-view start of S+50000 lie within S to S+86400.
                        if (userSettings.isChinaUser()) {
                            if (quickViewDay.getTs() == videoDay.timeStamp) {
                                videoDay.isHasVideo = true;
                            }
                            continue;
                        }
                        if (timeStamp < quickViewDay.getStart() && timeStamp + 86400L > quickViewDay.getStart()
                                || timeStamp < quickViewDay.getEnd() && 86400L + timeStamp > quickViewDay.getEnd()) {
                            AppLogger.errorWithTag(TAG, "has video: " + dateFormat.format(toMillis(timeStamp)));
                            videoDay.isHasVideo = true;
                            buffer.append(videoDay.timeStamp);
                            buffer.append(",");
                        }
                    }
                }
            }
            // Drops the trailing comma.
            videoTimeStamps = (buffer.length() > 0 ? buffer.deleteCharAt(buffer.length() - 1) : buffer).toString();
            dateView.setVideoDays(videoDays);
            // Setting the position re-selects the current day.
            dateView.setPosition(currentDayIndex);
        } else {
            // A null result shows the retry failure.
            setPlayerState(AV_STATUS.AV_STATUS_STOPPED);
            showFailure(true, R.string.network_connectNetworkFailed);
        }
    }

    public void showRenewCountdown(long seconds) {
        AppLogger.errorWithTag(TAG, "==startCount=" + seconds);
        // Example: 90061 s gives 1 day, 1 hour, 1 minute and 1 second. Zero parts are left out.
        int days = (int) (seconds / 86400L);
        int hours = (int) (seconds % 86400L / 3600L);
        int minutes = (int) (seconds % 3600L / 60L);
        int secs = (int) (seconds % 60L);
        StringBuilder builder = new StringBuilder(getString(R.string.renew_tip_only));
        if (days > 0) {
            builder.append(getString(R.string.renew_tip_day, days));
        }
        if (hours > 0) {
            builder.append(getString(R.string.renew_tip_hour, hours));
        }
        if (minutes > 0) {
            builder.append(getString(R.string.renew_tip_minute, minutes));
        }
        if (secs > 0) {
            builder.append(getString(R.string.renew_tip_senond, secs));
        }
        builder.append(getString(R.string.renew_tip_expire));
        expireTextView.setVisibility(View.VISIBLE);
        expireTextView.setText(builder);
    }

    public int measureListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Sum of the item heights plus the dividers between items. The speed popup is drawn this
        // far above the label.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, listView);
            itemView.measure(0, 0);
            totalHeight += itemView.getMeasuredHeight();
        }
        int listViewHeight = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        AppLogger.errorWithTag(TAG, "listViewHeight = " + listViewHeight);
        return listViewHeight;
    }

    @Override
    public void onSelectChanged(boolean isLeft, float x) {
        // The handle's pixel becomes a time on the bar. Both the x and the time are kept so that
        // updateSelectionArea can redo the mapping.
        long time = seekBar.pixelToTime(x);
        connectRetryLayout.setVisibility(View.GONE);
        if (isLeft) {
            leftSelectX = x;
            selectStartTime = time;
            dragSelectView.setLeftSelectTime(time);
        } else {
            rightSelectX = x;
            selectEndTime = time;
            dragSelectView.setRightSelectTime(time);
        }
    }

    public void handleBackPressed() {
        // In landscape, back only requests portrait. In portrait it closes a selection and
        // re-enables what the selection disabled; otherwise it does nothing.
        if (landscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (downloadMode) {
            exitSelectMode(false);
            dateView.setEnabled(true);
            fullscreenButton.setEnabled(true);
            speedText.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1001 is the pin code page. Success unlocks the view, sets firstResume so the next
        // onResume resumes playback, and loads thumbnails.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && device != null) {
                hideConnectRetry = false;
                dateView.setEnabled(true);
                findView(R.id.cloud_setting_iv).setOnClickListener(this);
                pincodeLayout.setVisibility(View.GONE);
                videoRelativeLayout.setBackground(null);
                videoRelativeLayout.setBackgroundColor(getResources().getColor(R.color.color_242424));
                firmwareVersion = device.getFirmwareVersion();
                needPinCode = false;
                firstResume = true;
                loadCloudImages();
            }
        } else if (requestCode == 4001 && resultCode == Activity.RESULT_OK) {
            toActivateButton.setVisibility(View.GONE);
            findView(R.id.cloud_hint_tv).setVisibility(View.GONE);
        } else if (requestCode == 4011 && resultCode == Activity.RESULT_OK) {
            seekTimeOverride = 0L;
            parseParams(intent);
            int dayIndex = startDayIndex;
            if (dayIndex != currentDayIndex && dayIndex >= 0) {
                skipNextLoad = true;
                dateView.setPosition(dayIndex);
            }
        } else if (requestCode == 16) {
            updateCloudLayout();
            if (cloudInfo != null && cloudInfo.hasBind() && cloudInfo.isInService()) {
                if (!firstLoad && toBindLayout.getVisibility() == View.GONE && imageList.size() <= 0) {
                    openCloudLayout.setVisibility(View.VISIBLE);
                    cloudImageLayout.setVisibility(View.GONE);
                } else {
                    openCloudLayout.setVisibility(View.GONE);
                    cloudImageLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int id = button.getId();
        // Keeps both checkboxes in step. Setting a checkbox to the value it already has fires no
        // event, so the two calls do not loop.
        if (id == R.id.cbAudio || id == R.id.cbAudioL) {
            setMute(isChecked);
            audioCheckBox.setChecked(isChecked);
            audioCheckBoxL.setChecked(isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        AppLogger.errorWithTag(TAG, "onClick id=" + view.getId());
        int id = view.getId();
        if (id == R.id.ibSnapshot || id == R.id.ibSnapshotL) {
            takeSnapshot();
            statsReporter.build(getContext()).event("CloudVideo_ctrl_click").param("attach1", ActionNames.screenshot).report();
        } else if (id == R.id.ibQuitFullscreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (id == R.id.tvConnectError) {
            // Retry restarts the whole load from startPlayback.
            seekOffset = 0;
            startPlayback();
        } else if (id == R.id.ibCloudRecord) {
            showControlPanel(false);
            dateView.setEnabled(false);
            fullscreenButton.setEnabled(false);
            speedText.setEnabled(false);
            // The record button opens a download selection; startDownload or cancel re-enables the
            // picker, fullscreen and speed controls.
            downloadSelect = true;
            enterSelectMode(true);
            statsReporter.build(getContext()).event("CloudVideo_ctrl_click").param("attach1", ActionNames.download).report();
        } else if (id == R.id.flRecordAnimContainer || id == R.id.ibCloudRecordAnim) {
            ARouter.getInstance().build("/cloud/videodownload").navigation();
        } else if (id == R.id.ibCloudDelete) {
            showDeleteDialog();
            statsReporter.build(getContext()).event("CloudVideo_ctrl_click").param("attach1", ActionNames.delete).report();
        } else if (id == R.id.ibCloudFullscreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            statsReporter.build(getContext()).event("CloudVideo").param("result", ActionNames.fullscreenClick).report();
        } else if (id == R.id.sureSelectText) {
            if (downloadSelect) {
                downloadSelectedVideos();
            } else {
                deleteSelectedVideos();
            }
        } else if (id == R.id.cancelSelectText) {
            downloadSelect = false;
            dateView.setEnabled(true);
            fullscreenButton.setEnabled(true);
            speedText.setEnabled(true);
            // Cancel puts the bar back at the opened offset before resuming.
            if (seekBar != null && videoParser != null && seekOffset > 0) {
                seekBar.setProgress(videoParser.locateSeekPoint(seekOffset, playbackSpeed).time);
            }
            exitSelectMode(false);
        } else if (id == R.id.cloud_rl || id == R.id.iot_cloud_rl) {
            CloudManager.getInstance().openPurchasePage();
            statsReporter.build(getContext()).event("cloudChannel_watching").param("new", "success").report();
        } else if (id == R.id.toActivate) {
            // Trial users go to purchase. Others go to activation when the device's cloud needs
            // it, otherwise to purchase.
            if (CloudManager.getInstance().isTrialUser()) {
                CloudManager.getInstance().openPurchasePage();
                statsReporter.build(getContext()).event("cloudChannel_watching").param("regular", "success").report();
            } else {
                needRefresh = true;
                if (device != null) {
                    DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(device.getUid());
                    if (info != null && info.shouldActive()) {
                        DeviceInfo2 activateDevice = deviceManager.findDevice(info.getDevUid());
                        CloudManager.getInstance().openNickNamePage(info.getDevUid(), activateDevice.getNickName());
                    } else {
                        CloudManager.getInstance().openPurchasePage();
                        statsReporter.build(getContext()).event("WatchCloudStorageToBuyClickCount").param("result", "success").report();
                    }
                } else {
                    CloudManager.getInstance().openPurchasePage();
                    statsReporter.build(getContext()).event("WatchCloudStorageToBuyClickCount").param("result", "success").report();
                }
            }
        } else if (id == R.id.cloud_intro_iv || id == R.id.cloud_intro_rl) {
            // The intro player is released, then shown and started on introPath.
            introVideoView.releasePlayer(true);
            introVideoView.setVisibility(View.VISIBLE);
            introVideoView.setVideoPath(introPath);
            introVideoView.start();
        } else if (id == R.id.tvVideoSpeed) {
            statsReporter.build(getContext()).event("CloudVideo").param("result", "Speed").report();
            AppLogger.errorWithTag(TAG, "tvVideoSpeed");
            int[] location = new int[2];
            speedText.getLocationOnScreen(location);
            AppLogger.errorWithTag(TAG, "onClick getPaddingLeft=" + speedText.getPaddingLeft() + " speedSelectView="
                    + speedPopupView.getMeasuredHeight() + " locations{0}=" + location[0] + " locations[1]=" + location[1]
                    + " measureListViewHeight=" + measureListViewHeight(speedListView) + " px2dip="
                    + ScreenUtils.pxToDip(measureListViewHeight(speedListView), getActivity()));
            // Shown above the label: its top is the label's y minus the list's measured height.
            speedPopup.showAtLocation(speedText, Gravity.TOP | Gravity.START, location[0], location[1] - measureListViewHeight(speedListView));
        } else if (id == R.id.select_camera_rl) {
            if (showCameraSelect) {
                int[] location = new int[2];
                selectCameraLayout.getLocationOnScreen(location);
                cameraPopup.showAsDropDown(selectCameraLayout);
            }
        } else if (id == R.id.tvAiIndexText) {
            if (needPinCode) {
                return;
            }
            statsReporter.build(getContext()).event("CloudVideo").param("result", "Thumbnail").report();
            // Opens the thumbnail index with request 4011 to get a chosen time back.
            ARouter.getInstance().build("/cloud/imageindex").withString("uid", deviceUid)
                    .withParcelableArrayList("CURRENT_DATE", videoDays)
                    .withString("cloudImageIndexVideoTimeStamp", videoTimeStamps).navigation(getActivity(), 4011);
        } else {
            // Default route group, replaced for other platforms or for non-China users.
            String group = "yihome_china";
            if (id == R.id.tvConnectErrorAction) {
                needRefresh = true;
                String yiHomeFlavor = CloudConstants.CloudConfigManager.getYiHomeFlavor();
                if (!com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getYiHomeFlavor())
                        && !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getYiHomeSecondaryFlavor())) {
                    group = CloudConstants.CloudConfigManager.getIotFlavor();
                } else if (!userSettings.isChinaUser()) {
                    group = yiHomeFlavor;
                }
                ARouter.getInstance().build("/cloud/my", group).withString("uid", deviceUid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).navigation();
            } else if (id == R.id.cloud_setting_iv) {
                statsReporter.build(getContext()).event(ActionNames.settingClick).report();
                needRefresh = true;
                String yiHomeFlavor = CloudConstants.CloudConfigManager.getYiHomeFlavor();
                if (!com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getYiHomeFlavor())
                        && !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(CloudConstants.CloudConfigManager.getYiHomeSecondaryFlavor())) {
                    group = CloudConstants.CloudConfigManager.getIotFlavor();
                } else if (!userSettings.isChinaUser()) {
                    group = yiHomeFlavor;
                }
                ARouter.getInstance().build("/cloud/my", group).withString("uid", deviceUid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).navigation();
            } else if (id == R.id.pincode_rl) {
                ARouter.getInstance().build("/system/pincodesetting")
                        .withString("uid", deviceUid).withString("pincodeType", "checkPincode")
                        .navigation(getActivity(), 1001);
            } else if (id == R.id.rlToBind) {
                Log.i("TAG", "\u70b9\u5566");
                // Outside the two listed packages, a China user, or any user on a platform other
                // than the one compared, takes this branch. Non-China users there get
                // CloudManagementActivity with request 16.
                if (!getActivity().getPackageName().equals("com.dorvania.yicamera.yilife")
                        && !getActivity().getPackageName().equals("com.yitechnology.kamihome")
                        && (userSettings.isChinaUser() || !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals("yihome"))) {
                    if (userSettings.isChinaUser()) {
                        CloudManager.getInstance().openCloudManage();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), CloudManagementActivity.class);
                        startActivityForResult(intent, 16);
                    }
                } else {
                    CloudManager.getInstance().openCloudManage();
                }
            } else if (id == R.id.rlCloudRemind) {
                if (CloudManager.getInstance().getAvailableService() == null) {
                    remindLayout.setVisibility(View.GONE);
                } else if (!getActivity().getPackageName().equals("com.dorvania.yicamera.yilife")
                        && !getActivity().getPackageName().equals("com.yitechnology.kamihome")
                        && (userSettings.isChinaUser() || !com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals("yihome"))) {
                    if (userSettings.isChinaUser()) {
                        CloudManager.getInstance().openCloudManage();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), CloudManagementActivity.class);
                        startActivity(intent);
                    }
                } else {
                    CloudManager.getInstance().openCloudManage();
                }
            } else if (id == R.id.ivBack) {
                getActivity().finish();
            } else if (id == R.id.tv_openCloud) {
                ARouter.getInstance().build("/system/camera_setting")
                        .withString("uid", device.getUid()).navigation();
            } else if (id == R.id.iv_canlendar) {
                // The calendar gets one entry per day with video; the other slots stay null.
                if (isYiHomeChina() && getFragmentManager() != null) {
                    int size = videoDays.size();
                    CalendarDay[] days = new CalendarDay[size];
                    for (int i = 0; i < size; i++) {
                        if (videoDays.get(i).isHasVideo) {
                            Date date = new Date();
                            date.setTime(toMillis(videoDays.get(i).timeStamp));
                            days[i] = CalendarDay.from(date);
                        }
                    }
                    CalendarDialog calendarDialog = new CalendarDialog(days);
                    calendarDialog.setOnDateSelectedListener(new CalendarDialog.OnDateSelectedListener() {
                        @Override
                        public void onDateSelected(long time) {
                            Date date = new Date();
                            date.setTime(time);
                            AppLogger.error("=\u65f6\u95f4 =" + new SimpleDateFormat().format(date));
                            playPauseView.setVisibility(View.INVISIBLE);
                            seekToTime(time);
                        }
                    });
                    calendarDialog.show(getFragmentManager(), "TAG");
                }
            } else if (id == R.id.iv_stop_player && isYiHomeChina()) {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        playPauseView.setImageResource(R.drawable.cl_cloud_video_pause);
                        videoView.pause();
                    } else {
                        playPauseView.setImageResource(R.drawable.cl_cloud_video_playing);
                        videoView.start();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The page (a ScrollView) shows from its top after each turn, the video first.
        getView().scrollTo(0, 0);
        // The loading dialog closes, and the network tip is rebuilt with the new layout's margins.
        dismissLoading();
        removeNetworkTip();
        showNetworkTip(networkTipType);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterLandscape();
            if (isYiHomeChina()) {
                calendarView.setVisibility(View.GONE);
            }
            loseEfficacyLayout.setVisibility(View.GONE);
            AppLogger.errorWithTag(TAG, "\u6a2a\u5c4f");
        } else {
            AppLogger.errorWithTag(TAG, "\u7ad6\u5c4f");
            enterPortrait();
            showCloudLoseEfficacy();
            if (isYiHomeChina()) {
                calendarView.setVisibility(View.VISIBLE);
            }
        }
        // Re-applies the picker position after the layout change.
        dateView.setDateViewPosition(dateView.getCurrentPosition());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Injection fills the dependency fields before the view model is fetched.
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectVideoFragment(this);
        viewModel = ViewModelProviders.of(this).get(DeviceCloudViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.cl_fragment_cloud_video, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBus();
        CloudRecordManager.getInstance().removeListener(recordListener);
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            // The players are stopped and released on a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    videoView.stopPlayback();
                    videoView.releaseSurface();
                    videoView.releasePlayer(true);
                    if (introVideoView != null) {
                        introVideoView.stopPlayback();
                        introVideoView.releaseSurface();
                        introVideoView.releasePlayer(true);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        countdownDisposable = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // After the first show or hide as a tab, onResume stops calling resumePlayback; the hidden
        // state drives pause and resume instead.
        firstResume = false;
        AppLogger.errorWithTag(TAG, " onHiddenChanged: " + hidden);
        if (hidden) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == imageListView) {
            // A thumbnail tap seeks to the image's creation time.
            seekToPosition(imageList.get(position).createTime);
        } else if (parent == speedListView) {
            speedPopup.dismiss();
            // Picking the current speed does nothing.
            if (selectedSpeedIndex == position) {
                return;
            }
            selectedSpeedIndex = position;
            speedText.setText(speedNames[position]);
            // Devices with 16x support switch only between 1 and 16, and nothing reloads here.
            if (device != null && device.supportsFeature(DeviceFeature.cloud16XSupport)) {
                if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_1X))) {
                    playbackSpeed = 1;
                } else {
                    playbackSpeed = 16;
                }
            } else if (device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) {
                int lastSpeed = playbackSpeed;
                if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_1X))) {
                    // Back to 1x, the whole day is queried again silently from the bar time.
                    playbackSpeed = 1;
                    videoView.stopPlayback();
                    updateTimeBarForSpeed(playbackSpeed, currentDayIndex, true, toSeconds(seekBarTime),
                            videoDays.get(currentDayIndex).timeStamp + 86400L);
                } else if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_2X))) {
                    playbackSpeed = 2;
                } else if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_4X))) {
                    playbackSpeed = 4;
                } else if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_8X))) {
                    playbackSpeed = 8;
                } else if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_16X))) {
                    playbackSpeed = 16;
                } else if (speedNames[selectedSpeedIndex].equals(getString(R.string.system_play_32X))) {
                    playbackSpeed = 32;
                }
                AppLogger.errorWithTag(TAG, "lastVideoSpeed=" + lastSpeed + " videoSpeed=" + playbackSpeed);
                // From 1x to a faster speed, the same silent whole-day query runs with the new
                // player factor.
                if (lastSpeed == 1 && playbackSpeed != 1) {
                    videoView.stopPlayback();
                    videoView.setClickType(2, playbackSpeed == 2 ? 2 : playbackSpeed / 4);
                    updateTimeBarForSpeed(playbackSpeed, currentDayIndex, true, toSeconds(seekBarTime),
                            videoDays.get(currentDayIndex).timeStamp + 86400L);
                }
                // Between two faster speeds the stream is kept, and the player reopens at the bar
                // time with the new factor. Example: 4x to 8x changes the factor from 1 to 2.
                if (lastSpeed != 1 && playbackSpeed != 1) {
                    videoView.stopPlayback();
                    videoView.setClickType(2, playbackSpeed == 2 ? 2 : playbackSpeed / 4);
                    long playTime = clampToSlice(seekBarTime);
                    openVideo(videoParser.computeOffsetForTime(playTime, playbackSpeed).offset);
                }
            }
        } else if (parent == cameraListView) {
            cameraPopup.dismiss();
            DeviceInfo2 selected = supportedDevices.get(position);
            if (getActivity() != null && deviceSwitchCallback != null) {
                deviceSwitchCallback.showCloudVideo(selected);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            resumePlayback();
        }
        Log.e("==", "=path=http://publicfiles.example/cloud/intro/bindvideo.mp4");
        loadAlertSwitch();
    }

    @Override
    public void onStart() {
        super.onStart();
        startDate = new Date();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopDate = new Date();
        stopDate.getTime();
        startDate.getTime();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        dateFormat.setTimeZone(TimeZone.getDefault());
        foregroundRunning = false;
        // Video area height is 16:9 of the width times 1.36, with the integer division done first.
        // Example: width 1080 gives 1080*9/16 = 607, times 1.36 = 825 px.
        videoHeight = (int) (ScreenUtils.getScreenWidth(getActivity()) * 9 / 16 * 1.36F);
        // On Android 9 and below, a message asks for storage permission when it is missing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !PermissionUtil.hasPermissions(getActivity(), storagePermissions)) {
            getHelper().showMessage(R.string.others_authority_sd);
        }
        // The screen stays on while this window is shown.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getArguments() != null) {
            deviceUid = getArguments().getString("uid");
            getArguments().getString("chooseDeviceNickname");
            needPinCode = getArguments().getBoolean("is_need_pin_code", false);
            startPlayingTime = getArguments().getLong("CLOUD_SEEK_TIME", 0L);
            showCameraSelect = getArguments().getBoolean("CLOUD_FRAGMENT_SHOW_CAMERA_SELECT", false);
            introPath = getArguments().getString("CLOUD_INTRO_PATH");
            if (!TextUtils.isEmpty(deviceUid)) {
                device = deviceManager.findDevice(deviceUid);
                deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
            }
            if (deviceCloudInfo != null) {
                dayCount = deviceCloudInfo.getMaxVideoActiveDays() + 1;
            }
            if (dayCount <= 1) {
                dayCount = 31;
            }
            if (device != null) {
                findView(R.id.share_icon_iv).setVisibility(device.isShared() ? View.VISIBLE : View.INVISIBLE);
            }
            supportedDevices.clear();
            for (DeviceInfo2 info : deviceManager.getCachedDevices()) {
                if (info.supportsFeature(DeviceFeature.cloudSupport)) {
                    supportedDevices.add(info);
                }
            }
        } else {
            dayCount = 31;
        }
        findView(R.id.select_camera_iv).setVisibility(showCameraSelect ? View.VISIBLE : View.GONE);
        TextView cameraNameText = (TextView) findView(R.id.camera_name_tv);
        String cameraName;
        if (!TextUtils.isEmpty(deviceUid) && device != null) {
            cameraName = device.getNickName();
        } else {
            cameraName = getString(R.string.system_noDevice);
        }
        cameraNameText.setText(cameraName);
        cloudHintView = findView(R.id.cloud_hint_tv);
        remindLayout = findView(R.id.rlCloudRemind);
        openCloudLayout = (RelativeLayout) findView(R.id.openCloudLayout);
        remindLayout.setOnClickListener(this);
        if (isYiHomeChina()) {
            calendarView = (ImageView) findView(R.id.iv_canlendar);
            calendarView.setVisibility(View.VISIBLE);
            calendarView.setOnClickListener(this);
            playPauseView = (ImageView) findView(R.id.iv_stop_player);
            playPauseView.setOnClickListener(this);
        }
        closeLayout = (FrameLayout) findView(R.id.fl_close);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudManager.getInstance().setTrialFlag(true);
            }
        });
        // Thumbnails older than dayCount days are pruned first.
        CloudImageDbManager.getInstance().retireOutOfDate(deviceUid, dayCount);
        // Order matters: observers and views come first, then the day list, then the bar and the
        // picker, whose starting index needs videoDays.
        observeViewModel();
        initViews();
        initVideoDays();
        initSeekBar(view);
        initDateView();
        initSeekTip();
        setControlsEnabled(false);
        checkNetwork();
        recordListener = new RecordStateListener();
        CloudRecordManager.getInstance().addListener(recordListener);
        seekTimeOverride = 0L;
        if (getArguments() != null) {
            checkPinCode(deviceUid);
        }
        registerBus();
        // These two views are bound here, at the end, so showCloudLoseEfficacy must run after this
        // point.
        expireTextView = (TextView) findView(R.id.tv_cloud_lose_efficacy_btn);
        loseEfficacyLayout = (FrameLayout) findView(R.id.fl_cloud_lose_efficacy);
        loseEfficacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CloudManager.getInstance().getNearlySevenDayBeanData().isOverdue()) {
                    statsReporter.build(getContext()).event("cloudChannel_expire").param("Tip3", "success").report();
                } else {
                    statsReporter.build(getContext()).event("cloudChannel_renewPagee").param("Tip3", "success").report();
                }
                NearlysevendayBean sevenDayBean = CloudManager.getInstance().getNearlySevenDayBeanData();
                CloudManager.getInstance().openRenewPage(sevenDayBean.getOrderCode(), String.valueOf(sevenDayBean.getSkuId()));
            }
        });
        findView(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loseEfficacyLayout.setVisibility(View.GONE);
                CloudManager.getInstance().setTrialFlag(true);
            }
        });
        showCloudLoseEfficacy();
    }

    protected void setDeviceSwitchCallback(DeviceSwitchCallback listener) {
        deviceSwitchCallback = listener;
    }

    protected void loadCloudImages() {
        // Loads the current day's thumbnails. A day without video leaves the list empty and,
        // without bound in-service cloud, shows the activation panel.
        if (device != null && currentDayIndex < videoDays.size()) {
            long timeStamp = videoDays.get(currentDayIndex).timeStamp;
            cloudImageManager.getCloudImagesForDay(videoDays, deviceUid, firmwareVersion, timeStamp, new LoadCallback<List<CloudImageInfo>>() {
                @Override
                public void onSuccess(List<CloudImageInfo> list) {
                    imageList.clear();
                    if (videoDays.get(currentDayIndex).isHasVideo) {
                        imageList.addAll(list);
                        cloudImageLayout.setVisibility(View.VISIBLE);
                        activateProgressPanel.setVisibility(View.GONE);
                    } else if (deviceCloudInfo == null || !deviceCloudInfo.isInService() || !deviceCloudInfo.hasBind()) {
                        cloudImageLayout.setVisibility(View.GONE);
                        activateProgressPanel.setVisibility(View.VISIBLE);
                        updateCloudLayout();
                    }
                    if (cloudImageLayout.getVisibility() == View.VISIBLE || remindLayout.getVisibility() == View.VISIBLE) {
                        openCloudLayout.setVisibility(View.GONE);
                    }
                    imageAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    imageList.clear();
                    imageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private long toMillis(long seconds) {
        return seconds * 1000L;
    }

    /**
     * The host's current device, and the switch to another device's cloud video.
     */
    public interface DeviceSwitchCallback {
        DeviceInfo2 getCurrentDevice();

        void onDeviceSelected(DeviceInfo2 device);

        void showCloudVideo(DeviceInfo2 device);
    }

    /**
     * Row holder shared by both adapters; speed rows leave imageView unset.
     */
    private final class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    /**
     * Rows of supportedDevices: the current device's nickname is highlighted, and shared devices
     * show an icon.
     */
    private final class CameraAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CameraAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return supportedDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return supportedDevices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceInfo2 item = supportedDevices.get(position);
            String nickname = item.getNickName();
            ViewHolder holder;
            View itemView;
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = inflater.inflate(R.layout.cl_cloud_device_select_item, null);
                holder.textView = itemView.findViewById(R.id.tvItemSpeed);
                holder.imageView = itemView.findViewById(R.id.ivItemSpeed);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }
            holder.textView.setText(nickname);
            if (device != null && device.getUid().equals(item.getUid())) {
                holder.textView.setTextColor(Color.parseColor("#FF00BAAD"));
            } else {
                holder.textView.setTextColor(Color.parseColor("#FFFFFFFF"));
            }
            holder.imageView.setVisibility(supportedDevices.get(position).isShared() ? View.VISIBLE : View.GONE);
            return itemView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rows of speedNames, with selectedSpeedIndex highlighted.
     */
    private final class SpeedAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SpeedAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return speedNames.length;
        }

        @Override
        public Object getItem(int position) {
            return speedNames[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String speedName = speedNames[position];
            ViewHolder holder;
            View itemView;
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = inflater.inflate(R.layout.cl_video_speed_item, null);
                holder.textView = itemView.findViewById(R.id.tvItemSpeed);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }
            holder.textView.setText(speedName);
            if (selectedSpeedIndex == position) {
                holder.textView.setTextColor(getResources().getColor(R.color.color_23CA7A));
            } else {
                holder.textView.setTextColor(getResources().getColor(R.color.white));
            }
            return itemView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Any end of a recording, whether cancelled, completed or failed, posts 1001 so that the
     * animation stops on the handler's thread.
     */
    private final class RecordStateListener implements CloudRecordManager.RecordListener {
        @Override
        public void onCancelled() {
            handler.sendEmptyMessage(1001);
        }

        @Override
        public void onComplete() {
            handler.sendEmptyMessage(1001);
        }

        @Override
        public void onError(int code) {
            handler.sendEmptyMessage(1001);
        }

        @Override
        public void onSize(int size) {
        }

        @Override
        public void onStart(String videoUrl, String filePath) {
        }

        @Override
        public void onInfo(int info) {
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    /**
     * Holds the day chosen for deletion and routes the two choices: the whole day to
     * deleteDayVideos, a period to startDeleteSelection.
     */
    private final class DeleteOptionListener {
        private final boolean isToday;
        private final String confirmMessage;
        private final CloudVideoDay day;

        DeleteOptionListener(boolean isToday, String confirmMessage, CloudVideoDay day) {
            this.isToday = isToday;
            this.confirmMessage = confirmMessage;
            this.day = day;
        }

        public boolean isToday() {
            return isToday;
        }

        public String getConfirmMessage() {
            return confirmMessage;
        }

        public void onDeleteDay() {
            deleteDayVideos(day);
        }

        public void onDeletePeriod() {
            startDeleteSelection();
        }
    }

    /**
     * Deferred seek posted by seekToPosition.
     */
    private class SeekRunnable implements Runnable {
        private long seekTime;

        public SeekRunnable setSeekTime(long seekTime) {
            this.seekTime = seekTime;
            // playingDeviceTime is set at once, so a slice query started by run opens at this
            // time.
            playingDeviceTime = seekTime;
            return this;
        }

        @Override
        public void run() {
            if (!seeking && videoParser != null && videoUrl != null) {
                // The target is clamped to a recorded range, then compared with the slice the
                // stream started in.
                long targetTime = clampToSlice(seekTime);
                CloudVideoParser.SeekResult target = videoParser.computeOffsetForTime(targetTime, playbackSpeed);
                long beforeSeekDeviceTime = videoParser.locateSeekPoint(seekOffset, playbackSpeed).time;
                boolean sameSlice = isInSamePlaySlice(target.time, beforeSeekDeviceTime);
                AppLogger.errorWithTag(TAG, "SeekRunnable beforeSeekDeviceTime: "
                        + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(beforeSeekDeviceTime))
                        + " playerTime: " + target.offset);
                if (seekBar != null) {
                    seekBar.setProgress(targetTime);
                }
                // Another slice: the player stops and that slice is queried. Speeds above 1 ask up
                // to the end of the day's video.
                if (!sameSlice) {
                    videoView.stopPlayback();
                    TimeSlice timeSlice = getSliceByTime(target.time);
                    seekOffset = 0;
                    AppLogger.errorWithTag(TAG, "SeekRunnable getCloudVideoInfo");
                    if (playbackSpeed == 1) {
                        queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(timeSlice.start), toSeconds(timeSlice.end));
                    } else {
                        queryCloudVideo(playbackSpeed, currentDayIndex, toSeconds(timeSlice.start), toSeconds(sliceEndDeviceTime));
                    }
                } else {
                    // Same slice: the current URL reopens at the target offset.
                    seekOffset = target.offset;
                    openVideo(target.offset);
                }
            }
        }
    }

    /**
     * Player states; setPlayerState uses them to show the buffering overlay and to enable the
     * controls.
     */
    private enum AV_STATUS {
        AV_STATUS_PLAYING,
        AV_STATUS_STOPPED,
        AV_STATUS_BUFFERING
    }

    /**
     * Start and end in device ms; both 0 means no slice was found.
     */
    private class TimeSlice {
        public long start = 0L;
        public long end = 0L;

        public TimeSlice() {
        }
    }
}
