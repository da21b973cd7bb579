/*
 * Fetches and inspects one offline Widevine licence. The constructor reads the token and playback
 * info from licenseTokenParams, builds a WrappedLicenseSource that posts the key request through
 * an HttpMediaDrmCallback, and gives an OfflineLicenseHelper a CDM that this class owns.
 * fetchKeySetId blocks while the licence is downloaded. As the response passes through, the
 * source's callback stores its annotation code, which getAudioCodec returns afterwards. release
 * frees the helper before the CDM.
 */
package app.database;

import android.content.Context;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import app.loader.WrappedLicenseSource;
import app.video.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

import playintegrity.TokenResult;

/**
 * One offline Widevine licence request: the key request goes through WrappedLicenseSource (a
 * wrapped POST carrying the token and playbackInfo of licenseTokenParams), on a CDM forced to L3
 * when enforceL3 is set.
 */
final class LicenseSession {
    private final FrameworkMediaDrm mediaDrm;
    private final OfflineLicenseHelper helper;
    /**
     * Null until a licence response has been received, and stays null if the response is not JSON
     * or lacks the field.
     */
    private String annotationCode;

    LicenseSession(Context context, HttpDataSource.Factory dsFactory, String licenseUrl,
                   String licenseTokenParams, TokenResult pit, boolean enforceL3)
            throws UnsupportedDrmException, JSONException {
        // getString throws JSONException if token or playbackInfo is missing, so the constructor
        // fails before any CDM is created.
        JSONObject params = new JSONObject(licenseTokenParams);
        MediaSource source = MediaSource.createUnchecked(params.getString("token"), params.getString("playbackInfo"));
        WrappedLicenseSource licenseSource = new WrappedLicenseSource(context, false, true, source, pit,
                licenseUrl, new HttpMediaDrmCallback(licenseUrl, true, dsFactory),
                (data, roundTripTime) -> annotationCode = annotationCodeOf(data));
        mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
        if (enforceL3) {
            // Set right after the CDM is created and before the helper opens any session on it.
            mediaDrm.setPropertyString("securityLevel", "L3");
        }
        // AppManagedProvider makes the helper use this exact mediaDrm instance, so
        // getSecurityLevel reads the property of the CDM the licence was fetched with.
        helper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, new ExoMediaDrm.AppManagedProvider(mediaDrm))
                .setLoadErrorHandlingPolicy(new WrappedLicenseSource.LoadErrorPolicy())
                .build(licenseSource), new DrmSessionEventListener.EventDispatcher());
    }

    private static String annotationCodeOf(String licenseResponse) {
        try {
            // optString with a null default returns null when annotationCode is absent; text that
            // is not JSON also yields null, through the catch.
            return new JSONObject(licenseResponse).optString("annotationCode", null);
        } catch (JSONException e) {
            return null;
        }
    }

    byte[] fetchKeySetId(Format format) throws DrmSession.DrmSessionException {
        return helper.downloadLicense(format);
    }

    String getSecurityLevel() {
        return mediaDrm.getPropertyString("securityLevel");
    }

    /** The annotation code of the licence response, or null. */
    String getAudioCodec() {
        return annotationCode;
    }

    /**
     * The pair holds the remaining licence duration and the remaining playback duration in
     * seconds, for a key set id that fetchKeySetId returned.
     */
    Pair<Long, Long> getLicenseDurations(byte[] keySetId) throws DrmSession.DrmSessionException {
        return helper.getLicenseDurationRemainingSec(keySetId);
    }

    void release() {
        // The helper is released first, while the CDM its sessions use is still open.
        helper.release();
        mediaDrm.release();
    }
}
