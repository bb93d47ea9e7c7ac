/*
 * Drives the pairing of a discovered gateway. When the window first gains focus it shows a
 * progress animation and asks the HTTP client for device details. On success it opens a socket to
 * the address in the NSD_INFO extra and arms a two-minute timeout. Once connected, onConnected
 * sends a text built from the device id and the fetched details; a 4-byte reply is read as a
 * result code, where 1 opens GatewayRenameActivity and any other value shows an error. Each
 * failure shows a panel whose next button opens GatewayConnectHelpActivity, and a RESULT_OK from
 * that screen restarts the request.
 */
package com.dorvania.yicamera.activity.n10.bind;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.n10.NSDInfo;
import com.dorvania.yicamera.activity.socket.core.SocketCallback;
import com.dorvania.yicamera.activity.socket.core.SocketConnector;
import com.dorvania.yicamera.activity.socket.core.SocketMessage;
import com.dorvania.yicamera.activity.socket.core.SocketSession;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.bean.StringPairInfo;
import com.tutk.IOTC.Packet;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Snapshot;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

public class GatewayConnectActivity extends SimpleBarRootActivity implements View.OnClickListener, SocketCallback, Handler.Callback{

    private static final String TAG = GatewayConnectActivity.class.getSimpleName();

    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity; it runs the timeout and the connect-failure message, with this activity as its
     * callback.
     */
    private Handler handler = new Handler(this);
    private ImageView gatewayImage;
    private FrameLayout gifLayout;
    private ImageView gifImage;
    private TextView failText;
    private ImageView failImage;
    private Button nextButton;
    private LinearLayout failLayout;
    private NSDInfo nsdInfo;
    /**
     * Filled by a successful getDeviceDetail call; first is appended to the pairing message and
     * second is passed on as the uid extra, so it must be set before the socket connects.
     */
    private StringPairInfo bindInfo;
    private Drawable animation;

