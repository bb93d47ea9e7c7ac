/*
 * Bridges the app's device records to the camera SDK's AntsCameraManage and keeps a per-device
 * history of how each camera connected on each network. p2pInfo maps a uid to an insertion-ordered
 * map from the network key returned by WifiAdmin.getNetworkType to a "mode:ratio" string.
 * loadP2pInfo reads this map from the "-p2pInfo.bat" file, and saveP2pInfo writes it back. For a
 * type-2 device, fillP2pDeviceInfo copies the stored mode, ratio and network type name into the
 * device, and the listener attached in getCamera records fresh values through recordP2pInfo.
 * checkBssidChange compares the current key with the one saved in preferences and refreshes every
 * type-2 camera when it differs.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.babycam.IAntsCameraManager;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraManage;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CameraManagerProxy implements IAntsCameraManager {

	/**
	 * Replaced wholesale by loadP2pInfo. Until that runs, lookups see an empty map and fall back
	 * to defaults.
	 */
	private static HashMap<String, LinkedHashMap<String, String>> p2pInfo = new HashMap<>();

	@Override
	public P2PDevice deviceInfoToP2pDevice(String uid) {
		return DeviceManager.getDeviceManager().getDeviceByUid(uid).toP2PDevice();
	}

	@Override
	public AntsCamera getAntsCameraByDevice(P2PDevice device) {
		return getCamera(device);
	}

	private static void saveLastBssid(Context context) {
		String bssid = WifiAdmin.getNetworkType(context);
		// Stores the current network key as the baseline that checkBssidChange compares against.
		PreferenceManager.getInstance().putString("LAST_CONNECT_BSSID", bssid);
	}

    public static void saveP2pInfo(Context context) {
        FileUtils.saveObject(context, "-p2pInfo.bat", p2pInfo);
    }

	public static void closeAllCameras() {
		AntsCameraManage.closeAllCamera();
	}

	public static void closeAllCamerasExcludeUid(String uid) {
		AntsCameraManage.closeAllCameraExcludeUid(uid);
	}

	public static void closeDoorbellCamera(String uid) {
		// The doorbell camera is closed here only while AntsApplication.inited is false, the same
		// state in which openAllCameras skips doorbells.
		if (!AntsApplication.inited) {
			AntsCameraManage.closeDoorbellCamera(uid);
		}
	}

	public static void closeEarliestConnectTnpCamera(String uid) {
		AntsCameraManage.closeEarliestConnectTnpCamera(uid);
	}

	public static AntsCamera getCamera(final P2PDevice device) {
		final Context context = AntsApplication.getInstance3().getApplicationContext();
		fillP2pDeviceInfo(device);
		AntsCamera camera = AntsCameraManage.getAntsCamera(device);
		// A camera that already has a listener keeps it, so repeated calls do not stack listeners
		// or replace an existing one.
		if (camera.getAntsCameraListener() == null) {
			camera.setAntsCameraListener(new CameraListenerAdapter() {
				@Override
				public void receiveP2pTypeInfo(String p2pMode, int relayRatio) {
					recordP2pInfo(context, device.uid, p2pMode, relayRatio);
				}
			});
		}
		return camera;
	}

	/**
	 * Reads the part before the colon. A stored "RELAY:35" yields "RELAY". Without a network key,
	 * uid entry or key entry, the result is "P2P".
	 */
	private static String getP2pMode(Context context, String uid) {
		String bssid = WifiAdmin.getNetworkType(context);
		String p2pMode = "P2P";
		if (!TextUtils.isEmpty(bssid)) {
			if (p2pInfo.containsKey(uid)) {
				LinkedHashMap<String, String> item = p2pInfo.get(uid);
				if (item.containsKey(bssid)) {
					String info = item.get(bssid);
					p2pMode = info.split(":")[0];
				}
			}
		}
		return p2pMode;
	}

	/**
	 * Reads the part after the colon. A stored "RELAY:35" yields 35. Without a matching entry, the
	 * result is 0.
	 */
	private static int getRelayRatio(Context context, String uid) {
		String bssid = WifiAdmin.getNetworkType(context);
		int ratio = 0;
		if (!TextUtils.isEmpty(bssid)) {
			if (p2pInfo.containsKey(uid)) {
				LinkedHashMap<String, String> item = p2pInfo.get(uid);
				if (item.containsKey(bssid)) {
					String info = item.get(bssid);
					String ratioText = info.split(":")[1];
					ratio = Integer.parseInt(ratioText);
				}
			}
		}
		return ratio;
	}

	private static P2PDevice fillP2pDeviceInfo(P2PDevice device) {
		Context context = AntsApplication.getInstance3().getApplicationContext();
		// Only type-2 devices are filled. Other types are returned unchanged.
		if (device.type == 2) {
			device.p2pMode = getP2pMode(context, device.uid);
			device.relayRatio = getRelayRatio(context, device.uid);
			device.netType = WifiAdmin.getNetworkTypeName(context);
		}
		return device;
	}

	public static void loadP2pInfo(Context context) {
		saveLastBssid(context);

		// Runs after saveLastBssid, so the baseline is the network at load time. A null result
		// from loadObject starts an empty map.
		p2pInfo = (HashMap<String, LinkedHashMap<String, String>>) FileUtils.loadObject(context, "-p2pInfo.bat");
		if (p2pInfo == null) {
			p2pInfo = new HashMap<>();
		}
	}

	public static void checkBssidChange(Context context) {
		WifiAdmin.ConnectivityType type = WifiAdmin.getConnectivityType(context);
		if (type != WifiAdmin.ConnectivityType.NONE) {
			String bssid = WifiAdmin.getNetworkType(context);
			String lastBssid = PreferenceManager.getInstance().getString("LAST_CONNECT_BSSID", "");
			// The saved key is overwritten only after cameras are updated, so each change triggers
			// one refresh.
			if (lastBssid != null && !lastBssid.equals(bssid)) {
				updateAntsCameras(bssid);
				PreferenceManager.getInstance().putString("LAST_CONNECT_BSSID", bssid);
			}
		} else {
			AntsLog.d("AntsCameraManagerProxy", " not connect");
		}
	}

	public static void openAllCameras() {
		// When inited is true, doorbell cameras are opened too.
		if (AntsApplication.inited) {
			AntsCameraManage.openAllCamera();
		} else {
			AntsCameraManage.openAllCameraWithoutDoorbell();
		}
	}

	public static void setMaxSessions(int table) {
		AntsCameraManage.setMaxSessions(table);
	}

	private static void updateAntsCameras(String bssid) {
		AntsLog.d("AntsCameraManagerProxy", " updateAntsCameras: bssid " + bssid);
		List<DeviceInfo> cameras = DeviceManager.getDeviceManager().getAllDevices();
		for (DeviceInfo info: cameras) {
			P2PDevice device = info.toP2PDevice();
			if (device.type == 2) {
				fillP2pDeviceInfo(device);
				// Fills the device record first, then pushes it into the SDK camera for that
				// device so its stored mode and ratio match the new network.
				AntsCamera antsCamera = AntsCameraManage.getAntsCamera(device);
				antsCamera.updateP2PDeviceInfo(device);
			}
		}

	}

	public static void recordP2pInfo(Context context, String uid, String p2pMode, int relayRatio) {
		String bssid = WifiAdmin.getNetworkType(context);
		// With no network key, nothing is recorded, but the map is still logged.
		if (!TextUtils.isEmpty(bssid)) {
			if (p2pInfo.containsKey(uid)) {
				LinkedHashMap<String, String> item = p2pInfo.get(uid);
				int count = item.size();
				String[] bssidArray = new String[count];
				item.keySet().toArray(bssidArray);
				// Caps each uid at 8 network keys. LinkedHashMap keeps insertion order, and
				// re-putting an existing key does not move it, so the first-inserted key is
				// evicted. For example, a new ninth key removes the oldest and leaves 8, while
				// updating one of the 8 removes nothing.
				if (count >= 8 && !item.containsKey(bssid)) {
					//当前一个uid有网关个数不能超过8个
					item.remove(bssidArray[0]);
				}

				// The "mode:ratio" format, e.g. "RELAY:35", is what getP2pMode and getRelayRatio
				// split on ":".
				item.put(bssid, (p2pMode + ":" + relayRatio));
				p2pInfo.put(uid, item);
			} else {
				LinkedHashMap<String, String> item = new LinkedHashMap<>();
				item.put(bssid, (p2pMode + ":" + relayRatio));
				p2pInfo.put(uid, item);
			}
		}
		AntsLog.d("AntsCameraManagerProxy", "updateP2pInfo: " + p2pInfo.toString());
	}
}
