/*
 * Runs a native search for devices on the local network and reports each hit, and the end of the
 * search, to an optional listener. Native code is set up with a weak self reference and a service
 * handle, and calls back into the private methods.
 */
package glnk.client;

import glnk.io.GlnkServiceProvider;

import java.lang.ref.WeakReference;

public final class LanSearcher extends GlnkServiceProvider {
	private long mNativeContext = 0;
	private OnLanSearchListener mListener = null;

	public LanSearcher(GlnkClient client, OnLanSearchListener l) {
		mListener = l;
		// Uses the same fixed value, 608714, that DataChannel passes to provide.
		native_setup(new WeakReference<LanSearcher>(this),
				provide(608714, client.getGlnkService()));
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/**
	 * Both callbacks ignore events when no listener was given.
	 */
	private void onLanSearchFinish() {
		if (mListener != null) {
			mListener.onSearchFinish();
		}
	}

	private void onLanSearchResult(String GID, String possAddr) {
		if (mListener != null) {
			mListener.onSearched(GID, possAddr);
		}
	}

	public void release() {
		native_release();
	}

	public int start() {
		return native_start();
	}

	public void stop() {
		native_stop();
	}

	private final native void native_release();

	private final native void native_setup(Object weak, long service);

	private final native int native_start();

	private final native int native_stop();
}
