/*
 * Base class for live-stream callbacks that turns raw native control frames into typed hooks. Most
 * callbacks are empty, for subclasses to override. The audio, video and control entry points are
 * final, so subclasses see only the decoded hooks. Control frames of type 332 become
 * onTalkResponse. Manufacturer frames are split into a type and a payload for onIOCtrlByManu(int,
 * byte[]).
 */
package glnk.ants;

import glnk.client.IDataSourceForJava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class GlnkLiveDataSource extends IDataSourceForJava {

    private static final int TLV_T_TALK_RSP = 332;

    private void parseTalkRsp(byte[] data) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Reads a little-endian 2-byte result code, then 20 bytes of info. A payload shorter
            // than 22 bytes throws BufferUnderflowException. A null array throws when it is
            // wrapped. Either way the exception is caught and only logged.
            short rsp = bb.getShort();
            byte[] info = new byte[20];
            bb.get(info);

            onTalkResponse(rsp, info);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(data==null?"":"parseTalkRsp: "+data.length);
        }
    }

    @Override
    public void onAudioDataByManu(byte[] headerData, byte[] audioData) {
    }

    @Override
    protected final void onAudioData(byte[] pData, int nSize) {
    }

    @Override
    public void onAuthorized(int type) {
    }

    @Override
    public void onConnected(int mode, String ip, int port) {
    }

    @Override
    public void onDataRate(int bytes) {
    }

    @Override
    public void onDisconnected(int type) {
    }

    @Override
    protected final void onIOCtrl(int type, byte[] pData) {
        // Only type 332 is handled; every other control type is dropped without notice.
        switch (type) {
        case TLV_T_TALK_RSP:
            this.parseTalkRsp(pData);
            break;

        default:
            break;
        }
    }

    public void onIOCtrlByManu(int type, byte[] pData) {
    }

    @Override
    protected final void onIOCtrlByManu(byte[] pData) {

        try {
            ByteBuffer src = ByteBuffer.wrap(pData);
            src.order(ByteOrder.LITTLE_ENDIAN);
            int type = src.getInt();

            // The payload is everything after the 4-byte little-endian type, so a 10-byte frame
            // gives a 6-byte payload. A frame under 4 bytes throws at getInt and is only logged.
            byte[] data = new byte[pData.length - 4];
            src.get(data);

            onIOCtrlByManu(type, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onModeChanged(int mode, String ip, int port) {
    }

    @Override
    public void onReConnecting() {
    }

    public void onTalkResponse(int result, byte[] pData) {
    }

    @Override
    protected final void onVideoData(byte[] pData, int nWidth, int nHeight, boolean bForward) {
    }

    @Override
    public void onVideoDataByManu(byte[] headerData, byte[] videoData) {
    }

}
