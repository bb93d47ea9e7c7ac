/*
 * Process-wide entry point to the native service: a lazily created singleton whose methods mostly
 * delegate to the GlnkService singleton. Callers get the instance, call init with an Application,
 * then call start. Channels and searchers obtain the service through getGlnkService. release shuts
 * the service down and clears the instance, so a later getInstance builds a new one.
 */
package glnk.client;

import android.app.Application;
import android.content.Context;

import glnk.io.GlnkService;
import glnk.io.OnDeviceStatusChangedListener;

public class GlnkClient {
	private static GlnkClient instance = null;
	/**
	 * Zero-length array used only as the monitor that guards creating and clearing instance.
	 */
	private static byte[] slock = new byte[0];

	private static final String cVersion = "b052014";

	private GlnkClient() {
		GlnkService.getInstance();
	}

	public static final String getGlnkBuildDate() {
		return GlnkService.getGlnkBuildDate();
	}

	public static final String getGlnkCVersion() {
		return String.format("%s-%s",
				new Object[] { GlnkService.getGlnkIOVersion(), cVersion });
	}

	/**
	 * The first call builds the instance. Its constructor calls GlnkService.getInstance, so the
	 * service exists before any channel is made.
	 */
	public static GlnkClient getInstance() {
		synchronized (slock) {
			if (instance == null) {
				instance = new GlnkClient();
			}
		}
		return instance;
	}

	public int addGID(String GID, String server, short type, short plugin) {
		// A null server becomes an empty string. The one-argument form passes an empty server with
		// type and plugin set to 0.
		if (server == null) {
			server = "";
		}
		return GlnkService.getInstance().addGID(GID, server, type, plugin);
	}

	public int addGID(String GID) {
		return addGID(GID, "", (short) 0, (short) 0);
	}

	public GlnkService getGlnkService() {
		return GlnkService.getInstance();
	}
	
	/**
	 * The service receives the application context, not the Application itself. The result is
	 * always 0, whatever the service's init does.
	 */
	public int init(Application app, String cInitString, String cModelName, String cPlugins, int lanEnable, int autoUpdate) {
		Context ctxApp = app.getApplicationContext();
		GlnkService.getInstance().init(ctxApp, cInitString, cModelName, cPlugins, lanEnable, autoUpdate);

		System.out.println("GlnkCVersion: " + getGlnkCVersion());
		System.out.println("GlnkBuild: " + getGlnkBuildDate());

		return 0;
	}

	/**
	 * The service is released before the lock is taken. Clearing the instance does nothing if it
	 * is already null.
	 */
	public void release() {
		GlnkService.getInstance().release();

		synchronized (slock) {
			if (instance == null) {
				return;
			}

			instance = null;
		}
	}

	public int setNeedKeepHole(boolean needKeep) {
		return GlnkService.getInstance().setNeedKeepHole(needKeep);
	}

	public void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener l) {
		GlnkService.getInstance().setOnDeviceStatusChangedListener(l);
	}

	public int setStatusAutoUpdate(boolean enable) {
		// Switches automatic status updates on or off, always with an interval argument of 60000.
		return GlnkService.getInstance().setStatusAutoUpdate(enable, 60000);
	}

	public int start() {
		return GlnkService.getInstance().start();
	}
}
