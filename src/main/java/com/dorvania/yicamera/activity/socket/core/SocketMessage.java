package com.dorvania.yicamera.activity.socket.core;

import com.tutk.IOTC.Packet;

import java.nio.charset.StandardCharsets;

/**
 * One text message to a LAN device. On the wire it is a 4-byte little-endian length followed by
 * the UTF-8 bytes of the text.
 */
public class SocketMessage {
    public final String text;

    public SocketMessage(String text) {
        this.text = text;
    }

    public byte[] toBytes() {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[4 + body.length];
        System.arraycopy(Packet.intToByteArray(body.length, false), 0, frame, 0, 4);
        System.arraycopy(body, 0, frame, 4, body.length);
        return frame;
    }
}
