/*
 * Obtains offline DRM licenses for a DownloadRequest and turns every failure into a DlException.
 * fetchToken optionally gets an integrity token through BlockingLicenseRequest. downloadLicense
 * passes that token to fetchLicense, which loads the DASH manifest, reads the DRM init data of its
 * first period and has a LicenseSession fetch the key set id. downloadLicense maps the resulting
 * errors to codes, using findServerError to reach a server-reported LicenseException.
 */
package app.database;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import app.loader.WrappedLicenseSource;

import app.vdo.util.VdoUtils;

import playintegrity.RevocationKeyStore;
import playintegrity.TokenResult;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseFetcher {
    public static LicenseResult fetchLicense(
            Context context,
            DownloadRequest dlRequest,
            @Nullable TokenResult pit)
            throws JSONException, IOException, UnsupportedDrmException, InterruptedException {
        final String tag = "OffLicDlStep";
        VdoUtils.logInfo(tag, "get lic");

        // One data source factory with the tagged user agent serves the manifest, the format and
        // the license session.
        HttpDataSource.Factory dsFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(VdoUtils.buildUserAgent(context, tag));
        DashManifest manifest =
                DashUtil.loadManifest(dsFactory.createDataSource(), Uri.parse(dlRequest.manifestUrl));
        // Only period 0 is inspected; its format supplies the DRM init data that the key set
        // request needs.
        Format videoFormat =
                DashUtil.loadFormatWithDrmInitData(dsFactory.createDataSource(), manifest.getPeriod(0));

        // Trial mode is possible only when metadata exists and VdoUtils.isEnforceAL3 accepts it.
        boolean onTrialMode = (dlRequest.meta != null) && VdoUtils.isEnforceAL3(dlRequest.meta);
        LicenseSession session = new LicenseSession(
                context, dsFactory, dlRequest.licenseUrl, dlRequest.licenseTokenParams, pit, onTrialMode);

        try {
            byte[] ksid = session.fetchKeySetId(videoFormat);
            // A null key set id becomes an IllegalStateException, which downloadLicense reports as
            // code 1060.
            if (null == ksid) {
                throw new IllegalStateException("null ks");
            }

            VdoUtils.logInfo(tag, "ksid " + ksid.length + " bytes");
            String sLevel = session.getSecurityLevel();
            VdoUtils.logInfo(tag, "sl " + sLevel);
            String aCodec = session.getAudioCodec();
            VdoUtils.logInfo(tag, "ac " + aCodec);

            // The durations are only logged; the result holds the key set id, audio codec and
            // security level.
            Pair<Long, Long> durTuple = session.getLicenseDurations(ksid);
            VdoUtils.logInfo(tag, "duration license " + durTuple.first
                + ", playback " + durTuple.second);

            return new LicenseResult(ksid, aCodec, sLevel);
        } finally {
            // Released on every path, so a failed request does not leave the DRM session open.
            session.release();
        }
    }

    /**
     * Walks the causes of error, starting below it, and returns the first LicenseException, or
     * null when the chain ends without one.
     */
    public static WrappedLicenseSource.LicenseException findServerError(DrmSession.DrmSessionException error) {
        Throwable th = error;
        do {
            th = th.getCause();
            if (th == null) return null;
        } while (!(th instanceof WrappedLicenseSource.LicenseException));
        return (WrappedLicenseSource.LicenseException) th;
    }

    public static TokenResult fetchToken(Context context, DownloadRequest request)
            throws DlException {
        String lpJwt = null;
        // Malformed token parameters fail with code 1050; missing parameters or a missing "token"
        // field leave the JWT null.
        if (request.licenseTokenParams != null) {
            try {
                JSONObject lpJson = new JSONObject(request.licenseTokenParams);
                if (lpJson.has("token")) {
                    lpJwt = lpJson.getString("token");
                }
            } catch (JSONException e) {
                throw new DlException(1050, -1,
                        e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }

        // Without a cloud id no token is requested and null is returned, which downloadLicense
        // accepts as a missing token.
        if (request.certificateUrl != null
                && !request.certificateUrl.isEmpty()) {
            BlockingLicenseRequest blockingLicenseRequest =
                    new BlockingLicenseRequest(context,
                            lpJwt,
                            request.certificateUrl);

            try {
                // Blocks the calling thread until the integrity session reports; a reported
                // failure becomes code 1051 with its message.
                return blockingLicenseRequest.awaitResult();
            } catch (BlockingLicenseRequest.RequestException e) {
                throw new DlException(1051,
                        -1,
                        e.failure.message,
                        e);
            }
        }
        return null;
    }

    public static LicenseResult downloadLicense(
            Context context,
            DownloadRequest request,
            @Nullable TokenResult token) throws DlException {
        try {
            return fetchLicense(context, request, token);
        } catch (DrmSession.DrmSessionException e) {
            int code;
            int subCode = -1;
            String desc = e.getClass().getSimpleName() + ": " + e.getMessage();
            // A server error found in the cause chain takes priority over the DRM exception for
            // the code, the sub-code and the wrapped cause.
            WrappedLicenseSource.LicenseException lr = findServerError(e);
            if (lr != null) {
                int vdoCode = lr.code;

                // Within 2029 to 2039 only 2036 and 2039 clear the stored key; e.g. 2030 keeps it
                // and is reported unchanged.
                if (vdoCode >= 2029
                        && vdoCode <= 2039) {
                    // Clear the stored key on these server codes
                    if (vdoCode == 2036
                            || vdoCode == 2039) {
                        RevocationKeyStore.getInstance().clearKey();
                    }
                }

                // If we have SSLHandshake Exception then use a specific error code.
                if (lr.getCause() instanceof SSLHandshakeException) {
                    // An SSL handshake cause overrides the server code, although a 2036 or 2039
                    // key clear has already happened above.
                    code = 1052;
                    subCode = lr.responseCode;
                    desc = "Unable to establish a secure connection";
                } else {
                    code = lr.code;
                    subCode = lr.responseCode;
                    desc = lr.message != null ? lr.message : lr.getClass().getSimpleName();
                }
            } else {
                // Without a server error, an HTTP data source failure maps to 1050; an invalid
                // response such as 403 also sets subCode 403 and desc "License denied: 403". Any
                // other cause maps to 1060 with the exception's own text.
                if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                    code = 1050;

                    if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                        subCode = ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode;
                        desc = "License denied: " + subCode;
                    }
                } else {
                    code = 1060;
                }
            }
            throw new DlException(code, subCode, desc, lr != null ? lr : e);
        } catch (UnsupportedDrmException | IllegalStateException e) {
            String desc = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new DlException(1060, -1, desc, e);
        } catch (IOException | JSONException e) {
            throw new DlException(1050,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up the stack can still see the
            // interruption after it is wrapped.
            Thread.currentThread().interrupt();
            throw new DlException(1050,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }
    }
}
