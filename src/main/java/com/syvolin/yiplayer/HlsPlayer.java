/*
 * Plays a device's cloud recordings as HLS streams for one day chosen from a rolling window of
 * maxDayCount days, and reports progress to two listeners. init wires the player listeners into
 * the CloudVideoView and calls loadDevice, which resets state and builds the day list. reset
 * either asks for a quick-view summary to mark which days have video or requests a whole day's
 * stream, and onCloudVideoInfo narrows that response to one slice between the parser's markers
 * before playback starts at a computed offset. Once playback renders, a one-second timer turns the
 * player position into device time, moves the seek bar, and requests the next slice as the current
 * one nears its end. Seeks are debounced through a Handler, and speed changes go through a
 * parallel request path that ends in onSpeedChangeInfo; results reach playerCallback as integer
 * codes and cloudBarView as bar updates.
 */
package com.syvolin.yiplayer;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.uber.autodispose.AutoDispose;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.bean.QuickViewDay;
import com.syvolin.cloud.newCloud.bean.QuickViewInfo;
import com.syvolin.cloud.newCloud.bean.QuickViewStat;
import com.syvolin.cloud.newCloud.download.CloudImageManager;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.media.CloudVideoView;
import com.syvolin.cloud.newCloud.util.CloudVideoParser;
import com.syvolin.cloud.newCloud.util.LoadCallback;
import com.syvolin.log.AntsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 ************************************************************************
 * 类，这个类是用来播放hls时间段视频的，这个视频的播放
 *
 *************************************************************************
 */
public class HlsPlayer implements PlayerControl, PlayerUpdatable {

    /**
     * Index into cloudDays of the day being played; responses whose "date_index" differs from it
     * are dropped as stale.
     */
    protected int                     dateIndex        = 0;
    /**
     * Player offset in milliseconds at which the current playback started; the progress task uses
     * it as a floor for reports and as the point from which the slice end is found at speeds other
     * than 1.
     */
    private int                       playerPosition;
    private CloudVideoParser          videoParser;
    private String                    videoPath;
    private boolean                   initialized      = false;
    private String                    deviceUid        = "";
    private DeviceInfo2               deviceBean;
    private boolean                   seeking;
    /**
     * Index of the marker that starts the slice being played; set as a side effect by
     * locateSliceByTime and findSliceEnd, and advanced by the progress task.
     */
    private int                       sliceIndex;
    /**
     * Device time in milliseconds at which the loaded stream ends: the last segment's start plus
     * its duration, scaled by the play speed.
     */
    private long                      streamEndTime;
    private int                       playSpeed        = 1;
    private boolean                   dragging;
    /**
     * Range of the latest stream request, in epoch seconds; a span of 86400 or more marks a
     * whole-day response, anything shorter a single-slice response.
     */
    private long                      queryStartTime   = 0;
    private long                      queryEndTime     = 0;
    /**
     * Set when setPosition targets another day, so the next reset skips its whole-day request for
     * the current day.
     */
    private boolean                   dateChanged;
    private boolean                   needPinCode      = false;
    /**
     * Device time recorded by seeks and slice selection; a slice response with no resume or start
     * time aligns this value and plays from it.
     */
    private long                      seekTime;
    private com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider lifecycleScope;
    private String                    dayTimestamps;
    private Timer                     progressTimer;
    private TimerTask                 progressTask;
    /**
     * Guards against scheduling the same TimerTask twice, which Timer.schedule rejects with
     * IllegalStateException.
     */
    private boolean                   progressTaskScheduled;
    private DeviceCloudInfo           deviceCloudInfo;
    private Handler                   mainHandler      = new Handler(Looper.getMainLooper());
    /**
     * A single reused instance, so removeCallbacks in seekTo can cancel a pending seek before the
     * next one is posted.
     */
    private SeekRunnable              seekRunnable     = new SeekRunnable();
    /**
     * True while the progress task has switched to the next slice on its own; passed with
     * buffering-start reports and cleared when rendering starts.
     */
    private boolean                   autoSwitching;
    private CloudImageManager         cloudDataManager;
    /**
     * Applied to the view on each render start, buffering end and audio start, so a newly started
     * stream keeps the same mute state.
     */
    private boolean                   muted            = true;
    private CloudVideoView            videoView;
    private PlayerListener            playerCallback;
    private CombinedPlayer.PlayerControlListener cloudBarView;
    private ArrayList<SeekBarEvent> events           = new ArrayList<>();
    /**
     * Device time in milliseconds to resume from after a reload; when positive it takes priority
     * over startPlayingTime in onCloudVideoInfo.
     */
    private long                      resumeTime;
    private ArrayList<CloudVideoDay>  cloudDays        = new ArrayList<>();
    /**
     * Last device time in milliseconds shown on the seek bar; speed changes and release restart
     * from it.
     */
    private long                      seekBarTime      = 0;
    /**
     * End in milliseconds of the slice being played; the progress task clamps it to the end of the
     * last segment that starts before it.
     */
    private long                      sliceEndTime;
    /**
     * Number of days in the window built by initDays; queryQuickView reads the entry at
     * maxDayCount-1, so cloudDays must hold at least this many days.
     */
    protected       int  maxDayCount = 31;
    /**
     * Day index found by locateStartDate for startPlayingTime; -1 means no day has been found.
     */
    private         int  pendingDateIndex = -1;
    /**
     * Device time in milliseconds that playback should start at; compared against day starts
     * converted from seconds.
     */
    private long            startPlayingTime;
    /**
     * Neither this field nor deviceProvider is assigned elsewhere in this class.
     */
    UserSettings regionInfo;
    DeviceManager deviceProvider;

    public HlsPlayer() {
        // The inject call runs first, so CloudImageManager receives regionInfo and deviceProvider
        // in whatever state it leaves them.
        PlayerHolder.playerComponent.injectPlayerDialog(this);
        cloudDataManager = new CloudImageManager(regionInfo, deviceProvider);
        // dateFormat is declared further down, but field initializers run before the constructor
        // body, so it is already set here.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Maps each player info event to an integer key from 10 to 21, plus an extra value for some
     * events, and forwards the pair to playerCallback; events not listed keep key -1 and are
     * forwarded too.
     */
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            int infoKey = -1;
            Object extraObj = null;
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    infoKey = 10;
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    infoKey = 11;

                    // Rendering has started, so the current offset is converted to device time to
                    // set sliceIndex, and the progress timer starts again.
                    int currentPosition = HlsPlayer.this.videoView.getCurrentPosition();
                    long lDeviceTime = HlsPlayer.this.videoParser.locateSeekPoint(currentPosition, playSpeed).time;
                    locateSliceByTime(lDeviceTime);
                    toggleProgressTask(true);
                    if (deviceBean!=null && deviceBean.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) {
                        // On devices with adjustable cloud speed, speeds 8, 16 and 32 set the
                        // click type with speed/4 (16 gives 4, 32 gives 8), and speed 2 uses 2.
                        if (playSpeed == 8 || playSpeed == 16 || playSpeed == 32)
                            HlsPlayer.this.videoView.setClickType(2, playSpeed / 4);
                        else if (playSpeed == 2)
                            HlsPlayer.this.videoView.setClickType(2, 2);
                    }

                    applyMute();
                    // The slice switch, if any, has finished once frames render.
                    autoSwitching = false;
                    if (cloudBarView!=null) {
                        cloudBarView.onRecordingChanged(false);
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    infoKey = 12;
                    toggleProgressTask(false);
                    // Tells the listener whether this buffering comes from an automatic slice
                    // switch or from ordinary playback.
                    extraObj = autoSwitching;
                    if (cloudBarView!=null) {
                        cloudBarView.onRecordingChanged(true);
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    infoKey = 13;
                    if (cloudBarView!=null) {
                        cloudBarView.onRecordingChanged(false);
                    }

                    // After buffering, the seek has finished; sliceIndex is found again from the
                    // new position before progress reports resume.
                    int bufferEndPosition = HlsPlayer.this.videoView.getCurrentPosition();
                    seeking =  false;
                    long bufferEndDeviceTime = HlsPlayer.this.videoParser.locateSeekPoint(bufferEndPosition, playSpeed).time;
                    locateSliceByTime(bufferEndDeviceTime);
                    toggleProgressTask(true);
                    applyMute();
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    infoKey = 14;
                    extraObj = extra;
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    infoKey = 15;
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    infoKey = 16;
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    infoKey = 17;
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    infoKey = 18;
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    infoKey = 19;
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    infoKey = 20;
                    extraObj = extra;
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    infoKey = 21;
                    applyMute();
                    break;
            }

            if (playerCallback!=null) {
                playerCallback.onInfoChanged(infoKey, extraObj);
            }

            // Returning true marks each info event as handled.
            return true;
        }
    };

