/*
 * Binds a wired device found on the local network by sending it a security code that the server
 * issues for the logged-in account. On first window focus it starts a loading animation and
 * requests the code over HTTP. It then opens a socket to the ip and port from the NSD_INFO extra
 * and sends part of the device id followed by the code. A four-byte reply of 1 opens the barcode
 * step and finishes with RESULT_OK. Any other reply, an HTTP or socket failure, or a two-minute
 * timeout shows the failure view, whose button leads through the help screen into a new attempt.
 */
package com.dorvania.yicamera.activity.cable;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.ConnectionForBarcodeActivity;
import com.dorvania.yicamera.activity.n10.NSDInfo;
import com.dorvania.yicamera.activity.socket.core.SocketCallback;
import com.dorvania.yicamera.activity.socket.core.SocketConnector;
import com.dorvania.yicamera.activity.socket.core.SocketMessage;
import com.dorvania.yicamera.activity.socket.core.SocketSession;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.StringPairInfo;
import com.syvolin.base.http.Response;
import com.tutk.IOTC.Packet;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Snapshot;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

/**
 * 有线设备激活
 */
public class CableConnectActivity extends SimpleBarRootActivity implements View.OnClickListener, SocketCallback,
        Handler.Callback {
    private static final String TAG = CableConnectActivity.class.getSimpleName();

    /**
     * After a successful code request, first holds the security code and second holds the account.
     * It is read when the socket opens and when the device replies 1.
     */
    private StringPairInfo bindInfo;
    private View gifLayout;
    private ImageView gifImage;
    private LinearLayout failLayout;
    private ImageView failImage;
    private TextView failText;

    /**
     * Makes onWindowFocusChanged start binding only once, not every time focus returns.
     */
    private boolean firstFocus = true;
    private NSDInfo nsdInfo;
    /**
     * Created during construction without a Looper argument, so it uses the creating thread's
     * looper. The timeout task and message 1 run there.
     */
    private Handler handler = new Handler(this);
    private SocketSession socketSession;
    private Button nextButton;
    private Drawable animationDrawable;
    /**
     * Posted when the socket connect starts. It closes any open session before showing failure, so
     * a reply that arrives late has no session to reach.
     */
    private Runnable bindTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AntsLog.d(TAG, "Device bind time out ");
            releaseSession();
            showBindFailed();
        }
    };

    /**
     * Stops the loading animation and swaps in the failure view with the retry button visible. The
     * work is wrapped in runOnUiThread because HTTP and socket callbacks call this method.
     */
    private void showBindFailed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animationDrawable != null && animationDrawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) animationDrawable).stop();
                }

                gifLayout.setVisibility(View.GONE);
                failLayout.setVisibility(View.VISIBLE);
                failImage.setVisibility(View.VISIBLE);
                failText.setText(getString(R.string.binding_failed));
                failText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * The result code is only passed in, so every reply other than 1 is handled the same way.
     */
    private void handleBindFailure(int result) {
        releaseSession();
        handler.removeCallbacks(bindTimeoutTask);
        showBindFailed();
    }

    private void showBinding() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gifLayout.setVisibility(View.VISIBLE);

                failLayout.setVisibility(View.GONE);
                failImage.setVisibility(View.GONE);
                failText.setVisibility(View.GONE);

                nextButton.setVisibility(View.INVISIBLE);

                // The drawable is read again and kept, so showBindFailed can stop this same
                // animation later.
                animationDrawable = gifImage.getDrawable();
                if (animationDrawable != null && animationDrawable instanceof AnimationDrawable && !((AnimationDrawable) animationDrawable).isRunning()) {
                    ((AnimationDrawable) animationDrawable).start();
                }

            }
        });
    }

    /**
     * If the server returns the success code and a non-empty string, the pair is stored and the
     * socket connect starts with this activity as the callback. Any other outcome cancels a
     * pending timeout and shows failure without opening a socket.
     */
    private void requestBind(final String host, final int port) {
        final String account = UserManager.getInstance().getUserInfo().getUserAccount();
        HttpClientFactory.getClient(false)
                .getSecurityCode(account, new Callback2<String>() {
                    @Override
                    public void onSuccess(int successCode, String bind) {
                        AntsLog.d(TAG, "successCode = " + successCode + " result = " + bind);
                        if (successCode == Response.getSuccessCode() && !TextUtils.isEmpty(bind)) {
                            bindInfo = new StringPairInfo();
                            bindInfo.first = bind;
                            bindInfo.second = account;

                            new SocketConnector(host, port).connect(CableConnectActivity.this);

                            // 1000 * 60 * 2 = 120000 ms, which is two minutes counted from the
                            // start of the connect.
                            handler.postDelayed(bindTimeoutTask, 1000 * 60 * 2);
                        } else {
                            handler.removeCallbacks(bindTimeoutTask);
                            showBindFailed();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Bundle resultData) {
                        handler.removeCallbacks(bindTimeoutTask);
                        showBindFailed();
                    }
                });
    }

    private void releaseSession() {
        if (socketSession != null) {
            socketSession.close();
            socketSession = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 2024 is the request code used in onClick. Only an OK return from the help screen
        // restarts the animation and sends a fresh code request to the same host and port.
        if (requestCode == 2024 && resultCode == RESULT_OK) {
            showBinding();
            requestBind(nsdInfo.ip, nsdInfo.port);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_next) {
            startActivityForResult(new Intent(this, CableConnectHelpActivity.class), 2024);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cable_gateway_connect);
        setTitle(R.string.binding_device);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        needTransparent = true;
        // Read once here. Later code uses its ip, port and did without a null check, so the caller
        // must set this extra.
        nsdInfo = getIntent().getParcelableExtra("NSD_INFO");
        nextButton = findView(R.id.btn_next);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(this);
        gifLayout = findView(R.id.llGif);
        gifImage = findView(R.id.ivGif);
        failLayout = findView(com.dorvania.yicamera.yilife.R.id.llFail);
        failImage = findView(R.id.ivFail);
        failText = findView(R.id.tvFail);
        // The drawable is cast directly, so ivGif must hold an AnimationDrawable or onCreate
        // throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView) findView(R.id.ivGif)).getDrawable();
        animationDrawable.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout and any queued failure message so neither runs after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        releaseSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Binding starts on the first focus gain rather than in onCreate, so it begins once the
        // window is showing.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            showBinding();
            requestBind(nsdInfo.ip, nsdInfo.port);
        }
    }

    @Override
    public void onMessageSent(SocketSession session, SocketMessage message) {
        AntsLog.d(TAG, "onDataSent: " + message.text);
    }

    @Override
    public void onDataReceived(SocketSession session, byte[] buffer) {
        AntsLog.d(TAG, "onDataReceived " + buffer.length);
        // Only a four-byte reply counts as a result. Replies of other lengths are logged and
        // ignored, and the timeout keeps running.
        if (buffer.length == 4) {
            int result = Packet.byteArrayToInt(buffer, 0, false);

            AntsLog.d(TAG, "result code " + result);
            if (result == 1) {
                Intent intent = new Intent(this, ConnectionForBarcodeActivity.class);
                intent.putExtra("bindkey", bindInfo.first);
                startActivity(intent);
                // RESULT_OK makes CableNSDActivity, which started this screen with request code
                // 2025, finish as well.
                setResult(RESULT_OK);
                EventBus.getInstance().post(new Snapshot());
                finish();
            } else {
                handleBindFailure(result);
            }
        }
    }

    @Override
    public void onError(SocketSession session, Exception exception) {
        AntsLog.d(TAG, "onSessionClosed: " + session.getInfo().did);
        handler.removeCallbacks(bindTimeoutTask);
        showBindFailed();
    }

    @Override
    public void onConnected(SocketSession session) {
        AntsLog.d(TAG, "onSessionOpened ");
        socketSession = session;
        String uid = nsdInfo.did;
        if (!TextUtils.isEmpty(uid)) {
            // Sends characters 7 through 13 of the device id, followed by the security code, as
            // one text message. A did shorter than 14 characters makes substring throw. An empty
            // did sends nothing, so only the timeout ends the wait.
            String msg = uid.substring(7, 14) + bindInfo.first;
            AntsLog.d(TAG, "msg: " + msg);
            session.enqueue(new SocketMessage(msg));
        }
    }

    @Override
    public void onConnectFailed(Exception e) {
        AntsLog.d(TAG, "socket onFailed: ");
        handler.removeCallbacks(bindTimeoutTask);
        // The failure is routed through the handler as message 1, which handleMessage turns into
        // showBindFailed.
        Message.obtain(handler, 1).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            showBindFailed();
            return false;
        }

        return false;
    }
}