    /**
     * Set only in onConnected and cleared by cancelSession; null means there is no connection to
     * release.
     */
    private SocketSession session;
    /**
     * Posted 120 * 1000 = 120000 ms after the socket connect starts; if no result code arrives
     * first, it drops the session and shows the timeout message.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AntsLog.d(TAG, "Device bind time out ");
            cancelSession();
            showFailure(getString(R.string.pairing_failed_timeout));
        }
    };

    /**
     * Wraps every view change in runOnUiThread, so socket, HTTP and handler callbacks can all call
     * it; it stops the progress animation and reveals the failure panel and next button.
     */
    private void showFailure(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animation != null && animation instanceof AnimationDrawable) {
                    ((AnimationDrawable) animation).stop();
                }
                gifLayout.setVisibility(View.GONE);
                gatewayImage.setVisibility(View.GONE);
                failLayout.setVisibility(View.VISIBLE);
                failImage.setVisibility(View.VISIBLE);
                failText.setText(msg);
                failText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tears down the session and the pending timeout before reporting, so a later timeout cannot
     * replace this message. The text is the matching string plus the raw code: 4 gives the timeout
     * text then " code: 4", while an unlisted value such as 9 gives only " code: 9".
     */
    private void showResultError(int resultCode) {
        cancelSession();
        handler.removeCallbacks(timeoutTask);
        StringBuilder text = new StringBuilder();
        switch (resultCode) {
            case 0: {
                text.append(getString(R.string.pairing_failed));
                break;
            }
            case 1: {
                text.append(getString(R.string.pairing_succeed));
                break;
            }
            case 2: {
                text.append(getString(R.string.pairing_failed_ID));
                break;
            }
            case 3: {
                text.append(getString(R.string.pairing_failed_err006));
                break;
            }
            case 4: {
                text.append(getString(R.string.pairing_failed_timeout));
                break;
            }
            case 5: {
                text.append(getString(R.string.pairing_failed_deviceNetwork));
                break;
            }
            default: {
                break;
            }
        }
        text.append(" code: ").append(resultCode);
        showFailure(text.toString());
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gifLayout.setVisibility(View.VISIBLE);
                gatewayImage.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
                failImage.setVisibility(View.GONE);
                failText.setVisibility(View.GONE);
                nextButton.setVisibility(View.INVISIBLE);
                // Reads the drawable again on each call and starts it only if it is not already
                // running, since onCreate has already started it for the first pass.
                animation = gifImage.getDrawable();
                if (animation != null && animation instanceof AnimationDrawable && !((AnimationDrawable) animation).isRunning()) {
                    ((AnimationDrawable) animation).start();
                }
            }
        });
    }

    /**
     * Guards onWindowFocusChanged so pairing starts on the first focus only, not every time the
     * window regains focus.
     */
    private boolean shouldStart = true;

    private void requestPairing(final String ip, final int port) {
        // The did sent comes from nsdInfo, and ip and port are used only after this request
        // succeeds.
        HttpClientFactory.getClient(false).getDeviceDetail(nsdInfo.did, "1", new Callback2<StringPairInfo>() {
            @Override
            public void onFailure(int code, Bundle args) {
                // Each listed server code maps to its own failure text; any other code falls to
                // err002.
                if (code == 54011) {
                    showFailure(getString(R.string.pairing_failed_err003));
                } else if(code == 54003) {
                    showFailure(getString(R.string.pairing_failed_err005));
                } else {
                    showFailure(getString(R.string.pairing_failed_err002));
                }
            }

            @Override
            public void onSuccess(int code, StringPairInfo data) {
                if (data != null) {
                    bindInfo = data;
                    new SocketConnector(ip, port).connect(GatewayConnectActivity.this);
                    // The timeout is armed only here, so failures before this point leave nothing
                    // to remove.
                    handler.postDelayed(timeoutTask, 120 * 1000);
                } else {
                    showFailure(getString(R.string.pairing_failed_err004));
                }
            }
        });
    }

    /**
     * Releasing and then nulling makes repeat calls harmless; the timeout, an error reply and
     * onDestroy can all reach it.
     */
    private void cancelSession() {
        if (session != null) {
            session.release();
            session = null;
        }
    }

    @Override
    public void onMessageSent(SocketSession socketSession, SocketMessage socketMessage) {
        AntsLog.d(TAG, "onDataSent: " + socketMessage.text);
    }

    @Override
    public void onDataReceived(SocketSession session, byte[] data) {
        AntsLog.d(TAG, "onDataReceived " + data.length);
        // Only a 4-byte payload is read as a result code; other lengths are just logged and the
        // timeout keeps running.
        if (data.length == 4) {
            int result = Packet.byteArrayToInt(data, 0, false);
            AntsLog.d(TAG, "result code " + result);
            if (result == 1) {
                //pair success
                getHelper().showMessage(R.string.pairing_succeed);
                Intent intent = new Intent(this, GatewayRenameActivity.class);
                intent.putExtra("did", nsdInfo.did);
                intent.putExtra("uid", bindInfo.second);
                intent.putExtra("BIND_SWITCH_LIST", true);
                startActivity(intent);
                // The timeout and session are not cleared here; finish leads to onDestroy, which
                // removes handler callbacks and releases the session.
                setResult(Activity.RESULT_OK);
                EventBus.getInstance().post(new Snapshot());
                finish();
            } else {
                showResultError(result);
            }
        }
    }

    @Override
    public void onConnectFailed(Exception e) {
        AntsLog.d(TAG, "socket onFailed: ");
        // Routed through the handler, so the failure is handled by handleMessage on the handler's
        // thread rather than inside the socket callback.
        Message.obtain(handler, 0x01).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0x01: {
                // Removes the timeout because the connect attempt is already over, and the timeout
                // would otherwise replace this message.
                handler.removeCallbacks(timeoutTask);
                showFailure(getString(R.string.pairing_failed_err001));
                break;
            }
        }
        // Returning false lets the Handler go on to its own handleMessage as well.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2024 matches the request code used in onClick; the retry skips shouldStart, which stays
        // false after the first attempt.
        if (requestCode == 2024 && resultCode == Activity.RESULT_OK) {
            showProgress();
            requestPairing(nsdInfo.ip, nsdInfo.port);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {
            Intent intent = new Intent(this, GatewayConnectHelpActivity.class);
            startActivityForResult(intent, 2024);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_connect);
        setTitle(R.string.paring_n10_title);
        needTransparent = true;

        Intent intent = getIntent();
        // Every later step reads did, ip and port from this object, so the activity needs the
        // NSD_INFO extra.
        nsdInfo = intent.getParcelableExtra("NSD_INFO");

        nextButton = findView(R.id.btn_next);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(this);

        gifLayout = findView(R.id.llGif);
        gifImage = findView(R.id.ivGif);
        gatewayImage = findView(R.id.ivGateway);
        failLayout = findView(com.dorvania.yicamera.yilife.R.id.llFail);
        failImage = findView(R.id.ivFail);
        failText = findView(R.id.tvFail);

        ImageView ivGif = findView(R.id.ivGif);
        // The cast requires ivGif's drawable to be an AnimationDrawable; any other drawable throws
        // a ClassCastException here.
        AnimationDrawable drawable = (AnimationDrawable) ivGif.getDrawable();
        //开始执行
        drawable.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, including the timeout, so
        // nothing fires after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        cancelSession();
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
        // Pairing begins here rather than in onCreate; shouldStart is cleared first so the request
        // goes out only once.
        if (hasFocus && shouldStart) {
            shouldStart = false;
            showProgress();
            requestPairing(nsdInfo.ip, nsdInfo.port);
        }
    }

    @Override
    public void onError(SocketSession socketSession, Exception e) {
        AntsLog.d(TAG, "onSessionClosed: " + socketSession.getInfo().address);
        // Shows the same text as an unlisted device-detail failure code.
        showFailure(getString(R.string.pairing_failed_err002));
    }

    @Override
    public void onConnected(SocketSession socketSession) {
        AntsLog.d(TAG, "onSessionOpened ");
        session = socketSession;
        String did = nsdInfo.did;
        // With an empty did nothing is sent, so the attempt ends only through the timeout.
        if (TextUtils.isEmpty(did)) return;
        // Takes the seven characters at indexes 7 through 13 of did and appends bindInfo.first;
        // did needs at least 14 characters or substring throws.
        String tt = did.substring(7, 7 + 7) + bindInfo.first ;
        AntsLog.d(TAG, "msg: " + tt);
        socketSession.send(new SocketMessage((tt)));
    }
}
