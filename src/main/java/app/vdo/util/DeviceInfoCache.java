/*
 * Keeps one process-wide copy of the Widevine device properties. The singleton is created under
 * double-checked locking, and the first successful DRM read is cached. A thrown read leaves the
 * cache empty, so the next call retries.
 */
package app.vdo.util;

import android.media.UnsupportedSchemeException;

import org.json.JSONObject;

public class DeviceInfoCache {

	private static volatile DeviceInfoCache instance;
	private JSONObject deviceInfo;

	private  DeviceInfoCache() {}

	public static DeviceInfoCache getInstance() {
		if (instance == null) {
			synchronized(DeviceInfoCache.class) {
				if (instance == null) {
					instance = new DeviceInfoCache();
				}
			}
		}
		return instance;
	}

	public JSONObject getDeviceInfo() throws UnsupportedSchemeException {
		if (deviceInfo != null) {
			return deviceInfo;
		}

		deviceInfo = VdoUtils.getDrmDeviceInfo();
		return deviceInfo;
	}

}
