/*
 * Static helpers for the player: Widevine capability checks, license request assembly, caption and
 * subtitle selection, overlay parsing, and packing of track indices into one int. A license
 * request combines the playback token, the video id (Base64 JSON paired with encodeVideoId and
 * extractVideoId), app and device details, and an optional integrity token, all returned as Base64
 * JSON. Track indices are packed by packIndices and read back by the get*Index methods, which must
 * share the same bit layout. Apart from the constant hex table, the class keeps no state of its
 * own; the cronet flag goes through PreferenceStore.
 */
package app.vdo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.media3.common.MediaLibraryInfo;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.NetworkTypeObserver;

import playintegrity.TokenResult;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player2.Caption;
import app.player2.MediaTrack2;

import app.video.MediaSource;

public class VdoUtils {

	/**
	 * Lowercase digit table indexed by a 4-bit value, used by toHex.
	 */
	private static final char[] hexDigits =  "0123456789abcdef".toCharArray();

	/**
	 * Opens a new DRM session on every call; DeviceInfoCache keeps the first result so later
	 * callers skip the query.
	 */
	public static JSONObject getDrmDeviceInfo() throws UnsupportedSchemeException {
		return DrmProperties.readDrmProperties();
	}

	/**
	 * Returns true only when the Widevine security level reads L1 or L3, ignoring case. Any
	 * exception, including a missing Widevine scheme, falls through to false.
	 */
	public static boolean isSecureDrmSupported() {
		try {
			MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
			try {
				String level = DrmProperties.getSecurityLevel(drm);
				if ("L1".equalsIgnoreCase(level) || "L3".equalsIgnoreCase(level)) {
					return true;
				}
			} finally {
				// Sits inside the outer try, so the session is freed both on the early true return
				// and when reading the property fails.
				drm.release();
			}
		} catch (Exception e) {
			// do nothing, return false outside all blocks
		}
		return false;
	}

	/**
	 * Decodes the Base64 input, turns the bytes into hex, then into a binary string. Only a value
	 * of exactly eight bits (128 to 255) is inspected; if its two lowest bits are 11 the result is
	 * L3, otherwise L1. Example: a single byte 0xC3 gives 11000011 with low bits 11, so L3; 0x43
	 * gives seven bits and stays L1.
	 */
	public static String resolveSecurityLevel(String combinedLevel) {
		byte[] decode = Base64.decode(combinedLevel.getBytes(), Base64.NO_WRAP);
		String decoded = toHex(decode);
		String securityLevel = "L1";
		// parseInt throws NumberFormatException when nothing decodes or the hex value exceeds
		// Integer.MAX_VALUE.
		String binary = Integer.toBinaryString(Integer.parseInt(decoded, 16));
		if (binary.length() == 8) {
			String residual = binary.substring(0, 8).substring(6);
			if (residual.equals("11")) {
				securityLevel = "L3";
			}
		}
		return securityLevel;
	}

	/**
	 * Returns dash.enforceAL3 from the JSON. Malformed JSON, a missing dash object or key, or a
	 * value that cannot be read as a boolean all yield false.
	 */
	public static boolean isEnforceAL3(String enforceAL3Options) {
		try {
			JSONObject bitmaskObject = new JSONObject(enforceAL3Options);
			JSONObject dashObject = bitmaskObject.getJSONObject("dash");
			return dashObject.getBoolean("enforceAL3");
		} catch (JSONException e) {
			return false;
		}
	}


