/*
 * Java face of a native connection channel to one device. Each public method forwards to a
 * matching native method, and the native side keeps its state in mNativeContext. The constructor
 * registers a weak reference to this object with native code, together with a service handle from
 * GlnkServiceProvider.provide. JNIDataAdapter reads that context to attach its callbacks, so a
 * channel must exist before its adapter. start refuses to run unless the channel was built with
 * the expected user value.
 */
package glnk.client;

import glnk.io.GlnkServiceProvider;

import java.lang.ref.WeakReference;

public final class DataChannel extends GlnkServiceProvider {
	private static final String TAG = "DataChannel-Java";

	/**
	 * Connection modes as single-bit flags. setConnectMode turns a 1 to 9 selector into one of
	 * these before passing it to native code.
	 */
	static final int MODE_UNKNOW = 0x0;
	static final int MODE_LAN_UDP = 0x02;
	static final int MODE_LAN_TCP = 0x04;
	static final int MODE_SAME_EXTIP = 0x08;
	static final int MODE_WLAN_TCP = 0x10;
	static final int MODE_WLAN_RVS = 0x20;
	static final int MODE_PUNCH_FWD = 0x40;
	static final int MODE_PUNCH_RVS = 0x80;
	static final int MODE_FWD_TCP = 0x100;
	static final int MODE_FWD_UDP = 0x200;
	static final int MODE_DS_TCP = 0x400;
	
	/**
	 * Checked by start, which goes ahead only when this equals 608714.
	 */
	private int mUser = 0;
	/**
	 * No Java code here writes this. getChannelContext reads it, and JNIDataAdapter passes the
	 * result to its own native setup.
	 */
	private long mNativeContext = 0;

	/**
	 * Event codes that arrive as Message.what in JNIDataAdapter's handler. The VOD codes below are
	 * also offsets from CHANNEL_NOP.
	 */
	public static final int CHANNEL_NOP = 0;
	public static final int CHANNEL_ONCONNECTING = CHANNEL_NOP +1;
	public static final int CHANNEL_ONCONNECTED = CHANNEL_NOP +2;
	public static final int CHANNEL_ONDISCONNECTED = CHANNEL_NOP +3;
	public static final int CHANNEL_ONMODECHANGED = CHANNEL_NOP +4;
	public static final int CHANNEL_ONAUTH = CHANNEL_NOP +5;
	public static final int CHANNEL_ONDATARATE = CHANNEL_NOP +6;
	public static final int CHANNEL_ONRECONNECTING = CHANNEL_NOP +7;

	public static final int VOD_ONSEARCH_RESP = CHANNEL_NOP +41;
	public static final int VOD_ONREMOTEFILE_RESP = CHANNEL_NOP +51;
	public static final int VOD_ONSEEK_COMPLETE = CHANNEL_NOP +55;
	public static final int VOD_ONEOF = CHANNEL_NOP +59;

	public DataChannel(GlnkClient client, int user) {
		mUser = user;
		// The weak reference lets native code reach this object without keeping it alive, so
		// finalize can still run and call release.
		native_setup(new WeakReference<DataChannel>(this), provide(user, client.getGlnkService()));
	}

	/**
	 * Calls release during garbage collection, as a fallback to an explicit release.
	 */
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	long getChannelContext() {
		return mNativeContext;
	}

	public void release() {
		native_release();
	}

	public int searchRemoteFile(int year, int month, int day,
			int h1, int m1, int h2, int m2) {
		return native_searchRemoteFile(year, month, day, h1, m1, h2, m2);
	}

	public int sendAudioData(int type, byte[] data) {
		return native_sendAudioData(type, data);
	}

	public int sendAudioDataByManu(byte[] headerData, byte[] audioData) {
		return native_sendAudioDataByManu(headerData, audioData);
	}

	public int sendData(byte[] data) {
		return native_sendData(data);
	}

	public int sendManuData(byte[] data) {
		return native_sendManuData(data);
	}

	public int sendPTZCmd(int cmd, int speed) {
		return native_sendPTZCmd(cmd, speed);
	}
	
	public int sendTalkCmd(int cmd){
		return native_sendTalkCmd(cmd);
	}

	public void setAuthMode(int mode) {
		native_setAuthMode(mode);
	}

	/**
	 * Maps the selector to a flag. For example, 3 and 4 both give MODE_WLAN_TCP (0x10), and 9
	 * gives MODE_DS_TCP (0x400). Any other value, 0 included, sends 0 (MODE_UNKNOW).
	 */
	public void setConnectMode(int mode) {
		int tagMode = 0;

		switch (mode) {
		case 1:
			tagMode = MODE_LAN_UDP;
			break;

		case 2:
			tagMode = MODE_LAN_TCP;
			break;

		case 3:
		case 4:
			tagMode = MODE_WLAN_TCP;
			break;

		case 5:
			tagMode = MODE_PUNCH_FWD;
			break;

		case 6:
			tagMode = MODE_PUNCH_RVS;
			break;

		case 7:
			tagMode = MODE_FWD_TCP;
			break;

		case 8:
			tagMode = MODE_FWD_UDP;
			break;
		case 9:
			tagMode = MODE_DS_TCP;
			break;

		default:
			break;
		}

		native_setConnectMode(tagMode);
	}

	public int setMetaData(String GID, String user, String passwd,
			int subdev, int authType, int authData) {
		return native_setMetaData(GID, user, passwd, subdev, authType, authData);
	}

	public void setModeChangeable(boolean enable) {
		native_setModeChangeable(enable);
	}

	public void setReconnectable(boolean enable) {
		native_setReconnectable(enable);
	}

	public int start() {
		// Returns -2 without calling native code if the user value given to the constructor is not
		// 608714. Otherwise it returns what native_start returns.
		if(608714!=mUser){
			return -2;
		}
		return native_start();
	}

	public void stop() {
		native_stop();
	}
	
	/**
	 * Typed send, which GlnkVodChannel uses with type 336 for play requests. The untyped sendData
	 * goes to a different native method.
	 */
	public int sendData(int type,byte[] data){
		return native_sendData2(type,data);
	}

	private final native void native_release();

	private final native int native_searchRemoteFile(int year, int month, int day,
			int h1, int m1, int h2, int m2);

	private final native int native_sendAudioData(int type, byte[] data);
	private final native int native_sendAudioDataByManu(byte[] headerData,
			byte[] audioData);
	private final native int native_sendData(byte[] data);
	private final native int native_sendManuData(byte[] data);
	private final native int native_sendPTZCmd(int cmd, int speed);

	private final native void native_setAuthMode(int mode);
	private final native void native_setConnectMode(int mode);
	private final native int native_setMetaData(String GID, String user,
			String passwd, int subdev,int authType, int authData);
	private final native void native_setModeChangeable(boolean enable);
	private final native void native_setReconnectable(boolean enable);
	private final native int native_start();
	private final native void native_stop();
	private final native int native_sendTalkCmd(int cmd);
	/**
	 * Takes the weak self reference and the service handle returned by provide.
	 */
	private final native void native_setup(Object weak, long user);
	
	private final native int native_sendData2(int type, byte[] data);
}
