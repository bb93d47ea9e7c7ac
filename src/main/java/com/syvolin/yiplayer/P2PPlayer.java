/*
 * Runs one camera's P2P stream for both live view and playback of recorded events, between an
 * AntsCamera that pushes frames and status callbacks and an AntsVideoPlayer3 view plus a
 * PlayerView and a playback listener. setRenderView must come before init, which builds and
 * connects the camera; release then starts live play or seeks into recorded segments, and each
 * incoming frame is routed to a renderer while time, lens-cover and loss figures are updated.
 * seekTo2 loads events in pages, splitEventsByDay buckets them into the midnight-aligned days
 * built by initDays, and setPosition, setVolume and dateCheckTask keep currentDateIndex and the
 * millisecond playbackTime in step. The talk and listen paths toggle their own flags and may first
 * verify an echo-cancelling recorder, and release4 tears the whole session down.
 */
package com.syvolin.yiplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceUpdateInfo;
import com.syvolin.base.bean.SeekBarEvent;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;
import com.syvolin.log.AntsLog;
import jni.AecRecorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Registers itself as the camera listener and as the video view's motion and data-rate listener,
 * so most work happens in callbacks rather than in calls from the view layer.
 */
public class P2PPlayer implements PlayerControl, PlayerControl2, AntsCameraListener,
        AntsVideoPlayer3.OnMotionClickListener, AntsVideoPlayer3.OnDataRateChangedListener {
    private static final String TAG = "P2PPlayer";
    private AecRecorder audioProcess;
    private CombinedPlayer.PlayerControlListener playbackCallback;
    private Context context;
    private AntsVideoPlayer3 videoPlayer;
    private AntsCamera camera;
    private DeviceInfoWrapper device;
    private P2PDevice p2pDevice;
    private AntsAudioPlayer audioPlayer;
    private boolean initialized;
    /**
     * Holds one of the STATE_* values, or 5 after stop and 7 when the device reports its camera
     * closed; getCameraState and getPlayState both read this field.
     */
    private int cameraState = 0;
    private long lastFrameTime;
    /**
     * Counts uncovered frames seen while covered is set; more than 100 of them clear covered.
     */
    private int coveredFrameCount = 0;
    /**
     * Last warning code sent through onProgress: 3 when the bandwidth check trips, 4 when a
     * covered frame is first seen.
     */
    private int stateCode;
    /**
     * Makes the covered warning fire once per covering, not on every covered frame.
     */
    private boolean covered = false;
    private PlayerView viewCallback;
    /**
     * Set through setMuted; while true, frame callbacks skip both the info 36 signal and the time
     * updates sent to the playback listener.
     */
    private boolean externalPaused = false;
    /**
     * Set by seekTo and cleared by receiveVideoInfoChanged, so time updates pause between a seek
     * request and the new stream's first info callback.
     */
    private boolean seeking = false;
    /**
     * Mirrors whether startListening has run since the last stopListening; receiveAudioFrameData
     * only queues audio while it is true.
     */
    boolean listening = false;

    /**
     * True while a talk session from startSpeakingSession is open; pause returns early and
     * setRecording closes the session only when it is set.
     */
    private boolean speaking = false;
    /**
     * Tracks the simpler talk path of play and release2, separate from speaking.
     */
    private boolean talking = false;
    /**
     * Frames received since the last rate check, counted only while checkingRate is true.
     */
    private int framesSinceCheck = 0;
    /**
     * Frame that was latest at the previous rate check; its frame number is the start of the next
     * span.
     */
    private AVFrame previousFrame = null;
    /**
     * False until one check has set a baseline, so the first check in START_VIDEO records no rate.
     */
    private boolean checkingRate = false;
    /**
     * Sliding window of at most 8 ratios of received to expected frames.
     */
    private LinkedList<Float> rateHistory = new LinkedList<>();
    /**
     * Once set, checkNetworkRate returns at its top, so the weak-network warning is raised at most
     * once per player.
     */
    private boolean lowBandwidth = false;
    private int sourceType;
    /**
     * Running sum built in onDataRateChanged and handed to the camera interface by release4 when
     * above zero.
     */
    private double totalMegabytes = 0;
    private double rateSum = 0.f;
    private int rateSampleCount = 0;
    private DeviceUpdateInfo deviceUpdateInfo;
    /**
     * Set when setPosition arrives before any events; while true, playback frames stop overwriting
     * playbackTime.
     */
    private boolean waitingForEvents;
    /**
     * Chooses between live play and playback in release and in frame handling.
     */
    private boolean live = true;
    /**
     * Becomes true after the first complete event load in seekTo2; release and setPosition wait
     * until then.
     */
    private boolean hasEvents;
    HttpEngine serverConfig;
    UserSettings deviceSettings;
    /**
     * Playback position in milliseconds, compared against day starts through toMillis; -1 means
     * none chosen yet, which release treats as go to today's latest segment.
     */
    private long playbackTime = -1;
    /**
     * Frame of the last time update sent to the playback listener; null forces an update on the
     * next frame.
     */
    private AVFrame lastKeyFrame;
    /**
     * Cleared when the camera reports stop-speaking reason 0; pause then skips the echo-cancelling
     * start.
     */
    private boolean speakingAllowed = true;
    /**
     * True while the echo-cancelling check is pending; pause reports info 39 instead of starting
     * again, and setRecording keeps the recorder open.
     */
    private boolean aiPreparing = false;

    /**
     * Bound to the main looper, so dateCheckTask always runs on the main thread whichever thread
     * delivered the frame.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * On a hardware decode failure, rebuilds the view's decoder with the decode flag false, the
     * same flag that init passes when hardware decoding is off.
     */
    private HardDecodeExceptionCallback decodeExceptionCallback = new HardDecodeExceptionCallback() {
        @Override
        public void onHardDecodeException(Exception e) {
            if (videoPlayer != null) {
                // Posting moves the rebuild onto the view's own thread, since the failure may be
                // reported from a decoder thread.
                videoPlayer.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clear and pause before init so the old decoder's frames are dropped,
                        // then resume so new frames flow into the rebuilt decoder.
                        videoPlayer.clearView();
                        videoPlayer.pause();
                        videoPlayer.init(context, false, device.getModel(),
                                decodeExceptionCallback, null);
                        videoPlayer.resume();
                    }
                });
            }
        }

        @Override
        public void onOtherException(Throwable throwable) {

        }

        @Override
        public void onDecodePerformance(long decodeMs) {

        }
    };

    /**
     * Set from the device info reply; seekTo2 passes it to convertToLocal so event times from
     * devices using UTC are shifted to local time.
     */
    private boolean utcTime = false;

    /**
     * Turns a tap position on the view into a move-to-point command, ignored when the device is
     * unknown or lacks pan-tilt support.
     */
    private AntsVideoPlayer3.OnPizJumpListener pizJumpListener = new AntsVideoPlayer3.OnPizJumpListener() {
        @Override
        public void jumpToPosition(int x, int y) {
            if (device == null || !device.isPtzSupported()) {
                return;
            }
            AntsLog.d(TAG, "jumpToPosition x : " + x + " --y : " + y);
            camera.getCommandHelper().moveToPoint(x, y);

        }
    };

    /**
     * Injection runs before initDays because initDays reads deviceSettings to pick the time zone.
     */
    public P2PPlayer() {
        PlayerHolder.playerComponent.injectDeviceSelector(this);
        initDays();
    }

    /**
     * Opens a talk session: listening is started first, then the camera speaks with mode 1 and the
     * audio player switches to talk mode 1.
     */
    private void startSpeakingSession() {
        startListening();
        // The speaking flag makes repeat calls no-ops until setRecording clears it.
        if (speaking) {
            return;
        }
        speaking = true;
        if (camera != null) {
            camera.startSpeaking(1);
        }
        if (audioPlayer != null) {
            audioPlayer.setTalkMode(1);
        }
        if (!listening) {
            listening = true;
            if (audioPlayer != null) {
                audioPlayer.clearBuffer();
                audioPlayer.startPlay();
            }
            camera.startListening();
        }
        if (audioPlayer != null) {
            audioPlayer.setTalkMode(1);
        }
    }

    /**
     * Set just before this class itself calls onProgress2; the next setVolume then only records
     * the new index and skips seeking, because the seek has already been chosen.
     */
    private boolean dateChanging = false;

    /**
     * Integer division drops any leftover milliseconds.
     */
    private long toSeconds(long time) {
        return time / 1000;
    }

    // Splits segments that cross midnight and assigns every segment to its day.
    private void splitEventsByDay() {
        // Each day's flags and lists are rebuilt from scratch on every call, so nothing from
        // earlier loads remains.
        for (CloudVideoDay day :
                this.days) {
            day.isHasVideo = false;
            day.seekBarEventList.clear();
        }
        // Newest start first; per-day lists built below keep this order, so
        // seekBarEventList.get(0) is each day's latest segment.
        Collections.sort(eventSegments, new Comparator<SeekBarEvent>() {
            @Override
            public int compare(SeekBarEvent o1, SeekBarEvent o2) {
                if (o1.getStartTime() < o2.getStartTime()) {
                    return 1;
                } else if (o1.getStartTime() == o2.getStartTime()) {
                    return 0;
                }
                return -1;
            }
        });
        AntsLog.e(TAG, "before event size = " + eventSegments.size());
        List<SeekBarEvent> newList = new ArrayList<>();
        for (SeekBarEvent v : eventSegments) {
            // Each end is pushed 1000 ms later before the split; this changes the stored objects,
            // not copies.
            v.setEndTime(v.getEndTime() + 1000);
            // Days run oldest to newest, so walking backwards finds the newest day whose midnight
            // is strictly before the start; events starting at or before the oldest day's midnight
            // match no day and are dropped.
            for (int i = days.size() - 1; i >= 0; i--) {
                CloudVideoDay d = days.get(i);
                if (v.getStartTime() > toMillis(d.timeStamp)) {
                    long dayStart = toMillis(d.timeStamp);
                    long dayEnd = toMillis(d.timeStamp) + 24 * 3600 * 1000;
                    // A segment ending before the next midnight is kept whole.
                    if (v.getEndTime() < dayEnd) {
                        newList.add(v);
                        AntsLog.e(TAG, "normal segment, add directly");
                    } else {
                        // A zero-length segment is kept as is rather than being split.
                        if (v.getStartTime() == v.getEndTime()) {
                            AntsLog.e(TAG, "empty segment, add directly");
                            newList.add(v);
                            break;
                        }
                        AntsLog.e(TAG, "overday segment daystart = " + dayStart + " dayend = " + dayEnd + ", should seperate start = " + v.getStartTime() + " end = " + v.getEndTime());
                        // Cuts at each midnight; for a day starting at D, a segment from D+23h to
                        // D+25h yields D+23h to D+24h here, then D+24h to D+25h as the remainder
                        // below.
                        long midTime = toMillis(d.timeStamp) + 24 * 3600 * 1000;
                        long lastTime = v.getStartTime();
                        while (midTime < v.getEndTime()) {
                            SeekBarEvent e = new SeekBarEvent();
                            e.setStartTime(lastTime);
                            e.setEndTime(midTime);
                            newList.add(e);
                            AntsLog.e(TAG, "add new event start = " + e.getStartTime() + " end = " + e.getEndTime());
                            lastTime = midTime;
                            midTime += 24 * 3600 * 1000;
                        }
                        // Adds the piece after the last midnight cut, if any time is left.
                        if (lastTime < v.getEndTime()) {
                            SeekBarEvent last = new SeekBarEvent();
                            last.setStartTime(lastTime);
                            last.setEndTime(v.getEndTime());
                            newList.add(last);
                            AntsLog.e(TAG, "add last event start = " + last.getStartTime() + " end = " + last.getEndTime());
                        }
                    }
                    break;
                }
            }
        }
        AntsLog.e(TAG, "after event size = " + newList.size());
        eventSegments.clear();
        eventSegments.addAll(newList);

        // Sorted again because split pieces were appended in ascending order within each original
        // segment.
        Collections.sort(eventSegments, new Comparator<SeekBarEvent>() {
            @Override
            public int compare(SeekBarEvent o1, SeekBarEvent o2) {
                if (o1.getStartTime() < o2.getStartTime()) {
                    return 1;
                } else if (o1.getStartTime() == o2.getStartTime()) {
                    return 0;
                }
                return -1;
            }
        });

        // Uses >= here, unlike the strict test above, so a piece starting exactly at midnight is
        // filed under the day that begins then.
        for (SeekBarEvent v :
                eventSegments) {
            for (int i = days.size() - 1; i >= 0; i--) {
                CloudVideoDay d = days.get(i);
                if (v.getStartTime() >= toMillis(d.timeStamp)) {
                    d.isHasVideo = true;
                    d.seekBarEventList.add(v);
                    break;
                }
            }
        }
    }

    // Compares received frames with the frame number range to detect a weak network.
    private void checkNetworkRate() {
        // After a warning, the check stays off and checkingRate is held false.
        if (lowBandwidth) {
            checkingRate = false;
            return;
        }
        // Rates are only sampled during active video; any other state empties the window so an old
        // stream's data cannot trip the warning.
        if (getPlayState() == STATE_START_VIDEO) {
            if (checkingRate) {

                float rate = 0;
                // Ratio of frames received to the span of frame numbers; for frame numbers 100 and
                // 160 with 24 frames received, the rate is 24 / 60 = 0.4, and values above 1 are
                // capped.
                if (previousFrame == null || latestFrame == null || previousFrame.getFrmNo() >= latestFrame.getFrmNo()) {
                    rate = 0;
                } else {
                    rate = (float) framesSinceCheck / (latestFrame.getFrmNo() - previousFrame.getFrmNo());
                    if (rate > 1) {
                        rate = 1;
                    }
                }
                AntsLog.d(TAG, "network check rate:" + String.format("%.3f", rate));
                // Drops the oldest sample so the window holds the latest 8.
                if (rateHistory.size() >= 8) {
                    rateHistory.remove(0);
                }
                rateHistory.add(rate);
            }
            AntsLog.d(TAG, "network check rate_rates:" + rateHistory.toString());
            // Judges only a full window of 8, averaged without its lowest sample, against the 0.5
            // limit.
            if (rateHistory.size() >= 8) {
                float ave = averageRate(rateHistory, true);
                AntsLog.d(TAG, "network check rate_average:" + String.format("%.3f", ave));
                if (ave < 0.5f && !lowBandwidth) {
                    stateCode = 3;
                    if (viewCallback != null) {
                        viewCallback.onProgress(3);
                    }
                    lowBandwidth = true;
                }
            }

            // Each call starts a fresh count and makes the current latest frame the baseline for
            // the next call.
            checkingRate = true;
            framesSinceCheck = 0;
            previousFrame = latestFrame;
        } else {
            checkingRate = false;
            framesSinceCheck = 0;
            previousFrame = null;
            rateHistory.clear();
        }
    }

    /**
     * Averages the list, dropping one copy of its minimum when includeMinCheck is true; callers
     * pass at least 8 entries, so the divisor stays above zero.
     */
    private float averageRate(LinkedList<Float> list, boolean includeMinCheck) {
        if (list == null || list.size() == 0) {
            return 0;
        }
        int totalCount = list.size();
        float minRate = list.get(0);
        float total = 0;
        for (float i :
                list) {
            total += i;
            if (minRate > i) {
                minRate = i;
            }
        }
        // Example: 1, 1, 1, 1, 0.2, 0.2, 0.2 and 0.1 sum to 4.7; dropping 0.1 gives 4.6 / 7, about
        // 0.657.
        if (includeMinCheck) {
            total -= minRate;
            totalCount--;
        }
        return total / totalCount;
    }

    /**
     * Fetches a server name for the current version first; the update check runs whether that
     * fetch succeeds or fails, only with serverName filled on success.
     */
    private void checkUpgradeWithVersion(final Callback2<DeviceUpdateInfo> callback) {
        PlayerHolder.cameraInterface.fetchDeviceData(device.getDeviceInfo(), deviceUpdateInfo.currentVersion, new Callback2<String>() {
            @Override
            public void onError(int code, String message) {
                checkUpgrade(callback);
            }

            @Override
            public void onSuccess(String result) {
                deviceUpdateInfo.serverName = result;
                checkUpgrade(callback);
            }
        });
    }

    /**
     * Asks the update service and adjusts the answer with the camera's own info before handing it
     * to the caller.
     */
    private void checkUpgrade(final Callback2<DeviceUpdateInfo> callback) {
        PlayerHolder.cameraInterface.checkUpdate(device.getDeviceInfo(), deviceUpdateInfo, new Callback2<DeviceUpdateInfo>() {
            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onSuccess(DeviceUpdateInfo info) {
                if (camera.getCameraInfo().deviceInfo != null) {
                    info.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                }
                // When sdFlag is 1, an SD card reporting no total or no free space cancels the
                // update.
                if (info.sdFlag == 1 && camera.getCameraInfo().deviceInfo != null) {
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp = camera.getCameraInfo().deviceInfo;
                    if (resp.total <= 0 || resp.free <= 0) {
                        info.needUpdate = false;
                    }
                }
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        });
    }


    /**
     * Converts a local time to device time; the same conversion is used in release and
     * receiveVideoFrameData.
     */
    public void setCurrentTime(long time) {
        playbackTime = DateUtils2.convertFromLocal(time, device.isCharging());
        AppLogger.errorWithTag(TAG, "set current time " + DateUtils2.formatDateTimeSeconds(playbackTime));
    }

    /**
     * Requests transient audio focus, restarts the audio player from an empty buffer and asks the
     * camera to send audio; the flag makes repeat calls no-ops.
     */
    public void startListening() {
        if (listening) {
            return;
        }
        AntsLog.d(TAG, "start listening");
        listening = true;
        requestAudioFocus(true);
        if (audioPlayer != null) {
            audioPlayer.clearBuffer();
            audioPlayer.startPlay();
        }
        camera.startListening();
    }

    /**
     * Only clears the audio buffer; the player itself and audio focus are left as they are.
     */
    public void stopListening() {
        if (!listening) {
            return;
        }
        AntsLog.d(TAG, "stop listening");
        listening = false;
        if (audioPlayer != null) {
            audioPlayer.clearBuffer();
        }
        if (camera != null) {
            camera.stopListening();
        }
    }

    /**
     * Passes the password to the camera without comparing it to the current one.
     */
    public void updatePasswordOnly(String password) {
        if (camera != null) {
            AppLogger.debugWithTag(TAG, "update password only  to camera");
            camera.updatePasswordOnly(password);
        }

    }

    /**
     * Sends the password only when it differs from the camera's current one, so repeated calls
     * with the same value do nothing.
     */
    public void updatePassword(String password) {
        if (camera != null && password != null && !password.equals(camera.getPassword())) {
            AppLogger.debugWithTag(TAG, "new pass equals old " + password.equals(camera.getPassword()));
            AppLogger.debugWithTag(TAG, "update password to tnp camera");
            camera.updatePassword(password);
        }
    }

    /**
     * Logs and stores the state without any checks; any int is accepted.
     */
    public void setCameraState(int state) {
        AntsLog.D("mCurrentAntsCameraState change to:" + state);
        cameraState = state;
    }

    /**
     * Builds dayCount entries from oldest to newest, each a midnight in seconds. The last one is
     * today. Entry i is todayStart - (dayCount-1-i) * 86,400, so entry 0 is 30 days before today.
     */
    private void initDays() {
        this.days.clear();
        Calendar calendarAnts;
        // The enabled setting pins the calendar to GMT+8; otherwise the phone's default zone
        // decides where each day starts.
        if (deviceSettings.isNotificationEnabled()) {
            calendarAnts = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        } else {
            calendarAnts = Calendar.getInstance(TimeZone.getDefault());
        }

        // Milliseconds are not reset, but toSeconds truncates them, so todayStart still lands on a
        // whole second.
        calendarAnts.set(Calendar.HOUR_OF_DAY, 0);
        calendarAnts.set(Calendar.MINUTE, 0);
        calendarAnts.set(Calendar.SECOND, 0);
        long todayStart = toSeconds(calendarAnts.getTimeInMillis());
        for (int i = 0; i < dayCount; i++) {
            CloudVideoDay day = new CloudVideoDay();
            day.timeStamp = todayStart - (dayCount - 1 - i) * 24 * 3600;
            day.isHasVideo = false;
            days.add(day);
        }
        // Starts on the newest day, today.
        this.currentDateIndex = days.size() - 1;
    }

    /**
     * Recorded segments in milliseconds, newest first after splitEventsByDay; the same list object
     * is given to listeners and getEventSegments.
     */
    private ArrayList<SeekBarEvent> eventSegments = new ArrayList<SeekBarEvent>();

    /**
     * Events received so far across pages of one load; seekTo2 resets it before each request.
     */
    private int eventCount = 0;
    /**
     * Latest video frame, read by checkNetworkRate for the frame-number span.
     */
    protected AVFrame latestFrame;
    /**
     * Index into days of the day shown or played back.
     */
    protected int currentDateIndex;
    /**
     * Oldest to newest, each day's midnight in seconds; getDays and onCloudPlaybackReady hand out
     * this same list.
     */
    private ArrayList<CloudVideoDay> days = new ArrayList();
    protected int dayCount = 31;

    public void setLive(boolean live) {
        this.live = live;
    }

    private boolean needPincode;

    public void setNeedPincode(boolean needPincode) {
        this.needPincode = needPincode;
    }

    /**
     * Shortens an id to its first 10 characters for the D-level log; shorter or empty ids come
     * back as they are or as an empty string.
     */
    private String truncateUid(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            return uid.length() >= 10 ? uid.substring(0, 10) : uid;
        }
        return "";
    }


    /**
     * Reports info 33, records the position, then either moves to the position's day or seeks
     * within the current day; before any events arrive it pauses and waits instead.
     */
    @Override
    public void setPosition(long position) {
        if (viewCallback != null) {
            viewCallback.onInfoChanged(33, null);
        }
        playbackTime = position;
        AppLogger.errorWithTag(TAG, "parseParams mStartPlayingDeviceTime:" + position);
        if (hasEvents) {
            int startIndex = -1;
            // Finds the newest day whose midnight is strictly before the position; a position of
            // zero or less leaves startIndex at -1 and nothing is sought.
            if (position > 0 && days.size() > 0) {
                for (int i = days.size() - 1; i >= 0; i--) {
                    if (position > toMillis(days.get(i).timeStamp)) {
                        AppLogger.errorWithTag(TAG, "mStartPlayingDate:" + i);
                        startIndex = i;
                        break;
                    }
                }
            }
            // A changed day is only reported through onProgress2; no seek happens here in that
            // case.
            if (startIndex != -1) {
                if (currentDateIndex != startIndex) {
                    currentDateIndex = startIndex;
                    if (playbackCallback != null) {
                        playbackCallback.onProgress2(currentDateIndex);
                    }
                } else {
                    seekTo(playbackTime);
                }
            }
            waitingForEvents = false;
        } else {
            pausePlayback();
            waitingForEvents = true;
            AppLogger.debugWithTag(TAG, "has no event, wait");
        }
    }

    /**
     * Starts the camera's speaking channel and stops its audio feed, without touching the
     * listening flag; release2 does the reverse.
     */
    @Override
    public void play() {
        AntsLog.d("touch", "-----startSpeaking");
        talking = true;
        if (camera != null) {
            camera.startSpeaking();
            camera.stopListening();
        }
    }

    /**
     * Starts a talk session; on devices with the AI index feature it first verifies an
     * echo-cancelling recorder, otherwise it starts the session directly.
     */
    @Override
    public void pause() {
        // A second call while verification is pending only reports info 39.
        if (aiPreparing) {
            if (viewCallback != null) {
                viewCallback.onInfoChanged(39, null);
            }
            return;
        }
        if (speaking) {
            return;
        }
        // The recorder path needs an audio player and a camera, and needs speaking not to have
        // been refused; otherwise nothing starts for featured devices.
        if (device.supportsFeature(DeviceFeature.cloudVideoAiIndexSupport) && audioPlayer != null && camera != null && speakingAllowed) {
            audioProcess = new AecRecorder();
            audioProcess.open(8000, 1, 0, 2000, 15);
            audioProcess.start3();
            audioPlayer.setAudioProcess(audioProcess);
            ((AntsCameraTnp) camera).setAudioProcess(audioProcess);
            aiPreparing = true;
            // aiPreparing stays true until the camera answers, blocking repeat starts.
            camera.getCommandHelper().doVerityMstarAec(audioProcess, new CameraCommandHelper.OnCommandResponse<Integer>() {
                @Override
                public void onResult(Integer result) {
                    // On success the session opens first, then the flag clears and the processed
                    // audio write begins.
                    startSpeakingSession();
                    aiPreparing = false;
                    audioPlayer.startMstarAudioWrite(new AntsAudioPlayer.OnCommandResponse<Integer>() {
                        @Override
                        public void onResult(Integer result) {

                        }

                        @Override
                        public void onError(int code) {
                            aiPreparing = false;
                        }
                    });

                }

                @Override
                public void onError(int code) {
                    aiPreparing = false;
                    setRecording(true);
                    if (viewCallback != null) {
                        viewCallback.onInfoChanged(40, null);
                    }
                }
            });
        }
        // Devices without the feature skip verification and open the session at once.
        if (!device.supportsFeature(DeviceFeature.cloudVideoAiIndexSupport)) {
            startSpeakingSession();
        }


    }


    public List<SeekBarEvent> getEventSegments() {
        return eventSegments;
    }

    /**
     * Only stores the flag that gates time updates in receiveVideoFrameData.
     */
    @Override
    public void setMuted(boolean muted) {
        this.externalPaused = muted;
    }

    /**
     * Chains steps: record the server location code, read the camera's firmware version, then
     * check for an update with or without a server-name lookup; results and errors go to callback,
     * which may be null.
     */
    public void checkFirmwareUpdate(DeviceUpdateInfo deviceUpdateInfo, final Callback2<DeviceUpdateInfo> callback) {
        this.deviceUpdateInfo = deviceUpdateInfo;
        // Runs before the null device check, so deviceUpdateInfo must be non-null even when device
        // is.
        this.deviceUpdateInfo.protocol = getServerLocationCode();
        if (device == null) {
            AppLogger.debugWithTag(TAG, "null device info , return ");
            return;
        }
        // Devices that need no version lookup take their server name from the current device info
        // text instead.
        if (device == null || !device.needsVersionLookup()) {
            if (camera != null) {
                this.deviceUpdateInfo.serverName = PlayerHolder.cameraInterface.getDeviceInfoText(device.getDeviceInfo(), camera.getCameraInfo().deviceInfo);
            }
        }
        if (camera != null) {
            // The version reply is stored on both the camera info and deviceUpdateInfo before the
            // update check reads it.
            camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
                @Override
                public void onResult(String result) {
                    if (camera != null) {
                        AntsLog.d("firmware", result);
                        camera.getCameraInfo().firmwareVersion = result;
                        P2PPlayer.this.deviceUpdateInfo.currentVersion = result;
                        if (device != null) {
                            // Devices needing a lookup fetch a server name for this version first.
                            if (device.needsVersionLookup()) {
                                checkUpgradeWithVersion(callback);
                                return;
                            }
                        }
                        checkUpgrade(callback);
                    }
                }

                @Override
                public void onError(int code) {
                    if (callback != null) {
                        callback.onError(code, "get camera version failed");
                    }
                }
            });
        }
    }

    /**
     * Values for cameraState; stop also stores 5 and fetchDeviceInfo 7, which none of these names.
     */
    private static final int STATE_IDEL = 1;
    private static final int STATE_PREPARE = 2;
    private static final int STATE_START_VIDEO = 3;
    private static final int STATE_PAUSE_VIDEO = 4;

    /**
     * Starts or resumes play: re-registers as listener, resumes the view, then either connects for
     * live video or positions playback; it ends in STATE_PREPARE unless playback has to wait.
     */
    @Override
    public void release() {
        if (camera != null) {
            // Registered again because stop removes the listener.
            camera.setAntsCameraListener(this);
            if (videoPlayer != null) {
                videoPlayer.resume();
            }

            // Idle or preparing needs a fresh start; a paused stream only needs goLive.
            if (live) {
                if (getCameraState() == STATE_IDEL || getCameraState() == STATE_PREPARE) {
                    camera.connect();
                    camera.startPlay();
                    setCameraState(STATE_PREPARE);
                } else if (getPlayState() == STATE_PAUSE_VIDEO) {
                    camera.connect();
                    camera.goLive();
                }
            } else {
                // With no position chosen, playback starts at today's latest segment, which is
                // get(0) because day lists are newest first.
                if (playbackTime < 0) {
                    if (!hasEvents) {
                        AppLogger.debugWithTag(TAG, "has not received events yet, wait");
                        return;
                    }
                    // Today is the last entry of days.
                    CloudVideoDay lastDay = days.get(days.size() - 1);
                    if (!lastDay.isHasVideo || lastDay.seekBarEventList.isEmpty()) {
                        AppLogger.debugWithTag(TAG, "has no event today, return directly");
                        if (viewCallback != null) {
                            viewCallback.onInfoChanged(29, null);
                        }
                        return;
                    } else {
                        // The segment's local millisecond start is converted to device time before
                        // use.
                        long seconds = DateUtils2.convertFromLocal(lastDay.seekBarEventList.get(0).getStartTime(), device.isCharging());
                        AppLogger.debugWithTag(TAG, " seek to today's latest event " + DateUtils2.formatDateTimeSeconds(lastDay.seekBarEventList.get(0).getStartTime()));
                        playbackTime = seconds;
                        AppLogger.debugWithTag(TAG, " seek to device time " + DateUtils2.formatDateTimeSeconds(seconds));
                    }
                }
                // setPosition does the day matching and the seek.
                setPosition(playbackTime);
            }
        }
        setCameraState(STATE_PREPARE);
    }

    public int getCameraState() {
        return cameraState;
    }

    /**
     * Must run before init, which calls methods on the view; the view must be an AntsVideoPlayer3
     * or the cast fails.
     */
    @Override
    public void setRenderView(View renderView) {
        this.videoPlayer = (AntsVideoPlayer3) renderView;
        videoPlayer.setOnPizJumpListener(pizJumpListener);

    }

    /**
     * Asks the camera for its firmware version and shows it as a message; errors are ignored.
     */
    public void requestFirmwareVersion() {
        camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String result) {
                AntsLog.d("firmware", result);
                if (viewCallback != null) {
                    viewCallback.showMessage(result);
                }
            }

            @Override
            public void onError(int code) {

            }
        });
    }

    /**
     * Shows the camera's previous version as the title; only fetchDeviceInfo calls this, when
     * rollback is reported.
     */
    private void requestPreVersion() {
        AntsLog.i(TAG, "getPreVersion IN:");
        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String result) {
                AntsLog.i(TAG, "getPreVersion-onResult:" + result);
                if (viewCallback != null) {
                    viewCallback.showTitle(result);
                }
            }

            @Override
            public void onError(int code) {
                AntsLog.i(TAG, "getPreVersion-onError =" + code);
            }
        });
    }

    /**
     * Maps the configured server location to a protocol code; any location other than the three
     * listed gets the last code.
     */
    private String getServerLocationCode() {
        String protocol;
        if (serverConfig.serverInfo.getLocation() == ServerInfo.ServerLocation.CHINA) {
            protocol = "micn";
        } else if (serverConfig.serverInfo.getLocation() == ServerInfo.ServerLocation.USA) {
            protocol = "mius";
        } else if (serverConfig.serverInfo.getLocation() == ServerInfo.ServerLocation.ASIA) {
            protocol = "aws";
        } else {
            protocol = "mieu";
        }
        return protocol;
    }

    /**
     * Disconnects without a callback; camera must be set.
     */
    @Override
    public void stop2() {
        camera.disconnect();
    }

    public List<CloudVideoDay> getDays() {
        return this.days;
    }

    /**
     * Selects a day: records the index, cancels a pending date check, then seeks within that day
     * or pauses and reports info 29 when it has no segments.
     */
    @Override
    public void setVolume(int dateIndex) {
        this.currentDateIndex = dateIndex;
        handler.removeCallbacks(dateCheckTask);
        // A day change this class started itself only updates the index here.
        if (dateChanging) {
            AntsLog.e(TAG, " just change date only");
            dateChanging = false;
            return;
        }
        if (viewCallback != null) {
            viewCallback.onInfoChanged(33, null);
        }
        // Stays in place when the current position falls inside the chosen day and that day has
        // segments.
        if (playbackTime >= toMillis(this.days.get(this.currentDateIndex).timeStamp)
                && playbackTime < toMillis(this.days.get(this.currentDateIndex).timeStamp) + 24 * 3600 * 1000
                && !this.days.get(this.currentDateIndex).seekBarEventList.isEmpty()) {
            AppLogger.debugWithTag(TAG, "try seek to time " + DateUtils2.formatDateTimeSeconds(playbackTime));
            SeekBarEvent lastEvent = this.days.get(this.currentDateIndex).seekBarEventList.get(0);
            // Past the end of the day's latest segment there is nothing later to play; for a
            // latest segment of 14:00 to 14:05 and a position of 15:00, play restarts at 14:00.
            if (playbackTime > lastEvent.getEndTime()) {
                playbackTime = lastEvent.getStartTime();
                seekTo(playbackTime);
                AppLogger.debugWithTag(TAG, "no more time seek to last time " + DateUtils2.formatDateTimeSeconds(playbackTime)
                        + " last endtime = " + DateUtils2.formatDateTimeSeconds(lastEvent.getEndTime()));
            } else {
                seekTo(playbackTime);
                AppLogger.debugWithTag(TAG, "seek to exact time ");
            }

        } else {
            // Outside the chosen day, play jumps to that day's latest segment, or pauses when
            // there is none.
            AppLogger.debugWithTag(TAG, "current seek time is not in range " + DateUtils2.formatDateTimeSeconds(playbackTime));
            if (this.days.get(this.currentDateIndex).isHasVideo
                    && !this.days.get(this.currentDateIndex).seekBarEventList.isEmpty()) {
                AppLogger.debugWithTag(TAG, "seek to latest event in index =  " + this.currentDateIndex + " time = "
                        + DateUtils2.formatDateTimeSeconds(this.days.get(this.currentDateIndex).seekBarEventList.get(0).getStartTime()));
                playbackTime = this.days.get(this.currentDateIndex).seekBarEventList.get(0).getStartTime();
                seekTo(playbackTime);
            } else {
                pausePlayback();
                AppLogger.debugWithTag(TAG, "no more video in index = " + this.currentDateIndex);
                if (viewCallback != null) {
                    viewCallback.onInfoChanged(29, null);
                }
            }
        }
    }

    public int getPlayState() {
        return cameraState;
    }

    /**
     * Returns sourceType.
     */
    @Override
    public int getStatus() {
        return sourceType;
    }


    /**
     * Asks the camera for device info and pushes charging, battery and signal levels to the view
     * as info 42, 41 and 43.
     */
    public void fetchDeviceInfo() {
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                if (deviceInfo == null) {
                    AppLogger.debugWithTag(TAG, " p2p deviceinfo is null");
                    return;
                }
                if (viewCallback != null) {
                    viewCallback.showDeviceInfo(deviceInfo);
                    AntsLog.i(TAG, "deviceInfo.charger_plugin =" + (int) deviceInfo.charger_plugin);
                    AntsLog.i(TAG, "deviceInfo.battery_precent =" + (int) deviceInfo.battery_precent);
                    AntsLog.i(TAG, "deviceInfo.signal_quality =" + (int) deviceInfo.signal_quality);
                    viewCallback.onInfoChanged(42, deviceInfo.charger_plugin == 1);
                    viewCallback.onInfoChanged(41, getBatteryLevel(deviceInfo.battery_precent));
                    viewCallback.onInfoChanged(43, getSignalLevel(deviceInfo.signal_quality));
                }
                // A positive rollback field triggers a previous-version request.
                if (deviceInfo.v2_extend_version_rollback > 0) {
                    requestPreVersion();
                }
                // Devices using UTC get the phone's offset in hours and switch utcTime on; the
                // result is also passed to the camera interface.
                if (deviceInfo.is_utc_time == 1 && (deviceInfo.hardware_version != 0 || deviceInfo.interface_version >= 4)) {
                    camera.setDevice2UtcOffsetHour(DateUtils2.getTimeZoneHours(true));
                    utcTime = true;
                } else {
                    utcTime = false;
                }
                PlayerHolder.cameraInterface.setMuted(device.getDeviceInfo(), utcTime);
                // close_camera 1 moves the player to state 7.
                if (deviceInfo.close_camera == 1) {
                    setCameraState(7);
                }
            }

            @Override
            public void onError(int code) {
                AppLogger.debugWithTag(TAG, "get deviceinfo error " + code);
            }
        });
    }


    @Override
    public AntsCamera getCamera() {
        return this.camera;
    }

    /**
     * Ends the play talk path: stops speaking and resumes the camera audio feed, without touching
     * the listening flag.
     */
    @Override
    public void release2() {
        talking = false;
        if (camera != null) {
            camera.stopSpeaking();
            camera.startListening();
        }
    }

    /**
     * Queries the camera's play mode and reports its speed as info 7; setVolume2 sets it.
     */
    @Override
    public void mute() {
        camera.getCommandHelper().getVideoPlayMode(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp resp) {
                AntsLog.d(TAG, "getPlayMode onResult=" + resp.getSpeed());
                if (viewCallback != null) {
                    viewCallback.onInfoChanged(7, resp.getSpeed());
                }
            }

            @Override
            public void onError(int code) {
                AntsLog.d(TAG, "getPlayMode onError=" + code);
            }
        });
    }

    /**
     * Asks the camera to send audio only when the listening flag is false, and leaves the flag
     * unchanged.
     */
    @Override
    public void unmute() {
        if (!listening) {
            camera.startListening();
        }
    }

    /**
     * Sets up the session; args are the DeviceInfo2, the Context and a lifecycle scope provider in
     * that order, and the render view must already be set.
     */
    @Override
    public void init(Object... args) {
        initialized = true;
        device = new DeviceInfoWrapper((DeviceInfo2) args[0]);
        context = (Context) args[1];
        com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider scopeProvider = (com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider) args[2];

        // The P2P device is created from the device info, and the camera from that.
        p2pDevice = PlayerHolder.cameraInterface.createP2PDevice(device.getDeviceInfo());
        camera = PlayerHolder.cameraInterface.createCamera(p2pDevice);
        camera.setAntsCameraListener(this);
        if (camera instanceof AntsCameraTnp) {
            PlayerHolder.cameraInterface.removeFile(camera.getUID());
        }
        AntsLog.D("AntsCamera connect, uid:" + truncateUid(p2pDevice.uid) + ", p2pid:" + truncateUid(p2pDevice.p2pid) + ", type:" + p2pDevice.getTypeDes());
        AntsLog.d(TAG, "AntsCamera connect, uid:" + p2pDevice.uid + ", p2pid:" + p2pDevice.p2pid + ", type:" + p2pDevice.getTypeDes()
                + ", model:" + p2pDevice.model + ", tnpSeverString:" + p2pDevice.tnpServerString);
        // Connects at once but keeps camera audio off until listening starts.
        camera.connect();
        camera.setEnableListening(false);

        // The stored preference wins; without one, hardware decoding defaults on when the phone
        // check returns 1, and isHdSupported gives the final choice.
        int hardDecodeInWhiteList = PhoneModelChecker.getInstance().checkWhiteBlackList();
        boolean isHardDecode = PreferenceManager.getInstance().getBoolean("isHardDecode", 1 == hardDecodeInWhiteList);
        boolean decodeType = PhoneModelChecker.getInstance().isHdSupported(hardDecodeInWhiteList, isHardDecode);
        videoPlayer.init(context, decodeType, device.getModel(), decodeExceptionCallback, null);
        // TNP cameras use frame flow pattern 5, all others 1.
        if (camera.getCameraType() == P2PDevice.TYPE_TNP) {
            videoPlayer.setFrameFlowPattern(5);
        } else {
            videoPlayer.setFrameFlowPattern(1);
        }
        videoPlayer.setOnMotionClickListener(this);
        videoPlayer.setOnDataRateChangedListener(this);

        device.isLensCoverCheckDisabled();
        AntsLog.D("innerInitCamera");
        // The camera is connected but not yet playing; release starts play from this state.
        setCameraState(STATE_IDEL);
    }

    /**
     * Maps a percent to 0 to 5 bars: 80 gives 4, 60 gives 3, 30 gives 2, 10 gives 1, 0 or less
     * gives 0, and only values above 100 give 5.
     */
    public int getBatteryLevel(int precent) {
        if (precent > 100) {
            return 5;
        }
        if (precent > 75) {
            return 4;
        }
        if (precent > 50) {
            return 3;
        }
        if (precent > 25) {
            return 2;
        }
        if (precent > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Values below -10 map linearly onto 0 to 100 before bucketing: -50 gives 35 * 100 / 75 = 46,
     * two bars; -85 or lower gives 0 or less, no bars; -10 and above count as 100, four bars.
     */
    public int getSignalLevel(int level) {

        if (level < -10) {
            level = 0 + (Math.abs(-85) + level) * 100 / 75;
        } else {
            level = 100;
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

    @Override
    public void onLongTimeNoDataHappened() {

    }

    @Override
    public void onLongTimeDecodeErrorHappened() {

    }

    /**
     * Each data-rate callback also runs one network check, so frames are counted between
     * successive callbacks.
     */
    @Override
    public void onDataRateChanged(int dataRate, int frameRate) {

        checkNetworkRate();
        if (getCameraState() != STATE_START_VIDEO) {
            return;
        }
        // Divides the rate by 8 for a KB/s label, so 800 shows as 100KB/s; the label is sent as
        // info 3.
        int displayRate = (int) (dataRate / 8.0);
        // frameRate divided by 1024 twice is added to totalMegabytes, which release4 reports.
        double megabytes = (1.00 * frameRate / 1024 / 1024);
        totalMegabytes += megabytes;
        String rateLabel = new StringBuilder().append(displayRate).append("KB/s").toString();
        if (viewCallback != null) {
            viewCallback.onInfoChanged(3, rateLabel);
        }
        rateSum += displayRate;
        rateSampleCount++;
    }

    @Override
    public void onScreenScaleChanged(float scale) {
    }

    /**
     * Forwards the view's full-buffer signal as info 4.
     */
    @Override
    public void onFrameBufferIsFull() {
        if (viewCallback != null) {
            viewCallback.onInfoChanged(4, null);
        }
    }

    public void onAutoTimeChanged(boolean enabled) {
    }

    @Override
    public void onFrameRateCalculate(int frameNum) {
        AntsLog.D("FrameRate:" + frameNum + "fps");
    }

    /**
     * Passes taps on the view through to the PlayerView.
     */
    @Override
    public void onMotionClick(View view, MotionEvent motionEvent) {
        if (viewCallback != null) {
            viewCallback.onMotionClick(view, motionEvent);
        }
    }

    /**
     * Packs the view's window geometry into a Bundle and sends it as info 5.
     */
    @Override
    public void onScreenWindowChanged(boolean isFinger, int width, int height, int screenStartX, int screenStartY, int screenWidth, int h) {
        AntsLog.d(TAG, "onScreenWindowChanged:" + width + "," + height + ", (" + screenStartX + "," + screenStartY + "," + screenWidth + "," + h + "), isFinger:" + isFinger + ", state:" + cameraState);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFinger", isFinger);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putInt("x1", screenStartX);
        bundle.putInt("y1", screenStartY);
        bundle.putInt("x2", screenWidth);
        bundle.putInt("y2", h);
        if (viewCallback != null) {
            viewCallback.onInfoChanged(5, bundle);
        }
    }

    /**
     * Loads recorded events between startTime and endTime; replies may come in several pages, and
     * work happens only once the running count equals total.
     */
    @Override
    public void seekTo2(long startTime, long endTime) {
        eventSegments.clear();
        eventCount = 0;
        camera.getCommandHelper().getEvents(startTime, endTime, new CameraCommandHelper.OnGetEventsCommandResponse() {
            @Override
            public void onError(int code) {
                // On failure listeners get empty lists, so stale segments are not shown.
                eventSegments.clear();
                if (viewCallback != null) {
                    viewCallback.hideControls();
                }
                if (playbackCallback != null) {
                    playbackCallback.onCloudPlaybackReady(new ArrayList<CloudVideoDay>(), currentDateIndex, new ArrayList<SeekBarEvent>());
                }
            }

            @Override
            public void onEvents(List<EventInfo> events, int total) {
                AntsLog.d(TAG, "getEvents onEvents, part:" + (events != null ? events.size() : 0) + ", total:" + total);
                for (EventInfo info : events) {
                    eventCount++;
                    SeekBarEvent event = new SeekBarEvent();
                    // Device time is converted to local milliseconds; the end is start plus length
                    // seconds.
                    event.setStartTime(DateUtils2.convertToLocal(info.sTimeDay.getTimeInMillis(), utcTime));
                    event.setEndTime(event.getStartTime() + info.length * 1000);
                    eventSegments.add(event);
                }
                // total is the full count across pages, so this runs once per load, including a
                // load with zero events.
                if (eventCount == total) {
                    splitEventsByDay();
                    if (!hasEvents) {
                        hasEvents = true;
                    }
                    boolean changed = false;
                    int startIndex = currentDateIndex;
                    // Finds the newest day starting at or before playbackTime; with no position
                    // the current index stays.
                    if (playbackTime > 0 && playbackTime > 0 && days.size() > 0) {
                        for (int i = days.size() - 1; i >= 0; i--) {
                            if (playbackTime >= toMillis(days.get(i).timeStamp)) {
                                AppLogger.errorWithTag(TAG, "mStartPlayingDate:" + i);
                                startIndex = i;
                                break;
                            }
                        }
                    }
                    // Moving to another day sets dateChanging before onProgress2 so the following
                    // setVolume does not seek again.
                    if (startIndex != currentDateIndex) {
                        changed = true;
                        AntsLog.e(TAG, "change date index " + startIndex);
                        currentDateIndex = startIndex;
                    }
                    if (playbackCallback != null) {
                        ArrayList<CloudVideoDay> videoDays = days;
                        playbackCallback.onCloudPlaybackReady(videoDays, currentDateIndex, eventSegments);
                        if (changed) {
                            dateChanging = true;
                            playbackCallback.onProgress2(currentDateIndex);
                        }
                    }
                    // In playback mode, a selected day without video pauses play and reports info
                    // 29.
                    if (!live) {
                        int totalDays = days.size();
                        if (totalDays > currentDateIndex) {
                            if (!days.get(currentDateIndex).isHasVideo) {
                                AntsLog.e(TAG, "pause, no more");
                                pausePlayback();
                                if (viewCallback != null) {
                                    viewCallback.onInfoChanged(29, null);
                                }
                            }
                        }
                    }
                    if (viewCallback != null) {
                        viewCallback.showFileList(eventSegments);
                    }
                }
            }
        });

    }

    /**
     * Reports a card unless camera info is missing or its tfstat equals 5.
     */
    public boolean hasSdCard() {
        return (camera == null || camera.getCameraInfo().deviceInfo == null) ? false : camera.getCameraInfo().deviceInfo.tfstat != 5;
    }

    /**
     * Asks the camera for the given play mode and reports the confirmed speed as info 6.
     */
    @Override
    public void setVolume2(int mode) {
        camera.getCommandHelper().setVideoPlayMode(mode, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp resp) {
                AntsLog.d(TAG, "changePlayMode onResult =" + resp.getSpeed());
                if (viewCallback != null) {
                    viewCallback.onInfoChanged(6, resp.getSpeed());
                }
            }

            @Override
            public void onError(int code) {
                AntsLog.d(TAG, "changePlayMode onError i=" + code);
            }
        });
    }

    public boolean isTalking() {
        return talking;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    /**
     * Audio reaches the player only while listening, but is always forwarded to the camera
     * interface.
     */
    @Override
    public void receiveAudioFrameData(AVFrame avFrame) {
        if (audioPlayer != null && listening) {
            audioPlayer.addAvFrame(avFrame);
        }
        PlayerHolder.cameraInterface.onAudioFrame(avFrame, device.getDeviceInfo());
    }

    @Override
    public void receiveConnectingProgress(int progress) {
        if (viewCallback != null) {
            viewCallback.onInfoChanged(1, progress);
        }
    }

    @Override
    public void receiveConnectSuccess() {

    }

    /**
     * Reports the error, then ends the talk path, stops the camera audio feed when not listening,
     * and closes any talk session.
     */
    @Override
    public void receiveErrorState(String step, int code, int messageId) {
        AntsLog.D("receiveErrorState, step:" + step + ", state:" + code + ", reason:" + messageId);
        if (viewCallback != null) {
            viewCallback.onError2(step, code, messageId);
        }
        release2();
        setFullScreen(true);
        setRecording(true);
        if (camera != null && camera.getCameraType() == P2PDevice.TYPE_TNP) {
            // For TNP cameras, code -3001 is passed to setLandscape; codes -3007 and -3023 retry
            // with cached server and key strings.
            if (code == -3001) {
                PlayerHolder.cameraInterface.setLandscape(true);
            } else if (code == -3007 || code == -3023) {
                // Both values are stored per uid; if either is missing, device info is requested
                // instead.
                String sev = PreferenceManager.getInstance().getString("TNP_SEV_PREFIX_" + p2pDevice.uid);
                String key = PreferenceManager.getInstance().getString("TNP_KEY_PREFIX_" + p2pDevice.uid);
                if (TextUtils.isEmpty(sev) || TextUtils.isEmpty(key)) {
                    PlayerHolder.cameraInterface.requestDeviceInfo(camera, p2pDevice.uid, null);
                } else {
                    camera.updateTnpConnectInfo(sev, key);
                }
            }
        }
    }

    @Override
    public void receiveP2pTypeInfo(String p2pType, int p2pModeInfo) {
        PlayerHolder.cameraInterface.saveSnapshot(BaseApplication.getApplication(), device.getUid(), p2pType, p2pModeInfo);
    }

    @Override
    public void receivePasswordError(int devicePasswordVersion, int p2pVersion) {
        if (viewCallback != null) {
            Dimension dimension = new Dimension(devicePasswordVersion, p2pVersion);
            viewCallback.onInfoChanged(2, dimension);
        }
    }

    @Override
    public void receiveSendIOError(int type, int code) {
    }

    @Override
    public void receiveSpeakEnableInfo(boolean isSpeeachDisabled) {
    }

    /**
     * Reason 0 blocks the echo-cancelling talk start in pause; any other reason allows it.
     */
    @Override
    public void receiveStopSpeakingStatus(int reasonCode) {
        AntsLog.d(TAG, "receiveStopSpeakingStatus=" + reasonCode);
        if (reasonCode == 0) {
            speakingAllowed = false;
        } else {
            speakingAllowed = true;
        }
    }

    /**
     * Handles every video frame: lens-cover check, rate counting, rendering, loss reporting, time
     * tracking and, in playback, position and day tracking.
     */
    @Override
    public void receiveVideoFrameData(AVFrame avFrame) {
        // Devices with the check disabled skip the cover logic entirely.
        if (device.isLensCoverCheckDisabled()) {
        } else {
            if (System.currentTimeMillis() - lastFrameTime > 5000) {
                if (avFrame.isCovered()) {
                    if (!covered) {
                        stateCode = 4;
                        if (viewCallback != null) {
                            viewCallback.onProgress(4);
                        }
                        coveredFrameCount = 0;
                        covered = true;
                    }
                } else if (covered) {
                    coveredFrameCount++;
                    if (coveredFrameCount > 100) {
                        coveredFrameCount = 0;
                        covered = false;
                    }
                }
            }
        }
        // Feeds the received count used by checkNetworkRate.
        if (checkingRate) {
            framesSinceCheck++;
        }
        // A showing floating window takes the frames instead of the main view.
        if (SuspendPlayerWindow.isShowing()) {
            SuspendPlayerWindow.getPlayer().addAvFrame(avFrame);
        } else if (videoPlayer != null) {
            videoPlayer.addAvFrame(avFrame);
        }
        AppLogger.debugNoTag("receive avframe from camera " + camera.getUID());

        PlayerHolder.cameraInterface.onVideoFrame(avFrame, device.getDeviceInfo());
        latestFrame = avFrame;
        // Loss values are clamped to 0 to 100 before being passed on.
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
        PlayerHolder.cameraInterface.setStreamType(inloss, device.getDeviceInfo());
        PlayerHolder.cameraInterface.selectChannel(outloss, device.getDeviceInfo());
        // Frame timestamps are in seconds; frameTime is in milliseconds.
        long frameTime = avFrame.getTimeStamp() * 1000L;
        // Sends info 36 only when the frame time differs by at least a second from lastTimeMillis
        // and play is neither paused externally nor seeking.
        if (Math.abs(frameTime - lastTimeMillis) >= 1000 && !externalPaused && !seeking) {
            lastTimeMillis = frameTime;
            if (PlayerHolder.cameraInterface.isPlaying()) {
                if (viewCallback != null) {
                    viewCallback.onInfoChanged(36, null);
                }
            }
        }
        if (viewCallback != null) {
            viewCallback.onInfoChanged(26, frameTime);
        }

        // In playback, frames from the device update playbackTime unless setPosition is still
        // waiting for events.
        if (!live) {
            if (avFrame.liveFlag != 0 && !waitingForEvents) {
                playbackTime = DateUtils2.convertFromLocal(frameTime, device.isCharging());
                if (avFrame.isIFrame()) {
                    handler.removeCallbacks(dateCheckTask);
                    // Each I-frame pushes the date check back, so it runs 3 seconds after the last
                    // I-frame.
                    handler.postDelayed(dateCheckTask, 3 * 1000);
                }
            }
        }
        if (!externalPaused) {
            if (!seeking) {
                // Sends a time update on the first frame after a reset or once the frame is 60 or
                // more seconds past the last one reported.
                if (lastKeyFrame == null || (avFrame.getTimeStamp() - lastKeyFrame.getTimeStamp() >= 60)) {
                    long current = new Date().getTime();
                    lastTimeMillis = current;
                    // Frame times within 30 days of now are reported and remembered; older ones
                    // report the current time and leave lastKeyFrame unchanged, so the check
                    // passes again on the next frame.
                    if (current - frameTime < 30 * DAY_MILLISECOND) {
                        if (playbackCallback != null) {
                            playbackCallback.onTimeUpdate(frameTime);
                        }
                        lastKeyFrame = avFrame;

                    } else {
                        if (playbackCallback != null) {
                            playbackCallback.onTimeUpdate(current);
                        }
                    }
                }
            }
        }
        if (viewCallback != null) {
            AntsLog.d(TAG, "--------------------- " + avFrame.getTimeStamp());
            viewCallback.renderFrame(avFrame);
        }
    }

    @Override
    public void setTimeOffset(long currentTimeSeek) {
    }

    /**
     * One day in milliseconds, for example 86,400,000.
     */
    protected static final long DAY_MILLISECOND = 24 * 3600 * 1000;
    /**
     * Works out the day of playbackTime; if it differs, sets dateChanging and asks the listener to
     * switch, but does not change currentDateIndex itself.
     */
    private Runnable dateCheckTask = new Runnable() {
        @Override
        public void run() {
            int startIndex = currentDateIndex;
            for (int i = days.size() - 1; i >= 0; i--) {
                if (playbackTime > toMillis(days.get(i).timeStamp)) {
                    AppLogger.errorWithTag(TAG, "current PlayingDate:" + i);
                    startIndex = i;
                    break;
                }
            }
            if (startIndex != currentDateIndex) {
                AppLogger.debugWithTag(TAG, "current date is changing, seek to " + startIndex);
                if (playbackCallback != null) {
                    dateChanging = true;
                    playbackCallback.onProgress2(startIndex);
                }
            }
        }
    };

    /**
     * A new stream clears lastKeyFrame and seeking so time updates resume, and enters START_VIDEO,
     * which enables network checks.
     */
    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {
        if (viewCallback != null) {
            viewCallback.onInfoChanged(0, avFrame.liveFlag);
        }
        lastKeyFrame = null;
        seeking = false;
        setCameraState(STATE_START_VIDEO);
    }

    /**
     * Closes a talk session; the argument is not read. While aiPreparing is true the recorder is
     * kept, because the pending verification still uses it.
     */
    @Override
    public void setRecording(boolean disabled) {
        if (device != null
                && device.supportsFeature(DeviceFeature.cloudVideoAiIndexSupport)
                && !aiPreparing) {
            if (audioPlayer != null) {
                audioPlayer.stopMstarAudioWrite();
            }
            if (audioProcess != null) {
                audioProcess.close2();
            }
            audioProcess = null;
        }
        // Stopping the camera and audio talk mode happens only when a session is open.
        if (!speaking) {
            return;
        }
        speaking = false;
        if (camera != null) {
            camera.stopSpeaking();
        }
        if (audioPlayer != null) {
            audioPlayer.setTalkMode(0);
        }
    }

    /**
     * Requests transient focus on the music stream, or abandons it for false, with no focus
     * listener; returns whether the request was granted.
     */
    public boolean requestAudioFocus(boolean requestFocus) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int code = requestFocus ? audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                : audioManager.abandonAudioFocus(null);
        return code == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Sets seeking, which pauses time updates until the new stream starts; a paused stream is
     * resumed so the seek plays.
     */
    @Override
    public void seekTo(long startTimeSeconds) {
        seeking = true;
        camera.seekTo(startTimeSeconds);
        if (getPlayState() == STATE_PAUSE_VIDEO) {
            camera.resumePlay();
        }

    }

    @Override
    public void start() {
        fetchDeviceInfo();
    }

    /**
     * Stops play but keeps the connection: closes talk and listening, clears the view, resets the
     * camera without its info and enters state 5.
     */
    @Override
    public void stop() {
        setRecording(true);
        stopListening();
        if (videoPlayer != null) {
            videoPlayer.clearView();
        }
        if (camera != null) {
            camera.stopPlay();
            camera.resetWithoutCameraInfo();
            camera.removeAntsCameraListener(this);
            setCameraState(5);
        }

    }

    /**
     * The argument is not read; it stops the camera audio feed when the listening flag is false.
     */
    @Override
    public void setFullScreen(boolean isFullScreen) {
        if (!listening) {
            camera.stopListening();
        }
    }

    /**
     * Full teardown: cancels pending handler work, stops play, reports data used, releases both
     * players and disconnects, leaving the object unusable until init runs again.
     */
    public void release4() {
        // Removes dateCheckTask and any other posts so none run after release.
        handler.removeCallbacksAndMessages(null);
        initialized = false;
        context = null;
        stop();
        if (totalMegabytes > 0 && device != null) {
            PlayerHolder.cameraInterface.onProgress(totalMegabytes, device.getUid());
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        audioPlayer = null;
        if (videoPlayer != null) {
            videoPlayer.setOnMotionClickListener(null);
            videoPlayer.setOnDataRateChangedListener(null);
            videoPlayer.setOnPizJumpListener(null);
            videoPlayer.release();
        }
        videoPlayer = null;
        playbackCallback = null;
        viewCallback = null;
        if (camera != null) {
            camera.removeAntsCameraListener(this);
            AntsLog.e(TAG, "no connect, disconnect");
            camera.disconnect(null);
        }
    }

    /**
     * Snapshots the current view and saves it in the background; the saved path is reported as
     * info 8, and a null bitmap is ignored.
     */
    @Override
    public void update() {
        try {
            videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                @Override
                public void onSnap(Bitmap bitmap) {
                    if (bitmap == null) {
                        return;
                    }
                    ImageUtils.saveBitmapAsync(bitmap, Boolean.FALSE, context, new ImageUtils.OnSaveListener() {
                        @Override
                        public void onSaved(String filePath) {
                            if (viewCallback != null) {
                                viewCallback.onInfoChanged(8, filePath);
                            }
                        }
                    });
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reconnects through disconnect, release and start.
     */
    @Override
    public void reset() {
        reconnect(true);
    }

    /**
     * Pausing also cancels a pending date check, so a paused stream cannot trigger a day switch.
     */
    public void pausePlayback() {
        AntsLog.e(TAG, " pause p2p");
        if (camera != null) {
            camera.pausePlay();
        }
        handler.removeCallbacks(dateCheckTask);
        setCameraState(STATE_PAUSE_VIDEO);
    }

    public void setPlaybackCallback(CombinedPlayer.PlayerControlListener callback) {
        this.playbackCallback = callback;
    }

    /**
     * The listener must be a PlayerView or the cast fails.
     */
    public void setViewCallback(PlayerListener listener) {
        this.viewCallback = (PlayerView) listener;
    }

    /**
     * Millisecond mark compared with frame time for info 36; it is also set to the current time
     * whenever a time update is sent.
     */
    private long lastTimeMillis = new Date().getTime();

    /**
     * Resets to idle, then restarts after the disconnect completes, whether it succeeded or
     * failed, so release takes the fresh-start branch; with false nothing happens.
     */
    private void reconnect(boolean delay) {
        if (delay) {
            setCameraState(STATE_IDEL);
            camera.disconnect(new CameraCommandHelper.OnCommandResponse<String>() {
                @Override
                public void onResult(String result) {
                    AntsLog.e(TAG, " disconnect success");
                    release();
                    start();
                }

                @Override
                public void onError(int code) {
                    AntsLog.e(TAG, " disconnect failed");
                    release();
                    start();
                }
            });
        }

    }

    /**
     * Sends the quality to the camera; the reply and any error are ignored.
     */
    public void setVideoResolution(int quality) {
        camera.getCommandHelper().setResolution(quality, new CameraCommandHelper.OnCommandResponse<Integer>() {
            @Override
            public void onResult(Integer result) {

            }

            @Override
            public void onError(int code) {

            }
        });
    }

    /**
     * Converts the seconds stored in days to milliseconds for comparison with segment and playback
     * times.
     */
    private long toMillis(long time) {
        return time * 1000;
    }
}