	/**
	 * Returns the 16-byte MD5 digest; DrmProperties hex-encodes it with toHex.
	 */
	public static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(bytes);
		return digest.digest();
	}

	/**
	 * Requires both arguments and a URL ending in the :authToken placeholder, else it throws
	 * IllegalArgumentException. String.replace then substitutes every occurrence, e.g.
	 * a/:authToken with 123 becomes a/123.
	 */
	public static String replaceAuthToken(String otpUrl, String otp) {
		if (otpUrl == null || otp == null || !otpUrl.endsWith(":authToken")) {
			throw new IllegalArgumentException();
		}
		return otpUrl.replace(":authToken", otp);
	}

	/**
	 * Maps player state codes 1 to 4 to their names for logging; any other code gives
	 * STATE_UNKNOWN.
	 */
	public static String getPlaybackStateName(int state) {
		String stateName;
		switch (state) {
			case 4:
				stateName = "STATE_ENDED"; break;
			case 1:
				stateName = "STATE_IDLE"; break;
			case 2:
				stateName = "STATE_BUFFERING"; break;
			case 3:
				stateName = "STATE_READY"; break;
			default:
				stateName = "STATE_UNKNOWN";
		}
		return stateName;
	}

	/**
	 * Check if a given Jwt Token is valid.
	 * Valid Jwt Token splits as 2 parts separated by a '.'; first part is the header and second part is the payload.
	 * @param jwtToken the token to be verified
	 * @return true if given token is Jwt
	 */
	public static boolean isJwtToken(String jwtToken) {
		if (jwtToken == null) return false;
		// split drops trailing empty strings, so a.b. still yields two parts and returns true,
		// while a.b.c yields three and returns false.
		String[] parts = jwtToken.split("\\.");
		return parts.length == 2;
	}

	/**
	 * The token decides the request shape. A two-part token is sent as jwt, with the video id
	 * decoded by extractVideoId. Any other non-null token is sent as otp, with the raw video id as
	 * playbackInfo. A null token throws IllegalArgumentException. The JSON then gets the app
	 * package, the security level, an optional href, the Base64 license challenge and, when set,
	 * an integrity token, and is returned Base64-encoded from its UTF-8 bytes.
	 */
	public static String buildLicenseRequest(Context context, String secureLevel, MediaSource mediaSource, String href, TokenResult playIntegrityData, byte[] licenseRequest) throws UnsupportedEncodingException, JSONException {
		String key;
		String value;
		JSONObject jsonObject = new JSONObject();

		if (mediaSource.token != null && isJwtToken(mediaSource.token)) {
			jsonObject.put("jwt", mediaSource.token);
			key = "videoId";
			value = extractVideoId(mediaSource.videoId);
		} else if (mediaSource.token != null) {
			jsonObject.put("otp", mediaSource.token);
			key = "playbackInfo";
			value = mediaSource.videoId;
		} else {
			throw new IllegalArgumentException();
		}

		jsonObject.put(key, value);
		if (context != null) {
			jsonObject.put("packageName", context.getApplicationContext().getPackageName());
		}
		jsonObject.put("tech", secureLevel);
		if (href != null && !href.isEmpty()) {
			jsonObject.put("href", href);
		}

		jsonObject.put("licenseRequest", Base64.encodeToString(licenseRequest, Base64.NO_WRAP));
		// The token is attached only when the project number is non-blank after trimming; getToken
		// is not called otherwise.
		if (playIntegrityData != null && playIntegrityData.projectNumber != null && !playIntegrityData.projectNumber.trim().isEmpty()) {
			jsonObject.put("integrityToken", playIntegrityData.getToken());
		}

		String jsonString = jsonObject.toString();
		return Base64.encodeToString(jsonString.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	/**
	 * Applies filter names to arr1, and an empty filter array returns arr1 itself. A * starts from
	 * all of arr1. A plain name is added only when it is present in arr1 and no * is given. A name
	 * prefixed with - removes every matching entry at the end. Example: arr1 {a, b, c} with {*,
	 * -b} gives {a, c}, and with {c, a, x} gives {c, a}, in filter order.
	 */
	public static String[] filterStrings(String[] arr1, String[] arr2) {
		if (arr2.length == 0) return arr1;

		List<String> list1 = Arrays.asList(arr1);
		List<String> filters = Arrays.asList(arr2);
		List<String> excluded = new ArrayList<>();
		List<String> included = new ArrayList<>();
		boolean useAll = filters.contains("*");

		if (useAll) {
			included.addAll(list1);
		}

		// A repeated plain name is added once per occurrence, so filters {a, a} yield a twice.
		for (String name: filters) {
			if (name.startsWith("-")) {
				excluded.add(name.substring(1));
			} else if (!useAll && list1.contains(name)) {
				included.add(name);
			}
		}

		// Exclusions apply last, so they win wherever they sit in the filter list.
		included.removeAll(excluded);
		return included.toArray(new String[0]);
	}

	/**
	 * Exact, case-sensitive match on the caption language code; an empty list returns false.
	 */
	public static boolean containsLanguage(String lang, List<Caption> subs) {
		for (Caption sub: subs) {
			if (sub.getLang().equals(lang)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers the first caption flagged default. Failing that, and only when a context is given,
	 * it picks the first caption whose language equals the system caption locale's language.
	 * Returns null if neither applies or the list is empty.
	 */
	public static Caption selectCaptionTrack(Context context, List<Caption> captions) {
		Caption selected = null;

		// find a caption that is marked as 'default'
		for (Caption caption: captions) {
			if (caption.isDefault()) {
				selected = caption;
				break;
			}
		}

		if (context == null) {
			return selected;
		}

		// find a caption that matches caption locale (language) setting in Android
		if (selected == null) {
			CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
			// getLocale returns null when no caption language is set, and then no language match
			// is tried.
			Locale capLocale = captioningManager.getLocale();
			if (capLocale != null) {
				String capLang = capLocale.getLanguage();
				for (Caption caption: captions) {
					if (caption.getLang().equals(capLang)) {
						selected = caption;
						break;
					}
				}
			}
		}

		return selected;
	}

	/**
	 * Finds the first label for text tracks. This helps to find the language of the selected
	 * subtitle track.
	 *
	 * @param groups Tracks of the selected track type
	 * @return Label of the first available format. Empty if not available.
	 */
	public static String findSubtitleLabel(Tracks groups) {
		if (groups == null) return "";

		Format match = null;

		// Stops at the first text group holding a supported track; a text group with no supported
		// track is passed over and later groups are tried.
		for (Tracks.Group group: groups.getGroups()) {
			// 3 is the text track type
			if (group.getType() == 3) {
				for (int i = 0; i < group.length; i++) {
					if (group.isTrackSupported(i)) {
						match = group.getTrackFormat(i);
						break;
					}
				}
			}
			if (match != null) {
				// The label is returned as the Format holds it, so it can be null when the track
				// has no label.
				return match.label;
			}
		}

		return "";
	}

	/**
	 * Each byte becomes two lowercase hex chars, high nibble first. The & 0xFF keeps negative
	 * bytes in 0 to 255, so byte -1 gives ff and 0x0A gives 0a.
	 */
	public static String toHex(byte[] bytesToConvert) {
		final char[] hexArray = hexDigits;
		char[] chars = new char[bytesToConvert.length * 2];
		for ( int j = 0; j < bytesToConvert.length; j++ ) {
			int v = bytesToConvert[j] & 0xFF;
			chars[j * 2] = hexArray[v >>> 4];
			chars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Builds [userAgent/]package/version (Linux; Android release; MANUFACTURER_MODEL) followed by
	 * a fixed library token. Package and version stay ? without a context, and the version stays ?
	 * if the package lookup fails.
	 */
	public static String buildUserAgent(Context context, String userAgent) {

		String packageName = "?";
		String appVersion = "?";
		if (context != null) {
			packageName = context.getPackageName();
			try {
				appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				VdoUtils.logError("VdoUtils", Log.getStackTraceString(e));
			}
		}

		String deviceName = Build.MANUFACTURER + "_" + Build.MODEL;
		String userAgentParent;

		if (userAgent != null && !userAgent.isEmpty()) {
			userAgentParent = userAgent + "/";
		} else {
			userAgentParent = "";
		}

		return userAgentParent +  packageName + "/" + appVersion + " (Linux; Android " + Build.VERSION.RELEASE + "; " + deviceName + ") RalroNia_android_aegis/1.26.3";
	}

	/**
	 * Encode the given video id in base64
	 * @param videoId video id to encode
	 * @return encoded video id
	 */
	public static String encodeVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
		if (videoId == null || videoId.isEmpty()) {
			throw new IllegalArgumentException();
		}
		// Wraps the id as a JSON object with one videoId key before encoding. Base64.DEFAULT
		// inserts line breaks in long output, which extractVideoId's DEFAULT decode accepts.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("videoId", videoId);
		String jsonString = jsonObject.toString();
		// getBytes without a charset uses the platform default encoding.
		byte[] compressBytes = jsonString.getBytes();
		byte[] encodedBytes = Base64.encode(compressBytes, Base64.DEFAULT);
		return new String(encodedBytes, "UTF-8");
	}

	/**
	 * Decode the given base64 encoded video id
	 * @param encodedVideoId video id encoded in base64
	 * @return decoded video id
	 */
	public static String extractVideoId(String encodedVideoId) throws UnsupportedEncodingException, JSONException {
		if (encodedVideoId == null || encodedVideoId.isEmpty()) {
			throw new IllegalArgumentException();
		}
		// Expects the JSON produced by encodeVideoId. getString throws JSONException when videoId
		// is absent, and malformed Base64 raises IllegalArgumentException.
		byte encodeBytes[] = Base64.decode(encodedVideoId, Base64.DEFAULT);
		String jsonString = new String(encodeBytes, "UTF-8");
		JSONObject jsonObject = new JSONObject(jsonString);
		return jsonObject.getString("videoId");
	}

	/**
	 * Only the outer array has to parse. An entry that is not an object, or lacks type or text, is
	 * logged and skipped, and entries whose type is not rtext are ignored. Absent fields default
	 * to white, alpha 1.0, size 0, interval 20000, skip 0, and empty x and y.
	 */
	public static overlay.TextOverlay[] parseTextOverlays(String jsonString) throws JSONException {
		JSONArray entries = new JSONArray(jsonString);
		List<overlay.TextOverlay> overlayList = new ArrayList<>();
		for (int i = 0; i < entries.length(); i++) {
			try {
				JSONObject entry = entries.getJSONObject(i);
				if (entry.getString("type").equals("rtext")) {
					String text = entry.getString("text");
					String colorStr = entry.has("color") ? entry.getString("color") : "#FFFFFF";
					// Rewrites 0x-prefixed colors into # form, e.g. 0xFF0000 becomes #FF0000; an
					// unparsable color keeps white.
					colorStr = colorStr.replace("0x", "#");
					int color = Color.WHITE;
					try {
						color = Color.parseColor(colorStr);
					} catch (IllegalArgumentException e) {
						logError("VdoUtils", Log.getStackTraceString(e));
					}
					double alpha = entry.has("alpha") ? entry.getDouble("alpha") : 1.0;
					int size = entry.has("size") ? entry.getInt("size") : 0;
					int interval = entry.has("interval") ? entry.getInt("interval") : 20000;
					int skip = entry.has("skip") ? entry.getInt("skip") : 0;
					String x = entry.has("x") ? entry.getString("x") : "";
					String y = entry.has("y") ? entry.getString("y") : "";
					logInfo("VdoUtils", String.format(Locale.US, "wm: %s, %d, %f, %d, %d, %d", text, color, alpha, size, interval, skip));
					overlayList.add(new overlay.TextOverlay(text, color, alpha, size, interval, skip, x, y));
				}

			} catch (JSONException e) {
				logError("VdoUtils", Log.getStackTraceString(e));
			}
		}
		// Both branches return an array; with no overlays the result is empty, not null.
		if (overlayList.size() > 0) {
			return overlayList.toArray(new overlay.TextOverlay[0]);
		}
		return new overlay.TextOverlay[0];
	}

	/**
	 * isAuto wins first, then a null format gives an empty label. With a single known bitrate the
	 * label is Auto; otherwise the format's bitrate is compared with the set's min and max.
	 * Example: set {500, 1000, 2000} with bitrate 1000 gives Middle, and so does a bitrate outside
	 * the set that matches neither.
	 */
	public static String getQualityLabel(boolean isAuto, Set<Integer> bitrates, Format format) {
		if (isAuto) return "Auto";
		if (format == null) return "";
		int bitrate = format.bitrate;
		if (bitrates.size() == 1) {
			return "Auto";
		} else if (Collections.min(bitrates) == bitrate) {
			return "Lowest";
		} else if (Collections.max(bitrates) == bitrate) {
			return "Highest";
		} else {
			return "Middle";
		}
	}

	/**
	 * Reads the flag written by setCronetSupport under the same key, passing false as the default.
	 */
	public static boolean isCronetSupported(Context context) {
		return PreferenceStore.getInstance(context).getBoolean("cronetSupport", false);
	}

	public static void setCronetSupport(Context context, boolean support) {
		PreferenceStore.getInstance(context).putBoolean("cronetSupport", support);
	}

	/**
	 * Looks up the BuildConfig class by reflection, under the runtime package name. A missing
	 * class or field, any other failure, or a null context returns false.
	 */
	public static boolean isDebugBuild(Context context) {
		if (context == null) return false;
		try {
			Class<?> buildType = Class.forName(context.getPackageName() + ".BuildConfig");
			Field DEBUG = buildType.getField("DEBUG");
			return DEBUG.getBoolean(null);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The three log helpers have empty bodies, so messages passed to them, including those from
	 * this class, are not written out.
	 */
	public static void logInfo(String tag, String message) {
	}

	public static void logError(String tag, String message) {
	}

	public static void logDebug(String tag, String message) {
	}

	public static boolean objectsEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * True for null or zero length; whitespace counts as content.
	 */
	public static boolean isEmpty2(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Returns the sentinel NULLSTRING or INVALIDINDEX instead of throwing. Otherwise it returns at
	 * most index chars, e.g. abcdef with 3 gives abc and with 10 the whole string.
	 */
	public static String truncate(String str, int index) {
		if (str == null) return "NULLSTRING";
		if (index <= 0) return "INVALIDINDEX";
		return str.substring(0, Math.min(str.length(), index));
	}

	// reads the version reflectively so the library actually present at runtime is checked
	@SuppressWarnings("UnstableApiUsage")
	public static void checkMedia3Version() {
		String version = "none";
		try {
			String tag = MediaLibraryInfo.TAG;
			version = (String) MediaLibraryInfo.class.getField("VERSION").get(null);
		} catch(NoSuchFieldException | IllegalAccessException e) {
			Log.e("CalvaRix", e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		String expected = "1.8.0"; // expected media3 version for android
		// Only major and minor are compared, so any patch of the expected line passes; a mismatch
		// aborts with RuntimeException.
		if (!versionMatches(expected, version)) {
			throw new RuntimeException("Unexpected Media3 version. Expected " + expected + ", but found " + version);
		}
	}

	/**
	 * Master and minor versions of the media3 library should match with the normally included version of
	 * the library. Syntax of these version numbers: number.minor.patch
	 */
	private static boolean versionMatches(String expected, String actual) {
		// Both strings need at least two dots, as in number.minor.patch; with fewer, indexOf
		// returns -1 and substring or parseInt throws. Example: 1.8.0 against 1.8.4 matches,
		// against 1.9.0 does not.
		if (expected == null) return false;
		if (actual == null) return false;
		int masterExpectedTo = expected.indexOf(".");
		int minorExpectedTo = expected.indexOf(".", masterExpectedTo + 1);
		int expectedMaster = Integer.parseInt(expected.substring(0, masterExpectedTo));
		int expectedMinor = Integer.parseInt(expected.substring(masterExpectedTo + 1, minorExpectedTo));

		int masterActualTo = actual.indexOf(".");
		int minorActualTo = actual.indexOf(".", masterActualTo + 1);
		int actualMaster = Integer.parseInt(actual.substring(0, masterActualTo));
		int actualMinor = Integer.parseInt(actual.substring(masterActualTo + 1, minorActualTo));

		return expectedMinor == actualMinor && expectedMaster == actualMaster;
	}

	/**
	 * Passes codes 1, 2 and 3 through unchanged and maps every other code to -1.
	 */
	public static int normalizeCode(int code) {
		switch (code) {
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			default: return -1;
		}
	}

	/**
	 * Packs three indices into one int: group in bits 13 to 15, track in bits 5 to 12, sample in
	 * bits 0 to 4. Example: (2, 10, 3) gives 16384 + 320 + 3 = 16707. Only upper limits are
	 * checked, so inputs must be non-negative, as a negative value's sign bits would spill into
	 * the other fields.
	 */
	public static int toBitmaskedIndices(int groupIndex, int trackIndex, int sampleIndex) {
		// check the bit limits and throw exception
		if (groupIndex > 7 || trackIndex > 255 || sampleIndex > 31) {
			throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + trackIndex + ", " + sampleIndex + "]");
		}
		return groupIndex << 13 | trackIndex << 5 | sampleIndex;
	}

	/**
	 * Same layout and limits as toBitmaskedIndices; the getters below reverse it, e.g. 16707
	 * unpacks to group 2, track 10, sample 3.
	 */
	public static int packIndices(int groupIndex, int trackIndex, int sampleIndex) {
		// check the bit limits and throw exception
		if (groupIndex > 7 || trackIndex > 255 || sampleIndex > 31) {
			throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + trackIndex + ", " + sampleIndex + "]");
		}
		return groupIndex << 13 | trackIndex << 5 | sampleIndex;
	}

	/**
	 * The renderer, group and track indices fill the group, track and sample slots of packIndices,
	 * so they must stay within 7, 255 and 31 or IllegalArgumentException is thrown. groupIndex and
	 * trackIndex are also handed to MediaTrack2 unpacked.
	 */
	public static MediaTrack2 buildTrackInfo(int rendererIndex, int groupIndex, int trackIndex, int type, Format format) {
		int index = packIndices(rendererIndex, groupIndex, trackIndex);
		int normalCode = normalizeCode(type);
		return new MediaTrack2(index, normalCode, format.width, format.height, format.bitrate, format.label,
				format.language, format.codecs, format.channelCount, groupIndex, trackIndex);
	}

	/**
	 * Shifts the top field down and masks three bits; for ids from buildTrackInfo this is the
	 * renderer index.
	 */
	public static int getGroupIndex(int bitmaskedIndices) {
		return (bitmaskedIndices >> 13) & 7;
	}

	@SuppressWarnings("unused")
	public static int getTrackIndex(int bitmaskedIndices) {
		// Middle eight bits; for ids from buildTrackInfo this is the group index.
		return (bitmaskedIndices >> 5) & 255;
	}

	@SuppressWarnings("unused")
	public static int getSampleIndex(int bitmaskedIndices) {
		// Low five bits; for ids from buildTrackInfo this is the track index.
		return bitmaskedIndices & 31;
	}

	public static String getNetworkType(Context context) {
		NetworkTypeObserver monitor = NetworkTypeObserver.getInstance(context);
		int networkType = monitor.getNetworkType();
		String name;
		// network type codes as reported by NetworkTypeObserver (C.NETWORK_TYPE_*)
		switch (networkType) {
			case 3:
				name = "2g";
				break;
			case 4:
				name = "3g";
				break;
			case 5:
				name = "4g";
				break;
			case 9:
			case 10:
				name = "5g";
				break;
			case 6:
				name = "cellular";
				break;
			case 2:
				name = "wifi";
				break;
			case 7:
			case 8:
				name = "other";
				break;
			case 1:
				name = "offline";
				break;
			default:
				name = "unknown";
		}
		return name;
	}

	public static class ViewIdGenerator {
		public static int generateId() {
			// View.generateViewId returns an id unique within the process that does not clash with
			// ids assigned at build time.
			return View.generateViewId();
		}
	}

}
