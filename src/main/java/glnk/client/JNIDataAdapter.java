/*
 * Bridges native callbacks from one DataChannel to an IDataSourceForJava. Stream and control data
 * reach the private forwarders directly. Connection events go through postEventFromNative, which
 * posts them to a Handler so they are delivered on a Looper thread. The constructor picks the
 * creating thread's looper, or else the main looper, and registers a weak self reference with the
 * channel's native context. release frees the native side.
 */
package glnk.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class JNIDataAdapter {

	/**
	 * Not read or written by any Java code here; only the native side uses it.
	 */
	private long mNativeContext;
	private EventHandler mEventHandler = null;
	private IDataSourceForJava datasource;
	private int tellu = 0;
	
	/**
	 * @param dsImpl
	 *            数据回调接口实现
	 * @param channel
	 *            数据通道
	 */
	public JNIDataAdapter(IDataSourceForJava dsImpl, DataChannel channel) {
		// Prefers the calling thread's looper, so events arrive on the thread that built the
		// adapter. Otherwise it falls back to the main looper.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		this.datasource = dsImpl;
		native_setup(new WeakReference<JNIDataAdapter>(this),
				channel.getChannelContext());
	}

	/**
	 * No Java code here calls these private forwarders, and they are not posted through the
	 * handler. They run on whatever thread invokes them and pass straight to the data source.
	 */
	private void incomingData(byte[] pdata) {
		datasource.incomingData(pdata);
	}

	private void onAVStreamFormat(byte[] data) {
		datasource.onAVStreamFormat(data);
	}

	private void onAudioData(byte[] pdata, int len) {
		datasource.onAudioData(pdata, len);
	}

	private void onAudioDataByManu(byte[] headData, byte[] pdata) {
		datasource.onAudioDataByManu(headData, pdata);
	}

	private void onAuthorized(int type) {
		datasource.onAuthorized(type);
	}

	private void onConnected(int type, String ip, int port) {
		datasource.onConnected(type, ip, port);
	}

	private void onDisconnected(int type) {
		datasource.onDisconnected(type);
	}
	
	private void onIOCtrl(int type,byte[] data){
		datasource.onIOCtrl(type,data);
	}

	private void onIOCtrlByManu(byte[] pdata) {
		datasource.onIOCtrlByManu(pdata);
	}

	private void onModeChanged(int type, String ip, int port) {
		datasource.onModeChanged(type, ip, port);
	}
	
	private void onRemoteFileSearchItem(String Filename,int type,int sB,int sC,int sH,int sM,int sS,int sMs,
										int eB,int eC,int eH,int eM,int eS,int eMs,int maxfps,int minfps){
		datasource.onRemoteFileSearchItem(Filename, type, sB, sC, sH, sM, sS, sMs, eB, eC, eH, eM, eS, eMs, maxfps, minfps);
	}

	private void onVideoData(byte[] pdata, int width, int height,
			boolean isIFrame) {
		datasource.onVideoData(pdata, width, height, isIFrame);
	}

	private void onVideoDataByManu(byte[] headData, byte[] pdata) {
		datasource.onVideoDataByManu(headData, pdata);
	}

	/**
	 * Native code calls this with the weak reference given to native_setup. If the adapter has
	 * been collected, the event is dropped. The what code selects a DataChannel event, and arg1,
	 * arg2 and arg4 become the Message's arg1, arg2 and obj.
	 */
	@SuppressWarnings("unchecked")
	private static void postEventFromNative(Object glnk_ref, int what,
			int arg1, int arg2, Object arg4) {

		if (null != glnk_ref) {
			JNIDataAdapter adapter = ((WeakReference<JNIDataAdapter>) glnk_ref)
					.get();
			if (adapter == null) {
				return;
			}
			Message m = adapter.mEventHandler.obtainMessage(what, arg1, arg2,
					arg4);
			adapter.mEventHandler.sendMessage(m);
		}

	}

	/**
	 * Releases native resources when the adapter is collected, as a fallback to an explicit
	 * release.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.release();
		super.finalize();
	}

	public final void release() {
		native_release();
	}

	private native void native_release();

	private native void native_setup(Object glnk_ref, long channel);

	/**
	 * Holds a strong reference to its adapter and dispatches VOD search and channel-state events.
	 * Any what code not listed is ignored.
	 */
	private static class EventHandler extends Handler {
		private JNIDataAdapter mDataAdapter;

		public EventHandler(JNIDataAdapter adapter, Looper looper) {
			super(looper);
			this.mDataAdapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Code 41, the search response, passes arg1 and arg2 straight to the data source.
			case DataChannel.VOD_ONSEARCH_RESP:
				mDataAdapter.datasource.onRemoteFileSearchResp(msg.arg1,msg.arg2);
				break;
			case DataChannel.CHANNEL_ONCONNECTING:
				mDataAdapter.datasource.onConnecting();
				break;
			case DataChannel.CHANNEL_ONCONNECTED:
				// For connect and mode-change events, obj carries the IP string and arg2 the port,
				// in the order onConnected(mode, ip, port) expects.
				mDataAdapter.onConnected(msg.arg1, (String) msg.obj, msg.arg2);
				break;
			case DataChannel.CHANNEL_ONDISCONNECTED:
				mDataAdapter.onDisconnected(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONMODECHANGED:
				mDataAdapter.onModeChanged(msg.arg1, (String) msg.obj, msg.arg2);
				break;
			case DataChannel.CHANNEL_ONAUTH:
				mDataAdapter.onAuthorized(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONDATARATE:
				mDataAdapter.datasource.onDataRate(msg.arg1);
				break;
			
			case DataChannel.CHANNEL_ONRECONNECTING:
				mDataAdapter.datasource.onReConnecting();
				break;
				
			}
		}
	}

}
