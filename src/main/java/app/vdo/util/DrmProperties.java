/*
 * Reads Widevine properties into a JSON object. A fresh MediaDrm is opened, and each listed string
 * property is copied under its own name. The device unique id is stored only as an MD5 hex digest.
 * A property the platform rejects is logged and left out, and the rest of the read carries on.
 */
package app.vdo.util;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import androidx.media3.common.C;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class DrmProperties {

	public static JSONObject readDrmProperties() throws UnsupportedSchemeException {
		// The constructor throws UnsupportedSchemeException when Widevine is absent, before any
		// session exists that would need releasing.
		MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
		String[] stringProperties = new String[] {
				"description",
				"vendor",
				"version",
				"algorithms",
				"systemId",
				"securityLevel",
				"appId",
				"maxHdcpLevel",
				"hdcpLevel",
				"maxNumberOfSessions",
				"numberOfOpenSessions",
				"oemCryptoApiVersion"
		};
		JSONObject deviceInfo = new JSONObject();

		try {
			for (String property: stringProperties) {
				try {
					deviceInfo.put(property, drm.getPropertyString(property));
				} catch (JSONException | IllegalArgumentException | IllegalStateException e) {
					VdoUtils.logError("WSU", Log.getStackTraceString(e));
				}
			}

			try {
				byte[] deviceUniqueId = drm.getPropertyByteArray("deviceUniqueId");
				byte[] md5 = VdoUtils.md5(deviceUniqueId);
				String md5String = VdoUtils.toHex(md5);
				deviceInfo.put("deviceUniqueId", md5String);
			} catch (JSONException | IllegalArgumentException | IllegalStateException | NoSuchAlgorithmException e) {
				VdoUtils.logError("WSU", Log.getStackTraceString(e));
			}

		} finally {
			// Runs even when an unchecked error escapes the loop or the hashing step, so this
			// method does not leave the DRM session open.
			drm.release();
		}

		return deviceInfo;
	}

	/**
	 * Does not release the MediaDrm; the caller that created it owns it and must release it.
	 */
	public static String getSecurityLevel(MediaDrm mediaDrm) {
		return mediaDrm.getPropertyString("securityLevel");
	}
}
