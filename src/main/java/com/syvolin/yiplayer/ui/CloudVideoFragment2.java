/*
 * Plays one camera's cloud recordings for a chosen day inside a multi-player screen, with a date
 * picker, an event seek bar and retry or purchase prompts. onViewCreated builds the day list and
 * views, and the first resume or an unhide calls onBecomeVisible, which runs startPlayback.
 * startPlayback either requests the per-day overview, whose reply marks the days that have video,
 * or runs queryCloudVideo for the whole current day. That day reply supplies events, a parser and
 * the url, and usually leads to a narrower query for one slice between parser markers; the slice
 * reply then calls playVideo at a player offset. A one-second timer task moves the seek bar and
 * jumps to the next slice near its end, and seeks pass through a SeekRunnable posted after one
 * second. The shared state that ties these steps together is parser, videoUrl, currentDateIndex,
 * currentSliceIndex, playedPosition, pendingSeekTime and startPlayingDeviceTime.
 */
package com.syvolin.yiplayer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.glide.ImageLoader;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.cloud.newCloud.activity.CloudManagementActivity;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean;
import com.syvolin.cloud.newCloud.bean.QuickViewDay;
import com.syvolin.cloud.newCloud.bean.QuickViewInfo;
import com.syvolin.cloud.newCloud.bean.QuickViewStat;
import com.syvolin.cloud.newCloud.CloudEnvironment;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudViewModel;
import com.syvolin.cloud.newCloud.download.CloudImageDbManager;
import com.syvolin.cloud.newCloud.download.CloudImageManager;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.download.CloudRecordManager;
import com.syvolin.cloud.newCloud.media.CloudVideoView;
import com.syvolin.cloud.newCloud.util.CloudVideoParser;
import com.syvolin.cloud.widget.DragSelectionAreaView;
import com.syvolin.cloud.widget.LoadingOverlay;
import com.syvolin.cloud.widget.ScrollDateView;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.PlayerHolder;
import com.syvolin.yiplayer.view.CameraHistorySeekBar2;
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel;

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

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class CloudVideoFragment2 extends BaseUiFragment implements DragSelectionAreaView.DragSelectListener, View.OnClickListener {

    private static final String TAG = "CloudVideoFragment2";
    private CloudVideoView videoView;
    /**
     * Set from the "uid" argument. When it is empty, no seek listener is attached, no loading
     * overlay is built, the no-device message is shown and playback never starts.
     */
    protected String deviceUid;
    private RelativeLayout videoContainer;
    /**
     * Sent with every video query. It is set from the device's getFirmwareVersion value in
     * checkDeviceFreeze and restoreFromCover.
     */
    protected String pinCode = "";
    protected DeviceInfo2 device;
    /**
     * Number of days offered. It is one more than the cached cloud info's active days and falls
     * back to 31 when that gives 1 or less or when no arguments exist. E.g. 7 active days gives 8
     * entries.
     */
    protected int maxVideoDays;
    private ScrollDateView dateView;
    private View noNetworkView;
    private LoadingOverlay loadingHelper;
    private LinearLayout videoCtrlLayout;
    private CameraHistorySeekBar2 seekBar;
    /**
     * Snapshot from CloudManager taken in onViewCreated and onBecomeVisible. It decides whether
     * the purchase hint is shown and which text and action the hint and the activate button use.
     */
    private DeviceCloudInfo cachedCloudInfo;
    private Date startDate;
    private Date stopDate;
    private LinearLayout retryLayout;
    private TextView connectErrorText;
    private TextView connectErrorAction;
    private ImageView fullscreenButton;
    private ImageView backToPlayButton;
    /**
     * Static, so every instance shares it. The activate button sets it so that the next
     * onBecomeVisible reloads the device cloud info after a purchase page.
     */
    private static boolean pendingCloudRefresh;
    private LinearLayout toActivateLayout;
    private TextView toActivateButton;
    private TextView cloudHintText;
    UserSettings regionInfo;
    DeviceManager deviceManager;
    private ImageView coverImage;
    private CloudVideoParser parser;
    private DeviceCloudViewModel cloudViewModel;
    /**
     * Index into videoDays of the day on screen. Video replies that carry a different date_index
     * are dropped in onCloudVideoInfo.
     */
    protected int currentDateIndex;
    /**
     * Device time in ms of the last requested seek or start point. A slice reply that has no
     * pending or launch time plays from here after alignment.
     */
    private long lastSeekTime;
    private RelativeLayout pinCodeLayout;
    private LinearLayout cloudExperienceLayout;
    private TextView cloudExperienceText;
    private LinearLayout cloudExperienceLayout2;
    private TextView cloudExperienceText2;
    MultiPlayerViewModel activityViewModel;
    public boolean isFullscreen;
    DeviceBuilder analytics;
    /**
     * Set to 1 by checkNetwork on a mobile network, and reset to 0 when the tip is closed or times
     * out.
     */
    private int networkTipState;
    /**
     * The timer and its task are created together by toggleRefreshTimer(true) and both cancelled
     * and nulled by toggleRefreshTimer(false). A cancelled java.util.Timer cannot take new tasks,
     * so each enable builds fresh ones.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * While true, the pin-code cover stays up and onBecomeVisible does not start playback. It also
     * keeps startPlayingDeviceTime from being cleared so the launch time survives until unlock.
     */
    private boolean needPinCode;
    /**
     * True while the user drags the seek bar. The refresh task and SeekRunnable both return early
     * meanwhile.
     */
    private boolean isSeeking;
    /**
     * Set when the refresh task moves to the next slice, so buffering during the switch does not
     * raise the loading overlay. It is cleared at the first rendered frame.
     */
    private boolean isSwitchingSlice;
    /**
     * When set from outside, drag, settle and drag-tip callbacks are all ignored.
     */
    public boolean isSeekDisabled;
    /**
     * When true, render start and buffering end skip slice tracking, completion restarts playback,
     * the date picker is ignored and the overlay may show on days without video.
     */
    private boolean isPreview = false;
    /**
     * Latest cloud info from the view model or CloudManager. It chooses the no-video message in
     * queryNoVideoState and in the getCloudInfo observer.
     */
    private DeviceCloudInfo cloudInfo;
    /**
     * 刚点开云视频页面时要播放的日期位置
     */
    private int pendingDateIndex = -1;
    // 云视频播放速度，1为正常速度，2为2倍加速，4为4倍加速
    private int playSpeed = 1;
    //判断fragment是否前台运行
    private boolean isForeground = false;
    private ImageView seekLeftIcon;
    private ImageView seekRightIcon;
    /**
     * Floating tip shown while dragging. It holds the target clock time and two arrow images that
     * mark the drag direction.
     */
    private LinearLayout seekTipLayout;
    private TextView seekTipText;
    /**
     * This player's position in the multi-player layout, read from intent_key_cloud_layout_id. It
     * is compared with the tab and selected indices published by the activity view model.
     */
    private int layoutId;
    // 当前正在播放的片段下标
    private int currentSliceIndex;
    /**
     * Event marks for the current day, taken from the full-day reply. While it is empty, a failure
     * leaves the seek bar disabled.
     */
    private ArrayList<SeekBarEvent> events = new ArrayList<>();
    /**
     * When built by initVideoDays, it holds one entry per day, oldest first. Each timeStamp is
     * that day's midnight in seconds and the last entry is today.
     */
    protected ArrayList<CloudVideoDay> videoDays = new ArrayList<>();

    /**
     * Player states that setAvStatus maps onto the loading overlay.
     */
    private enum AV_STATUS {
        AV_STATUS_PLAYING,
        AV_STATUS_STOPPED,
        AV_STATUS_BUFFERING
    }


    /**
     * Tells whether two device times fall between the same pair of adjacent parser markers, so a
     * seek can stay inside the loaded stream. Both before the first marker, or both at or after
     * the last, also count as the same slice. E.g. markers at 10:00 and 11:00: 10:15 and 10:50
     * match, but 10:50 and 11:05 do not. No parser or no markers gives false.
     */
    private boolean isInSameSlice(long curTime, long target) {
        if (parser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = parser.getMarkers();
            if (markers == null || markers.size() <= 0) return false;
            if (curTime < markers.get(0).time && target < markers.get(0).time) {
                return true;
            }

            if ((curTime >= markers.get(markers.size() - 1).time) && (target >= (markers.get(markers.size() - 1).time))) {
                return true;
            }

            for (int i = 0; i < markers.size() - 1; i++) {
                if (curTime >= markers.get(i).time && curTime < markers.get(i + 1).time
                        && target >= markers.get(i).time && target < markers.get(i + 1).time) {
                    return true;
                }
            }

        } else {
            AppLogger.errorWithTag(TAG, "isInSamePlaySlice -> mCloudVideoParser is null");
        }
        return false;
    }

    /**
     * Start and end device times in ms. Both stay 0 when no slice is found, and callers test for
     * that with startTime > 0.
     */
    private class SliceRange {
        public long startTime = 0;
        public long endTime = 0;
    }

    // 获取指定时间的时间段,curTime是云视频设备时间
    private SliceRange findSliceAt(long curTime) {
        SliceRange ret = new SliceRange();
        if (parser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = parser.getMarkers();
            if (markers == null || markers.size() <= 0) return ret;
            //若大于最后一个事件的开始时间，则默认视频片段是从最后一个事件开始时间到24:00
            if (curTime >= markers.get(markers.size() - 1).time) {
                ret.startTime = markers.get(markers.size() - 1).time;
                // The tail slice ends at the current day's midnight plus 86400 s, converted to ms.
                // E.g. a timeStamp of 1000 gives an end of 87400000.
                ret.endTime = toMillis(videoDays.get(currentDateIndex).timeStamp + 24 * 60 * 60);
                currentSliceIndex = markers.size() - 1;
                return ret;
            }
            // A time before the first marker matches no pair, so the range stays zero and
            // currentSliceIndex keeps its old value.
            for (int i = 0; i < markers.size() - 1; i++) {
                if (curTime >= markers.get(i).time && curTime < markers.get(i + 1).time) {
                    ret.startTime = markers.get(i).time;
                    ret.endTime = markers.get(i + 1).time;
                    currentSliceIndex = i;
                    break;
                }
            }
        }
        return ret;
    }

    // 获取包含指定时间的片段
    private SliceRange getSliceForDeviceTime(long curTime) {
        SliceRange ret = new SliceRange();
        AppLogger.errorWithTag(TAG, "getPlayCurEndSlice lDeviceTime:" + curTime);
        if (parser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = parser.getMarkers();
            if (markers == null || markers.size() <= 0) return ret;
            for (int i = 0; i < markers.size() - 1; i++) {
                if (curTime >= markers.get(i).time && curTime < markers.get(i + 1).time) {
                    ret.startTime = markers.get(i).time;
                    ret.endTime = markers.get(i + 1).time;
                    currentSliceIndex = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Maps a slice index to its range without touching currentSliceIndex. The last index, or any
     * index beyond it, runs from the last marker to the end of the current day. A negative index
     * returns zeros.
     */
    private SliceRange getSliceByIndex(int index) {
        SliceRange ret = new SliceRange();
        AppLogger.errorWithTag(TAG, "getPlaySlice index:" + index);
        if (parser != null && index >= 0) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> markers = parser.getMarkers();
            if (markers == null || markers.size() <= 0) return ret;
            if (index >= markers.size() - 1) {
                ret.startTime = markers.get(markers.size() - 1).time;
                ret.endTime = toMillis(videoDays.get(currentDateIndex).timeStamp + 24 * 60 * 60);
            } else {
                ret.startTime = markers.get(index).time;
                ret.endTime = markers.get(index + 1).time;
            }
        }
        return ret;
    }

    /**
     * Main-thread handler that runs the timeout, reconnect, seek and tip-removal runnables. All of
     * its pending work is dropped in onDestroy.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                dismissLoading();
            }
        }
    };
    /**
     * Used only to format log output. onViewCreated sets its time zone to the default.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Bounds in seconds of the last query. onCloudVideoInfo uses their span to tell a full-day
     * reply from a slice reply.
     */
    private long rangeStart = 0;
    private long rangeEnd = 0;
    /**
     * Posted 30 s after playVideo starts, and removed at the first rendered frame, on error and in
     * showFailure. If it still fires while the media is open, the start is treated as a network
     * failure.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView == null) return;
            if (videoView.isMediaOpened()) {
                setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
                showFailure(true, R.string.network_connectNetworkFailed);
            }
        }
    };

    /**
     * Deferred seek posted by seekToTime. Reusing one instance lets removeCallbacks cancel a
     * pending seek when a newer one arrives within the second.
     */
    private class SeekRunnable implements Runnable {
        private long seekTime;

        /**
         * Also copies the target into lastSeekTime, so a slice reply that follows starts from it.
         */
        public SeekRunnable setSeekTarget(long time) {
            seekTime = time;
            lastSeekTime = seekTime;
            return this;
        }

        @Override
        public void run() {
            // The seek is skipped while the user is still dragging, or before any parser exists.
            // onProgressChanged posts it again once dragging ends.
            if (isSeeking || parser == null) {
                return;
            }
            // The target is first snapped into a playable range.
            long newDeviceTime = alignToSlice(seekTime);
            AppLogger.errorWithTag("mHandler.postDelaye", "--------------------------------------- mSeekTime = " + seekTime);
            AppLogger.errorWithTag("mHandler.postDelaye", "--------------------------------------- newDeviceTime = " + newDeviceTime);
            // The result carries both the aligned device time (time) and the player offset for it
            // (offset).
            CloudVideoParser.SeekResult ret = parser.computeOffsetForTime(newDeviceTime, playSpeed);
            // playedPosition 是播放器时间
            long deviceTime = parser.locateSeekPoint(playedPosition, playSpeed).time;

            // Without a stream the target slice is always loaded anew.
            boolean isSameSlice = videoUrl != null && isInSameSlice(ret.time, deviceTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            AppLogger.errorWithTag(TAG, "SeekRunnable beforeSeekDeviceTime: " +
                    dateFormat.format(new Date(deviceTime)) + " playerTime: " + ret.offset);
            if (seekBar != null) {
                seekBar.setProgress(newDeviceTime);
            }
            AppLogger.errorWithTag("mHandler.postDelaye", "--------------------------------------- isSameSlice = " + isSameSlice);
            if (!isSameSlice) {
                // A target outside the loaded stream stops playback and requests the slice that
                // holds it. The reply then plays from lastSeekTime, because seekToTime cleared
                // startPlayingDeviceTime.
                videoView.stopPlayback();
                SliceRange range = findSliceAt(ret.time);
                //重新加载之后从头播放
                playedPosition = 0;
                AppLogger.errorWithTag(TAG, "SeekRunnable getCloudVideoInfo");
                // At normal speed the request ends at the next marker. At higher speeds it runs to
                // sliceEndTime, the day's recorded end scaled by speed.
                if (playSpeed == 1) {
                    queryCloudVideo(playSpeed, currentDateIndex, toSeconds(range.startTime),
                            toSeconds(range.endTime));
                } else {
                    queryCloudVideo(playSpeed, currentDateIndex, toSeconds(range.startTime), toSeconds(sliceEndTime));
                }
            } else {
                // Inside the same stream only the player offset changes.
                playedPosition = ret.offset;
                playVideo(ret.offset);
            }
        }
    }

    private SeekRunnable seekRunnable = new SeekRunnable();
    // 云视频播放源
    private String videoUrl;
    // seekBar中上次拖动的位置
    private long lastSeekPosition = -1;
    /**
     * Device time in ms where the day's last recorded segment ends, with the duration multiplied
     * by playSpeed. E.g. a segment starting at T and lasting 60000 ms at speed 2 gives T + 120000.
     * Playing past it shows the no-more-video message.
     */
    private long sliceEndTime;

    private CameraHistorySeekBar2.ScaleStatsListener seekScaleListener = new CameraHistorySeekBar2.ScaleStatsListener() {
        @Override
        public void onScaleAction(int scaleType) {

        }
    };

    /**
     * Links the seek bar to playback. Starting a drag stops the refresh timer and the player, a
     * settled position goes to seekToTime, and user moves update the direction tip.
     */
    private CameraHistorySeekBar2.OnProgressChangeListener seekBarListener = new CameraHistorySeekBar2.OnProgressChangeListener() {

        @Override
        public void onDraggingChanged(boolean pause) {
            if (!isSeekDisabled) {
                isSeeking = pause;
                // playedPosition goes back to 0, so SeekRunnable compares the target against the
                // start of the loaded stream.
                playedPosition = 0;
                if (pause) {
                    toggleRefreshTimer(false);
                    setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
                    // The retry screen is hidden so it does not cover the bar while the user picks
                    // a new time.
                    retryLayout.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onTouchDisabled() {

        }

        @Override
        public void onProgressSettled(long progress) {
            AppLogger.errorWithTag(TAG, "onProgressChanged time=" + progress);
            if (!isSeekDisabled) {
                seekToTime(progress);
            }
        }

        @Override
        public void onProgressChanged(long progress, boolean isUser) {
            if (isUser) {
                if (!isSeekDisabled) {
                    String seekTime = DateUtils2.formatClockTimeWithSeconds(progress);

                    // The tip shows only from the second user move, because the first only records
                    // the starting point. Unchanged progress leaves the arrows as they were; e.g.
                    // moving from 10:00:00 to 09:59:30 lights the left-pointing pair.
                    if (lastSeekPosition != -1) {
                        seekTipLayout.setVisibility(View.VISIBLE);
                        seekTipText.setText(seekTime);
                        if (progress - lastSeekPosition < 0) {
                            seekLeftIcon.setImageResource(R.drawable.ic_hf_zuo_nor);
                            seekRightIcon.setImageResource(R.drawable.ic_hf_you_pre);
                        } else if (progress - lastSeekPosition > 0) {
                            seekLeftIcon.setImageResource(R.drawable.ic_hf_zuo_pre);
                            seekRightIcon.setImageResource(R.drawable.ic_hf_you_nor);
                        }
                    }
                    lastSeekPosition = progress;
                }
            }
        }
    };
    /**
     * Player offset in ms at which the current stream started or was last positioned, with 0
     * meaning its start. It maps back to device time, and the refresh task ignores positions
     * before it.
     */
    private int playedPosition;
    /**
     * Cloud playback is kept muted: prepare, first frame, audio start and buffering end all mute
     * again.
     */
    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            setMute(true);
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        }
    };
    /**
     * isRetryable, set by showFailure and cleared at buffering end, picks between the retry screen
     * and a short toast.
     */
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            setAvStatus(AV_STATUS.AV_STATUS_STOPPED);

            if (isRetryable) {
                showFailure(true, R.string.network_connectNetworkFailed);
            } else {
                getHelper().showToast(R.string.cloud_playFailed);
            }
            return true;
        }
    };

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                AntsLog.d(TAG, "OnInfoListener : arg1 = " + what);
                switch (what) {
                    // First frame: cancels the timeout and, outside preview, works out which slice
                    // the current position belongs to before starting the one-second refresh
                    // timer.
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                        handler.removeCallbacks(timeoutRunnable);
                        setAvStatus(AV_STATUS.AV_STATUS_PLAYING);
                        if (isPreview == false) {
                            int curTime = videoView.getCurrentPosition();
                            CloudVideoParser.SeekResult ret = parser.locateSeekPoint(curTime, playSpeed);
                            findSliceAt(ret.time);
                            toggleRefreshTimer(true);
                        }
                        setMute(true);
                        // The slice switch begun by the refresh task ends here, so later buffering
                        // shows the overlay again.
                        isSwitchingSlice = false;
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_BUFFERING_START:");
                        // Buffering pauses the refresh timer until BUFFERING_END starts it again.
                        toggleRefreshTimer(false);
                        if (!isSwitchingSlice) {
                            setAvStatus(AV_STATUS.AV_STATUS_BUFFERING);
                        }
                        break;
                    case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                        setMute(true);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        int curTime = videoView.getCurrentPosition();
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_BUFFERING_END:" +
                                (videoView.getCurrentPosition() - playedPosition) +
                                " CurrentPosition=" + videoView.getCurrentPosition());
                        // Cleared so that a later player error shows a toast instead of the retry
                        // screen.
                        isRetryable = false;
                        setAvStatus(AV_STATUS.AV_STATUS_PLAYING);
                        if (!isPreview) {
                            AppLogger.errorWithTag(TAG, "MEDIA_INFO_BUFFERING_END: getCurrentPosition=" +videoView.getCurrentPosition());
                            CloudVideoParser.SeekResult ret = parser.locateSeekPoint(curTime, playSpeed);
                            findSliceAt(ret.time);
                        }
                        toggleRefreshTimer(true);
                        setMute(true);
                        break;
                    }
                    case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                        break;

                    case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                        AppLogger.errorWithTag(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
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
        public void onSeekComplete(IMediaPlayer mp) {
            AppLogger.errorWithTag(TAG, "onSeekComplete CurrentPosition=" + videoView.getCurrentPosition());
        }
    };

    /**
     * Completion within 10 s of the duration counts as a real end, while an earlier stop is
     * treated as a dropped connection. E.g. duration 600000 ms and position 595000 ms: 605000 ≥
     * 600000, so the end-of-video path runs.
     */
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            toggleRefreshTimer(false);
            long mCurrentPosition = mp.getCurrentPosition();
            long mDuration = mp.getDuration();
            AppLogger.errorWithTag(TAG, "onCompletion mCurrentPosition=" + mCurrentPosition + " mDuration=" + mDuration);
            if (mCurrentPosition + 10 * 1000 >= mDuration) {
                if (isPreview) {
                    retryPlayback();
                } else {
                    showFailure(false, R.string.cloud_noMoreVideo);
                }
            } else {
                showFailure(true, R.string.network_connectNetworkFailed);
            }
        }
    };
    /**
     * A tap on the video or its container toggles the shared menu through the activity view model.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activityViewModel.toggleMenu();
        }
    };

    /**
     * 查询指定时间范围内的云录像
     */
    private void queryCloudVideo(int speed, int dateIndex, long start, long end) {
        AppLogger.errorWithTag(TAG, "getCloudVideoInfo dateIndex: " + dateIndex + " speed=" + speed);
        AppLogger.errorWithTag(TAG, " startTime ts: " + start + " endTime ts: " + end +
                " startTime ds: " + dateFormat.format(toMillis(start)) +
                " endTime ds: " + dateFormat.format(toMillis(end)));

        // Any speed above 1 becomes 2 or 4: 2 when the device lacks speed adjustment or supports
        // 2x, else 4. Only the sent value changes, and playSpeed keeps its value.
        if (speed > 1) {
            if (device != null && device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) {
                if (device.supportsFeature(DeviceFeature.Speed2XSupport)) {
                    speed = 2;
                } else {
                    speed = 4;
                }
            } else {
                speed = 2;
            }
        }
        seekBar.setEnabled(false);
        if (!isSwitchingSlice) {
            setAvStatus(AV_STATUS.AV_STATUS_BUFFERING);
        }
        // A span under 86400 s is flagged as a single slice. E.g. 3600 s between two markers gives
        // true, and a full day gives false.
        boolean isOneDay = (Math.abs(end - start) < 86400);
        toggleRefreshTimer(false);
        rangeStart = start;
        rangeEnd = end;
        // Without a device nothing is requested and the seek bar stays disabled.
        if (device != null) {
            cloudViewModel.loadCloudVideoInfo(speed, deviceUid, dateIndex, start, end, isOneDay, pinCode,
                    device.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust));
        }
    }

    /**
     * 查询所有日期的云录像概况
     *
     * @param time
     */
    private void requestDayVideos(int time) {
        seekBar.setEnabled(false);
        long start = videoDays.get(0).timeStamp;
        long end = videoDays.get(maxVideoDays - 1).timeStamp + 86400L;

        AppLogger.errorWithTag(TAG, " start ts: " + start + " end ts: " + end);
        AppLogger.errorWithTag(TAG, " start ds: " + dateFormat.format(toMillis(start)) +
                " end ds: " + dateFormat.format(toMillis(end)));

        cloudViewModel.loadQuickViewInfo(deviceUid, start, end);
    }

    /**
     * Drag-selection callback. It converts the x position to a time on the seek bar and hides the
     * retry screen.
     */
    @Override
    public void onSelectChanged(boolean operate, float position) {
        seekBar.xToTime(position);
        retryLayout.setVisibility(View.GONE);
    }


    /**
     * @param time 云视频设备本地时间
     */
    private void seekToTime(long time) {
        notifyDeviceState(false);

        seekTipLayout.setVisibility(View.INVISIBLE);
        setAvStatus(AV_STATUS.AV_STATUS_BUFFERING);
        handler.removeCallbacks(seekRunnable);
        handler.postDelayed(seekRunnable.setSeekTarget(time), 1 * 1000);
        playedPosition = 0;
        startPlayingDeviceTime = 0;
    }

    private void onPlaySpeedChanged(int speed) {
    }


    /**
     * Seconds to milliseconds; e.g. 86400 becomes 86400000.
     */
    private long toMillis(long second) {
        return second * 1000;
    }

    /**
     * Integer division drops the remainder; e.g. 1999 ms gives 1 s.
     */
    private long toSeconds(long msecond) {
        return msecond / 1000;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void notifyDeviceState(boolean isPlaying) {
        if (device != null) {
            device.hasSdCard();
        }
    }

    /**
     * 设置静音
     */
    private void setMute(boolean isMute) {
        if (!isMute) {
            getHelper().requestAudioFocus(getContext(), true);
        }
        if (videoView != null) {
            videoView.setMute(isMute);
        }
    }

    private void setAvStatus(AV_STATUS status) {
        AntsLog.d(TAG, "onAVControllerStatus : status = " + status);
        switch (status) {
            case AV_STATUS_BUFFERING:
                // The overlay appears only when the current day has video or in preview, and never
                // while the pin-code cover is up.
                if ((videoDays != null && videoDays.get(currentDateIndex).isHasVideo || isPreview) && !isCoverShown) {
                    loadingHelper.show();
                }
                notifyDeviceState(false);
                break;
            case AV_STATUS_PLAYING:
                loadingHelper.hide();
                notifyDeviceState(true);
                break;
            case AV_STATUS_STOPPED:
                loadingHelper.hide();
                notifyDeviceState(false);
                break;
            default:
                break;
        }
    }

    /**
     * True when the last failure offered a retry. The error listener reads it to choose the retry
     * screen over a toast.
     */
    private boolean isRetryable;


    /**
     * Fullscreen gives the container the whole video size from the activity view model, while
     * exitFullscreen halves both sides; e.g. 1080×720 becomes 540×360. The seek bar is resized to
     * match.
     */
    private void enterFullscreen() {
        isFullscreen = true;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activityViewModel.getVideoWidth(), activityViewModel.getVideoHeight());
        videoContainer.setLayoutParams(params);
        updateSeekBarLayout();

    }

    private void exitFullscreen() {
        isFullscreen = false;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activityViewModel.getVideoWidth() / 2, activityViewModel.getVideoHeight() / 2);
        videoContainer.setLayoutParams(params);
        updateSeekBarLayout();
    }

    /**
     * @param isShowBtn
     * @param resId     查询相应日期月历状态出错或者视频播放出错
     */
    private void showFailure(boolean isShowBtn, int resId) {
        isRetryable = isShowBtn;
        videoView.stopPlayback();
        AppLogger.errorWithTag(TAG, " showFailure: isShowBtn "
                + isShowBtn + " isOpenCloud: " + (cloudInfo == null ? " null" : cloudInfo.isOpenCloud()));
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler.removeCallbacks(reconnectRunnable);
        }
        toggleRefreshTimer(false);
        videoView.setVisibility(View.INVISIBLE);
        setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
        retryLayout.setVisibility(View.VISIBLE);
        toActivateLayout.setVisibility(View.GONE);
        connectErrorText.setVisibility(View.VISIBLE);
        connectErrorAction.setVisibility(View.GONE);
        cloudExperienceLayout2.setVisibility(View.GONE);
        if (isShowBtn) {
            videoUrl = null;
            connectErrorText.setClickable(true);
            connectErrorText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cloud_connect_retry, 0, 0);
            connectErrorAction.setVisibility(View.GONE);
        } else {
            connectErrorText.setClickable(false);
            connectErrorText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        connectErrorText.setText(resId);

        // With no events there is nothing to seek to.
        if (events.size() == 0) {
            seekBar.setEnabled(false);
        }

        // The pin-code cover takes priority over the retry screen.
        if (isCoverShown) {
            retryLayout.setVisibility(View.GONE);
        }
    }

    private void refreshCloudState() {
        CloudRecordManager.getInstance().isRecording();
    }


    /**
     * Type 0 shows nothing, and types 1, 2 and 3 pick the tip text. The tip view is added once, at
     * the bottom of the container with side margins in fullscreen, and is removed after 5 s or
     * when its close icon is tapped.
     */
    private void showNetworkTip(int type) {
        if (type == 0) {
            return;
        }
        if (noNetworkView.getParent() == null) {
            RelativeLayout.LayoutParams videoParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            videoParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (isFullscreen) {
                videoParam.setMargins(ScreenUtils.dpToPxInt(100, getActivity()), 0, ScreenUtils.dpToPxInt(100, getActivity()), ScreenUtils.dpToPxInt(80, getActivity()));
            }
            videoContainer.addView(noNetworkView, videoParam);
        }
        TextView tipText = noNetworkView.findViewById(R.id.net_text);
        if (type == 1) {
            tipText.setText(R.string.network_3g);
        } else if (type == 2) {
            tipText.setText(R.string.network_unstable_recordQualitu);
        } else if (type == 3) {
            tipText.setText(R.string.network_unstable_changeVision);
        }
        ImageView deleteImage = noNetworkView.findViewById(R.id.noNetworkDeleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkTipState = 0;
                videoContainer.removeView(noNetworkView);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (noNetworkView.getParent() != null) {
                    networkTipState = 0;
                    videoContainer.removeView(noNetworkView);
                }
            }
        }, 5 * 1000);

    }

    /**
     * Starts or stops the one-second loop that moves the seek bar and changes slices. Enabling
     * twice schedules once through timerScheduled, and disabling drops the timer and task so the
     * next enable builds new ones.
     */
    private void toggleRefreshTimer(boolean isEnable) {


        if (isEnable) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
            }
            if (refreshTask == null) {
                refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer callbacks run on a background thread, so the work moves to the UI
                        // thread, where the player and views are touched.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Does nothing without a parser or a stream, while paused, or
                                // while the user drags.
                                if (parser == null || videoUrl == null || !videoView.isPlaying() || isSeeking) {
                                    return;
                                }
                                final int curTime = videoView.getCurrentPosition();
                                int playerDuration = videoView.getDuration();
                                CloudVideoParser.SeekResult ret = parser.locateSeekPoint(curTime, playSpeed);
                                long lDeviceTime = ret.time;
                                // The slice end is capped at the end of the last segment that
                                // starts before it.
                                long deviceEnd = getPlayedTotal();
                                if (mPlayingSliceEndDeviceTime > deviceEnd) {
                                    mPlayingSliceEndDeviceTime = deviceEnd;
                                }
                                if (playSpeed != 1) {
                                    //快进时重新修正片段的结束位置
                                    long playedDeviceTime = parser.locateSeekPoint(playedPosition, playSpeed).time;
                                    final SliceRange range = getSliceForDeviceTime(playedDeviceTime);
                                    // 未找到片段时 endTime 为 0
                                    long lastEndTime = range.endTime;
                                    if(lastEndTime !=0) {
                                        mPlayingSliceEndDeviceTime = lastEndTime;
                                        AppLogger.errorWithTag(TAG, "getPlayCurEndSlice mPlayingSliceEndDeviceTime:" + mPlayingSliceEndDeviceTime + " lDeviceTime=" + lDeviceTime);
                                    }
                                }

                                boolean isEndOfDay;
                                // At or past the last marker there is no next slice to move to.
                                if (currentSliceIndex >= (parser.getMarkers().size() - 1)) {
                                    isEndOfDay = true;
                                } else {
                                    isEndOfDay = false;
                                }
                                //如果视频有的话，就继续跳转到下一个段落播放
                                if (!isEndOfDay && ((mPlayingSliceEndDeviceTime - 5 * 1000 <= lDeviceTime && lDeviceTime < sliceEndTime - 5 * 1000) || (curTime > playerDuration)) && parser.getMarkers().size() > 1) {
                                    currentSliceIndex = currentSliceIndex + 1;
                                    SliceRange range = getSliceByIndex(currentSliceIndex);
                                    playedPosition = 0;// 重置当前已播放时长
                                    isSwitchingSlice = true;
                                    // A zero or reversed range requests nothing.
                                    if (range != null && range.startTime > 0 && range.endTime > range.startTime) {
                                        AppLogger.errorWithTag(TAG, "toggleTimerTask getCloudVideoInfo");
                                        if (playSpeed == 1) {
                                            queryCloudVideo(playSpeed, currentDateIndex, toSeconds(range.startTime),
                                                    toSeconds(range.endTime));
                                        } else {
                                            queryCloudVideo(playSpeed, currentDateIndex, toSeconds(range.startTime),
                                                    toSeconds(sliceEndTime));
                                        }
                                    }
                                } else if (curTime >= playedPosition && lDeviceTime < sliceEndTime - 1000) {
                                    if (lDeviceTime >= toMillis(videoDays.get(currentDateIndex).timeStamp)) {
                                        ret = parser.locateSeekPointFromStart(curTime, playSpeed);
                                        seekBar.setProgress(ret.time);
                                    }
                                }

                                // 当前设备时间>= 设备时间结束位置
                                if (videoView != null && lDeviceTime >= sliceEndTime && curTime <= playerDuration) {
                                    showNoMoreVideo();
                                }
                            }

                        });
                    }
                };
            }
            // The first run comes after 1 s and then repeats every 1 s.
            if (!timerScheduled) {
                if (refreshTimer != null && refreshTask != null) {
                    timerScheduled = true;
                    refreshTimer.schedule(refreshTask, 1 * 1000, 1 * 1000);
                }
            }
        } else {
            timerScheduled = false;
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
        }
    }

    /**
     * Walks the segments in order and returns the end (start + duration) of the last one starting
     * before mPlayingSliceEndDeviceTime, or 0 if the first already starts there or later. E.g.
     * segments 0–100 and 200–300 with a slice end of 250 give 300. The early break expects
     * segments sorted by start.
     */
    private long getPlayedTotal() {
        long ret = 0;
        List<CloudVideoParser.Segment> segments = parser.getSegments();
        for (CloudVideoParser.Segment segment : segments) {
            if (segment.startTime >= mPlayingSliceEndDeviceTime) break;
            ret = segment.startTime + segment.duration;
        }
        return ret;
    }

    /**
     * 将进度条定位到对齐后的时间
     */
    private void seekSeekBarTo(long seekTime) {
        long newTime = alignToSlice(seekTime);
        if (seekBar != null) seekBar.setProgress(newTime);
    }

    /**
     * 将时间对齐到可播放的区间内
     */
    private long alignToSlice(long seekTime) {
        if (parser != null) {
            List<CloudVideoParser.SeekRange> ranges = parser.getSeekRanges();
            if (ranges != null) {
                if (ranges.size() <= 0) return seekTime;
                if (seekTime <= ranges.get(0).start) return ranges.get(0).start;
                if (seekTime >= ranges.get(ranges.size() - 1).end) return ranges.get(ranges.size() - 1).end;

                for (int i = 0; i < ranges.size() - 1; i++) {
                    if (seekTime > ranges.get(i).end && seekTime <= ranges.get(i + 1).start)
                        return ranges.get(i + 1).start;
                }
            }
        }
        return seekTime;
    }

    /**
     * Ends playback for the day and shows the no-more-video message without a retry option.
     */
    private void showNoMoreVideo() {
        toggleRefreshTimer(false);
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            showFailure(false, R.string.cloud_noMoreVideo);
        }
    }

    /**
     * Shows the purchase hint unless the retry screen is up or the cached info is both bound and
     * in service. Its text depends on whether the user is new, has lapsed service with overdue
     * data, or neither; the activate button in onClick branches the same three ways. It cancels
     * the reconnect timer so a retry does not hide it.
     */
    private void showOpenCloudHint() {
        handler.removeCallbacks(reconnectRunnable);
        if (retryLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (cachedCloudInfo != null && cachedCloudInfo.hasBind() && cachedCloudInfo.isInService()) {
            return;
        }
        if (CloudManager.getInstance().isNewUserFromApi()) {
            cloudHintText.setText(R.string.home_multiplescreen_playback_purchase_NewUser);
            toActivateButton.setText(R.string.home_multiplescreen_playback_purchase_new);
        } else {
            NearlysevendayBean nearlyData = CloudManager.getInstance().getNearlySevenDayBeanData();
            if (nearlyData != null && nearlyData.isOverdue() && cachedCloudInfo != null && !cachedCloudInfo.isInService()) {
                cloudHintText.setText(R.string.home_multiplescreen_playback_purchase_OldUser);
                toActivateButton.setText(R.string.home_multiplescreen_playback_purchase_old);
            } else {
                cloudHintText.setText(R.string.home_multiplescreen_playback_purchase_RegularUser);
                toActivateButton.setText(R.string.cloud_openCloudStorage);
            }
        }
        toActivateLayout.setVisibility(View.VISIBLE);
        setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
        seekBar.setEnabled(false);
    }

    /**
     * With progressToEnd the pointer jumps to the latest event's start, which is where playback
     * begins when no target time exists.
     */
    private void updateSeekEvents(boolean progressToEnd) {
        seekBar.setEvents(events);
        if (events.size() > 0) {
            seekBar.setEnabled(true);
            if (progressToEnd) {
                seekBar.setProgress(events.get(events.size() - 1).getStartTime());
            }
        }
    }

    /**
     * On a mobile network the type-1 tip is shown.
     */
    private void checkNetwork() {
        if (getHelper().isMobileNetwork()) {
            networkTipState = 1;
            showNetworkTip(1);
        }
    }

    /**
     * Guards against scheduling the same TimerTask twice, which Timer rejects with an exception.
     */
    private boolean timerScheduled;

    /**
     * When a pin is needed and getSignalStrength returns 1, it shows the cover with a blurred
     * default background, the image at the getAlias path if that file exists, and the pin-code
     * layout, and disables date picking. Otherwise the pin requirement is dropped, pinCode is
     * taken from getFirmwareVersion, and stored freeze_time_start and freeze_try_times for the uid
     * are reset to -1 and 1 if either differs from those defaults.
     */
    private void checkDeviceFreeze(String uid) {
        if (device != null) {
            if (needPinCode) {
                if (device.getSignalStrength() == 1) {
                    isCoverShown = true;
                    setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
                    videoContainer.setBackground(getResources().getDrawable(R.drawable.img_camera_blur_pic_def));
                    retryLayout.setVisibility(View.GONE);
                    pinCodeLayout.setVisibility(View.VISIBLE);
                    dateView.setEnabled(false);
                    coverImage.setVisibility(View.VISIBLE);
                    String aliasPath = device.getAlias();
                    String imageAliasPath = ("file://" + aliasPath);
                    File file = new File(aliasPath);
                    if (device.getSignalStrength() == 1) {
                        if (file.exists()) {
                            ImageLoader.loadWithDiskCache(getContext(), imageAliasPath, coverImage, R.drawable.img_camera_blur_pic_def);
                        } else {
                            coverImage.setImageResource(R.drawable.img_camera_blur_pic_def);
                        }
                    }
                } else {
                    needPinCode = false;
                    pinCode = device.getFirmwareVersion();
                    int freezeTryTimes = PreferenceManager.getInstance().getInt(
                            "freeze_try_times" + uid, 1);
                    long startTime = PreferenceManager.getInstance().getLong("freeze_time_start" + uid, -1L);

                    if (startTime >= 0 || freezeTryTimes > 1) {
                        PreferenceManager.getInstance().putLong("freeze_time_start" + uid, -1L);
                        PreferenceManager.getInstance().putInt("freeze_try_times" + uid, 1);
                    }
                }
            } else {
                pinCode = device.getFirmwareVersion();
            }
        }
    }

    @Override
    public void onClick(View v) {
        AppLogger.errorWithTag(TAG, "onClick id=" + v.getId());
        if (v.getId() == R.id.tvConnectError) {
            // A manual retry starts the new stream from its beginning.
            playedPosition = 0;
            retryPlayback();
        } else if (v.getId() == R.id.icBackToPlay) {
            activityViewModel.setSelectedIndex(layoutId);
            analytics.build(getContext())
                    .event("home_multiplescreen_playback_return")
                    .report();
        } else if (v.getId() == R.id.ibCloudFullscreen) {
            // The fullscreen toggle also publishes the tab index, this layoutId on entering and 0
            // on leaving, which the getTabIndex observer uses to show or hide each container.
            isFullscreen = !isFullscreen;
            if (isFullscreen) {
                enterFullscreen();
                activityViewModel.setTabIndex(layoutId);
            } else {
                exitFullscreen();
                activityViewModel.setTabIndex(0);
            }
        } else if (v.getId() == R.id.tvConnectErrorAction) {
            Log.i("TAG","点啦");
            // Opens either the cloud management screen or the help page, depending on the app
            // package, the region setting and the app name.
            activityViewModel.setFullScreen(true);
            if (!getActivity().getPackageName().equals("com.yitechnology.kamihome")
                    && (regionInfo.isNotificationEnabled() || !CloudEnvironment.getAppName().equals("yihome"))) {
                Intent i = new Intent();
                i.setClass(getActivity(), CloudManagementActivity.class);
                startActivity(i);
            } else {
                CloudManager.getInstance().openHelpPage();
            }
        } else if (v.getId() == R.id.pincode_rl) {
            activityViewModel.setSpeedIndex(layoutId);
        } else if (v.getId() == R.id.toActivate) {
            // pendingCloudRefresh makes the next onBecomeVisible reload cloud info. Nothing opens
            // when the cached info is bound and in service.
            pendingCloudRefresh = true;
            activityViewModel.setFullScreen(true);
            if (cachedCloudInfo == null || !cachedCloudInfo.hasBind() || !cachedCloudInfo.isInService()) {
                if (CloudManager.getInstance().isNewUserFromApi()) {
                    CloudManager.getInstance().openPurchasePage();
                    analytics.build(getContext())
                            .event("home_multiplescreen_playback_purchase")
                            .param("Tip1_new", "success")
                            .report();
                } else {
                    NearlysevendayBean nearlyData = CloudManager.getInstance().getNearlySevenDayBeanData();
                    if (nearlyData != null && nearlyData.isOverdue() && cachedCloudInfo != null && !cachedCloudInfo.isInService()) {
                        CloudManager.getInstance().openPurchasePage();
                        analytics.build(getContext())
                                .event("home_multiplescreen_playback_purchase")
                                .param("Tip2_old", "success")
                                .report();
                    } else {
                        CloudManager.getInstance().openPurchaseWebView(null, deviceUid);
                        analytics.build(getContext())
                                .event("home_multiplescreen_playback_purchase")
                                .param("Tip3_regular", "success")
                                .report();
                    }
                }
            }
        } else if ((v.getId() == R.id.llCloudExperience || v.getId() == R.id.llCloudExperience2)) {
            // Both experience links show the activity's introduction when the host is
            // MutiPlayerActivity.
            if (getActivity() != null && getActivity() instanceof MutiPlayerActivity) {
                ((MutiPlayerActivity) getActivity()).showIntroduction(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "--------------------- newConfig.orientation = " + newConfig.orientation);

    }


    /**
     * Connects the cloud view model's LiveData to this fragment. The fragment is the lifecycle
     * owner, so callbacks arrive only while it is started and stop when it is destroyed.
     */
    private void observeViewModel() {
        cloudViewModel.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if (!loading) {
                    dismissLoading();
                }
            }
        });

        cloudViewModel.getDeviceCloudInfo().observe(this, new Observer<DeviceCloudInfo>() {
            @Override
            public void onChanged(DeviceCloudInfo info) {
                AntsLog.d(TAG, "--------------getCloudStateData   onChanged");
                // Stores the latest device cloud info, which later no-video decisions read.
                cloudInfo = info;
                if (pendingCloudRefresh) {
                }
            }
        });

        cloudViewModel.getCloudInfo().observe(this, new Observer<DeviceCloudInfo>() {
            @Override
            public void onChanged(DeviceCloudInfo info) {
                AntsLog.d(TAG, "--------------getCloudStateNoVideoData   onChanged");
                AntsLog.d(TAG, "--------------getCloudStateNoVideoData   onChanged" + CloudManager.getInstance().getCurrentService());
                AntsLog.d(TAG, "--------------getCloudStateNoVideoData   onChanged : mDeviceCloudInfo = " + cloudInfo);
                if (cloudInfo != null) {
                    AntsLog.d(TAG, "--------------getCloudStateNoVideoData   onChanged : mDeviceCloudInfo = " + cloudInfo.isInService());
                    AntsLog.d(TAG, "--------------getCloudStateNoVideoData   onChanged : mDeviceCloudInfo = " + cloudInfo.hasBind());
                }
                // Uses the same ladder as queryNoVideoState. An existing service with this device
                // unbound or out of service asks for association, in service with upload off
                // reports upload off, in service with nothing uploaded reports no video, and
                // anything else shows the purchase hint.
                cloudInfo = info;
                if (CloudManager.getInstance().getCurrentService() != null
                        && (cloudInfo == null || !cloudInfo.isInService() || !cloudInfo.hasBind())) {
                    showFailure(false, R.string.cloud_associate_remind);
                    connectErrorAction.setVisibility(View.VISIBLE);
                    cloudExperienceLayout2.setVisibility(View.VISIBLE);
                } else if((cloudInfo != null && cloudInfo.isInService() && cloudInfo.hasBind() && !cloudInfo.isOpenCloud()) ) {
                    showFailure(false, R.string.cloud_videoUpload_off);
                } else if(cloudInfo != null && cloudInfo.isInService() && cloudInfo.hasBind() ) {
                    showFailure(false, R.string.cloud_noVideo_Upload);
                }else{
                    showOpenCloudHint();
                }
            }
        });

        cloudViewModel.getQuickViewInfo().observe(this, new Observer<QuickViewInfo>() {
            @Override
            public void onChanged(QuickViewInfo info) {
                onQuickViewInfo(info);
            }
        });

        cloudViewModel.getCloudVideoInfo().observe(this, new Observer<Map<String, Object>>() {
            @Override
            public void onChanged(Map<String, Object> info) {
                onCloudVideoInfo(info);
            }
        });
    }

    /**
     * Marks which days have video from the first stat's day list. With the region flag set a day
     * matches only on an equal timestamp; otherwise it matches when a recording's start or end
     * falls strictly inside its 86400 s window. E.g. a day at S and a recording from S + 3600 to S
     * + 7200 marks that day. Days are only ever set to true here, and a null reply shows the retry
     * failure.
     */
    public void onQuickViewInfo(QuickViewInfo info) {
        seekBar.setEnabled(true);
        if (info != null) {
            List<QuickViewStat> stats = info.getStats();
            if (stats != null && stats.size() > 0) {
                List<QuickViewDay> days = stats.get(0).getDays();
                for (QuickViewDay qvDay : days) {
                    AppLogger.errorWithTag(TAG, " qvDay ts: " + qvDay);
                    AppLogger.errorWithTag(TAG, " qvDay ds: " + qvDay.toDateString(dateFormat));
                    for (CloudVideoDay videoDay : videoDays) {
                        AppLogger.errorWithTag(TAG, " videoDay ts: " + videoDay.timeStamp +
                                " ds: " + dateFormat.format(toMillis(videoDay.timeStamp)));
                        if (regionInfo.isNotificationEnabled()) {
                            if (qvDay.getTs() == videoDay.timeStamp) {
                                videoDay.isHasVideo = true;
                            }
                            continue;
                        }

                        if ((videoDay.timeStamp < qvDay.getStart() && (videoDay.timeStamp + 86400L) > qvDay.getStart())
                                || (videoDay.timeStamp < qvDay.getEnd() && (videoDay.timeStamp + 86400L) > qvDay.getEnd())) {
                            AppLogger.errorWithTag(TAG, "has video: " + dateFormat.format(toMillis(videoDay.timeStamp)));
                            videoDay.isHasVideo = true;
                        }
                    }
                }
            }
            dateView.setVideoDays(videoDays);
            dateView.setPosition(currentDateIndex);
            activityViewModel.updateCloudDays(videoDays);
        } else {
            setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
            showFailure(true, R.string.network_connectNetworkFailed);
        }
    }

    /**
     * 处理云录像查询结果
     *
     * @param info
     */
    private void onCloudVideoInfo(Map<String, Object> info) {
        // Replies that arrive while hidden are dropped, so a reply cannot start playback behind
        // another screen.
        if (isForeground == false) {
            AppLogger.errorWithTag(TAG, "getCloudVideoInfo isForegroundRunning" + isForeground);
            return;
        }
        seekBar.setEnabled(true);
        // 空结果不带日期下标，直接走失败处理
        Object dateIndex = info == null ? null : info.get("date_index");
        // A reply for a day other than the one now on screen is stale.
        if (dateIndex != null && ((Integer) dateIndex).intValue() != currentDateIndex) {
            return;
        }
        if (info != null && !info.isEmpty()) {
            // rangeStart and rangeEnd hold the last request, so a full-day span marks the overview
            // reply.
            if (Math.abs(rangeEnd - rangeStart) >= 86400L) {
                videoUrl = (String) info.get("url");
                AppLogger.errorWithTag(TAG, "getCloudVideoInfo 1: " + videoUrl);
                events.clear();
                events.addAll((List<SeekBarEvent>) info.get("events"));
                if (events.size() > 0) {
                    parser = (CloudVideoParser) info.get("parser");
                    long seekTime = events.get(events.size() - 1).getStartTime();
                    // The parser's last segment sets the day's recorded end.
                    CloudVideoParser.Segment segment = (CloudVideoParser.Segment) parser.getSegments().get(parser.getSegments().size() - 1);

                    if (playSpeed == 1) {
                        sliceEndTime = segment.startTime + segment.duration;
                    } else if (playSpeed == 2) {
                        sliceEndTime = segment.startTime + segment.duration * 2;
                    } else {
                        sliceEndTime = segment.startTime + segment.duration * 4;
                    }
                    mPlayingSliceEndDeviceTime = sliceEndTime;

                    // A position saved on pause is resumed first by requesting its slice. With no
                    // usable slice the whole flow restarts.
                    if (pendingSeekTime > 0 && parser != null) {
                        findSliceAt(pendingSeekTime);
                        SliceRange range = getSliceByIndex(currentSliceIndex);
                        playedPosition = 0;
                        updateSeekEvents(false);
                        if (range != null && range.startTime > 0 && range.endTime > range.startTime) {
                            queryCloudVideo(playSpeed, currentDateIndex, toSeconds(range.startTime),
                                    toSeconds(range.endTime));
                        } else {
                            pendingSeekTime = 0;
                            retryPlayback();
                        }
                    } else {
                        // Otherwise a launch time from the arguments or the activity is aligned
                        // and its slice requested.
                        if (startPlayingDeviceTime > 0 && parser != null) {
                            updateSeekEvents(false);
                            //根据设备本地时间启动定位
                            // 计算片段开始和结束时间
                            startPlayingDeviceTime = alignToSlice(startPlayingDeviceTime);
                            SliceRange range = findSliceAt(startPlayingDeviceTime);

                            if (range != null && range.startTime > 0 && range.endTime > range.startTime) {
                                queryCloudVideo(playSpeed, currentDateIndex, toSeconds(range.startTime),
                                        toSeconds(range.endTime));
                                lastSeekTime = startPlayingDeviceTime;
                            } else {
                                // While needPinCode is set the launch time is kept for use after
                                // unlock.
                                if (!needPinCode) {
                                    startPlayingDeviceTime = 0;
                                }
                                retryPlayback();
                            }
                        } else {
                            // With no target, the pointer moves to the latest event and the slice
                            // holding that event is chosen.
                            updateSeekEvents(true);
                            //如果未发现片段，播放当天最后一个seek事件时间
                            if (parser.getMarkers().size() <= 1) {
                                playVideo(parser.locateInSegments(events.get(events.size() - 1).getStartTime()).offset);
                            } else {
                                CopyOnWriteArrayList<CloudVideoParser.Marker> markers = parser.getMarkers();
                                // Before the first marker the request spans the day's midnight to
                                // that marker, between markers it spans the pair around the event,
                                // and after the last it runs to the day's end. E.g. markers at
                                // 09:00, 12:00 and 15:00 with the latest event at 13:30 request
                                // 12:00–15:00.
                                if (seekTime < markers.get(0).time) {
                                    queryCloudVideo(playSpeed, currentDateIndex, videoDays.get(currentDateIndex).timeStamp, toSeconds(markers.get(0).time));
                                    AppLogger.errorWithTag(TAG, "getCloudVideoInfo 0 startTime: " + dateFormat.format(toMillis(videoDays.get
                                            (currentDateIndex).timeStamp)) + " endTime: " + dateFormat.format(markers.get(0).time));
                                    lastSeekTime = seekTime;
                                } else if (seekTime < markers.get(markers.size() - 1).time) {
                                    for (int i = 1; i < markers.size(); i++) {
                                        if (seekTime < markers.get(i).time) {
                                            queryCloudVideo(playSpeed, currentDateIndex, toSeconds(markers.get(i - 1).time),
                                                    toSeconds(markers.get(i).time));
                                            lastSeekTime = seekTime;
                                            AppLogger.errorWithTag(TAG, "getCloudVideoInfo 2 startTime: " + dateFormat.format(markers.get(i - 1).time)
                                                    + " endTime: " + dateFormat.format(markers.get(i).time));
                                            break;
                                        }
                                    }
                                } else {
                                    queryCloudVideo(playSpeed, currentDateIndex, toSeconds(markers.get(markers.size() - 1).time), (videoDays.get(currentDateIndex).timeStamp + 86400L));
                                    AppLogger.errorWithTag(TAG, "getCloudVideoInfo 3 startTime: " + dateFormat.format(markers.get(markers.size() - 1).time)
                                            + " endTime: " + dateFormat.format((videoDays.get(currentDateIndex).timeStamp + 86400L) * 1000));
                                    lastSeekTime = seekTime;
                                }
                            }
                        }
                    }
                } else {
                    // An overview with no events marks the day as empty.
                    videoDays.get(currentDateIndex).isHasVideo = false;
                    showFailure(false, R.string.cloud_noVideo_Upload);
                }
            } else {
                // For a slice reply the slice end is the requested end converted to ms.
                mPlayingSliceEndDeviceTime = toMillis(rangeEnd);
                AppLogger.errorWithTag(TAG, "getCloudVideoInfo 4: " + info.get("url"));
                videoUrl = (String) info.get("url");
                // pendingSeekTime is used once and then cleared.
                if (pendingSeekTime > 0) {
                    seekSeekBarTo(pendingSeekTime);
                    CloudVideoParser.SeekResult ret = parser.computeOffsetForTime(pendingSeekTime, playSpeed);
                    playVideo(ret.offset);
                    pendingSeekTime = 0;
                } else if (startPlayingDeviceTime > 0) {
                    seekSeekBarTo(startPlayingDeviceTime);
                    CloudVideoParser.SeekResult ret = parser.computeOffsetForTime(startPlayingDeviceTime, playSpeed);
                    playVideo(ret.offset);
                    if (!needPinCode) {
                        startPlayingDeviceTime = 0;
                    }
                } else {
                    //将已经拖动的进度设置为进度条新的起始位置
                    long newTime = alignToSlice(lastSeekTime);
                    CloudVideoParser.SeekResult ret = parser.computeOffsetForTime(newTime, playSpeed);
                    playVideo(ret.offset);
                }
            }
        } else {
            // An empty reply clears the pending seek and the stream, empties the seek bar and
            // offers a retry.
            pendingSeekTime = 0;
            if (startPlayingDeviceTime > 0) {
                if (!needPinCode) {
                    startPlayingDeviceTime = 0;
                }
            }

            setAvStatus(AV_STATUS.AV_STATUS_STOPPED);
            videoUrl = null;
            events.clear();
            seekBar.setEvents(events);
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.setVisibility(View.INVISIBLE);
            }
            showFailure(true, R.string.network_connectNetworkFailed);
        }
    }

    /**
     * 播放回放视频
     */
    private void playVideo(int time) {
        handler.removeCallbacks(reconnectRunnable);
        videoView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(videoUrl)) {

            retryLayout.setVisibility(View.GONE);
            videoView.setVideoPath(videoUrl);
            toActivateLayout.setVisibility(View.GONE);
            AppLogger.errorWithTag(TAG, "mVideoPath: " + videoUrl);
            handler.postDelayed(timeoutRunnable, 30 * 1000);
            videoView.start();
            if (time > 0) {
                playedPosition = time;
                videoView.seekTo(time);

            }
        } else {
            AppLogger.debugWithTag(TAG, "Null Data Source\n");
            playedPosition = 0;
            pendingSeekTime = 0;
            retryPlayback();
        }
    }

    /**
     * @param bundle
     */
    private void parseParams(Bundle bundle) {
        AntsLog.d(TAG, "-------------parseParams----1----------------");
        if (bundle != null) {
            AntsLog.d(TAG, "-------------parseParams----2----------------");
            startPlayingDeviceTime = bundle.getLong("CLOUD_SEEK_TIME", 0);
            AppLogger.errorWithTag("CloudVideoActivity", "parseParams mStartPlayingDeviceTime:" + startPlayingDeviceTime);
        }
        if (startPlayingDeviceTime > 0 && videoDays.size() > 0) {
            //获取初始时间
            AntsLog.d(TAG, "-------------parseParams----3----------------");
            for (int i = videoDays.size() - 1; i >= 0; i--) {
                if (startPlayingDeviceTime > toMillis(videoDays.get(i).timeStamp)) {
                    AppLogger.errorWithTag(TAG, "mStartPlayingDate:" + i);
                    pendingDateIndex = i;
                    break;
                }
            }
        }
        AntsLog.d(TAG, "-------------parseParams----4----------------");
    }

    /**
     * Device time in ms where the playing slice ends. The refresh task compares it with the
     * playing time to decide when to move on.
     */
    private long mPlayingSliceEndDeviceTime = 0;
    /**
     * Device time saved by pausePlayback to resume from. It is cleared when used or on failure.
     */
    private long pendingSeekTime;
    /**
     * Device time in ms to start at, taken from the arguments or the activity's end time; 0 means
     * none.
     */
    private long startPlayingDeviceTime;

    /**
     * Posted 15 s after each startPlayback and cancelled by playVideo, showFailure and
     * showOpenCloudHint, so it retries only when none of those ran in time.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            retryPlayback();
        }
    };

    /**
     * fragment不可见时暂停播放
     */
    private void pausePlayback() {
        isForeground = false;
        if (videoView != null) {
            if (startPlayingDeviceTime <= 0 && pendingSeekTime <= 0 && !isPreview) {
                playedPosition = videoView.getCurrentPosition();
                if (playedPosition > 0) {
                    CloudVideoParser.SeekResult ret = parser.locateSeekPoint(playedPosition, playSpeed);
                    pendingSeekTime = ret.time;
                }
            }
            videoView.pause();
        }
        toggleRefreshTimer(false);
    }

    /**
     * 重试播放
     */
    private void retryPlayback() {
        startPlayback(false);
    }

    /**
     * 开始播放
     * 如果还没有任何日期的录像概况，先查询概况
     * 如果当天没有视频，查询当前状态
     * 如果当天有视频，开始播放
     */
    private void startPlayback(boolean keepLayout) {
        AntsLog.d(TAG, "-----------reconnect----1-----------");
        // The reconnect timer is armed first so that a stuck request is retried after 15 s.
        handler.postDelayed(reconnectRunnable, 15 * 1000);
        setAvStatus(AV_STATUS.AV_STATUS_BUFFERING);
        retryLayout.setVisibility(View.GONE);
        if (!keepLayout) {
            toActivateLayout.setVisibility(View.GONE);
        }

        // When no day is marked yet, the per-day overview is requested before any video.
        if (!hasAnyVideo()) {
            AntsLog.d(TAG, "-----------reconnect----1-----------");
            int date = pendingDateIndex;
            if (date <= -1) {
                date = videoDays.size() - 1;
            }
            requestDayVideos(date > (videoDays.size() - 1) ? videoDays.size() - 1 : date);
        } else {
            AntsLog.d(TAG, "-----------reconnect----2-----------");
            // A day with video gets a full-day query; otherwise its cloud state decides what
            // message to show.
            if (videoDays.get(currentDateIndex).isHasVideo) {
                AntsLog.d(TAG, "-----------reconnect----3-----------");
                queryCloudVideo(playSpeed, currentDateIndex,
                        videoDays.get(currentDateIndex).timeStamp,
                        videoDays.get(currentDateIndex).timeStamp + 86400L);
            } else {
                //查询当天月历状态
                queryNoVideoState();
            }
        }
    }

    /**
     * True until the first resume or hide. The first resume starts playback; later resumes do so
     * only while the activity is in fullscreen.
     */
    private boolean isFirstInit = true;

    private boolean hasAnyVideo() {
        for (CloudVideoDay mSDVideoDay : videoDays) {
            if (mSDVideoDay.isHasVideo) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当天没有录像时查询云服务状态
     */
    private void queryNoVideoState() {
        AntsLog.d(TAG, "-------------queryCloudUploadSwitchStateWhenNoVideos------1------------------");
        AntsLog.d(TAG, "-------------queryCloudUploadSwitchStateWhenNoVideos------mCurrentDatePosition--------" + currentDateIndex);
        AntsLog.d(TAG, "-------------queryCloudUploadSwitchStateWhenNoVideos------mVideoDays.size()--------" + videoDays.size());
        if (currentDateIndex == videoDays.size() - 1) {
            AntsLog.d(TAG, "-------------queryCloudUploadSwitchStateWhenNoVideos------3------------------");
            cloudViewModel.loadCloudInfo(deviceUid);
            return;
        }
        AntsLog.d(TAG, "-------------queryCloudUploadSwitchStateWhenNoVideos------2------------------");
        //查询云视频状态

        cloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);

        if (CloudManager.getInstance().getCurrentService() != null
                && (cloudInfo == null || !cloudInfo.isInService() || !cloudInfo.hasBind())) {
            showFailure(false, R.string.cloud_associate_remind);
            connectErrorAction.setVisibility(View.VISIBLE);
            cloudExperienceLayout2.setVisibility(View.VISIBLE);
        } else if((cloudInfo != null && cloudInfo.isInService() && cloudInfo.hasBind() && !cloudInfo.isOpenCloud()) ) {
            showFailure(false, R.string.cloud_videoUpload_off);
        } else  if(cloudInfo != null && cloudInfo.isInService() && cloudInfo.hasBind() ) {
            showFailure(false, R.string.cloud_noVideo_Upload);
        }else{
            showOpenCloudHint();
        }
    }

    /**
     * True while the pin-code cover is up. It suppresses the loading overlay and the retry screen.
     */
    private boolean isCoverShown = false;

    /**
     * Refreshes device and cloud info, recomputes maxVideoDays, enables controls and starts
     * playback while keeping any activate hint. It then starts the refresh timer outside preview
     * and reloads device cloud info when a refresh is pending or none is held.
     */
    private void onBecomeVisible() {
        isForeground = true;

        if (!TextUtils.isEmpty(deviceUid)) {
            device = deviceManager.findDevice(deviceUid);
            cachedCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
        }

        if (cachedCloudInfo != null) {
            maxVideoDays = cachedCloudInfo.getMaxVideoActiveDays() + 1;
        }
        if (maxVideoDays <= 1) {
            maxVideoDays = 31;
        }
        if (dateView != null) {
            dateView.setEnabled(true);
        }
        if (fullscreenButton != null) {
            fullscreenButton.setEnabled(true);
        }

        if (!TextUtils.isEmpty(deviceUid) && !needPinCode) {
            startPlayback(true);
        }

        if (!isPreview) {
            toggleRefreshTimer(true);
        }


        refreshCloudState();

        if (pendingCloudRefresh || cloudInfo == null) {
            pendingCloudRefresh = false;
            if (!TextUtils.isEmpty(deviceUid)) {
                cloudViewModel.loadDeviceCloudInfo(deviceUid);
            }
        }
    }

    /**
     * Every player receives the layout id, but only the matching one with a device removes the
     * cover, takes pinCode from the device and retries playback.
     */
    public void restoreFromCover(int pendingLayoutId) {
        if (layoutId == pendingLayoutId && device != null) {
            isCoverShown = false;
            dateView.setEnabled(true);
            coverImage.setVisibility(View.GONE);
            pinCodeLayout.setVisibility(View.GONE);
            videoContainer.setBackground(null);
            videoContainer.setBackgroundColor(getResources().getColor(R.color.color_242424));
            pinCode = device.getFirmwareVersion();
            needPinCode = false;
            retryPlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if("TNPCHNB-874287-VMGWD".equals(deviceUid)){
            AntsLog.d(TAG, "---------------- onCreate");
        }
        PlayerHolder.playerComponent.injectCloudVideo(this);
        new CloudImageManager(regionInfo, deviceManager);
        // cloudViewModel is scoped to this fragment, while activityViewModel is shared with the
        // host activity and its other fragments.
        cloudViewModel = ViewModelProviders.of(this).get(DeviceCloudViewModel.class);
        activityViewModel = ViewModelProviders.of(getActivity()).get(MultiPlayerViewModel.class);
        activityViewModel.getMenuVisible().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isVisible) {
                // Events from the activity are acted on only while this fragment is resumed.
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    toggleControls(isVisible);
                }
            }
        });

        activityViewModel.getEndTime().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long time) {
                // An end time from the activity picks the day that contains it and drops any saved
                // pause point.
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    startPlayingDeviceTime = time;
                    pendingSeekTime = 0;
                    if (startPlayingDeviceTime > 0 && videoDays.size() > 0) {
                        //获取初始时间
                        for (int i = videoDays.size() - 1; i >= 0; i--) {
                            if (startPlayingDeviceTime > toMillis(videoDays.get(i).timeStamp)) {
                                pendingDateIndex = i;
                                break;
                            }
                        }
                    }
                    if (pendingDateIndex != currentDateIndex && pendingDateIndex >= 0) {
                        //picker滚动后会回调显示对应日期的视频
                        dateView.setPosition(pendingDateIndex);
                    } else {
                        //视频已经加载过了，直接定位
                        seekToTime(time);
                    }
                }
            }
        });
        activityViewModel.getTabIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer index) {
                // Tab 0 shows every player at half size, this player's id puts it in fullscreen,
                // and any other id hides it.
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    if (index == 0) {
                        exitFullscreen();
                        videoContainer.setVisibility(View.VISIBLE);
                    } else if (index == layoutId) {
                        enterFullscreen();
                        videoContainer.setVisibility(View.VISIBLE);
                    } else {
                        videoContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud_video2, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All pending handler work is dropped before the player is stopped and released, so no
        // runnable touches a released player.
        handler.removeCallbacksAndMessages(null);

        if (videoView != null) {
            videoView.stopPlayback();
            videoView.releaseSurface();
            videoView.releasePlayer(true);
        }
    }

    /**
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isFirstInit = false;
        AppLogger.errorWithTag(TAG, " ----------onHiddenChanged: " + hidden);
        // Hiding saves the position and pauses; showing runs the same start path as the first
        // resume.
        if (hidden == true) {
            pausePlayback();
        } else {
            onBecomeVisible();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause saves the resume point and stops the refresh timer.
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        AntsLog.d(TAG, "-------------onResume-----------firstInit = " + isFirstInit);
        if (isFirstInit || activityViewModel.isFullScreen()) {
            isFirstInit = false;
            onBecomeVisible();
        }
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
        long duration = stopDate.getTime() - startDate.getTime();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Steps run in order: views must exist before the day list, seek bar and date view are set
        // up, and initVideoDays fills pendingDateIndex, which initDateView reads.
        dateFormat.setTimeZone(TimeZone.getDefault());
        isForeground = false;

        // Keeps the screen on while this window shows playback.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getArguments() != null) {
            deviceUid = getArguments().getString("uid");
            needPinCode = getArguments().getBoolean("is_need_pin_code", false);
            startPlayingDeviceTime = getArguments().getLong("CLOUD_SEEK_TIME", 0);
            AntsLog.d(TAG, "---------onViewCreated---------mStartPlayingDeviceTime = " + startPlayingDeviceTime);
            layoutId = getArguments().getInt("intent_key_cloud_layout_id");

            //获取最多可访问哪些天的视频
            if (!TextUtils.isEmpty(deviceUid)) {
                device = deviceManager.findDevice(deviceUid);
                cachedCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid);
            }
            if (cachedCloudInfo != null) {
                maxVideoDays = cachedCloudInfo.getMaxVideoActiveDays() + 1;
            }
            if (maxVideoDays <= 1) {
                maxVideoDays = 31;
            }
        } else {
            maxVideoDays = 31;
        }

        // Drops stored cloud images older than the days that can be viewed.
        CloudImageDbManager.getInstance().retireOutOfDate(deviceUid, maxVideoDays);
        observeViewModel();
        initViews();
        //step1:初始化日期列表
        initVideoDays();

        initSeekBar(view);

        initDateView();
        initSeekTip();
        notifyDeviceState(false);
        checkNetwork();
        pendingSeekTime = 0;

        if (getArguments() != null) {
            checkDeviceFreeze(deviceUid);
        }

        // Starts at half size; isFirstInit makes the next onResume start playback.
        exitFullscreen();
        isFirstInit = true;
    }

    /**
     * Animates the control bar only when its visibility actually needs to change.
     */
    private void toggleControls(boolean isVisible) {
        if (isVisible) {
            if (videoCtrlLayout.getVisibility() == View.GONE) {
                animateSlide(videoCtrlLayout, true);
            }
        } else {
            if (videoCtrlLayout.getVisibility() == View.VISIBLE) {
                animateSlide(videoCtrlLayout, false);
            }
        }
    }

    /**
     * Uses the cached days when CloudManager has them. Otherwise it builds maxVideoDays midnights
     * ending today, in GMT+8 when the region flag is set; e.g. with 31 days index 30 is today and
     * index 0 is 30 days earlier.
     */
    private void initVideoDays() {
        //step1:初始化日期列表
        //取缓存的videoDays值如果有
        videoDays.clear();
        List<CloudVideoDay> cacheVideoDays = CloudManager.getInstance().getCachedVideoDays(deviceUid);
        if (cacheVideoDays == null) {
            Calendar mCalendar;
            if (regionInfo.isNotificationEnabled()) {
                mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            } else {
                mCalendar = Calendar.getInstance(TimeZone.getDefault());
            }
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);//小时设置为0点
            mCalendar.set(Calendar.MINUTE, 0);//分钟设置为0分
            mCalendar.set(Calendar.SECOND, 0);//秒设置为0秒

            // Milliseconds are not cleared on the calendar, but toSeconds drops them.
            long startTime = toSeconds(mCalendar.getTimeInMillis());
            for (int i = 0; i < maxVideoDays; i++) {
                CloudVideoDay cloudVideoDay = new CloudVideoDay();
                cloudVideoDay.timeStamp = startTime - (maxVideoDays - 1 - i) * 86400L;
                cloudVideoDay.isHasVideo = false;
                videoDays.add(cloudVideoDay);
            }
        } else {
            videoDays.addAll(cacheVideoDays);
        }
        //step2:解析参数
        parseParams(getArguments());
    }

    private void initViews() {
        noNetworkView = View.inflate(getContext(), R.layout.cl_network, null);
        videoView = findView(R.id.video_view);
        videoCtrlLayout = findView(R.id.rlVideoCtrlState);
        retryLayout = findView(R.id.llConnectRetry);
        // 云连接错误提示,点击重新连接
        connectErrorText = findView(R.id.tvConnectError);
        connectErrorAction = findView(R.id.tvConnectErrorAction);
        fullscreenButton = findView(R.id.ibCloudFullscreen);
        backToPlayButton = findView(R.id.icBackToPlay);
        videoContainer = findView(R.id.videoRelative);
        dateView = findView(R.id.recDateView);

        videoContainer.setOnClickListener(clickListener);
        onPlaySpeedChanged(0);
        connectErrorAction.setOnClickListener(this);
        connectErrorText.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        backToPlayButton.setOnClickListener(this);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnBufferingUpdateListener(bufferingListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnClickListener(clickListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnSeekCompleteListener(seekCompleteListener);
        // Without a uid the no-device message replaces playback and tapping it does nothing.
        if (!TextUtils.isEmpty(deviceUid)) {
            loadingHelper = new LoadingOverlay(getContext(), videoContainer);
            loadingHelper.setMessage(getString(R.string.camera_buffing));
        } else {
            //没有uid时显示无设备提示
            retryLayout.setVisibility(View.VISIBLE);
            connectErrorText.setText(R.string.cloud_no_device_warning);
            connectErrorText.setLineSpacing(ScreenUtils.dpToPxInt(4, getActivity()), 1.0f);
            connectErrorText.setOnClickListener(null);
            findView(R.id.tvConnectErrorAction).setVisibility(View.GONE);
        }
        toActivateLayout = findView(R.id.rlToActive);

        toActivateButton = findView(R.id.toActivate);
        toActivateButton.setOnClickListener(this);
        cloudHintText = findView(R.id.cloud_hint_tv);
        coverImage = findView(R.id.ivCover);

        cloudExperienceLayout = findView(R.id.llCloudExperience);
        cloudExperienceLayout.setOnClickListener(this);
        cloudExperienceText = findView(R.id.tvCloudExperience);
        cloudExperienceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        cloudExperienceLayout2 = findView(R.id.llCloudExperience2);
        cloudExperienceLayout2.setOnClickListener(this);
        cloudExperienceText2 = findView(R.id.tvCloudExperience2);
        cloudExperienceText2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        needTransparent = false;
        videoView.setMute(true);
        setMute(true);
        pinCodeLayout = findView(R.id.pincode_rl);
        pinCodeLayout.setOnClickListener(this);
    }

    /**
     * A date change clears the pending date, stops the timer and reloads that day. It is ignored
     * while the picker is disabled, in preview, or without a uid.
     */
    private ScrollDateView.PositionChangeListener mOnDateChangeListener = new ScrollDateView.PositionChangeListener() {
        @Override
        public void onPositionChanged(int position) {
            if (dateView == null || !dateView.isEnabled() || isPreview) {
                return;
            }
            if (TextUtils.isEmpty(deviceUid)) {
                return;
            }
            AppLogger.errorWithTag(TAG, "mCurrentDatePosition:" + position);
            //更新view的高亮情况
            currentDateIndex = position;
            if (pendingDateIndex >= 0) {
                pendingDateIndex = -1;
            }

            toggleRefreshTimer(false);

            refreshDay(videoDays.get(position));
        }
    };

    /**
     * A day with video gets a full-day query; otherwise the seek bar and stream are cleared and
     * the no-video state is shown.
     */
    private void refreshDay(CloudVideoDay day) {
        AntsLog.d(TAG, "-------------refreshCloudVideoDay------1------------------");
        if (day != null && day.isHasVideo) {
            AntsLog.d(TAG, "-------------refreshCloudVideoDay------2------------------");
            videoView.stopPlayback();
            videoView.setVisibility(View.INVISIBLE);
            retryLayout.setVisibility(View.GONE);
            playedPosition = 0;
            queryCloudVideo(playSpeed, currentDateIndex, day.timeStamp, day.timeStamp + 86400L);
        } else {
            AntsLog.d(TAG, "-------------refreshCloudVideoDay------3------------------");
            events.clear();
            seekBar.setEvents(events);
            videoView.stopPlayback();
            videoView.setVisibility(View.INVISIBLE);
            videoUrl = null;
            queryNoVideoState();
        }
    }

    /**
     * The width is the container width minus twice the 30dp dimension. E.g. a video width of 1080
     * px with 30dp = 90 px gives 900 px in fullscreen and 360 px at half size.
     */
    private void updateSeekBarLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
        if (isFullscreen) {
            layoutParams.width = activityViewModel.getVideoWidth()
                    - getResources().getDimensionPixelSize(R.dimen.height_30dp) * 2;
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.height_30dp);
            seekBar.setLayoutParams(layoutParams);
            seekBar.setEventScaleBottomIndentation(true);
            seekBar.setPointerWidth(ScreenUtils.dpToPxInt(2, getActivity()));
            seekBar.setPointerColor(getResources().getColor(R.color.white));
            seekBar.setLongScaleColor(getResources().getColor(R.color.transparent));
            seekBar.setShortScaleColor(getResources().getColor(R.color.transparent));
            seekBar.setTimeFontColor(getResources().getColor(R.color.white));
            seekBar.setTranslationY(0.0f);
            seekBar.setMode(1);
        } else {
            seekBar.setTranslationY(0.0f);
            layoutParams.width = activityViewModel.getVideoWidth() / 2
                    - getResources().getDimensionPixelSize(R.dimen.height_30dp) * 2;
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.height_30dp);
            seekBar.setEventScaleBottomIndentation(true);
            seekBar.setPointerColor(getResources().getColor(R.color.white));
            seekBar.setPointerWidth(ScreenUtils.dpToPxInt(2, getActivity()));
            seekBar.setLongScaleColor(getResources().getColor(R.color.transparent));
            seekBar.setShortScaleColor(getResources().getColor(R.color.transparent));
            seekBar.setTimeFontColor(getResources().getColor(R.color.white));
            seekBar.setLayoutParams(layoutParams);
            seekBar.setMode(0);
        }
    }

    private void initSeekBar(View view) {
        seekBar = view.findViewById(R.id.horizontalVideoSeekBar);
        if (!TextUtils.isEmpty(deviceUid)) {
            seekBar.setOnProgressChangeListener(seekBarListener);
            seekBar.setScaleStatsListener(seekScaleListener);
        }
    }

    private void initDateView() {
        dateView.setPositionChangeListener(mOnDateChangeListener);
        if (pendingDateIndex >= 0) {
            currentDateIndex = pendingDateIndex;
        } else {
            currentDateIndex = videoDays.size() - 1;
        }
        dateView.setVideoDays(videoDays);
    }

    private void initSeekTip() {
        seekTipLayout = findView(R.id.llseekTip);
        seekLeftIcon = findView(R.id.ivSeekLeft);
        seekRightIcon = findView(R.id.ivSeekRight);
        seekTipText = findView(R.id.tvSeek);
        seekTipLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the view 30dp while fading it over 300 ms. It becomes visible at the start of a show
     * and gone at the end of a hide, so hidden controls take no taps.
     */
    private void animateSlide(final View view, final Boolean isShow) {

        float distance = ScreenUtils.dpToPxInt(30, getContext());
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", isShow ? distance : 0, isShow ? 0 : distance),
                PropertyValuesHolder.ofFloat("alpha", isShow ? 0f : 1f, isShow ? 1f : 0f)
        ).setDuration(300);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isShow) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (isShow) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
        anim.start();
    }
    /**
     * Only a non-empty uid fills the arguments. With an empty one, onViewCreated falls back to 31
     * days and initViews shows the no-device message.
     */
    public static CloudVideoFragment2 newInstance(String uid, boolean needPinCode, long time,int index) {

        CloudVideoFragment2 fragment = new CloudVideoFragment2();
        Bundle args = new Bundle();

        if (!TextUtils.isEmpty(uid)) {
            args.putString("uid", uid);
            args.putBoolean("is_need_pin_code", needPinCode);
            args.putLong("CLOUD_SEEK_TIME", time);
            args.putInt("intent_key_cloud_layout_id", index);
        }
        fragment.setArguments(args);
        return fragment;
    }
}
