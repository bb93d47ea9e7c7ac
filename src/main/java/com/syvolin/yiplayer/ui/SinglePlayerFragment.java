/*
 * Shows one camera's live stream inside a multi-camera screen: it builds a P2P camera from the
 * device record, feeds its video frames into an AntsVideoPlayer3, and manages the loading, error,
 * cover and menu overlays. Camera failures reach handleConnectError through the AntsCameraListener
 * callbacks, and each code there either shows a retry message or starts reconnectCamera. Recovery
 * runs on Runnables posted to the fragment's handler: a one-shot connect timeout, a repeating
 * reconnect retry and a five-second timeout check; arriving frames cancel the first two. The
 * cameraState integer, changed only through setCameraState, decides which of these paths act.
 */
package com.syvolin.yiplayer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dorvania.yicamera.l.a.Marker;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.DecodeOneVideoFrameCallback;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import com.xiaomi.fastvideo.PhotoView;
import com.xiaomi.fastvideo.VideoFrame;
import com.syvolin.base.EventDispatcher;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.glide.ImageLoadHelper;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.util.BitmapUtil2;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.base.util.PreferenceHelper;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.PlayerHolder;
import com.syvolin.yiplayer.view.LoadingProgressHelper;
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class SinglePlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener,
        AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener {
    /**
     * Used only in onClick to send the fullscreen statistics event; this class never assigns it.
     */
    DeviceBuilder statisticHelper;
    protected AntsCamera camera;
    private ImageView coverImage;
    protected String cameraUid;
    private MultiPlayerViewModel menuViewModel;
    protected AntsVideoPlayer3 videoPlayer;
    private RelativeLayout videoContainer;
    private RelativeLayout cameraProgressLayout;
    private LoadingProgressHelper progressOverlay;
    private RelativeLayout menuLayout;
    private TextView deviceNameText;
    private RelativeLayout pincodeLayout;
    private RelativeLayout retryLayout;
    private TextView connectErrorText;
    private boolean needPinCode;
    protected DeviceInfo2 deviceBean;
    private AVFrame lastFrame;
    /**
     * Set only through setCameraState. initCamera sets 1, startCamera and resumeCamera set 2,
     * pauseCamera 4, stopCamera 5, showConnectError 6 and closeCamera 7. State 6 ends the periodic
     * check, states 6 and 7 make the error callbacks ignored, and updateNetworkCheck samples only
     * in state 3.
     */
    private int cameraState = 0;
    /**
     * Package-private so the reconnect tasks can clear it. While true, reconnectCamera ignores new
     * calls and handleConnectError does not show error hints.
     */
    boolean reconnecting = false;
    /**
     * Cleared by closeCamera and set again by openCamera, depending on the device info reply;
     * pausePlayback saves a snapshot only while it is true.
     */
    private boolean listeningEnabled = true;
    /**
     * True from initCamera until onDestroyView. startCamera, resumeCamera and the state switch in
     * resumePlayback do nothing without it, so delayed restarts that land after the view is
     * destroyed leave the camera alone.
     */
    private boolean cameraInitialized = false;
    protected boolean live = true;
    private String buffingHint;
    private String initingHint;
    private int liveLayoutId;
    private boolean showHistory = false;
    private P2PDevice p2pDevice;
    private long lastFrameTimeMs = 0;

    /**
     * Multiplies frame.timeStamp by 1000 and, on the UI thread, stores the result only when it
     * differs from the stored value by at least 1000. For example, timeStamp 5 gives 5000: it is
     * stored over 3900 (difference 1100) but not over 4500 (difference 500).
     */
    private DecodeOneVideoFrameCallback decodeCallback = new DecodeOneVideoFrameCallback() {
        @Override
        public void onDecodeOneVideoFrameFinish(final VideoFrame frame) {
            final long timeMs = frame.timeStamp * 1000L;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (Math.abs(timeMs - SinglePlayerFragment.this.lastFrameTimeMs) >= 1000L) {
                        SinglePlayerFragment.this.lastFrameTimeMs = timeMs;
                    }
                }
            });

        }
    };

    /**
     * Decoder failure hooks handed to videoPlayer.init; the same instance is passed again when the
     * player is rebuilt, so later failures still reach it.
     */
    private HardDecodeExceptionCallback hardDecodeCallback = new HardDecodeExceptionCallback() {
        @Override
        public void onHardDecodeException(Exception e) {
            // Fall back to software decoding
            SinglePlayerFragment.this.doInUI(new Runnable() {
                public void run() {
                    // The player is cleared and paused before init so that it is rebuilt with the
                    // hardware flag false, reusing both callbacks, and then resumed.
                    SinglePlayerFragment.this.videoPlayer.clearView();
                    SinglePlayerFragment.this.videoPlayer.pause();
                    SinglePlayerFragment.this.videoPlayer.init(SinglePlayerFragment.this.getActivity(), false, SinglePlayerFragment.this.deviceBean.getMacAddress(), SinglePlayerFragment.this.hardDecodeCallback, SinglePlayerFragment.this.decodeCallback);
                    SinglePlayerFragment.this.videoPlayer.resume();
                }
            });


        }

        @Override
        public void onDecodePerformance(long cost) {

        }

        @Override
        public void onOtherException(Throwable t) {
            SinglePlayerFragment.this.doInUI(new Runnable() {
                public void run() {


                }
            });

        }
    };

    /**
     * Started by startConnectTimeoutCheck and stopped by stopConnectTimeoutCheck. It runs
     * checkTimeouts every 5 s and reschedules itself unless cameraState is 6, so showing an error
     * ends the loop until resumePlayback starts it again.
     */
    private Runnable periodicCheckTask = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
            // The check runs first, so a timeout that leads to showConnectError (state 6) also
            // stops this rescheduling.
            if (cameraState != 6) {
                getHandler().postDelayed(periodicCheckTask, 5000L);
            }

        }
    };
    /**
     * frameCount, previousFrame and hasPreviousSample describe one network-check interval;
     * updateNetworkCheck resets them at the end of every call.
     */
    private int frameCount = 0;
    private AVFrame previousFrame = null;
    private boolean hasPreviousSample = false;
    /**
     * The most recent per-interval delivery rates, oldest first, capped at eight entries.
     */
    private LinkedList<Float> rateSamples = new LinkedList<Float>();
    /**
     * Latches true once the averaged rate falls below 0.5; after that updateNetworkCheck returns
     * immediately.
     */
    private boolean networkBad = false;
    /**
     * Latched by onFrameBufferIsFull; nothing in this class clears it.
     */
    private boolean bufferFull = false;
    /**
     * Latched by onScreenScaleChanged once the truncated scale reaches 0.65 or less.
     */
    private boolean lowScale = false;
    DeviceManager deviceRepository;
    /**
     * Counts reconnectTask runs since the last video frame, video info or manual retry.
     * receiveConnectingProgress gives up when it exceeds 2.
     */
    private int reconnectCount = 0;
    /**
     * Delay before each reconnectTask run, both in reconnectCamera and in
     * receiveConnectingProgress.
     */
    private long reconnectIntervalMs = 20000L;
    /**
     * Delay before connectTimeoutTask, posted in onResume.
     */
    private long connectTimeoutMs = 30000L;

    /**
     * Posted in onResume after connectTimeoutMs. Any connecting progress, video frame, video info,
     * pause or close removes it, so it fires only if the camera stayed silent the whole time. It
     * then disconnects and reports a network error with code -3003.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AntsLog.e("SinglePlayerFragment2", "connect timed out ");
            if (camera != null) {
                camera.disconnect();
            }
            handleConnectError(-3003, AntsCamera.ERROR_NETWORK);
        }
    };

    /**
     * Posted by reconnectCamera and receiveConnectingProgress. Its run calls reconnectCamera,
     * which reposts it, so while no frame arrives the attempts repeat every reconnectIntervalMs
     * and reconnectCount grows by one each time.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            AntsLog.e("SinglePlayerFragment2", "enter reconnnect runnable");
            reconnectCamera(true);
            reconnectCount++;
        }
    };

    /**
     * Setting both timers to -1 switches off the loading and video checks in checkTimeouts.
     */
    private void hideProgressBar() {
        AntsLog.d("SinglePlayerFragment2", "dismissProgressBar");
        progressOverlay.hide();
        loadingStartMs = -1L;
        videoStartMs = -1L;
    }

    /**
     * Called on each data-rate report. In state 3 it computes the delivery rate for the interval
     * since the previous call: frameCount divided by how far the frame number advanced, capped at
     * 1. For example, 15 frames while frame numbers went from 100 to 130 gives 0.5. Once eight
     * rates are kept, an average below 0.5 (leaving out the lowest rate) latches networkBad. Any
     * other state discards the history.
     */
    private void updateNetworkCheck() {
        float bestRate = 0.0F;

        if (networkBad) {
            hasPreviousSample = false;
            return;
        }
        if (cameraState == 3) {
            // The first call after a reset only records the baseline frame; no rate is added until
            // the next call.
            if (hasPreviousSample) {
                // If either frame is missing or the frame number did not increase, the interval
                // counts as rate 0, which drags the average down.
                if ((previousFrame != null) && (lastFrame != null) && (previousFrame.getFrmNo() < lastFrame.getFrmNo())) {
                    bestRate = (float) frameCount / (lastFrame.getFrmNo() - previousFrame.getFrmNo());
                    if (bestRate > 1.0F) {
                        bestRate = 1.0F;
                    }
                } else {
                    bestRate = 0.0F;
                }
                AntsLog.d("SinglePlayerFragment2", "network check rate:" + String.format("%.3f", new Object[]{Float.valueOf(bestRate)}));
                // Keep a sliding window of the last 8 samples
                if (rateSamples.size() >= 8) {
                    // Dropping the oldest rate before adding keeps the window at exactly eight
                    // entries.
                    rateSamples.remove(0);
                }
                rateSamples.add(Float.valueOf(bestRate));
            }
            AntsLog.d("SinglePlayerFragment2", "network check rate_rates:" + rateSamples.toString());
            // No verdict is reached until eight rates exist, that is, eight sampled intervals
            // after the baseline.
            if (rateSamples.size() >= 8) {
                float average = averageRate(rateSamples, true);
                AntsLog.d("SinglePlayerFragment2", "network check rate_average:" + String.format("%.3f", new Object[]{Float.valueOf(average)}));
                if ((average < 0.5F) && (!networkBad)) {
                    networkBad = true;
                }
            }

            // The current frame becomes the baseline of the next interval, and the frame count
            // starts again at zero.
            hasPreviousSample = true;
            frameCount = 0;
            previousFrame = lastFrame;
        } else {
            hasPreviousSample = false;
            frameCount = 0;
            previousFrame = null;
            rateSamples.clear();
        }
    }


    /**
     * Returns 0 for null or empty input. With removeMin, one copy of the smallest value is left
     * out of both the sum and the count. For example, 0.2 plus seven rates of 0.6 sum to 4.4;
     * minus 0.2 that is 4.2, and 4.2 / 7 = 0.6. The caller passes at least eight entries, so the
     * divisor stays positive.
     */
    private float averageRate(LinkedList<Float> rates, boolean removeMin) {
        float sum = 0;
        if ((rates == null) || (rates.size() == 0)) {
            return sum;
        }

        float minRate = rates.get(0);
        int count = rates.size();
        for (float rate : rates) {
            sum += rate;
            if (minRate > rate) {
                minRate = rate;
            }
        }

        // Optionally leave the lowest sample out of the average
        if (removeMin) {
            sum -= minRate;
            count--;
        }
        return sum / count;
    }

    /**
     * Caches the two overlay texts. initViews calls it before any message is set on
     * progressOverlay.
     */
    private void loadStatusStrings() {
        buffingHint = getString(R.string.camera_buffing);
        initingHint = getString(R.string.camera_initing);
    }

    /**
     * Builds the P2P device and the camera from deviceBean through PlayerHolder.cameraInterface,
     * and registers this fragment as the listener before connect, so callbacks raised while
     * connecting reach it. It then connects, resets, disables listening and moves to state 1.
     * Playback itself starts later, when resumePlayback calls startCamera.
     */
    private void initCamera() {
        p2pDevice = PlayerHolder.cameraInterface.createP2PDevice(deviceBean);
        camera = PlayerHolder.cameraInterface.createCamera(p2pDevice);
        camera.setAntsCameraListener(this);
        // For TNP cameras, the file that cameraInterface keeps under this UID is removed before
        // connecting.
        if (camera instanceof AntsCameraTnp) {
            PlayerHolder.cameraInterface.removeFile(camera.getUID());
        }
        // The AntsLog.D line shows at most 10 characters of each id; the tagged line below logs
        // them in full.
        AntsLog.D("AntsCamera connect, uid:" + truncateUid(p2pDevice.uid) + ", p2pid:" +
                truncateUid(p2pDevice.p2pid) + ", type:" + p2pDevice.getTypeDes());

        AntsLog.d("SinglePlayerFragment2", "AntsCamera connect, uid:" + p2pDevice.uid + ", p2pid:" + p2pDevice.p2pid + ", type:"
                + p2pDevice.getTypeDes() + ", model:" + p2pDevice.model + ", tnpSeverString:" + p2pDevice.tnpServerString);

        // Set before connect, so startCamera and resumeCamera accept the camera from this point
        // on.
        cameraInitialized = true;
        this.camera.connect();
        this.camera.reset();
        this.camera.setEnableListening(false);
        AntsLog.D("innerInitCamera");
        setCameraState(1);
        AntsLog.d("SinglePlayerFragment2", "------------------------ mAntsCamera.getDeviceModel() = " + camera.getDeviceModel());
    }

    /**
     * Moves to state 4, which resumePlayback later maps to resumeCamera rather than a fresh start.
     */
    private void pauseCamera() {
        if (camera != null) {
            camera.pausePlay();
        }
        AntsLog.D("innerPauseCamera");
        setCameraState(4);
    }

    /**
     * Every reconnect goes through here, and calls are ignored while one is pending. With
     * reconnect true, the camera is disconnected first and ReconnectCallback restarts it one
     * second after the reply. With false, the restart happens after one second without a
     * disconnect. In both cases the retry layout is hidden and the loading timer restarts.
     */
    private void reconnectCamera(final boolean reconnect) {
        if (!this.reconnecting) {
            this.reconnecting = true;
            showProgressBar();
            retryLayout.setVisibility(View.GONE);
            if (reconnect) {
                this.camera.disconnect(new ReconnectCallback(this, reconnect));
            } else {
                AntsLog.d("SinglePlayerFragment2", "innerReconnectCamera");
                doInUI(new Runnable() {
                    public void run() {
                        reconnecting = false;
                        startCamera(reconnect);
                    }
                }, 1000L);
            }
            // Removing before posting keeps a single reconnectTask queued, so the next automatic
            // attempt comes reconnectIntervalMs after this one.
            getHandler().removeCallbacks(reconnectTask);
            getHandler().postDelayed(reconnectTask, reconnectIntervalMs);
        }
    }

    /**
     * Used by resumePlayback for a paused camera (state 4). It reconnects and resumes the existing
     * stream instead of calling startPlay, refreshes device info and returns to state 2.
     */
    private void resumeCamera() {
        if (cameraInitialized) {
            camera.connect();
            camera.resumePlay();
            fetchDeviceInfo();
            showProgressBar();
            retryLayout.setVisibility(View.GONE);
            AntsLog.d("SinglePlayerFragment2", "innerResumeCamera");
            setCameraState(2);
        }
    }

    /**
     * Starts playback, connecting first when {@code reconnect} is set.
     */
    final void startCamera(boolean reconnect) {
        // Does nothing before initCamera or after onDestroyView. It requests resolution 2 and
        // starts play, and picks the overlay text from the link: the buffering text once
        // connected, otherwise the initing text plus the current percentage, such as the initing
        // text followed by "40%".
        if (cameraInitialized) {
            if (reconnect) {
                camera.connect();
            }
            setResolution(2);
            camera.startPlay();
            if (camera.isConnected()) {
                progressOverlay.setMessage(buffingHint);
            } else {
                progressOverlay.setMessage(initingHint + camera.getConnectingProgress() + "%");
            }
            showProgressBar();
            retryLayout.setVisibility(View.GONE);
            AntsLog.D("innerStartCamera");
            setCameraState(2);
            // Requesting device info here lets a camera reported as closed switch to state 7 right
            // after starting.
            fetchDeviceInfo();
        }
    }

    /**
     * Called only from onDestroyView, and only after the listener was removed. It stops play,
     * resets, marks state 5 and disconnects without a reply callback.
     */
    private void stopCamera() {
        camera.stopPlay();
        camera.reset();
        AntsLog.D("innerStopCamera");
        setCameraState(5);
        if (camera != null) {
            camera.disconnect(null);
        }
    }


    /**
     * Decodes the stored snapshot at the path from deviceBean.getNickname() on a background thread
     * and passes it to the player through addBitmap. A missing file or a decode exception gives
     * null, and then nothing is added. saveSnapshot writes the same path.
     */
    private void loadLastSnapshot() {
        final AsyncTask<Void, Void, Bitmap> getSnapAsyncTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                File logoFile = new File(deviceBean.getNickname());
                Bitmap bitmap = null;

                try {
                    if (logoFile.exists()) {
                        bitmap = BitmapUtil2.decodeFile(deviceBean.getNickname());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // videoPlayer is checked again because onDestroyView may have released and nulled
                // it while decoding ran.
                if (null != videoPlayer && bitmap != null) {
                    videoPlayer.addBitmap(bitmap);
                }
            }
        };
        getSnapAsyncTask.execute();
    }

    /**
     * Moves the view vertically by 30 dp, converted to pixels, and fades it over 300 ms. Showing
     * goes from the offset to 0 with alpha 0 to 1, and hiding does the reverse.
     */
    private void animateView(final View view, final Boolean show) {
        float offset = ScreenUtils.dpToPx(30.0F, getContext());

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("translationY", show ? offset : 0, show ? 0 : offset),
                PropertyValuesHolder.ofFloat("alpha", show ? 0 : 1, show ? 1 : 0))
                .setDuration(300);

        // The view becomes VISIBLE when a show starts and GONE only when a hide ends, so it stays
        // visible while it slides out.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    /**
     * With an empty uid no arguments are stored at all, so onViewCreated reads a null uid and the
     * defaults: layout id 0, no pin code and no history button.
     */
    public static SinglePlayerFragment newInstance(String uid, boolean needPinCode, int liveLayoutId, boolean showHistory) {
        SinglePlayerFragment fragment = new SinglePlayerFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(uid)) {
            args.putString("uid", uid);
            args.putBoolean("is_need_pin_code", needPinCode);
            args.putBoolean(PlayerIntentKeys.Companion.getShowHistoryKey(), showHistory);
            args.putInt("intent_key_live_layout_id", liveLayoutId);
        }
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Called from onPause. A snapshot is saved only if a frame has arrived and the camera is not
     * closed. It then pauses (state 4) and removes the periodic, connect-timeout and reconnect
     * tasks so that none of them fires while paused.
     */
    public void pausePlayback() {
        if ((this.lastFrame != null) && this.listeningEnabled) {
            saveSnapshot();
        }
        AntsLog.e("SinglePlayerFragment2", " pause p2p");
        pauseCamera();
        stopConnectTimeoutCheck();
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }


    /**
     * Called from onResume after the connect timeout is armed. It resumes the player on the UI,
     * reloads the last snapshot, restarts the periodic check and registers the listener again.
     */
    public void resumePlayback() {
        doInUI(new Runnable() {
            public void run() {
                if (null != videoPlayer) {
                    videoPlayer.resume();
                }

            }
        });
        loadLastSnapshot();
        startConnectTimeoutCheck();
        final AntsCamera camera = SinglePlayerFragment.this.camera;
        if (camera != null) {
            camera.setAntsCameraListener(this);
        }
        if (cameraInitialized) {
            // States 0 and 1 (set up but never started) begin playback with a connect, and state 4
            // (paused) resumes; any other state leaves the camera as it is.
            switch (cameraState) {
                case 0:
                case 1: {
                    this.startCamera(true);
                    return;
                }
                case 4: {
                    this.resumeCamera();
                }
            }

        }
    }
    /**
     * Runs when the device info reports close_camera as 1. It stops snapshot saving, pauses play,
     * hides loading, and enters state 7 so that later error callbacks are ignored. Pending timeout
     * and reconnect tasks are dropped.
     */
    private void closeCamera() {
        this.listeningEnabled = false;
        this.camera.pausePlay();
        hideProgressBar();
        setCameraState(7);
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }

    /**
     * Only re-enables listeningEnabled; it neither resumes playback nor changes cameraState.
     */
    private void openCamera() {
        this.listeningEnabled = true;

    }
    /**
     * Returns the first 10 characters, or the whole uid when it is shorter; null or empty input
     * gives an empty result.
     */
    private String truncateUid(String uid) {
        String subUid = "";
        if (!TextUtils.isEmpty(uid)) {
            if (uid.length() >= 10) {
                subUid = uid.substring(0, 10);
            } else {
                subUid = uid;
            }
        }

        return subUid;
    }

    /**
     * Turns errCode into an action. The network, offline, connect-max, -1003 and password codes
     * build a hint with err appended, for example the network text followed by "(-3003)". Session
     * lost, -1005 and -1007 reconnect instead; -1007 first removes the file kept for the UID.
     * Codes not listed produce neither a hint nor a reconnect.
     */
    private void handleConnectError(int err, int errCode)
    {
        String hint = "";
        switch (errCode) {
            case AntsCamera.ERROR_NETWORK: {
                hint = getString(R.string.network_connectNetworkFailed) + "(" + err + ")";
                break;
            }
            case AntsCamera.ERROR_OFFLINE: {
                hint = getString(R.string.camera_hint_offline) + "(" + err + ")";
                break;
            }
            case AntsCamera.ERROR_CONNECT_MAX: {
                hint = getString(R.string.camera_w10_hint_connectMax) + "(" + err + ")";
                break;
            }
            case AntsCamera.ERROR_SESSION_LOST: {
                // TNP cameras reconnect without disconnecting first; other types disconnect first.
                reconnectCamera(camera.getCameraType() != P2PDevice.TYPE_TNP);
                break;
            }
            // checkTimeouts reports -1005 as its reason, so UI timeouts land here as reconnects
            // and show no hint.
            case -1005: {
                reconnectCamera(true);
                break;
            }
            case -1007: {
                PlayerHolder.cameraInterface.removeFile(camera.getUID());
                reconnectCamera(true);
                break;
            }
            case -1003: {
                hint = getString(R.string.network_connectNetworkFailed) + "(" + err + ")";
                break;
            }
            case AntsCamera.ERROR_PASSWORD:
                {
                    hint = getString(R.string.network_connectNetworkFailed) + "(" + err + ")";
                    break;
                }
        }

        // While a reconnect is pending the hint is not shown, so the retry layout stays hidden as
        // attempts continue.
        if (!TextUtils.isEmpty(hint) && !reconnecting) {
            showConnectError(hint);
        }

        // This follow-up runs after the switch for TNP cameras, whatever errCode was. err -3001
        // calls setLandscape(true), and -3007 or -3023 refresh the connect info.
        if ((camera != null) && (camera.getCameraType() == P2PDevice.TYPE_TNP)) {
            if (err == -3001) {
                PlayerHolder.cameraInterface.setLandscape(true);
            } else if ((err == -3007) || (err == -3023)) {
                // The server string and the license id are read from preferences keyed by uid; if
                // either one is empty, device info is requested from cameraInterface instead.
                String severString = PreferenceHelper.getInstance().getString("TNP_SEV_PREFIX_" + p2pDevice.uid);
                String licenseId = PreferenceHelper.getInstance().getString("TNP_KEY_PREFIX_" + p2pDevice.uid);

                if ((TextUtils.isEmpty(severString)) || (TextUtils.isEmpty(licenseId))) {
                    PlayerHolder.cameraInterface.requestDeviceInfo(camera, p2pDevice.uid, null);
                } else {
                    camera.updateTnpConnectInfo(severString, licenseId);
                }
            }
        }
    }

    /**
     * Does nothing without storage permission. It creates the snapshot directory and asks the
     * player for the current frame. On a new thread it scales the frame to 640x360 and writes it
     * as JPEG at quality 100 to the path from deviceBean.getNickname(), plus a blurred copy at
     * deviceBean.getAlias() when getSignalStrength() is 1.
     */
    private void saveSnapshot() {
        String savePath;
        if (getHelper().hasStoragePermission()) {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/device_last_snapshot/";
            File saveDir = new File(savePath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            try {
                if (videoPlayer != null) {
                    AntsLog.d("SinglePlayerFragment2", "saveLastSnapshot()");
                    videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                        @Override
                        public void onSnap(final Bitmap bitmap) {
                            AntsLog.d("SinglePlayerFragment2", "start save bitmap !");
                            if (bitmap == null) {
                                return;
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    AntsLog.d("SinglePlayerFragment2", "start save bitmap !");
                                    FileOutputStream outStream = null;
                                    FileOutputStream blurOutStream = null;

                                    try {
                                        Bitmap scaledBitmap = BitmapUtil2.scaleBitmap(bitmap, 640, 360);
                                        // The snapped bitmap is recycled once the scaled copy
                                        // exists; only the scaled copy is written.
                                        bitmap.recycle();
                                        File cameraLastSnap = new File(deviceBean.getNickname());
                                        outStream = new FileOutputStream(cameraLastSnap);
                                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                        outStream.flush();

                                        // A blurred copy is kept as cover for devices behind a pin code
                                        if (deviceBean.getSignalStrength() == 1) {
                                            // The blur radius of 40 works on the already scaled
                                            // 640x360 image, and the blurred bitmap is recycled
                                            // after writing.
                                            File blurSnap = new File(deviceBean.getAlias());
                                            blurOutStream = new FileOutputStream(blurSnap);
                                            Bitmap blurBitmap = ImageUtils.blur(scaledBitmap, 40);
                                            blurBitmap.compress(Bitmap.CompressFormat.JPEG, 100, blurOutStream);
                                            blurOutStream.flush();
                                            blurBitmap.recycle();
                                        }
                                        scaledBitmap.recycle();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            if (outStream != null) {
                                                outStream.close();
                                            }

                                            if (blurOutStream != null) {
                                                blurOutStream.close();
                                            }

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Posted in finally, so the Marker event goes out whether
                                        // or not the writes succeeded.
                                        EventDispatcher.getInstance().post(new Marker());
                                    }
                                }
                            }).start();
                        }
                    });
                }
            } catch (Error error) {
                // Errors thrown while requesting the snap, such as running out of memory, are only
                // logged, so pausePlayback still goes on to pause the camera.
                error.printStackTrace();
            }
        }

    }

    /**
     * Sends the resolution command and ignores both its result and its error.
     */
    private void setResolution(int resolution) {
        camera.getCommandHelper().setResolution(resolution, new CameraCommandHelper.OnCommandResponse<Integer>() {
            @Override
            public void onResult(Integer result) {
            }

            @Override
            public void onError(int errorCode) {
            }
        });
    }

    /**
     * Starts the loading timer that checkTimeouts watches and clears the video timer.
     */
    private void showProgressBar() {
        AntsLog.d("SinglePlayerFragment2", "showProgressBar");
        progressOverlay.show();
        loadingStartMs = System.currentTimeMillis();
        videoStartMs = -1L;
    }


    /**
     * Each call posts another periodicCheckTask; pausePlayback removes it through
     * stopConnectTimeoutCheck.
     */
    private void startConnectTimeoutCheck() {
        getHandler().postDelayed(periodicCheckTask, 5000L);
    }

    private void stopConnectTimeoutCheck() {
        getHandler().removeCallbacks(periodicCheckTask);
    }


    /**
     * Animates only when the state actually changes: it shows only from GONE and hides only from
     * VISIBLE, so repeated values do not restart the animation.
     */
    private void toggleMenu(boolean isShow) {
        if (isShow) {
            Log.d("MenuLog", "--- " + cameraUid + "-----SinglePlayerFragment2----" + isShow + "----- toggleMenu : " + menuLayout.getVisibility());
            if(menuLayout.getVisibility() == View.GONE) {
                animateView(menuLayout,true);
            }
        } else {
            Log.d("MenuLog", "--- " + cameraUid + "-----SinglePlayerFragment2----" + isShow + "----- toggleMenu : " + menuLayout.getVisibility());
            if(menuLayout.getVisibility() == View.VISIBLE) {
                animateView(menuLayout,false);
            }

        }

    }
    private void setCameraState(int state) {
        AntsLog.D("mCurrentAntsCameraState change to:" + state);
        cameraState = state;
    }

    /**
     * A loading overlay shown for more than 30 s reports a UI timeout with code -9999 and reason
     * -1005, and handleConnectError turns that into a reconnect. A video timer older than 60 s
     * does the same with -9998. Both go through receiveErrorState, so nothing happens in state 6
     * or 7.
     */
    private void checkTimeouts() {
        AntsLog.d("SinglePlayerFragment2", "checkConnectTimeout, loadingStartMilliSeconds:" + loadingStartMs + ", videoStartMilliSeconds:" + videoStartMs);
        if ((loadingStartMs != -1L) && (System.currentTimeMillis() - loadingStartMs > 30000L)) {
            // The attempt counter runs 0 to 1 to 2 to 3, and the fourth timeout resets it to 0;
            // each branch reports the same error.
            if (timeoutReconnectCount <= 2) {
                AntsLog.d("SinglePlayerFragment2", "checkConnectTimeout UI auto reconnect after 30 seconds");
                timeoutReconnectCount++;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            } else {
                AntsLog.d("SinglePlayerFragment2", "checkConnectTimeout UI show error after 30 seconds");
                timeoutReconnectCount = 0;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            }

        }
        // The stream counter allows values up to 3 before it resets, so it resets on the fifth
        // timeout.
        if ((videoStartMs != -1L) && (System.currentTimeMillis() - videoStartMs > 60000L)) {
            if (flowTimeoutReconnectCount <= 3) {
                AntsLog.d("SinglePlayerFragment2", "checkVideoFlowTimeout UI auto reconnect after 60 seconds");
                flowTimeoutReconnectCount++;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            } else {
                AntsLog.d("SinglePlayerFragment2", "checkVideoFlowTimeout UI show error after 60 seconds");
                flowTimeoutReconnectCount = 0;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            }
        }
    }


    private int timeoutReconnectCount = 0;
    /**
     * loadingStartMs and videoStartMs hold wall-clock milliseconds, or -1 when their timer is off;
     * showProgressBar and hideProgressBar set them.
     */
    private long loadingStartMs = -1;
    private long videoStartMs = -1;
    private int flowTimeoutReconnectCount = 0;

    /**
     * Acts only when a pin code is required. If getSignalStrength() is 1, it shows the blurred
     * cover from getAlias(), or the default blur image when the file is missing, together with the
     * pin-code layout. Otherwise it drops the pin-code requirement.
     */
    private void loadCover(String uid) {
        if (deviceBean == null) {
            return;
        }

        if (needPinCode) {

            if (deviceBean.getSignalStrength() == 1) {
                coverImage.setVisibility(View.VISIBLE);
                final String cover = deviceBean.getAlias();
                final String uri = "file://" + cover;
                File coverFile = new File(cover);
                if (deviceBean.getSignalStrength() == 1) {
                    if (coverFile.exists()) {
                        ImageLoadHelper.loadImage(getContext(), uri, coverImage, R.drawable.img_camera_blur_pic_def);
                    } else {
                        coverImage.setImageResource(R.drawable.img_camera_blur_pic_def);
                    }
                }
                pincodeLayout.setVisibility(View.VISIBLE);
            } else {
                // Stored freeze data for this uid (a start time other than -1 or a try count above
                // 1) is reset to the defaults, a count of 1 and a start of -1.
                needPinCode = false;
                int currentTimes = PreferenceHelper.getInstance().getInt("freeze_try_times" + uid, 1);
                long freezeStart = PreferenceHelper.getInstance().getLong("freeze_time_start" + uid, -1L);

                if ((freezeStart >= 0L) || (currentTimes > 1)) {
                    PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1L);
                    PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
                }
            }
        }
    }

    /**
     * Sends a device-info request on the UI 100 ms later. close_camera equal to 1 closes the
     * camera; any other value turns listening back on. Errors are only logged. startCamera and
     * resumeCamera call it.
     */
    public void fetchDeviceInfo() {
        AntsLog.d("SinglePlayerFragment2", "start to getDeviceInfo!");
        doInUI(new Runnable() {
            public void run() {
                SinglePlayerFragment.this.camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                        AntsLog.d("SinglePlayerFragment2", "getDeviceInfo onResult!");
                        AntsLog.d("SinglePlayerFragment2", "getDeviceInfo onResult!    deviceInfo.speak_mode = " + (int) deviceInfo.speak_mode);
                        if (deviceInfo.close_camera == 1) {
                            closeCamera();
                        } else {
                            openCamera();
                        }

                    }

                    @Override
                    public void onError(int errorCode) {
                        AntsLog.d("SinglePlayerFragment2", "getDeviceInfo onError!");
                    }
                });

            }
        }, 100L);
    }

    /**
     * Reads the arguments and looks up the device record. Without a record it returns before any
     * view or camera is set up. initCamera must come before initViews, because initViews reads the
     * camera type.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.cameraUid = getArguments().getString("uid");
        this.deviceBean = deviceRepository.findDevice(cameraUid);
        this.liveLayoutId = getArguments().getInt("intent_key_live_layout_id");
        this.needPinCode = getArguments().getBoolean("is_need_pin_code", false);
        this.showHistory  =  getArguments().getBoolean(PlayerIntentKeys.Companion.getShowHistoryKey(),false);
        if (this.deviceBean == null) {
            return;
        }
        videoPlayer = view.findViewById(R.id.videoPlayer);

        initCamera();
        initViews(view);
        loadCover(cameraUid);

        Log.d("MultiPlayerFragment2", "1  " + cameraUid + " mVideoRelative.getWidth = " + videoContainer.getWidth());
        Log.d("MultiPlayerFragment2", "2  " + cameraUid + " mVideoRelative.getHeight = " + videoContainer.getHeight());

        // Logs the container size again after 5 s, once layout has run; the first two logs ran
        // before layout.
        getHandler().postDelayed(new Runnable() {
            public void run() {
                Log.d("MultiPlayerFragment2", cameraUid + "  mVideoRelative.getWidth = " + videoContainer.getWidth());
                Log.d("MultiPlayerFragment2", cameraUid + "  mVideoRelative.getHeight = " + videoContainer.getHeight());
            }
        }, 5000L);
    }
    /**
     * Sizes the container and the player to the full video size held by the shared view model.
     */
    protected void layoutLandscape() {
        int displayWidth = menuViewModel.getVideoWidth();
        int displayHeight = menuViewModel.getVideoHeight();

        videoContainer.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
        videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, displayHeight));
        videoPlayer.layOutLandscape();

    }

    /**
     * Uses half of the view model's video width and height; for example, 1080x608 becomes 540x304.
     */
    protected void layoutPortrait() {
        int displayWidth = menuViewModel.getVideoWidth() / 2;
        int displayHeight = menuViewModel.getVideoHeight() / 2;

        videoContainer.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
        videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, displayHeight));
        videoPlayer.layOutPortrait(displayWidth, displayHeight);

    }

    /**
     * Sets up the player and looks up all overlay views. It ends with the portrait layout.
     */
    protected void initViews(View view) {
        videoContainer = view.findViewById(R.id.videoRelative);

        int isHardDecodeValidPhone = PhoneModelChecker.getInstance().checkWhiteBlackList();
        // The stored isHardDecode preference overrides the phone model check; when no preference
        // is stored, the default is true only if the check returned 1. isValidResult then gives
        // the flag passed to init.
        boolean isHardDecode = PreferenceHelper.getInstance().getBoolean("isHardDecode", isHardDecodeValidPhone == 1);
        boolean validResult = PhoneModelChecker.getInstance().isValidResult(isHardDecodeValidPhone, isHardDecode);
        videoPlayer.init(getContext(), validResult, deviceBean.getMacAddress(), hardDecodeCallback, decodeCallback);
        // TNP cameras use frame flow pattern 5 and all other types use 1.
        if(camera.getCameraType() == P2PDevice.TYPE_TNP)
        {
            videoPlayer.setFrameFlowPattern(5);
        }
        else
        {
            videoPlayer.setFrameFlowPattern(1);
        }

        videoPlayer.setOnMotionClickListener(this);
        videoPlayer.setOnDataRateChangedListener(this);
        cameraProgressLayout = view.findViewById(R.id.rlCameraProgressLayout);
        loadStatusStrings();
        progressOverlay = new LoadingProgressHelper(getContext(), cameraProgressLayout);
        menuLayout = view.findViewById(R.id.rlMenu);
        deviceNameText = view.findViewById(R.id.tvDeviceName);
        deviceNameText.setText(deviceBean.getIp());
        coverImage = findView(R.id.ivCover);
        pincodeLayout = findView(R.id.pincode_rl);
        pincodeLayout.setOnClickListener(this);
        retryLayout = view.findViewById(R.id.rlRetry);
        connectErrorText = view.findViewById(R.id.tvConnectError);
        view.findViewById(R.id.ivConnectRetry).setOnClickListener(this);
        view.findViewById(R.id.ivFullscreen).setOnClickListener(this);
        view.findViewById(R.id.ivHistory).setOnClickListener(this);

        // The history button shows only when the fragment was created with showHistory.
        view.findViewById(R.id.ivHistory).setVisibility(showHistory ? View.VISIBLE : View.GONE);
        layoutPortrait();
    }

    /**
     * Entering state 6 ends the periodic check and makes later error callbacks ignored until a
     * retry or a start changes the state.
     */
    protected void showConnectError(String hint) {
        AntsLog.d("SinglePlayerFragment2", "fail to connect camera:" + hint);
        hideProgressBar();
        setCameraState(6);
        connectErrorText.setText(hint);
        retryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only in the fragment whose liveLayoutId equals liveId, so the other players keep their
     * covers.
     */
    public void hideCover(int liveId) {
        if (liveLayoutId == liveId) {
            this.coverImage.setVisibility(View.GONE);
            this.pincodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Retry resets reconnectCount so that a manual retry starts with a fresh count before
     * receiveConnectingProgress gives up. Fullscreen clears the fullscreen flag, sends a
     * statistics event and opens the fullscreen route for this uid. History and pin-code clicks
     * pass this fragment's layout id to the view model.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivConnectRetry) {
            reconnectCount = 0;
            reconnectCamera(true);
        } else if (v.getId() == R.id.ivFullscreen) {
            menuViewModel.setFullScreen(false);
            statisticHelper.build(getActivity()).event("home_multiplescreen").param("result", "home_multiplescreen_single_device").send();
            ARouter.getInstance()
                    .build("/muti/fullscreen")
                    .withString("uid", cameraUid)
                    .withBoolean("is_need_pin_code",false)
                    .navigation();
        }else if(v.getId() == R.id.ivHistory){
            menuViewModel.setSelectedIndex(liveLayoutId);
        }else if (v.getId() == R.id.pincode_rl) {
            menuViewModel.setSpeedIndex(liveLayoutId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The view model is scoped to the activity, so all player fragments in it share menu and tab
     * state. Both observers act only while this fragment is RESUMED, so changes that arrive while
     * it is paused are not applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PlayerHolder.playerComponent.injectPlayerScreen(this);
        super.onCreate(savedInstanceState);
        menuViewModel = ViewModelProviders.of(getActivity()).get(MultiPlayerViewModel.class);

        menuViewModel.getMenuVisible().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {

                Log.d("MenuLog", "--- " + cameraUid + "-----SinglePlayerFragment2--------- showMenuData onChanged : " + visible);
                Log.d("MenuLog", "--- " + cameraUid + "-----SinglePlayerFragment2--------- showMenuData getLifecycle().getCurrentState() : " + getLifecycle().getCurrentState());
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    toggleMenu(visible);
                }
            }
        });

        menuViewModel.getTabIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer tabIndex) {
                if(getLifecycle().getCurrentState() == Lifecycle.State.RESUMED){
                    // Tab 0 shows every player at half size; the tab equal to this fragment's
                    // liveLayoutId shows it at full size; any other tab hides it.
                    if (tabIndex == 0) {
                        layoutPortrait();
                        videoContainer.setVisibility(View.VISIBLE);
                    } else if (tabIndex == liveLayoutId) {
                        layoutLandscape();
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
        return inflater.inflate(R.layout.fragment_single_player2, container, false);
    }

    /**
     * Each data-rate report closes one network-check interval.
     */
    @Override
    public void onDataRateChanged(int dataRate, int frameRate) {
        updateNetworkCheck();

        if (cameraState != 3) {

        }
    }

    /**
     * cameraInitialized is cleared first, so delayed starts do nothing afterwards. The camera is
     * stopped only if this fragment was still a registered listener. The player is released and
     * nulled, which the null checks elsewhere rely on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraInitialized = false;
        if ((camera != null) && (this.camera.removeAntsCameraListener(this))) {
            stopCamera();
        }
        if (videoPlayer != null) {
            videoPlayer.setOnMotionClickListener(null);
            videoPlayer.setOnDataRateChangedListener(null);
            videoPlayer.setOnPizJumpListener(null);
            videoPlayer.release();
            videoPlayer = null;
        }
        // A non-null lastFrame means at least one frame arrived, and only then is the stored
        // success count increased.
        if (lastFrame != null) {
            int count = PreferenceHelper.getInstance().getInt("COUNT_OF_SUCCESS_CONNECT", 0);
            PreferenceHelper.getInstance().putInt("COUNT_OF_SUCCESS_CONNECT", ++count);
            AntsLog.d("SinglePlayerFragment2", "receiveConnectSuccess-->countOfSuccessConnect:" + count);
        }
        // Removes every pending task on the handler, including the timeout, reconnect and periodic
        // tasks, before the final disconnect.
        getHandler().removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.disconnect();
        }
    }

    @Override
    public void onFrameBufferIsFull() {
        AntsLog.d("SinglePlayerFragment2", "onFrameBufferIsFull");
        if (!bufferFull) {
            bufferFull = true;
        }
    }

    @Override
    public void onLongTimeDecodeErrorHappened() {
        AntsLog.d("SinglePlayerFragment2", "onLongTimeDecodeErrorHappened");
    }

    @Override
    public void onLongTimeNoDataHappened() {
        AntsLog.d("SinglePlayerFragment2", "onLongTimeNoDataHappened");
    }

    /**
     * Taps only flip the shared menu state; the observer set up in onCreate then animates the
     * menu.
     */
    @Override
    public void onMotionClick(View v, MotionEvent event) {
        Log.d("MenuLog","----------------- onMotionClick ");
        menuViewModel.toggleMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Clears all pending handler tasks, then arms the connect timeout before resumePlayback
     * restarts the periodic check and playback.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("MultiPlayerFragment2","----------SinglePlayerFragment2------ onResume");

        getHandler().removeCallbacksAndMessages(null);
        getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs);
        resumePlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onScreenScaleChanged(float scaleFactor) {
        // Truncates the scale to one decimal: 0.69 becomes (int) 6.9 = 6, so 0.6, which latches
        // lowScale because it is at most 0.65.
        float factor = (float) ((int) (10.0F * scaleFactor) * 1.0D / 10.0D);
        AntsLog.d("SinglePlayerFragment2", "onScreenScaleChanged factor:" + factor);
        if ((factor <= 0.65D) && (!lowScale)) {
            lowScale = true;
        }

    }

    @Override
    public void onScreenWindowChanged(boolean isFinger, int scaleX, int scaleY, int top, int left, int right, int bottom) {
        AntsLog.d("SinglePlayerFragment2", "onScreenWindowChanged:" + scaleX + "," + scaleY + ", (" + top + "," + left + "," + right + "," + bottom + "), isFinger:" + isFinger + ", isLive:" + live + ", state:" + cameraState);
    }

    @Override
    public void receiveAudioFrameData(AVFrame avFrame) {
    }

    @Override
    public void receiveConnectSuccess() {
    }

    /**
     * Any progress cancels the connect timeout. Below 100, it restarts the reconnect wait; once
     * reconnectTask has run more than twice, it instead resets the count, disconnects and reports
     * a network error. The overlay shows the percentage. At 100 it shows the buffering text and
     * stops the reconnect retries.
     */
    @Override
    public void receiveConnectingProgress(int progress) {
        AntsLog.D("receiveConnectProgress:" + progress);
        getHandler().removeCallbacks(connectTimeoutTask);
        if (progress != 100) {
            getHandler().removeCallbacks(reconnectTask);
            if (reconnectCount > 2) {
                AppLogger.debugWithTag("SinglePlayerFragment2", "reconnect time out $reconnectCount");
                reconnectCount = 0;
                camera.disconnect();
                handleConnectError(-3003, AntsCamera.ERROR_NETWORK);
            } else {
                getHandler().postDelayed(reconnectTask, reconnectIntervalMs);
            }
            progressOverlay.setMessage(initingHint + progress + "%");
        } else {
            progressOverlay.setMessage(buffingHint);
            getHandler().removeCallbacks(reconnectTask);
        }
    }

    /**
     * code becomes err and messageId the errCode that handleConnectError switches on. In state 6
     * or 7 errors are ignored, so repeated failures neither reconnect again nor replace the shown
     * message.
     */
    @Override
    public void receiveErrorState(String step, int code, int messageId) {
        AntsLog.D("receiveErrorState, step:" + step + ", state:" + code + ", reason:" + messageId);
        if ((cameraState != 6) && (cameraState != 7)) {
            handleConnectError(code, messageId);
        }
    }

    @Override
    public void receiveP2pTypeInfo(String p2pType, int p2pModeInfo) {
        // Passes the P2P type details to cameraInterface.saveSnapshot with the application
        // context.
        PlayerHolder.cameraInterface.saveSnapshot(getActivity().getApplicationContext(), cameraUid, p2pType, p2pModeInfo);
    }

    @Override
    public void receivePasswordError(int errType, int hResult) {
        if ((cameraState != 6) && (cameraState != 7)) {
            // hResult goes in as err and errType as errCode, so the switch in handleConnectError
            // acts on errType.
            handleConnectError(hResult, errType);
        }
    }

    @Override
    public void receiveSendIOError(int errType, int hResult) {
    }

    @Override
    public void receiveSpeakEnableInfo(boolean enable) {
    }


    @Override
    public void receiveStopSpeakingStatus(int status) {
       AntsLog.d("SinglePlayerFragment2", "receiveStopSpeakingStatus=" + status);
   }


    /**
     * Each frame goes to the player and becomes lastFrame for snapshots and network checks. It
     * also shows the link works: the reconnect count resets and pending timeout and reconnect
     * tasks are cancelled.
     */
    @Override
    public void receiveVideoFrameData(AVFrame avFrame) {
        AntsLog.d("SinglePlayerFragment2", " receiveVideoFrameData getFrmNo=" + (int) avFrame.getFrmNo() + " avFrame.isIFrame=" + avFrame.isIFrame());
        if (videoPlayer != null) {
            videoPlayer.addAvFrame(avFrame);
        }
        lastFrame = avFrame;
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }

    /**
     * Stream info means video has arrived: it hides loading, which clears both timers, takes the
     * live flag from the frame and cancels the timeout and reconnect tasks.
     */
    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {
        hideProgressBar();
        AntsLog.d("SinglePlayerFragment2", " liveFlag: " + Integer.toBinaryString(avFrame.liveFlag));
        live = avFrame.isLive();
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }

    @Override
    public void onFrameRateCalculate(int frameRate) {
    }

    /**
     * Opens the delayed post to ReconnectCallback, which lives in this package.
     */
    @Override
    protected void doInUI(Runnable action, long delayed) {
        super.doInUI(action, delayed);
    }
}