    private void applyMute() {
        // Requires videoView to be set; called only from the player callbacks, which init
        // registers after setRenderView.
        videoView.setMute(muted);
    }

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
        }
    };
    /**
     * Player errors are reported as code 9 with no extra value.
     */
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            if (playerCallback!=null)
                playerCallback.onInfoChanged(9, null);
            return true;
        }
    };

    /**
     * Stops the progress timer, then chooses a code by how far playback got before completing.
     */
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            toggleProgressTask(false);
            long mCurrentPosition = iMediaPlayer.getCurrentPosition();
            long mDuration = iMediaPlayer.getDuration();
            String TAG = "HLSPlayer";
            AppLogger.errorWithTag(TAG ,"onCompletion mCurrentPosition="+mCurrentPosition+" mDuration="+mDuration);
            // Completing more than 10 seconds before the reported duration gives code 23,
            // otherwise 29; for example, position 50,000 and duration 65,000 give 60,000 < 65,000,
            // so code 23.
            if ((mCurrentPosition+10000)<mDuration) {
                if (playerCallback!=null)
                    playerCallback.onInfoChanged(23, null);
            }
            else {
                if (playerCallback!=null)
                    playerCallback.onInfoChanged(29, null);
            }

            if (playerCallback != null) {
                // Each completion also hands the player back through onPlayerReady, after the code
                // above.
                playerCallback.onPlayerReady(iMediaPlayer);
            }
        }
    };

    /**
     * Starts the loaded URL and seeks to position in milliseconds when it is positive; seekTo is
     * issued after start so the stream is already opening.
     */
    private void startPlayback(int position) {
        // With no URL, both start points are cleared and reset runs, which may issue a new request
        // rather than play.
        if (TextUtils.isEmpty(videoPath)) {
            AppLogger.debugWithTag("HLSPlayer", "Null Data Source\n");
            playerPosition = 0;
            resumeTime = 0;
            reset();
            return;
        }

        videoView.setVideoPath(videoPath);
        AppLogger.errorWithTag("HLSPlayer", "mVideoPath: "+videoPath);
        videoView.start();
        // Only positive offsets are recorded in playerPosition; a zero start leaves it as the
        // caller set it.
        if (position>0) {
            playerPosition = position;
            videoView.seekTo(position);
        }

        if (cloudBarView!=null) {
            cloudBarView.onPlayStarted();
        }

    }

    /**
     * Scans days newest first and stores the first whose start, converted from seconds to
     * milliseconds, lies before startPlayingTime; if startPlayingTime falls in the second-newest
     * day, the newest day's start is later and index size-2 is chosen.
     */
    private void locateStartDate() {
        AppLogger.errorWithTag("HLSPlayer", "parseParams mStartPlayingDeviceTime:" + startPlayingTime);
        // With no start time or no days, pendingDateIndex keeps its previous value, which may be
        // -1.
        if (startPlayingTime > 0 && cloudDays.size() > 0) {
            for (int i = cloudDays.size() - 1; i >= 0; i--) {
                if ((startPlayingTime > toMillis(cloudDays.get(i).timeStamp))) {
                    AppLogger.errorWithTag("HLSPlayer","mStartPlayingDate:"+i);
                    pendingDateIndex = i;
                    return;
                }
            }
        }
    }

    private void loadDay(CloudVideoDay videoDay) {
        // A day with video gets a whole-day request from its midnight to 86400 seconds later, plus
        // its cloud images.
        if (videoDay != null && videoDay.isHasVideo) {
            playerPosition = 0;
            queryCloudVideo(playSpeed, dateIndex, videoDay.timeStamp, videoDay.timeStamp + 86400L);
            loadCloudImages();
        }
        else {
            // A day without video clears the events, URL and images on the bar, then reports
            // device cloud info for the newest day only.
            events.clear();
            videoPath = null;
            if (cloudBarView!=null) {
                cloudBarView.onDevicesLoaded(events);
                cloudBarView.onImagesLoaded(new ArrayList<>());
            }
            queryDeviceCloudInfo();
        }
    }

    private void queryDeviceCloudInfo() {
        // Only the last index, the newest day, queries the device's cloud info; every other day
        // reports code 29.
        boolean isLastDay = dateIndex == (cloudDays.size() - 1);
        // Both the result and a failure report code 30 (with the info or with null) and finish the
        // bar; the subscription is disposed with lifecycleScope.
        if (isLastDay) {
            ((com.uber.autodispose.ObservableSubscribeProxy<DeviceCloudInfo>) CloudManager.getInstance()
                    .queryDeviceCloudInfo(deviceBean.getName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(lifecycleScope)))
                    .subscribe(new BaseObserver<DeviceCloudInfo>() {
                        @Override
                        public void onNext(DeviceCloudInfo deviceCloudInfo) {
                            AppLogger.errorWithTag("HLSPlayer","query device cloud info finish");
                            if (playerCallback!=null)
                                playerCallback.onInfoChanged(30, deviceCloudInfo);
                            if (cloudBarView!=null) {
                                cloudBarView.onFinished();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            AppLogger.errorWithTag("HLSPlayer","query device cloud info finish null");
                            if (playerCallback!=null)
                                playerCallback.onInfoChanged(30, null);
                            if (cloudBarView!=null) {
                                cloudBarView.onFinished();
                            }
                        }
                    });
        } else {
            if (playerCallback!=null)
                playerCallback.onInfoChanged(29, null);
        }
    }

    /**
     * Turning on creates the timer and task if missing and schedules them once, after 1 second and
     * then every second; turning off cancels and drops both, since a cancelled Timer cannot
     * schedule again.
     */
    private void toggleProgressTask(boolean on) {
        if (on) {
            AppLogger.debugWithTag("HLSPlayer", "toggle task is on");
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            if (progressTask == null) {
                // Runs on the timer's thread, so it only builds a Runnable and posts it to the
                // main thread, where the view and player state are read.
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        // the progress update runs on the main thread
                        io.reactivex.Observable<Runnable> observable = io.reactivex.Observable.just(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Nothing is tracked until a parser and a URL exist; while
                                        // paused or dragging the seek bar the tick does nothing.
                                        if(videoParser==null||HlsPlayer.this.videoPath==null){
                                            return;
                                        }
                                        if (HlsPlayer.this.videoView.isPlaying() && !dragging) {
                                            int currentPosition = HlsPlayer.this.videoView.getCurrentPosition();
                                            int duration = HlsPlayer.this.videoView.getDuration();
                                            long lDeviceTime = HlsPlayer.this.videoParser.locateSeekPoint(currentPosition, playSpeed).time;
                                            // sliceEndTime is pulled back to the end of the last
                                            // segment that starts before it, so a slice ending in
                                            // a gap counts as ending where the video stops.
                                            long lastTrackEndTime = getLastTrackEnd();
                                            if (HlsPlayer.this.sliceEndTime > lastTrackEndTime) {
                                                HlsPlayer.this.sliceEndTime = lastTrackEndTime;
                                            }
                                            // At speeds other than 1 the slice end is found again
                                            // from the device time at the playback start offset;
                                            // findSliceEnd returns end 0 past the last marker, in
                                            // which case the old end stays.
                                            if (playSpeed != 1) {
                                                long lDeviceTimeStart = HlsPlayer.this.videoParser.locateSeekPoint(playerPosition, playSpeed).time;
                                                PlaySlice playSlice = findSliceEnd(lDeviceTimeStart);
                                                if(playSlice.endTime!=0) {
                                                    HlsPlayer.this.sliceEndTime = playSlice.endTime;
                                                    String TAG = "HLSPlayer";
                                                    AppLogger.errorWithTag(TAG ,"getPlayCurEndSlice mPlayingSliceEndDeviceTime:"+sliceEndTime+" lDeviceTime="+lDeviceTime);
                                                }
                                            }
                                            boolean isLastSlice;
                                            // The last slice is the one whose index is at or past
                                            // the last marker.
                                            isLastSlice = !(HlsPlayer.this.sliceIndex < HlsPlayer.this.videoParser.getMarkers().size() - 1);

                                            // Switches slices when within 5 seconds of the slice
                                            // end but more than 5 seconds before the stream end,
                                            // or when the position passes the duration, and only
                                            // with more than one marker; with the slice ending at
                                            // 11:00:00, a device time of 10:59:56 triggers the
                                            // switch.
                                            if (!isLastSlice && ((HlsPlayer.this.sliceEndTime - 5000 <= lDeviceTime
                                                    && lDeviceTime < (HlsPlayer.this.streamEndTime - 5000))
                                                    || (currentPosition > duration)) && HlsPlayer.this.videoParser.getMarkers().size() > 1) {
                                                HlsPlayer.this.sliceIndex++;
                                                // The next slice is requested from offset 0 and
                                                // marked as an automatic switch so the buffering
                                                // report can tell it apart.
                                                PlaySlice slice = getSliceByIndex(sliceIndex);
                                                playerPosition = 0;
                                                autoSwitching = true;
                                                if (slice != null) {
                                                    if (slice.startTime > 0
                                                            && slice.endTime > slice.startTime) {
                                                        AppLogger.errorWithTag("HLSPlayer","toggleTimerTask getCloudVideoInfo");
                                                        // At speed 1 only the next slice is requested; at
                                                        // other speeds the request runs from the slice start
                                                        // to the stream end.
                                                        if (playSpeed == 1) {
                                                            queryCloudVideo(playSpeed, dateIndex, toSeconds(slice.startTime), toSeconds(slice.endTime));
                                                        } else {
                                                            queryCloudVideo(playSpeed, dateIndex, toSeconds(slice.startTime), toSeconds(streamEndTime));
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Progress is reported only after the playback start
                                                // offset, more than 1 second before the stream end,
                                                // and not before the day's midnight, so positions
                                                // left over from an old stream are not shown.
                                                if (currentPosition >= playerPosition
                                                        && lDeviceTime < (streamEndTime - 1000)
                                                        && lDeviceTime >= toMillis(cloudDays.get(dateIndex).timeStamp)) {
                                                    // The seek-bar time is measured from the start of
                                                    // the stream at the current speed, and is stored in
                                                    // seekBarTime for later speed changes and restarts.
                                                    long mSeekBarCurTime = HlsPlayer.this.videoParser.locateSeekPointFromStart(currentPosition, playSpeed).time;
                                                    seekBarTime = mSeekBarCurTime;
                                                    AntsLog.e("HLSPlayer", "set hls progress time "+ DateUtils2.formatDateTimeSeconds(mSeekBarCurTime));
                                                    if (cloudBarView!=null) {
                                                        cloudBarView.onTimeUpdate(mSeekBarCurTime);
                                                    }
                                                    if (playerCallback!=null) {
                                                        playerCallback.onInfoChanged(26, mSeekBarCurTime);
                                                    }
                                                }
                                            }

                                            // Once device time reaches the stream end while the
                                            // position is still within the duration, the timer
                                            // stops and code 25 is sent.
                                            if ((videoView != null) && (lDeviceTime >= streamEndTime && currentPosition <= duration)) {
                                                AppLogger.errorWithTag("HLSPlayer","no more video ");
                                                toggleProgressTask(false);
                                                if (playerCallback!=null) {
                                                    playerCallback.onInfoChanged(25, null);
                                                }
                                            }
                                        }
                                    }
                                });
                        // The result is delivered on the main thread, and onNext runs the Runnable
                        // there.
                        observable.observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new BaseObserver<Runnable>() {
                                    @Override
                                    public void onNext(Runnable runnable) {
                                        runnable.run();
                                    }
                                });

                    }
                };
            }
            // Scheduling happens once per timer; a later call while already scheduled leaves the
            // running task in place.
            if (!progressTaskScheduled && progressTimer != null && progressTask != null) {
                progressTaskScheduled = true;
                progressTimer.schedule(progressTask, 1000, 1000);
            }
        } else {
            AppLogger.debugWithTag("HLSPlayer","toggle task is off");
            // The flag is cleared first, so a later call with true creates a new timer and task
            // and schedules them.
            progressTaskScheduled = false;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
        }
    }

    /**
     * Normalizes the speed and requests a stream for the given range in seconds; the response is
     * handled by onSpeedChangeInfo, not onCloudVideoInfo.
     */
    private void updateTimeBarForSpeed(int speed, int dateIndex, boolean isNewDate, long startTimeParam, long endTimeParam) {
        long startTime = startTimeParam;
        long endTime = endTimeParam;
        // For a new date the range starts at that day's midnight, not at the passed start.
        if (isNewDate) {
            startTime = cloudDays.get(dateIndex).timeStamp;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Any speed above 1 becomes 4 on devices with adjustable cloud speed but no 2x support,
        // and 2 otherwise; a request for 16 on such a device uses 4.
        if (speed > 1) {
            if (deviceBean!=null && deviceBean.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)
                    && !deviceBean.supportsFeature(DeviceFeature.Speed2XSupport)) {
                speed = 4;
            } else {
                speed = 2;
            }
        }

        if (cloudBarView!=null) {
            // The bar is told false here, and onSpeedChangeInfo sets it to true when the response
            // arrives.
            cloudBarView.onPincodeRequired(false);
        }
        boolean isPartialDay;
        // A span under 86400 seconds is requested as a partial day.
        isPartialDay = (Math.abs(endTime - startTime)) >= 86400L ? false : true;
        AppLogger.errorWithTag("HLSPlayer" ,"updateCouldTimeBar4SpeedChange getCloudVideoInfo dateIndex: " + dateIndex
                 + " startTime: " + format.format(new Date(toMillis(startTime)))
                + " endTime: " + format.format(new Date(toMillis(endTime)))
                 +" seekBarCurTime="+format.format(new Date(toMillis(seekBarTime)))
                 +" speed="+speed+" needUpdateTimeBar="+isNewDate+" isPartialDay="+isPartialDay);
        int fSpd = speed;
        // The timer stops before the request, so progress is not reported against the stream that
        // is about to be replaced.
        toggleProgressTask(false);
        // Requires deviceBean to be set, since its name, firmware and speed feature go into the
        // request.
        boolean bFF = deviceBean.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust);
        queryCloudVideoForSpeed(fSpd, deviceBean.getName(), dateIndex, startTime,
                endTime, isPartialDay, deviceBean.getFirmwareVersion(), bFF);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on the video is reported as code 22 with an empty string.
            if (playerCallback!=null) {
                playerCallback.onInfoChanged(22, "");
            }
        }
    };


    /**
     * Stores the new speed and requests from the seek-bar time, converted to seconds, up to the
     * end of the current day.
     */
    public void changeSpeed(int speed,boolean needUpdateTimeBar) {
        playSpeed = speed;
        updateTimeBarForSpeed(playSpeed, dateIndex, needUpdateTimeBar, toSeconds(seekBarTime), 86400L + cloudDays.get(dateIndex).timeStamp);
    }

    /**
     * Keeps the current URL and parser and only restarts playback at the offset of the aligned
     * seek-bar time under the new speed.
     */
    public void restartWithSpeed(int speed) {
        playSpeed = speed;
        long start = alignToTrack(seekBarTime);
        // Requires a parser from an earlier response.
        int position = videoParser.computeOffsetForTime(start, playSpeed).offset;
        startPlayback(position);
    }

    /**
     * Always publishes the event list; with events present it sets the bar's flag to true and, on
     * request, moves the bar and callback to the last event's start.
     */
    private void updateEventsTimeBar(boolean needSetCur) {
        if (cloudBarView!=null) {
            cloudBarView.onDevicesLoaded(this.events);
        }
        if (this.events.size() > 0) {
            if (cloudBarView!=null) {
                cloudBarView.onPincodeRequired(true);
            }

            if (needSetCur) {
                if (cloudBarView!=null) {
                    cloudBarView.onTimeUpdate(events.get(events.size() - 1).getStartTime());
                }
                if (playerCallback!=null)
                    playerCallback.onInfoChanged(26, this.events.get(events.size() - 1).getStartTime());
            }
        }
    }


    @Override
    public void setPosition(long timeSeconds) {
        // While a pin code is required, seeks that move to another day are ignored.
        if (isPinCodeRequired()) {
            AppLogger.debugWithTag("HLSPlayer","seek to days need pincode, return directly");
            return;
        }
        // A new start point replaces any resume point.
        resumeTime = 0;
        startPlayingTime = timeSeconds;
        locateStartDate();
        // If the time lies in another day, the bar is asked to move there and the load of that day
        // plays from startPlayingTime; when no day matched and pendingDateIndex is still -1, it
        // differs from dateIndex and -1 is passed on.
        if (pendingDateIndex != dateIndex) {
            dateChanged = true;
            if (cloudBarView!=null) {
                cloudBarView.onProgress2(pendingDateIndex);
            }
        }
        else {
            // Within the current day, code 37 is sent and the move goes through the debounced
            // seek.
            if (playerCallback!=null) {
                playerCallback.onInfoChanged(37, null);
            }
            seekTo(timeSeconds);
        }
    }


    @Override
    public void seekTo(long position) {
        if (isPinCodeRequired()) {
            AppLogger.debugWithTag("HLSPlayer","seek to time need pincode, return directly");
            return;
        }
        // Each call cancels the pending seek and posts a new one 1 second later, so only the last
        // of a rapid series of seeks runs.
        mainHandler.removeCallbacks(seekRunnable);
        mainHandler.postDelayed(seekRunnable.setSeekTarget(position), 1000L);
        // Clearing playerPosition makes SeekRunnable compare the target with the device time at
        // the start of the loaded stream.
        playerPosition = 0;
        startPlayingTime = 0;
    }

    @Override
    public void start() {
        if(videoView!=null) {
            videoView.start();
        }
    }

    @Override
    public void stop() {
        if(videoView!=null) {
            videoView.stopPlayback();
        }
    }

    /**
     * The flag goes into dragging; true stops the timer, while false leaves it stopped until the
     * next render start or buffering end restarts it.
     */
    @Override
    public void setMuted(boolean muted) {
        String TAG = "HLSPlayer";
        AppLogger.errorWithTag(TAG ,"drag state changed "+muted);
        dragging = muted;
        // A new offset is set by the next startPlayback, so the progress floor starts at zero
        // until then.
        playerPosition = 0;
        if (muted)
            toggleProgressTask(false);
    }

    @Override
    public void update() {
        // Saves a snapshot of the view in the background and reports the saved path as code 8.
        ImageUtils.saveBitmapAsync(videoView.getSnapshot(), Boolean.valueOf(false),videoView.getContext(), new ImageUtils.OnSaveListener() {
            @Override
            public void onSaved(String path) {
                if (playerCallback!=null)
                    playerCallback.onInfoChanged(8, path);
            }
        });
    }

    public void pausePlayback() {
        AppLogger.errorWithTag("HLSPlayer"," pause called");
        // The timer stops before pausing, so no progress is reported while paused.
        toggleProgressTask(false);
        if(videoView!=null) {
            videoView.pause();
            AntsLog.e("HLSPlayer","current position = "+videoView.getCurrentPosition());
            AntsLog.e("HLSPlayer","current seekbar time = "+seekBarTime+" "+DateUtils2.formatDateTimeSeconds(seekBarTime));
        }
    }

    /**
     * Handles a stream response from queryCloudVideo: a whole-day response picks a slice and
     * requests it, and a slice response starts playback.
     */
    private void onCloudVideoInfo(Map<String, Object> map) {
        if (cloudBarView!=null) {
            cloudBarView.onPincodeRequired(true);
        }

        // The response carries the day it was made for; an answer for a day no longer selected is
        // dropped.
        int dateIndex = map != null && map.get("date_index") != null ? (Integer)map.get("date_index") : this.dateIndex;
        if (dateIndex != this.dateIndex) {
            return;
        }
        if (map != null && !map.isEmpty()) {
            // A whole-day response, judged by the range last requested, carries the events and
            // parser for the day.
            if (Math.abs(queryEndTime - queryStartTime) >= 86400L) {
                videoPath = (String)map.get("url");
                AppLogger.errorWithTag("HLSPlayer","getCloudVideoInfo 1: " + videoPath);
                events.clear();
                events.addAll((List)map.get("events"));
                if (events.size() > 0) {
                    // The parser is replaced only when the day has events; otherwise the previous
                    // parser stays.
                    videoParser = (CloudVideoParser)map.get("parser");
                    long lDeviceTime = events.get(events.size() - 1).getStartTime();

                    // The segments are copied into a fixed-size list, sorted by start time with
                    // nulls first, and set back, since slice and end lookups walk them in order.
                    List segsModified = Arrays.asList(videoParser.getSegments().toArray());
                    Collections.sort(segsModified,new Comparator<CloudVideoParser.Segment>() {
                        @Override
                        public int compare(CloudVideoParser.Segment s1, CloudVideoParser.Segment s2) {
                            if (s1==null && s2==null) return 0;
                            if (s1==null) return -1;
                            if (s2==null) return 1;
                            if (s1.startTime>s2.startTime) return 1;
                            if (s1.startTime<s2.startTime) return -1;
                            return 0;
                        }
                    });
                    videoParser.setSegments(segsModified);

                    if (videoParser.getSegments().size()==0) {
                        String TAG = "HLSPlayer";
                        AntsLog.e(TAG ,"empty track list, return directly");
                        return;
                    }
                    for (CloudVideoParser.Segment seg : videoParser.getSegments()) {
                        String TAG = "HLSPlayer";
                        AppLogger.debugWithTag(TAG ,"track time = "+ DateUtils2.formatDateTimeSeconds(seg.startTime));
                    }
                    CloudVideoParser.Segment lastSegment = videoParser.getSegments().get(videoParser.getSegments().size() - 1);
                    // The stream end scales the last segment by speed: 1 uses its duration, 2
                    // doubles it, and any other speed multiplies it by 4; a segment at 1,000,000
                    // ms lasting 10,000 ms ends at 1,020,000 at speed 2.
                    if (playSpeed == 1) {
                        streamEndTime=lastSegment.startTime + (lastSegment.duration);
                    }
                    else if (playSpeed == 2) {
                        streamEndTime=lastSegment.startTime + lastSegment.duration*2;
                    } else
                        streamEndTime=lastSegment.startTime + lastSegment.duration*4;

                    String TAG = "HLSPlayer";
                    AppLogger.debugWithTag(TAG ,"end time = "+DateUtils2.formatDateTimeSeconds(streamEndTime));
                    this.sliceEndTime = streamEndTime;
                    // A resume point wins: its slice is requested and the resume point stays set,
                    // so the slice response seeks into it.
                    if (resumeTime > 0 && videoParser != null) {
                        locateSliceByTime(resumeTime);
                        PlaySlice slice = getSliceByIndex(sliceIndex);
                        playerPosition = 0;
                        updateEventsTimeBar(false);
                        if (slice != null) {
                            if (slice.startTime > 0
                                    && slice.endTime > slice.startTime) {
                                queryCloudVideo(playSpeed, dateIndex, toSeconds(slice.startTime), toSeconds(slice.endTime));
                                return;
                            }
                        }

                        // If no valid slice contains the resume point, it is dropped and the day
                        // is loaded again through reset.
                        resumeTime = 0;
                        reset();
                        return;
                    }
                    else if (startPlayingTime > 0 && videoParser != null) {
                        updateEventsTimeBar(false);
                        startPlayingTime = alignToTrack(startPlayingTime);
                        PlaySlice slice = locateSliceByTime(startPlayingTime);
                        if (slice != null) {
                            if (slice.startTime > 0
                                    && slice.endTime > slice.startTime) {
                                queryCloudVideo(playSpeed, dateIndex, toSeconds(slice.startTime), toSeconds(slice.endTime));
                                seekTime = startPlayingTime;
                                return;
                            }
                        }

                        // With no valid slice, the start time is dropped unless a pin code is
                        // required, so a later attempt can still use it.
                        if (!isPinCodeRequired()) {
                            startPlayingTime = 0;
                        }

                        reset();
                        return;
                    }
                    // Without a resume or start point, playback aims at the last event, and the
                    // bar moves there.
                    updateEventsTimeBar(true);

                    // With several markers, the slice holding the last event is requested:
                    // midnight to the first marker, two neighbouring markers, or the last marker
                    // to the day's end.
                    if (videoParser.getMarkers().size() > 1) {
                        CopyOnWriteArrayList markers = videoParser.getMarkers();
                        if (lDeviceTime < ((CloudVideoParser.Marker) (markers.get(0))).time) {
                            queryCloudVideo(playSpeed, dateIndex, cloudDays.get(dateIndex).timeStamp,
                                                                    toSeconds(((CloudVideoParser.Marker) (markers.get(0))).time));
                            AppLogger.errorWithTag("HLSPlayer","getCloudVideoInfo 0 startTime: " + dateFormat.format(new Date(toMillis(cloudDays.get(dateIndex).timeStamp)))
                                    + " endTime: " + dateFormat.format(new Date(((CloudVideoParser.Marker) (markers.get(0))).time)));
                            seekTime = lDeviceTime;
                        } else if (lDeviceTime < ((CloudVideoParser.Marker)markers.get(-1+markers.size())).time) {
                            // The first marker later than the event closes the slice, and the
                            // marker before it opens it.
                            for(int i=1;i<markers.size();i++)
                                if (lDeviceTime<((CloudVideoParser.Marker)(markers.get(i))).time) {
                                    queryCloudVideo(playSpeed, dateIndex,toSeconds(((CloudVideoParser.Marker)(markers.get(i-1))).time)
                                            ,toSeconds(((CloudVideoParser.Marker)(markers.get(i))).time));
                                    seekTime = lDeviceTime;
                                    AppLogger.errorWithTag("HLSPlayer","getCloudVideoInfo 2 startTime: " + dateFormat.format(new Date(((CloudVideoParser.Marker)(markers.get(i-1))).time))
                                            + " endTime: " + dateFormat.format(new Date(((CloudVideoParser.Marker)(markers.get(i))).time)));
                                    break;
                                }
                        } else  {
                            // After the last marker, the slice runs to the day's end in seconds.
                            queryCloudVideo(playSpeed, dateIndex, toSeconds(((CloudVideoParser.Marker)markers.get(-1+markers.size())).time),
                                                                    cloudDays.get(dateIndex).timeStamp + 86400L);
                            AppLogger.errorWithTag("HLSPlayer","getCloudVideoInfo 3 startTime: " + dateFormat.format(new Date(((CloudVideoParser.Marker)(markers.get(-1+markers.size()))).time))
                                    + " endTime: " + dateFormat.format(new Date((cloudDays.get(dateIndex).timeStamp + 86400L)*1000)));
                            seekTime = lDeviceTime;
                        }
                    }
                    else {
                        // With a single marker, the whole-day URL is played directly from the last
                        // event's offset.
                        CloudVideoParser.SeekResult seekResult = videoParser.locateInSegments(events.get(events.size() - 1).getStartTime());
                        int position = seekResult.offset;
                        startPlayback(position);
                    }
                }
                else {
                    // A day whose response has no events is marked as having no video, and code 31
                    // is sent.
                    cloudDays.get(this.dateIndex).isHasVideo = false;
                    if (playerCallback!=null) {
                        playerCallback.onInfoChanged(31, null);
                    }
                }
            }
            else {
                // A slice response takes its end from the range requested and plays from, in order
                // of priority, the resume point, the requested start, or the aligned seekTime.
                sliceEndTime = toMillis(queryEndTime);
                AppLogger.errorWithTag("HLSPlayer","getCloudVideoInfo 4: " + map.get("url"));
                videoPath = (String)map.get("url");
                if (resumeTime > 0) {
                    updateSeekBarTime(resumeTime);
                    // Uses the parser kept from the whole-day response, since slice responses do
                    // not replace it.
                    int position = videoParser.computeOffsetForTime(resumeTime, playSpeed).offset;
                    startPlayback(position);
                    resumeTime = 0;
                }
                else if (startPlayingTime > 0) {
                    updateSeekBarTime(startPlayingTime);
                    int position = videoParser.computeOffsetForTime(startPlayingTime, playSpeed).offset;
                    startPlayback(position);
                    // The start time stays set while a pin code is required, so a later load still
                    // aims at it.
                    if (!isPinCodeRequired()) {
                        startPlayingTime = 0;
                    }
                } else {
                    long start = alignToTrack(seekTime);
                    int position = videoParser.computeOffsetForTime(start, playSpeed).offset;
                    startPlayback(position);
                }
            }
        }
        else {
            // A null or empty response clears the start points and events, stops and hides the
            // view, and sends code 23.
            this.resumeTime = 0;
            if (startPlayingTime > 0 && !isPinCodeRequired()) {
                startPlayingTime = 0;
            }
            videoPath = null;
            events.clear();
            if (cloudBarView!=null) {
                cloudBarView.onDevicesLoaded(events);
            }

            videoView.stopPlayback();
            videoView.setVisibility(View.INVISIBLE);
            if (playerCallback!=null) {
                playerCallback.onInfoChanged(23, null);
            }
        }
    }


    /**
     * 通过当前位置的播放时间，定位当前播放事件处于哪个分片
     *
     * @param time
     * @return
     */
    private PlaySlice locateSliceByTime(long time) {
        // Returns the slice whose markers enclose time and sets sliceIndex; with markers at 10:00,
        // 11:00 and 12:00, 10:30 gives 10:00–11:00 with index 0, and 12:30 gives 12:00 to the
        // day's end with index 2.
        PlaySlice slice = new PlaySlice();
        if (videoParser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> snapshotList = videoParser.getMarkers();
            if (snapshotList != null && snapshotList.size() > 0) {
                // The last slice has no closing marker, so it ends at the next midnight in
                // milliseconds.
                if (time >= snapshotList.get(-1 + snapshotList.size()).time) {
                    slice.startTime = snapshotList.get(-1 + snapshotList.size()).time;
                    slice.endTime = toMillis(cloudDays.get(dateIndex).timeStamp + 86400L);
                    sliceIndex = -1 + snapshotList.size();
                    return slice;
                }
                for (int i = 0; i < snapshotList.size() - 1; i++) {
                    if (time >= snapshotList.get(i).time && time < snapshotList.get(i + 1).time) {
                        slice.startTime = snapshotList.get(i).time;
                        slice.endTime = snapshotList.get(i + 1).time;
                        sliceIndex = i;
                        return slice;
                    }
                }
            }
        }
        // A time before the first marker, or with no markers, returns a slice of 0 to 0 and leaves
        // sliceIndex unchanged.
        return slice;
    }

    /**
     * Finds the slice enclosing time between two markers and sets sliceIndex; unlike
     * locateSliceByTime it has no case for the last slice, so times at or after the last marker
     * return end 0, which the caller tests.
     */
    private PlaySlice findSliceEnd(long time) {
        PlaySlice slice = new PlaySlice();
        String TAG = "HLSPlayer";
        AppLogger.errorWithTag(TAG ,"getPlayCurEndSlice lDeviceTime:"+time);
        if (videoParser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> snapshotList = videoParser.getMarkers();
            if (snapshotList != null && snapshotList.size() > 0) {
                for (int i = 0; i < snapshotList.size() - 1; i++) {
                    if (time >= snapshotList.get(i).time && time < snapshotList.get(i + 1).time) {
                        slice.startTime = snapshotList.get(i).time;
                        slice.endTime = snapshotList.get(i + 1).time;
                        sliceIndex = i;
                        return slice;
                    }
                }
            }
        }
        return slice;
    }

    /**
     * Returns the slice starting at the given marker index without changing sliceIndex; an index
     * at or past the last marker gives the last marker to the day's end, and a negative index
     * gives 0 to 0.
     */
    private PlaySlice getSliceByIndex(int index) {
        PlaySlice slice = new PlaySlice();
        String TAG = "HLSPlayer";
        AppLogger.errorWithTag(TAG ,"getPlaySlice index:"+index);
        if (videoParser != null && index >=0) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> snapshotList = videoParser.getMarkers();
            if (snapshotList != null && snapshotList.size() > 0) {
                if (index >= snapshotList.size() - 1) {
                    slice.startTime = snapshotList.get(-1 + snapshotList.size()).time;
                    slice.endTime = toMillis(cloudDays.get(dateIndex).timeStamp + 86400L);
                    return slice;
                }
                slice.startTime = snapshotList.get(index).time;
                slice.endTime = snapshotList.get(index + 1).time;
                return slice;
            }
        }
        return slice;
    }

    /**
     * Start and end device times in milliseconds, both 0 when no slice was found.
     */
    private class PlaySlice {
        public long startTime = 0;
        public long endTime = 0;
    }


    /**
     * True when both times fall before the first marker, both at or after the last, or both in the
     * same interval between neighbouring markers; with markers at 10:00 and 11:00, 10:15 and 10:45
     * match, while 10:45 and 11:05 do not.
     */
    private boolean isInSameSlice( long startTime,long endTime) {
        if (videoParser != null) {
            CopyOnWriteArrayList<CloudVideoParser.Marker> snapshotList = videoParser.getMarkers();
            if (snapshotList != null && snapshotList.size() > 0) {
                if (startTime < snapshotList.get(0).time) {
                    if (endTime < snapshotList.get(0).time) {
                        return true;
                    }
                }
                if (startTime >= snapshotList.get(-1+snapshotList.size()).time) {
                    if (endTime >= snapshotList.get(-1+snapshotList.size()).time) {
                        return true;
                    }
                }
                for (int i = 0; i < snapshotList.size() - 1; i++) {
                    if (startTime >= snapshotList.get(i).time && startTime < snapshotList.get(i + 1).time) {
                        if (endTime >= snapshotList.get(i).time && endTime < snapshotList.get(i + 1).time) {
                            return true;
                        }
                    }
                }
            }
        }
        else {
            String TAG = "HLSPlayer";
            AppLogger.errorWithTag(TAG ,"isInSamePlaySlice -> mCloudVideoParser is null");
        }
        // Without a parser or markers, times never count as the same slice, so the caller requests
        // a new one.
        return false;
    }

    /**
     * Detaches both listeners first, so callbacks arriving afterwards have no one to notify; then
     * stops the timer and any pending seek.
     */
    public void release3() {
        initialized = false;
        cloudBarView = null;
        playerCallback = null;
        toggleProgressTask(false);
        mainHandler.removeCallbacks(seekRunnable);
        if (videoView != null) {
            // Stopping and releasing the player run on a separate thread, off the caller's thread.
            new Thread(new Runnable() {
                public void run() {
                    HlsPlayer.this.videoView.stopPlayback();
                    HlsPlayer.this.videoView.releaseSurface();
                    HlsPlayer.this.videoView.releasePlayer(true);
                }
            }).start();
        }
    }



    /**
     * Walks the sorted segments and returns the end of the last one that starts before
     * sliceEndTime; with segments at 0–10 s and 20–30 s and a slice end of 25 s, the result is 30
     * s, and 0 when none start before it.
     */
    private long getLastTrackEnd() {
        long lastTrackEndTime = 0;
        for (CloudVideoParser.Segment seg : videoParser.getSegments()) {
            if (seg.startTime >= sliceEndTime) {
                break;
            } else {
                lastTrackEndTime = seg.startTime + seg.duration;
            }
        }

        return lastTrackEndTime;
    }

    /**
     * Loads the cloud images for the current day; without device info nothing is loaded.
     */
    private void loadCloudImages() {
        if (deviceBean != null) {
            long date = cloudDays.get(dateIndex).timeStamp;
            cloudDataManager.getCloudImagesForDay(cloudDays, deviceBean.getName(), deviceBean.getFirmwareVersion(), date, new LoadCallback<List<CloudImageInfo>>() {
                @Override
                public void onSuccess(List<CloudImageInfo> o) {
                    if (cloudBarView!=null) {
                        // The day's video flag is checked when the images arrive, so a day marked
                        // empty meanwhile shows no images.
                        if (cloudDays.get(dateIndex).isHasVideo) {
                            cloudBarView.onImagesLoaded(o);
                        } else {
                            cloudBarView.onImagesLoaded(new ArrayList<>());
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (cloudBarView!=null) {
                        cloudBarView.onImagesLoaded(new ArrayList<>());
                    }
                }
            });
        } else {
            String TAG = "HLSPlayer";
            AppLogger.debugWithTag(TAG ,"device info is null, ignore cloud image");
            return;
        }
    }

    /**
     * Requests the quick-view summary for the whole window, from the first day's midnight to the
     * end of the day at maxDayCount-1, and passes the result to applyQuickView; a failure sends
     * code 23.
     */
    private void queryQuickView(int targetDateIndex) {
        if (cloudDays.isEmpty()) {
            String TAG = "HLSPlayer";
            AntsLog.e(TAG ,"video days is empty, return directly");
            return;
        }
        long startTs = cloudDays.get(0).timeStamp;
        // Reads the entry at maxDayCount-1, which initDays provides once the window is built.
        long endTs = cloudDays.get(maxDayCount-1).timeStamp + 86400L;

        AppLogger.errorWithTag("HLSPlayer" ," start ts: " + startTs + " end ts: " + endTs);
        AppLogger.errorWithTag("HLSPlayer" ," start ds: " + dateFormat.format(new Date(toMillis(startTs))) +
                " end ds: " + dateFormat.format(new Date(toMillis(endTs))));
        ((com.uber.autodispose.ObservableSubscribeProxy<QuickViewInfo>) (CloudManager.getInstance().getQuickViewInfo(deviceBean.getName(), startTs, endTs)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(lifecycleScope)))).subscribe(new BaseObserver<QuickViewInfo>() {
            @Override
            public void onNext(QuickViewInfo quickViewInfo) {
                applyQuickView(quickViewInfo);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (playerCallback!=null) {
                    playerCallback.onInfoChanged(23, null);
                }
            }
        });
    }


    /**
     * Marks each day of the window that has recordings according to the first stat entry, then
     * passes the days, a comma-joined list of marked timestamps and the current index to the bar.
     */
    public void applyQuickView(QuickViewInfo quickViewInfo) {
        if (quickViewInfo != null) {
            StringBuffer timestamp = new StringBuffer();
            if (quickViewInfo.getStats() != null && quickViewInfo.getStats().size() > 0) {
                QuickViewStat quickViewStat = quickViewInfo.getStats().get(0);
                for (QuickViewDay qvDay : quickViewStat.getDays()) {
                    AppLogger.errorWithTag("HLSPlayer" ," qvDay ts: " + qvDay);
                    AppLogger.errorWithTag("HLSPlayer" ," qvDay ds: " + qvDay.toDateString(dateFormat));
                    for (CloudVideoDay videoDay : cloudDays) {
                        AppLogger.errorWithTag("HLSPlayer" ," videoDay ts: " + videoDay.timeStamp + " ds: "+dateFormat.format(new Date(toMillis(videoDay.timeStamp))));
                        // With regionInfo's notification flag set, a day matches only when its
                        // timestamp equals the quick-view day's; otherwise a day matches when the
                        // quick-view start or end falls strictly inside its 86400-second window.
                        if(regionInfo.isNotificationEnabled()){
                            if(qvDay.getTs() == videoDay.timeStamp){
                                videoDay.isHasVideo = true;
                            }
                        }
                        else {
                            // A day starting at T matches a quick-view start of T+100, but not a
                            // start exactly at T, because both bounds are strict.
                            if (((videoDay.timeStamp < qvDay.getStart()) && (videoDay.timeStamp + 86400L > qvDay.getStart()))
                                    || ((videoDay.timeStamp < qvDay.getEnd()) && (videoDay.timeStamp + 86400L > qvDay.getEnd()))) {
                                AppLogger.errorWithTag("HLSPlayer", "has video: " + dateFormat.format(new Date(toMillis(videoDay.timeStamp))));
                                videoDay.isHasVideo = true;
                                // Only the window-overlap mode adds timestamps to the list sent to
                                // the bar.
                                timestamp.append(videoDay.timeStamp);
                                timestamp.append(",");
                            }
                        }
                    }
                }
            }
            // Drops the trailing comma, so "A,B," becomes "A,B"; with no matches the string stays
            // empty.
            if (timestamp.length() > 0) {
                timestamp = timestamp.deleteCharAt(timestamp.length() - 1);
            }

            dayTimestamps = timestamp.toString();
            if (cloudBarView!=null) {
                cloudBarView.onCloudVideoSelected(cloudDays, dayTimestamps, dateIndex);
            }
        }else{
            // A null summary sends code 23.
            if (playerCallback!=null) {
                playerCallback.onInfoChanged(23, null);
            }
        }
    }


    /**
     * Requests a stream URL, parser and events for the range in seconds and hands the response to
     * onCloudVideoInfo; a failure sends code 23.
     */
    private void queryCloudVideo(int speed, int dataIndex, long startTime, long endTime) {
        String TAG = "HLSPlayer";
        AppLogger.errorWithTag(TAG ,"getCloudVideoInfo dateIndex: " + dataIndex  +" speed="+speed);
        AppLogger.errorWithTag(TAG ," startTime ts: " + startTime + " endTime ts: " + endTime
                + " startTime ds: " + dateFormat.format(new Date(toMillis(startTime)))
                +" endTime ds: "+dateFormat.format(new Date(toMillis(endTime))));
        int fSpd = speed;
        // Any speed above 1 is sent as 4 or 2, by the same feature rule as updateTimeBarForSpeed,
        // while playSpeed keeps the requested value.
        if (speed > 1) {
            if (deviceBean!=null && deviceBean.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)
                    && !deviceBean.supportsFeature(DeviceFeature.Speed2XSupport)) {
                fSpd = 4;
            } else {
                fSpd = 2;
            }
        }
        final int speedd = fSpd;
        boolean isPartialDay;
        isPartialDay = (Math.abs(endTime - startTime)) < 86400L;
        // The timer stops and the range is recorded before the request, so onCloudVideoInfo can
        // judge whole-day against slice from this range.
        toggleProgressTask(false);
        queryStartTime = startTime;
        queryEndTime = endTime;
        // Without device info no request is made.
        if (deviceBean != null) {
            ((com.uber.autodispose.ObservableSubscribeProxy<Map<String, Object>>) (CloudManager.getInstance().getVideoUrlWithParse(speedd, deviceBean.getName(), dataIndex, startTime, endTime, isPartialDay, deviceBean.getFirmwareVersion(), deviceBean.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(lifecycleScope))))
                    .subscribe(new BaseObserver<Map<String, Object>>() {
                        @Override
                        public void onNext(Map<String, Object> map) {
                            HlsPlayer.this.onCloudVideoInfo(map);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (playerCallback!=null) {
                                playerCallback.onInfoChanged(23, null);
                            }
                        }
                    });
        }
    }

    /**
     * Records the range and requests the stream with the values given as they are; the response
     * goes to onSpeedChangeInfo, and a failure sends code 23.
     */
    private void queryCloudVideoForSpeed(int speed, String deviceUid, int dayIndex, long utcStartTime, long utcEndTime, boolean isPartial, String firmwareVersion, boolean isFastForward) {
        queryStartTime = utcStartTime;
        queryEndTime = utcEndTime;
        ((com.uber.autodispose.ObservableSubscribeProxy<Map<String, Object>>) (CloudManager.getInstance().getVideoUrlWithParse(speed, deviceUid, dayIndex, utcStartTime, utcEndTime, isPartial, firmwareVersion, isFastForward)).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(lifecycleScope))).subscribe(new BaseObserver<Map<String, Object>>() {
            @Override
            public void onNext(Map<String, Object> map) {
                onSpeedChangeInfo(map);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (playerCallback!=null) {
                    playerCallback.onInfoChanged(23, null);
                }
            }
        });
    }

    /**
     * Moves a time into recorded video: before the first range it goes to that range's start, past
     * the last it goes to that range's end, and in a gap it goes to the next range's start; with
     * ranges 100–200 and 300–400, 50 gives 100, 150 stays 150, 250 gives 300 and 500 gives 400.
     */
    private long  alignToTrack(long time) {
        if (videoParser != null) {
            List<CloudVideoParser.SeekRange> ranges = videoParser.getSeekRanges();
            if (ranges != null && ranges.size() > 0) {
                if (time <= ranges.get(0).start) {
                    return ranges.get(0).start;
                }
                else if (time >= ranges.get(-1+ranges.size()).end) {
                    return ranges.get(-1+ranges.size()).end;
                }
                else {
                    for (int i = 0; i < ranges.size() - 1; i++) {
                        if (time > ranges.get(i).end && time <= ranges.get(i+1).start) {
                            return ranges.get(i+1).start;
                        }
                    }
                }
            }
        }

        // Without a parser or ranges, the time is returned unchanged.
        return time;
    }

    /**
     * Uses the default locale; the constructor sets the default time zone on it.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    /**
     * Handles a stream response after a speed change; a whole-day response issues a narrower
     * request through updateTimeBarForSpeed, whose response returns here through the slice branch.
     */
    private void onSpeedChangeInfo(Map<String, Object> map) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (cloudBarView!=null) {
            cloudBarView.onPincodeRequired(true);
        }

        // Responses for a day no longer selected are dropped, as in onCloudVideoInfo.
        int dateIndex = map != null && map.get("date_index") != null ? (Integer)map.get("date_index") : this.dateIndex;
        if (dateIndex != this.dateIndex) {
            return;
        }
        if (map != null && !map.isEmpty()) {
            if (Math.abs(queryEndTime - queryStartTime) >= 86400L) {
                AppLogger.errorWithTag("HLSPlayer","updateCouldTimeBar4SpeedChange getCloudVideoInfo -1: " + map.get("url"));
                // Events are replaced and published to the bar before any check on their count.
                videoPath = (String)map.get("url");
                List eventsList = (List)map.get("events");
                events.clear();
                events.addAll(eventsList);
                if (cloudBarView!=null) {
                    cloudBarView.onDevicesLoaded(events);
                }
                if (events.size() > 0) {
                    // the markers come from the parser in use before this response
                    CopyOnWriteArrayList<CloudVideoParser.Marker> snapshotList;
                    snapshotList = videoParser != null ? videoParser.getMarkers() : null;
                    videoParser = (CloudVideoParser)map.get("parser");
                    // Segments are sorted by start time, as in onCloudVideoInfo, before the stream
                    // end is computed from the last one.
                    List segsModified = Arrays.asList(videoParser.getSegments().toArray());
                    Collections.sort(segsModified,new Comparator<CloudVideoParser.Segment>() {
                        @Override
                        public int compare(CloudVideoParser.Segment s1, CloudVideoParser.Segment s2) {
                            return s1.startTime>s2.startTime?1:(s1.startTime<s2.startTime?-1:0);
                        }
                    });
                    videoParser.setSegments(segsModified);
                    if (videoParser.getSegments().size()==0) {
                        AntsLog.e("HLSPlayer" ,"empty track list, return directly");
                        return;
                    }
                    CloudVideoParser.Segment lastSegment = videoParser.getSegments().get(videoParser.getSegments().size() - 1);

                    // The stream end is scaled by speed by the same rule as in onCloudVideoInfo.
                    if (playSpeed == 1) {
                        streamEndTime=lastSegment.startTime + (lastSegment.duration);
                    }
                    else if (playSpeed == 2) {
                        streamEndTime=lastSegment.startTime + lastSegment.duration*2;
                    } else
                        streamEndTime=lastSegment.startTime + lastSegment.duration*4;

                    sliceEndTime = streamEndTime;
                    // The request aims at the seek-bar time, compared with the markers from before
                    // this response.
                    long currentTrackStartTime = seekBarTime;
                    // With no earlier markers, the whole-day URL plays at once from the aligned
                    // seek-bar time.
                    if (snapshotList == null || snapshotList.isEmpty()) {
                        startPlayback(videoParser.computeOffsetForTime(alignToTrack(currentTrackStartTime), playSpeed).offset);
                        return;
                    }

                    // Before the first earlier marker, the range runs from the day's midnight to
                    // that marker.
                    if (currentTrackStartTime < snapshotList.get(0).time) {
                        updateTimeBarForSpeed(playSpeed, dateIndex, false, cloudDays.get(dateIndex).timeStamp, toSeconds(snapshotList.get(0).time));
                        AppLogger.errorWithTag("HLSPlayer","updateCouldTimeBar4SpeedChange getCloudVideoInfo 0 startTime: " + format.format(new Date(toMillis(cloudDays.get(dateIndex).timeStamp)))
                                + " endTime: " + format.format(new Date(snapshotList.get(0).time)));
                        seekTime = currentTrackStartTime;
                    } else if (currentTrackStartTime < snapshotList.get(-1+snapshotList.size()).time) {
                        // Otherwise the range starts at the marker just before the seek-bar time
                        // and runs to the day's end, in seconds.
                        for(int i=1;i<snapshotList.size();i++)
                            if (currentTrackStartTime<snapshotList.get(i).time) {
                                updateTimeBarForSpeed(playSpeed, dateIndex, false, toSeconds(snapshotList.get(i-1).time), cloudDays.get(dateIndex).timeStamp + 86400L);
                                seekTime = currentTrackStartTime;
                                AppLogger.errorWithTag("HLSPlayer","updateCouldTimeBar4SpeedChange getCloudVideoInfo 2 startTime: " + format.format(new Date(snapshotList.get(i-1).time))
                                        + " endTime: " + format.format(new Date(cloudDays.get(dateIndex).timeStamp + 86400L)));
                                break;
                            }
                    } else {
                        // After the last marker, the range runs from that marker to the day's end.
                        updateTimeBarForSpeed(playSpeed, dateIndex, false, toSeconds(snapshotList.get(-1+snapshotList.size()).time), cloudDays.get(dateIndex).timeStamp + 86400L);
                        AppLogger.errorWithTag("HLSPlayer","updateCouldTimeBar4SpeedChange getCloudVideoInfo 3 startTime: " + format.format(new Date(snapshotList.get(snapshotList.size() - 1).time))
                                + " endTime: " + format.format(new Date(toMillis(cloudDays.get(dateIndex).timeStamp + 86400L))));
                        seekTime = currentTrackStartTime;
                    }
                }
                else {
                    // A day with no events is marked as having no video, and code 31 is sent.
                    cloudDays.get(this.dateIndex).isHasVideo = false;
                    if (playerCallback!=null) {
                        playerCallback.onInfoChanged(31, null);
                    }
                }
            }
            else {
                AppLogger.errorWithTag("HLSPlayer","updateCouldTimeBar4SpeedChange getCloudVideoInfo 4: " + map.get("url"));
                // A slice response sets the slice end from the range requested and plays from the
                // aligned seek-bar time under the parser kept from the whole-day response.
                sliceEndTime = toMillis(queryEndTime);
                videoPath = (String)map.get("url");
                updateSeekBarTime(seekBarTime);
                long alignedTime = alignToTrack(seekBarTime);
                int position = videoParser.computeOffsetForTime(alignedTime, playSpeed).offset;
                startPlayback(position);
            }
        }
    }

    /**
     * Aligns the time to recorded video, then sends it to the bar and as code 26.
     */
    private void updateSeekBarTime(long seekbarTime) {
        seekbarTime = alignToTrack(seekbarTime);
        if (cloudBarView!=null) {
            cloudBarView.onTimeUpdate(seekbarTime);
        }
        if (playerCallback!=null) {
            playerCallback.onInfoChanged(26,seekbarTime);
        }
    }

    /**
     * Converts epoch seconds to milliseconds; cloudDays timestamps are in seconds, while markers
     * and segments are in milliseconds.
     */
    private long toMillis(long mScendTimes) {
        return mScendTimes * 1000;
    }
    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    private long toSeconds(long time) {
        return time / 1000;
    }

    public void setControlListener(CombinedPlayer.PlayerControlListener controlListener) {
        cloudBarView = controlListener;
    }

    public void setPlayerCallback(PlayerListener controlListener) {
        playerCallback = controlListener;
    }

    /**
     * Requires both the flag and a device whose signal strength reads 1; with no device it is
     * false.
     */
    private boolean isPinCodeRequired() {
        return needPinCode && deviceBean!=null && deviceBean.getSignalStrength() == 1;
    }

    /**
     * Sets the flag directly; loadDevice sets it again from the signal strength only when the
     * device id changes.
     */
    public void setNeedPinCode(boolean pin) {
        String TAG = "HLSPlayer";
        AntsLog.d(TAG ,"setNeedPincode ------------- 4 "+pin);
        needPinCode = pin;
    }

    /**
     * Does nothing while a pin code is required; otherwise restarts the timer, reloads the day
     * when a device id is known, and moves back to the last seek-bar time.
     */
    @Override
    public void release() {
        if (isPinCodeRequired()) {
            return;
        }
        toggleProgressTask(true);
        if (!TextUtils.isEmpty(this.deviceUid)) {
            reset();
        }
        // A seek-bar time of 0 means nothing has been shown, so no move is made.
        if (seekBarTime != 0) {
            setPosition(seekBarTime);
        }
    }

    @Override
    public void setRenderView(View view) {
        this.videoView = (CloudVideoView) view;
    }

    /**
     * Expects the device at index 0, the lifecycle scope at index 2 and a Long start time in
     * milliseconds at index 3; casting a value of another type to long throws ClassCastException,
     * and index 1 is not read.
     */
    @Override
    public void init(Object... params) {
        initialized = true;
        deviceBean = (DeviceInfo2) params[0];
        lifecycleScope = (com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider) params[2];
        startPlayingTime = (long) params[3];

        // setRenderView must come first, since the listeners are attached to videoView here.
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnBufferingUpdateListener(bufferingListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnClickListener(clickListener);
        videoView.setOnCompletionListener(completionListener);
        // Without a device, nothing is loaded.
        if(deviceBean!=null) {
            deviceUid = deviceBean.getName();
            loadDevice(deviceBean.getName());
        }
    }

    /**
     * Chooses the next request: while a pin code is required it does nothing; with no day marked
     * it asks for the quick view; otherwise it requests the current day whole, or the device's
     * cloud info if that day has no video.
     */
    @Override
    public void reset() {
        if (isPinCodeRequired()) {
            AppLogger.debugWithTag("HLSPlayer","need connect, return directly");
            return;
        }

        if (!hasAnyVideo()) {
            // The index given is pendingDateIndex when set and the newest day otherwise.
            int lastDay = pendingDateIndex > -1 ? pendingDateIndex : cloudDays.size() - 1;
            queryQuickView(lastDay);
            return;
        }

        if (cloudDays.get(dateIndex).isHasVideo) {
            // A pending date change skips the whole-day request for the old day.
            if (!dateChanged)
                queryCloudVideo(playSpeed, dateIndex, cloudDays.get(dateIndex).timeStamp, (cloudDays.get(dateIndex).timeStamp + 86400L));
        }
        else {
            queryDeviceCloudInfo();
        }
        // The date-change flag applies to one reset only.
        dateChanged = false;
    }

    /**
     * True as soon as one day is marked with video; an empty list gives false.
     */
    private boolean hasAnyVideo() {
        for (CloudVideoDay day : cloudDays) {
            if (day.isHasVideo)
                return true;
        }

        return false;
    }

    /**
     * Builds maxDayCount days ending today, oldest first, each starting at midnight in epoch
     * seconds, then picks the starting day and passes the list to the bar.
     */
    private void initDays() {
        cloudDays.clear();
        Calendar calendar;
        // With regionInfo's notification flag, midnight is taken in the fixed GMT+8 zone;
        // otherwise in the device's zone.
        if(regionInfo.isNotificationEnabled()){
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        }
        else {
            calendar = Calendar.getInstance(TimeZone.getDefault());
        }
        // Milliseconds are not cleared, but toSeconds truncates them, so each timestamp is an
        // exact midnight in seconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long currentTimeEpochSecond = toSeconds(calendar.getTimeInMillis());
        for (int i = 0; i < maxDayCount; i++) {
            CloudVideoDay day = new CloudVideoDay();
            // Index i lies maxDayCount-1-i days before today: with 31 days, index 0 is 30 days
            // back and index 30 is today.
            day.timeStamp = currentTimeEpochSecond - (maxDayCount - 1 - i) * 86400L;
            day.isHasVideo = false;
            cloudDays.add(day);
        }
        locateStartDate();
        // The day holding startPlayingTime is chosen when found, otherwise the newest day.
        if (pendingDateIndex >= 0) {
            dateIndex = pendingDateIndex;
        }
        else {
            dateIndex = cloudDays.size() - 1;
        }

        if (cloudBarView!=null) {
            cloudBarView.onVideoDaysLoaded(cloudDays);
        }
    }

    /**
     * Selects the day, asks for the quick view, then loads that day; the quick-view response and
     * the day's stream arrive separately.
     */
    public void selectDay(int index) {
        dateIndex = index;
        queryQuickView(index);
        loadDay(cloudDays.get(index));
    }

    /**
     * Resets the seek bar, the events and every day's flags and bar events for the device; the day
     * list is rebuilt only when no pin code is required.
     */
    public void loadDevice(String uid) {
        this.seekBarTime = 0;
        deviceBean = deviceProvider.findDevice(uid);
        // The pin-code flag is taken from the signal strength only when the device id changes.
        if (!deviceUid.equals(uid) && deviceBean!=null) {
            needPinCode = deviceBean.getSignalStrength() == 1;
            deviceUid = uid;
        }
        events.clear();
        for (CloudVideoDay day : cloudDays) {
            day.isHasVideo = false;
            day.seekBarEventList.clear();
        }
        if (cloudBarView!=null) {
            cloudBarView.onLoadFailed();
        }

        // While a pin code is required, cached cloud info decides whether code 34 is sent; codes
        // 35 and a stopped bar follow in every case, and the day list is left as it was.
        if (isPinCodeRequired()) {
            String TAG = "HLSPlayer";
            AntsLog.d(TAG ,"setNeedPincode ------------- 5 ");
            deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(uid);
            if (deviceCloudInfo == null || !deviceCloudInfo.hasVideo()) {
                if (cloudBarView!=null) {
                    cloudBarView.onFinished();
                }
                if (playerCallback!=null) {
                    playerCallback.onInfoChanged(34, null);
                }
            }
            if (cloudBarView!=null) {
                cloudBarView.onPlayStopped();
            }
            if (playerCallback!=null) {
                playerCallback.onInfoChanged(35, null);
            }
            return;
        }

        AntsLog.d("HLSPlayer","setNeedPincode ------------- 6 ");
        initDays();
    }


    /**
     * Switches to the given day: sends code 33, clears any pending day, stops the timer, and loads
     * the day when the index is within the list.
     */
    @Override
    public void setVolume(int dateIndex) {
        String TAG = "HLSPlayer";
        AppLogger.errorWithTag(TAG ,"date changed mCurrentDatePosition:" + dateIndex);
        if (playerCallback!=null)
            playerCallback.onInfoChanged(33, null);
        this.dateIndex = dateIndex;
        if (pendingDateIndex >= 0) {
            pendingDateIndex = -1;
        }
        toggleProgressTask(false);

        if (dateIndex >= 0 && dateIndex < cloudDays.size()) {
            loadDay(cloudDays.get(dateIndex));
        }
    }

    public int getPlayerState() {
        int status = 0;
        if (videoView!=null) {
            // maps the view's playback state to the player status
            int playState = videoView.getCurrentState();
            // States outside the listed cases, including 0, give status 0.
            switch (playState) {
                case -1:
                    status = 6;
                    break;
                case 1:
                case 2:
                    status = 1;
                    break;
                case 3:
                    status = 2;
                    break;
                case 4:
                    status = 4;
                    break;
                case 5:
                    status = 7;
                    break;
            }
        }
        return status;
    }

    @Override
    public void setTimeOffset(long time) {
        // Sets the seek-bar time directly, without moving playback.
        seekBarTime = time;
    }

    @Override
    public int getStatus() {
        // Returns the play speed.
        return this.playSpeed;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs a debounced seek: within the loaded slice it seeks the current stream; otherwise it
     * stops playback and requests the slice holding the target.
     */
    private class SeekRunnable implements Runnable {
        private long seekTarget;

        SeekRunnable() {
        }

        /**
         * Also stores the target in seekTime, so a slice response without other start points plays
         * from it.
         */
        public SeekRunnable setSeekTarget(long seekTarget) {
            this.seekTarget = seekTarget;
            seekTime = seekTarget;
            return this;
        }

        @Override
        public void run() {
            // Dragging, or having no parser or URL, drops the seek.
            if (dragging || videoParser==null || videoPath==null) {
                return;
            }
            // The target is aligned into recorded video, and its player offset and device time are
            // computed at the current speed.
            long offset = alignToTrack(seekTarget);
            CloudVideoParser.SeekResult result = videoParser.computeOffsetForTime(offset, playSpeed);
            // seekTo cleared playerPosition, so this is usually the device time at the start of
            // the loaded stream, which isInSameSlice compares with the target.
            long lDeviceTime = videoParser.locateSeekPoint(playerPosition, playSpeed).time;
            boolean isInSameSlice = isInSameSlice(result.time, lDeviceTime);

            AppLogger.errorWithTag("HLSPlayer" ,"SeekRunnable beforeSeekDeviceTime: "
                    + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(lDeviceTime)) + " playerTime: " + result.offset);
            // The bar and callback move to the aligned target before playback moves.
            if (cloudBarView!=null) {
                cloudBarView.onTimeUpdate(offset);
            }
            if (playerCallback!=null) {
                playerCallback.onInfoChanged(26,offset);
            }
            // Outside the loaded slice, playback stops and the slice holding the target is
            // requested from offset 0: to its end at speed 1, or to the stream end otherwise.
            if (!isInSameSlice) {
                HlsPlayer.this.videoView.stopPlayback();
                PlaySlice slice = locateSliceByTime(result.time);
                playerPosition = 0;
                AppLogger.errorWithTag("HLSPlayer","SeekRunnable getCloudVideoInfo");
                if (playSpeed == 1) {
                    queryCloudVideo(playSpeed, dateIndex, toSeconds(slice.startTime), toSeconds(slice.endTime));
                } else {
                    queryCloudVideo(playSpeed, dateIndex, toSeconds(slice.startTime), toSeconds(streamEndTime));
                }
            }
            else {
                // Within the loaded slice, the stream restarts at the target offset, which also
                // becomes the progress floor.
                playerPosition = result.offset;
                startPlayback(result.offset);
            }
        }
    }
}
