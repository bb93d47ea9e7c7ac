/*
 * Base class for recorded-playback callbacks. Control frames of type 337 become onVodResponse, and
 * manufacturer frames are split into a 4-byte type and a payload for onIOCtrlByManu(int, byte[]).
 * Other callbacks are empty, for subclasses to override.
 */
package glnk.ants;

import glnk.client.IDataSourceForJava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class GlnkVodDataSource extends IDataSourceForJava {

    private static final int TLV_T_PLAY_RECORD_RSP = 337;

    private void parseRecordRsp(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Only the first byte is read, sign-extended to int, so 0xFF arrives as -1. An empty array
        // throws BufferUnderflowException, and nothing here catches it.
        onVodResponse(bb.get());
    }

    @Override
    public void onAVStreamFormat(byte[] pData) {
    }

    @Override
    public void onAudioDataByManu(byte[] headerData, byte[] audioData) {
    }

    @Override
    public void onAuthorized(int type) {
    }

    @Override
    public void onConnected(int mode, String ip, int port) {
    }

    @Override
    public void onDisconnected(int type) {
    }

    @Override
    protected final void onIOCtrl(int type, byte[] pData) {
        switch (type) {
        case TLV_T_PLAY_RECORD_RSP:
            this.parseRecordRsp(pData);
            break;
        default:
            break;
        }
    }

    public void onIOCtrlByManu(int type, byte[] pData) {
    }

    @Override
    protected final void onIOCtrlByManu(byte[] pData) {
        ByteBuffer src = ByteBuffer.wrap(pData);
        src.order(ByteOrder.LITTLE_ENDIAN);
        int type = src.getInt();

        // Unlike the live-stream source, nothing is caught here, so frames shorter than 4 bytes
        // throw into the caller.
        byte[] data = new byte[pData.length - 4];
        src.get(data);

        onIOCtrlByManu(type, data);
    }

    @Override
    public void onVideoDataByManu(byte[] headerData, byte[] videoData) {
    }

    public void onVodResponse(int result) {
    }

}
