/*
 * Tests AntsCamera against a CameraDevice registered in CameraNetwork under a fixed UID. The cases
 * are: connecting and reading device info; refreshing a refused password through the static
 * PasswordInvalidProcesser; reporting an offline device; failing waiting commands on disconnect;
 * delivering and decoding live video frames; and an overlapping connect, reset and connect on an
 * AntsCameraTnp. Most tests attach a RecordingListener, start the camera and then poll its
 * counters with waitFor, which also runs the main looper. tearDown clears the static password
 * handler, disconnects the camera and empties CameraNetwork, so the next test starts from nothing.
 */
package com.syvolin.camera.sdk;

import static com.syvolin.camera.sdk.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvania.yicamera.base.CameraListenerAdapter;
import com.p2p.pppp_api.PPPP_APIs;
import com.syvolin.camera.sdk.CameraCommandHelper.OnCommandResponse;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.TutkCamera;
import com.xiaomi.fastvideo.VideoDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AntsCameraTest {
    private static final String UID = "UIDCAMERA00000000001";

    private CameraDevice device;
    private AntsCamera camera;
    private final RecordingListener events = new RecordingListener();

    @Before
    public void setUp() {
        TutkCamera.init();
        // The "right" given here is the password the connections below must present, or must be
        // refreshed to.
        device = CameraNetwork.add(new CameraDevice(UID, "", "right", "y30"));
    }

    @After
    public void tearDown() {
        // The password handler is static on AntsCamera, so it is cleared here; otherwise one
        // test's processor would answer another test's password errors.
        AntsCamera.registerPasswordErrorHandler(null);
        if (camera != null) {
            camera.disconnect();
        }
        CameraNetwork.clear();
    }

    @Test
    public void connectOpensTheSessionAndReadsTheDeviceInfo() {
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "right"));
        camera.setAntsCameraListener(events);
        camera.connect();
        // The condition needs both the connect callback and the device info, so the asserts below
        // see the info that was read on connecting.
        waitFor("the device info", () -> events.connected.get() == 1 && camera.getCameraInfo().deviceInfo != null);

        assertTrue(camera.isConnected());
        // Progress reads 100 once connected, and the device counts exactly one open session.
        assertEquals(100, camera.getConnectingProgress());
        assertEquals(4, camera.getCameraInfo().deviceInfo.interface_version);
        assertEquals(1, device.getConnectionCount());
    }

    @Test
    public void aRefusedPasswordIsRefreshedAndTheCameraReconnectsWithIt() {
        final List<String> asked = new ArrayList<>();
        AntsCamera.registerPasswordErrorHandler(new Processor() {
            @Override
            public void onPasswordInvalid(AntsCamera c) {
                asked.add(c.getUID());
                // What the app's processor does once the server returns the current password.
                c.updatePassword("right");
            }
        });
        // Starts with "stale": the device refuses it, the processor answers once with "right", and
        // the camera reconnects without any error state reaching the listener.
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "stale"));
        camera.setAntsCameraListener(events);
        camera.connect();
        waitFor("the reconnect", () -> events.connected.get() == 1);

        assertEquals(1, asked.size());
        assertEquals(1, events.passwordErrors.get());
        assertTrue(camera.isConnected());
        // isSamePasswrod confirms that the camera now holds the password set by updatePassword.
        assertTrue(camera.isSamePasswrod("right"));
        assertTrue(events.errorReasons.isEmpty());
    }

    @Test
    public void aPasswordThatStaysWrongEndsInTheErrorAfterTheRetries() {
        final AtomicInteger asked = new AtomicInteger();
        AntsCamera.registerPasswordErrorHandler(new Processor() {
            @Override
            public void onPasswordInvalid(AntsCamera c) {
                asked.incrementAndGet();
                c.updatePassword("still-wrong");
            }
        });
        // The processor keeps giving a wrong password. After three refreshes the camera stops,
        // reports ERROR_PASSWORD and can no longer retry.
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "stale"));
        camera.setAntsCameraListener(events);
        camera.connect();
        waitFor("the password error", () -> events.errorReasons.contains(AntsCamera.ERROR_PASSWORD));

        assertEquals(3, asked.get());
        assertFalse(camera.isConnected());
        assertFalse(camera.canRetryConnect());
    }

    @Test
    public void aPasswordChangedAgainAfterEachSuccessfulRefreshIsRefreshedEveryTime() {
        final AtomicInteger asked = new AtomicInteger();
        AntsCamera.registerPasswordErrorHandler(new Processor() {
            @Override
            public void onPasswordInvalid(AntsCamera c) {
                c.updatePassword("p" + asked.incrementAndGet());
            }
        });
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "right"));
        camera.setAntsCameraListener(events);
        // Each round sets the device to the next password, p1 to p4, before reconnecting, so the
        // camera's old one is refused. For example, in round 2 the camera holds p1 and the device
        // holds p2, and the processor's count supplies p2. Four refreshes without an error show
        // that the limit of three seen above applies to each connect, not in total.
        for (int i = 1; i <= 4; i++) {
            final int n = i;
            device.setPassword("p" + n);
            camera.disconnect();
            camera.connect();
            // Also stops on any error, so a failure shows up in the asserts below rather than as a
            // timeout.
            waitFor("connect " + n, () -> events.connected.get() == n || !events.errorReasons.isEmpty());
        }
        assertEquals(4, asked.get());
        assertTrue(events.errorReasons.isEmpty());
    }

    @Test
    public void anOfflineCameraReportsOffline() {
        device.setOnline(false);
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "right"));
        camera.setAntsCameraListener(events);
        camera.connect();
        waitFor("the error", () -> !events.errorReasons.isEmpty());
        // errorReasons stores the messageId argument of receiveErrorState, so ERROR_OFFLINE is
        // compared with that value.
        assertEquals(Integer.valueOf(AntsCamera.ERROR_OFFLINE), events.errorReasons.get(0));
    }

    @Test
    public void disconnectClosesTheSessionAndFailsWaitingCommands() {
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "right"));
        // No listener is attached here; the test reads the camera's own state.
        camera.connect();
        // its device info asked on connecting is in: nothing of the connection's own reopens the session later
        waitFor("the connection", () -> camera.isConnected() && camera.getCameraInfo().deviceInfo != null);
        final AtomicInteger error = new AtomicInteger();
        camera.disconnect();
        // The command reopens the session; closing it again fails the command. The camera is held meanwhile, so the
        // reopened session can't come up and answer the command before it is closed (it would on a busy machine).
        synchronized (camera) {
            camera.getCommandHelper().getRealtimeState(new OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp obj) {
                }

                @Override
                public void onError(int code) {
                    error.set(code);
                }
            });
            camera.disconnect();
        }
        // The command fails with ERROR_SESSION_LOST; afterwards the device's connection count is
        // polled until it reaches zero, not asserted at once.
        waitFor("the failed command", () -> error.get() != 0);

        assertFalse(camera.isConnected());
        assertEquals(AntsCamera.ERROR_SESSION_LOST, error.get());
        waitFor("the camera to drop the session", () -> device.getConnectionCount() == 0);
    }

    @Test
    public void playedFramesReachTheListenerAndDecodeToThePicture() throws Exception {
        camera = new AntsCamera(CameraTestSupport.tutkDevice(UID, "right"));
        camera.setAntsCameraListener(events);
        // startPlay is called without connect, and frames still reach the listener.
        camera.startPlay();
        waitFor("a video frame", () -> events.lastVideo.get() != null);

        AVFrame frame = events.lastVideo.get();
        assertTrue(frame.isLive());
        assertTrue(frame.isIFrame());
        // receiveVideoInfoChanged fired exactly once before this frame was read.
        assertEquals(1, events.infoChanges.get());
        // The decoded bitmap must have the frame's reported width and height, and its two top
        // corner pixels are compared with fixed colours.
        Bitmap picture = new VideoDecoder().decode(frame.frmData);
        assertEquals(frame.getVideoWidth(), picture.getWidth());
        assertEquals(frame.getVideoHeight(), picture.getHeight());
        assertEquals(0xFFC0C0C0, picture.getPixel(0, 0));
        assertEquals(Color.BLACK | 0x202020, picture.getPixel(picture.getWidth() - 1, 0));
        assertNotNull(camera.getLastAvFrame());
    }

    @Test
    public void aConnectThatResetSupersedesClosesItsOwnSessionAndLeavesTheNextOne() {
        // The camera answers each connect 1.5 s late: the live player's connect, reset and connect again overlap.
        final String did = "TNPUSAQ-000001-SLOWC";
        final AtomicInteger opened = new AtomicInteger();
        // Overrides open to sleep 1.5 s before opening and to count only completed opens, so the
        // second connect begins while the first is still inside open.
        CameraDevice slow = CameraNetwork.add(new CameraDevice(did, did, "right", "h30") {
            @Override
            public int open(String password, Link link) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                int id = super.open(password, link);
                opened.incrementAndGet();
                return id;
            }
        });
        // Initialises the PPPP API before the AntsCameraTnp is built.
        PPPP_APIs.PPPP_Initialize(new byte[]{0}, 12);
        camera = new AntsCameraTnp(new P2PDevice(did, did, "", "right", P2PDevice.TYPE_TNP, "", "", "h30", true, 0, (byte) 0, true, false));
        camera.setAntsCameraListener(events);
        camera.connect();
        // reset between the two connects supersedes the first one. Both opens complete (opened
        // reaches 2), yet the device keeps one session and the listener sees one success.
        camera.reset();
        camera.connect();
        waitFor("both connects", () -> opened.get() == 2 && slow.getConnectionCount() == 1 && events.connected.get() == 1);
        // Playing afterwards checks that the session left open still delivers video.
        camera.startPlay();
        waitFor("a video frame", () -> events.lastVideo.get() != null);

        assertEquals(1, events.connected.get());
        assertEquals(1, slow.getConnectionCount());
    }

    /**
     * Gives the two event hooks empty bodies, so each test only has to write onPasswordInvalid.
     */
    private abstract static class Processor implements PasswordInvalidProcesser {
        @Override
        public void onUmengEvent(String eventId, HashMap<String, String> eventTag) {
        }

        @Override
        public void onUmengTimeEvent(String eventId, int duration, HashMap<String, String> eventTag) {
        }
    }

    /** Records what the camera reports. */
    static class RecordingListener extends CameraListenerAdapter {
        final AtomicInteger connected = new AtomicInteger();
        final AtomicInteger passwordErrors = new AtomicInteger();
        final AtomicInteger infoChanges = new AtomicInteger();
        /**
         * Holds the messageId of each error report, in the order they arrive.
         */
        final List<Integer> errorReasons = new ArrayList<>();
        /**
         * Keeps only the latest frame; each new frame replaces the one before.
         */
        final AtomicReference<AVFrame> lastVideo = new AtomicReference<>();

        @Override
        public void receiveVideoFrameData(AVFrame avFrame) {
            lastVideo.set(avFrame);
        }

        @Override
        public void receiveVideoInfoChanged(AVFrame avFrame) {
            infoChanges.incrementAndGet();
        }

        @Override
        public void receiveConnectSuccess() {
            connected.incrementAndGet();
        }

        @Override
        public void receiveErrorState(String step, int code, int messageId) {
            errorReasons.add(messageId);
        }

        @Override
        public void receivePasswordError(int sessionId, int channelId) {
            passwordErrors.incrementAndGet();
        }
    }
}
