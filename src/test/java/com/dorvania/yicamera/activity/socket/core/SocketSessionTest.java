/*
 * Robolectric tests cover the gateway socket classes against a GatewayDevice started on local
 * ports. SocketMessage frames text as a 4-byte length, low byte first, followed by the text's
 * bytes. SocketConnector connects and reports through a SocketCallback, and Recorder turns each
 * report into a queue that the tests poll. Session reports reach the main looper, so onMain idles
 * it until one arrives. Each test has its own gateway, which is stopped afterwards.
 */
package com.dorvania.yicamera.activity.socket.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.Packet;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayDevice;

/** The gateway socket protocol: framing of SocketMessage, the 4-byte result, connect failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SocketSessionTest {
    private static final String DID = "TNPUSAQ123456ABCDEF";
    private final List<String> boundKeys = new ArrayList<>();
    /**
     * The bind callback records every key it receives and accepts only KEY42, so the test can
     * check which keys reached binding.
     */
    private final GatewayDevice gateway = new GatewayDevice("uid-gw", DID, "n10", (key, uid, did, model, pwd) -> {
        synchronized (boundKeys) {
            boundKeys.add(key);
        }
        return key.equals("KEY42");
    }).start(0);

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void frameIsLengthThenUtf8Text() {
        // For "abc" the length 3 comes first, low byte first, then the three bytes. The empty
        // string gives four zero bytes and no body.
        assertArrayEquals(new byte[] {3, 0, 0, 0, 'a', 'b', 'c'}, new SocketMessage("abc").toBytes());
        assertArrayEquals(new byte[] {0, 0, 0, 0}, new SocketMessage("").toBytes());
    }

    @Test
    public void pairingMessageGetsResultCode() throws Exception {
        Recorder r = new Recorder();
        new SocketConnector("127.0.0.1", gateway.pairingPort()).connect(r);
        SocketSession session = r.connected.poll(10, TimeUnit.SECONDS);
        assertNotNull("connected", session);
        // Characters 7 to 13 of the DID are "123456A", so the message sent is "123456AKEY42".
        session.send(new SocketMessage(DID.substring(7, 14) + "KEY42"));
        // The reply's first four bytes decode to 1 for a message whose id part matches; the false
        // flag picks the byte order.
        assertEquals(1, Packet.byteArrayToInt(onMain(r.data), 0, false));
        assertEquals(DID.substring(7, 14) + "KEY42", onMain(r.sent));
        // a message with another device's id part is refused with code 2
        session.enqueue(new SocketMessage("XXXXXXXKEY42"));
        assertEquals(2, Packet.byteArrayToInt(onMain(r.data), 0, false));
        session.release();
        // Only KEY42 reached the bind callback, so the refused message never got to binding.
        assertEquals(List.of("KEY42"), boundKeys);
    }

    @Test
    public void refusedConnectionReportsConnectFailed() throws Exception {
        // Opening and closing a server socket on port 0 gives a port that was free a moment ago,
        // so a connect to it is refused.
        int freePort;
        try (ServerSocket s = new ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        Recorder r = new Recorder();
        new SocketConnector("127.0.0.1", freePort).connect(r);
        assertNotNull(r.failed.poll(10, TimeUnit.SECONDS));
        // A refused connection reports only onConnectFailed, never onConnected.
        assertTrue(r.connected.isEmpty());
    }

    /** The next report the session posted to the main thread. */
    private static <T> T onMain(BlockingQueue<T> queue) throws InterruptedException {
        // The loop runs at most 1000 rounds of 10 ms, about 10 seconds, and then polls, which
        // returns null if nothing arrived.
        for (int i = 0; i < 1000 && queue.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return queue.poll();
    }

    /**
     * Each callback adds to a thread-safe queue, so reports from other threads can be polled here.
     * onError is ignored.
     */
    static class Recorder implements SocketCallback {
        final BlockingQueue<SocketSession> connected = new LinkedBlockingQueue<>();
        final BlockingQueue<Exception> failed = new LinkedBlockingQueue<>();
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();

        @Override
        public void onConnected(SocketSession session) {
            connected.add(session);
        }

        @Override
        public void onConnectFailed(Exception e) {
            failed.add(e);
        }

        @Override
        public void onMessageSent(SocketSession session, SocketMessage message) {
            sent.add(message.text);
        }

        @Override
        public void onDataReceived(SocketSession session, byte[] data) {
            this.data.add(data);
        }

        @Override
        public void onError(SocketSession session, Exception e) {
        }
    }
}
