/*
 * Drives playback of recorded video. It wraps a native DataChannel bound through a JNIDataAdapter
 * to a GlnkVodDataSource, so responses reach that data source. Callers set metadata, connect, then
 * send a play request. release frees both the channel and the adapter.
 */
package glnk.ants;

import glnk.client.DataChannel;
import glnk.client.GlnkClient;
import glnk.client.JNIDataAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlnkVodChannel {

    private static final int TLV_T_PLAY_RECORD_REQ = 336;

    private DataChannel mChannel = null;
    private JNIDataAdapter dataAdapter;

    public GlnkVodChannel(GlnkVodDataSource dsImpl) {
        mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
        dataAdapter = new JNIDataAdapter(dsImpl, mChannel);
    }

    public int connect() {
        return mChannel.start();
    }

    public void release() {
        mChannel.release();
        dataAdapter.release();
    }

    public int setMetaData(String GID, String user, String encpasswd, int subdev) {
        return mChannel.setMetaData(GID, user, encpasswd, subdev, 2, 0);
    }

    /**
     * Builds a 296-byte little-endian request: a 4-byte channel, a 260-byte date field, 28 zero
     * bytes, then the offset, two flag bytes of 1 and the method byte (4+260+28+4). The offset is
     * cut to one byte, so 300 becomes 44.
     */
    public int startChannelVod(int ch, String date, int offset) {
        byte[] dateBytes = date.getBytes();
        byte method = 0;
        ByteBuffer bb = ByteBuffer.allocate(296);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.putInt(ch);
        // Dates of 260 bytes or more are cut to 260 bytes with no terminator. Shorter ones are
        // NUL-terminated and zero-padded; for example, 10 bytes plus 1 plus 249 gives 260.
        if (dateBytes.length >= 260) bb.put(dateBytes, 0, 260);
        else {
            bb.put(dateBytes);
            bb.put((byte) 0);
            bb.put(new byte[(259 - dateBytes.length)]);
        }
        bb.put(new byte[28]);
        bb.put((byte)offset);
        bb.put((byte)1);
        bb.put((byte)1);
        bb.put(method);

        return mChannel.sendData(TLV_T_PLAY_RECORD_REQ, bb.array());
    }

    public void stop() {
        mChannel.stop();
    }

}
