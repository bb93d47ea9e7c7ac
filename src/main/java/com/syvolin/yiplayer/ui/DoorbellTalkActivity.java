/*
 * Shows a live doorbell call screen: it hosts a DoorbellTalkFragment inside rlPlayer, keeps a
 * label saying how long ago the ring happened, and lets the user ignore the call, talk back or
 * send a canned voice message. Talking works in one of two modes. For a Wi-Fi connected device, or
 * once the fragment reports device info, taps on llTalk toggle talking. Otherwise
 * talkTouchListener gives press-and-hold talking. alertRecord is shared between the message dialog
 * and the talk button, so a playing message blocks talking. The activity's handler and the Rx
 * timer are both cleaned up in onDestroy.
 */
package com.syvolin.yiplayer.ui;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.PlayerHolder;
import com.syvolin.yiplayer.VoiceInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class DoorbellTalkActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout playerLayout;

    private RelativeLayout titleLayout;
    private RelativeLayout landLayout;
    private LinearLayout portLayout;

    private TextView portTitle;
    private TextView landTitle;

    private LinearLayout functionLayout;
    private TextView talkText;
    private TextView talkLabel;
    private TextView closeText;
    private TextView messageText;

    /**
     * Used for the portrait player height, shortSide * 9 / 16 * aspectRatio. The integer division
     * runs before the float multiply, so a 1080 px short side gives 1080*9/16 = 607, then 607*1.26
     * = 764.82, truncated to 764.
     */
    private float aspectRatio = 1.26f;


    protected DeviceInfo2 device;

    private DoorbellTalkFragment talkFragment;
    /**
     * Overwritten with the value returned by talkFragment.toggleTalk() on each tap in toggle mode;
     * the initial true is not read before that.
     */
    private boolean talking = true;

    private TextView landTimeText;
    private TextView portTimeText;
    private ImageView blockIcon;
    private TextView talkTipText;

    /**
     * 正在播放的话术
     */
    private VoiceInfo alertRecord;

    /**
     * 告警时间
     */
    private long alertTime = 0;

    /**
     * 告警距今时间（秒）
     */
    private long elapsedSeconds = 0;
    /**
     * Kept so onDestroy can dispose the interval early, in addition to the AutoDispose scope.
     */
    private Disposable timerDisposable;
    /**
     * When positive, the ring label shows this instant instead of the current clock once more than
     * 60 seconds have passed.
     */
    private long displayTime = 0;

    /**
     * Checked before every hold-to-talk press; if it is missing, a request with code 108 is made
     * instead of speaking.
     */
    private String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

    /**
     * Filled by PlayerHolder.playerComponent.injectDoorbellTalk in onCreate, which must run before
     * findDevice is called.
     */
    protected DeviceManager deviceManager;

    protected String deviceUid;

    /**
     * Formats epoch milliseconds as year/month/day and 24-hour time in the default time zone,
     * using a new formatter on each call. SimpleDateFormat.format accepts the boxed Long as a
     * Date-like number.
     */
    public static String formatTime(long millseconds){

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return dateFormat.format(millseconds);
    }

    /**
     * Seeds elapsedSeconds from the two timestamps, then updates both time labels once per second,
     * with the first tick after one second. An alert time in the future gives a negative
     * difference, which is clamped to 1. Example: an alert 45 s ago shows 45, 46, … up to 60. The
     * next tick finds 61 and switches to a clock label, which is refreshed every second from then
     * on.
     */
    private void startRingTimer(long currentTime, long alertTime) {
        elapsedSeconds = (currentTime - alertTime) / 1000;
        elapsedSeconds = elapsedSeconds < 0 ? 1 : elapsedSeconds;
        // The interval runs on the io scheduler but is observed on the main thread because the
        // consumer calls setText. AutoDispose ties the subscription to the activity's scope
        // provider.
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        String timeLabel = null;
                        if (elapsedSeconds <= 60) {
                            AntsLog.d("ringTime", "---1----- diffTime = " + elapsedSeconds);
                            int diffTimeInt = (int) elapsedSeconds;
                            // Covers an alert time equal to now, so the label never reads 0
                            // seconds.
                            diffTimeInt = diffTimeInt <= 0 ? 1 : diffTimeInt;
                            timeLabel = getString(R.string.since_ring_s, diffTimeInt);
                            // Only counted while in the seconds branch; once it passes 60 it stays
                            // fixed and the else branch is taken on every later tick.
                            elapsedSeconds++;
                        } else {
                            AntsLog.d("ringTime", "---2----- diffTime = " + elapsedSeconds);
                            if (displayTime > 0) {
                                timeLabel = formatTime(displayTime);
                            } else {
                                timeLabel = formatTime(System.currentTimeMillis());
                            }
                        }
                        landTimeText.setText(timeLabel);
                        portTimeText.setText(timeLabel);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        if (viewId == R.id.llIgnore) {//忽略
            finish();
        } else if (viewId == R.id.llTalk) {//说话
            if (null == alertRecord) {
                //没有在播放话术，可以点击开启/关闭对讲
                talking = talkFragment.toggleTalk();
                // While talking, the message button is hidden and the close button reads as
                // "close"; when talking stops, both revert.
                if (talking) {
                    talkText.setText(R.string.camera_doorbell_live_stop);
                    blockIcon.setVisibility(View.VISIBLE);
                    findViewById(R.id.llMessage).setVisibility(View.INVISIBLE);
                    closeText.setText(R.string.camera_doorbell_live_close);
                } else {
                    talkText.setText(R.string.camera_doorbell_live_talk);
                    blockIcon.setVisibility(View.INVISIBLE);
                    findViewById(R.id.llMessage).setVisibility(View.VISIBLE);
                    closeText.setText(R.string.camera_doorbell_live_ignore);
                }
            } else {
                //已经在播放话术了，不能开启对讲
                getHelper().showMessage(R.string.doorbell_message_playing);
            }
        } else if (viewId == R.id.llMessage) {//消息
            Bundle d = new Bundle();
            d.putString("uid", deviceUid);
            ResponseMessageDialog dialog = new ResponseMessageDialog();
            dialog.setArguments(d);
            // A selected voice marks alertRecord as playing, which blocks the talk toggle until a
            // delayed reset runs after getDuration() seconds, e.g. a duration of 5 posts the reset
            // 5000 ms later.
            dialog.setOnVoiceSelectedListener(new ResponseMessageDialog.OnVoiceSelectedListener() {
                @Override
                public void onVoiceSelected(final VoiceInfo voiceInfo) {
                    alertRecord = voiceInfo;
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertRecord = null;
                        }
                    }, alertRecord.getDuration() * 1000);
                }
            });
            dialog.show(getSupportFragmentManager());
        } else if (viewId == R.id.landBack) {
            // Leaving landscape is done by requesting portrait; the layout switch itself happens
            // in onConfigurationChanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape fits a 16:9 box to the screen and centres it with margins. For 2340×1080,
        // height 2340*9/16 = 1316 exceeds 1080, so height becomes 1080 and width 1080*16/9 = 1920.
        // The margins are then (2340-1920)/2 = 210 left and 0 top.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            int width = ScreenUtils.getScreenLongSide(this);
            int height = width * 9 / 16;
            if (height > ScreenUtils.getScreenShortSide(this)) {
                height = ScreenUtils.getScreenShortSide(this);
                width = height * 16 / 9;
            }
            int marginw = (ScreenUtils.getScreenLongSide(this) - width) / 2;
            int marginh = (ScreenUtils.getScreenShortSide(this) - height) / 2;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.leftMargin = marginw;
            layoutParams.topMargin = marginh;
            AntsLog.d("onConfigurationChanged", "---1--- leftMargin = " + marginw);
            AntsLog.d("onConfigurationChanged", "---1--- topMargin = " + marginh);
            playerLayout.setLayoutParams(layoutParams);
            // Hides the status bar in landscape; the portrait branch clears the same flag.
            getWindow().addFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN);
            findViewById(R.id.llSpace).setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            closeText.setVisibility(View.GONE);
            talkLabel.setVisibility(View.GONE);
            landLayout.setVisibility(View.VISIBLE);
            portLayout.setVisibility(View.GONE);
            titleLayout.setPadding(0, 0, 0,0);

            // Weight 0 with wrap_content lets each button keep its own width and fixed margins
            // instead of sharing the row equally.
            LinearLayout.LayoutParams ignoreLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ignoreLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_10dp);
            ignoreLp.weight = 0;
            findViewById(R.id.llIgnore).setLayoutParams(ignoreLp);

            LinearLayout.LayoutParams talkLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            talkLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_30dp);
            talkLp.weight = 0;
            findViewById(R.id.llTalk).setLayoutParams(talkLp);

            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_10dp);
            messageLp.weight = 0;
            findViewById(R.id.llMessage).setLayoutParams(messageLp);

            functionLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.layout_margin_40dp), 0, getResources().getDimensionPixelSize(R.dimen.layout_margin_40dp), getResources().getDimensionPixelSize(R.dimen.layout_margin_30dp));

            // The tip is made llTalk's width plus twice its left x, so a tip starting at x = 0 has
            // its centre at x + width/2, the centre of llTalk. The position and width come from
            // the layout as it stands when this runs.
            int[] locations = new int[2];
            findViewById(R.id.llTalk).getLocationInWindow(locations);
            int llTalkWidth = findViewById(R.id.llTalk).getWidth();
            RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(llTalkWidth + locations[0] * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipLayoutParams.addRule(RelativeLayout.ABOVE, R.id.llFunction);
            talkTipText.setLayoutParams(tipLayoutParams);
        }else{
            // Same height formula as in onCreate, so returning to portrait restores the initial
            // player size.
            int height = (int) (ScreenUtils.getScreenShortSide(this) * 9 / 16 * aspectRatio);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            playerLayout.setLayoutParams(layoutParams);
            getWindow().clearFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN);
            findViewById(R.id.llSpace).setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            closeText.setVisibility(View.VISIBLE);
            talkLabel.setVisibility(View.VISIBLE);
            landLayout.setVisibility(View.GONE);
            portLayout.setVisibility(View.VISIBLE);
            titleLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.layout_margin_30dp), 0,0);

            LinearLayout.LayoutParams ignoreLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ignoreLp.topMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_10dp);
            ignoreLp.gravity = Gravity.CENTER_HORIZONTAL;
            // Weight 1 on all three buttons splits the row into equal thirds, each centred
            // horizontally.
            ignoreLp.weight = 1;
            findViewById(R.id.llIgnore).setLayoutParams(ignoreLp);

            LinearLayout.LayoutParams talkLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            talkLp.gravity = Gravity.CENTER_HORIZONTAL;
            talkLp.weight = 1;
            findViewById(R.id.llTalk).setLayoutParams(talkLp);

            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageLp.topMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_10dp);
            messageLp.gravity = Gravity.CENTER_HORIZONTAL;
            messageLp.weight = 1;
            findViewById(R.id.llMessage).setLayoutParams(messageLp);

            functionLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp), 0, getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp), getResources().getDimensionPixelSize(R.dimen.layout_margin_60dp));

            // In portrait the tip wraps its text and is centred above the function row rather than
            // aligned to llTalk.
            RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tipLayoutParams.addRule(RelativeLayout.ABOVE, R.id.llFunction);
            talkTipText.setLayoutParams(tipLayoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerHolder.playerComponent.injectDoorbellTalk(this);
        setContentView(R.layout.activity_doorbell_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        deviceUid = getIntent().getStringExtra("uid");
        // A missing alert time defaults to now, so the ring label starts at 1 second.
        alertTime = getIntent().getLongExtra("alert_time", System.currentTimeMillis());
        device = deviceManager.findDevice(deviceUid);



        playerLayout = findView(R.id.rlPlayer);
        int height = (int) (ScreenUtils.getScreenShortSide(this) * 9 / 16 * aspectRatio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playerLayout.setLayoutParams(layoutParams);
        AntsLog.d("DoorbellTalkActivity2", "---------------- height 1 = " + height);


        findViewById(R.id.llIgnore).setOnClickListener(this);

        functionLayout = findView(R.id.llFunction);
        talkLabel = findView(R.id.tvTalk);
        closeText = findView(R.id.tvClose);
        messageText = findView(R.id.tvMessage);
        blockIcon = findView(R.id.ivBlock);

        talkText = findView(R.id.tvTalk);

        findViewById(R.id.llMessage).setOnClickListener(this);

        findViewById(R.id.landBack).setOnClickListener(this);

        titleLayout = findView(R.id.rlTitle);
        landLayout = findView(R.id.llLand);
        portLayout = findView(R.id.llPort);
        portTitle = findView(R.id.portTitle);
        landTitle = findView(R.id.landTitle);
        landTimeText = findView(R.id.landTime);
        portTimeText = findView(R.id.portTime);
        talkTipText = findView(R.id.talkTip);

        // The titles keep their layout text when the uid matches no known device.
        if (device != null) {
            portTitle.setText(device.getNickName());
            landTitle.setText(device.getNickName());
        }

        talkFragment = new DoorbellTalkFragment();
        Bundle data = new Bundle();
        data.putString("uid", deviceUid);
        data.putBoolean("FROM_DOORBELL", true);
        talkFragment.setArguments(data);
        // Once the fragment reports device info, llTalk switches permanently from press-and-hold
        // to tap-to-toggle by removing the touch listener and adding the click listener.
        talkFragment.setDeviceInfoListener(new DoorbellTalkFragment.DeviceInfoListener() {
            @Override
            public void onDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                findViewById(R.id.llTalk).setOnTouchListener(null);
                findViewById(R.id.llTalk).setOnClickListener(DoorbellTalkActivity.this);
            }
        });

        // A null device falls into the press-and-hold branch.
        if (device != null && device.isWifiConnected()) {
            findViewById(R.id.llTalk).setOnClickListener(this);
        } else {
            findViewById(R.id.llTalk).setOnTouchListener(talkTouchListener);
        }

        startRingTimer(System.currentTimeMillis(), alertTime);

        // The fragment is attached inside rlPlayer after its size has been set above.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.rlPlayer, talkFragment);
        t.commit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != timerDisposable && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
        getHandler().removeCallbacksAndMessages(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Logs the player height once the window has focus, after a layout pass has given it a
        // real size.
        AntsLog.d("DoorbellTalkActivity2", "---------------- rlPlayer.getHeight() = " + playerLayout.getHeight());
    }

    /**
     * Hides the talk tip two seconds after a hold starts; the null check guards a run before the
     * tip view is bound.
     */
    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != talkTipText) {
                talkTipText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Press-and-hold talking: down starts speaking, and up or cancel stops speaking and resumes
     * listening. Returning true for every event consumes the gesture, so no click is also
     * delivered to llTalk.
     */
    private View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    AntsLog.d("touch", "down");
                    try {
                        // A repeated down while already speaking is ignored, so startSpeaking is
                        // not called twice.
                        if (talkFragment.isSpeaking()){
                            return true;
                        }
                        if (PermissionHelper.forActivity(DoorbellTalkActivity.this).hasAll(permissions)) {
                            talkTipText.setVisibility(View.VISIBLE);
                            blockIcon.setVisibility(View.VISIBLE);

                            // Removing the pending hide before posting restarts the two-second
                            // window on each new press.
                            getHandler().removeCallbacks(hideTipRunnable);
                            getHandler().postDelayed(hideTipRunnable, 2000);

                            talkFragment.startSpeaking();
                        } else {
                            PermissionHelper.forActivity(DoorbellTalkActivity.this).requestPermissions(DoorbellTalkActivity.this, 108, null, permissions);
                        }
                    } catch (Exception e) {
                        AntsLog.d("DoorbellTalkActivity2", "speak down error:" + e.toString());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    AntsLog.d("touch", "speak up");
                    try {
                        getHandler().removeCallbacks(hideTipRunnable);

                        // The tip and block icon are hidden on release even when no speaking had
                        // started, for example after a permission request.
                        talkTipText.setVisibility(View.GONE);
                        blockIcon.setVisibility(View.INVISIBLE);
                        if (!talkFragment.isSpeaking()) {
                            break;
                        }
                        talkFragment.stopSpeaking();
                        talkFragment.startListening();
                    } catch (Exception e) {
                        AntsLog.d("DoorbellTalkActivity2", "speak up error:" + e.toString());
                    }
                    break;
            }
            return true;
        }
    };
}
