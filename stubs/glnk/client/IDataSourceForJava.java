/*
 * Stand-in for the Glnk SDK's data-source callback base (glnk.client.IDataSourceForJava): the
 * callbacks a channel delivers; a subclass overrides those it handles.
 */
package glnk.client;

/**
 * Every body is empty here, while the Glnk SDK calls these as a channel's data and events arrive.
 */
public abstract class IDataSourceForJava {

    protected void incomingData(byte[] data) {
    }

    protected void onAVStreamFormat(byte[] data) {
    }

    protected void onAudioData(byte[] data, int size) {
    }

    protected void onAudioDataByManu(byte[] header, byte[] data) {
    }

    protected void onAuthorized(int type) {
    }

    protected void onConnected(int mode, String ip, int port) {
    }

    protected void onConnecting() {
    }

    protected void onDataRate(int bytes) {
    }

    protected void onDisconnected(int type) {
    }

    protected void onIOCtrl(int type, byte[] data) {
    }

    protected void onIOCtrlByManu(byte[] data) {
    }

    protected void onModeChanged(int mode, String ip, int port) {
    }

    protected void onReConnecting() {
    }

    protected void onRemoteFileSearchItem(String fileName, int type, int sB, int sC, int sH, int sM, int sS,
                                          int sMs, int eB, int eC, int eH, int eM, int eS, int eMs,
                                          int maxFps, int minFps) {
    }

    protected void onRemoteFileSearchResp(int result, int count) {
    }

    protected void onVideoData(byte[] data, int width, int height, boolean iFrame) {
    }

    protected void onVideoDataByManu(byte[] header, byte[] data) {
    }
}
