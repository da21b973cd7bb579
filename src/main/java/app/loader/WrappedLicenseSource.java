/*
 * A MediaDrmCallback that hands DRM requests to a delegate or, when wrapping is on, sends key
 * requests itself. In that mode it builds a token from the request bytes and stored parameters and
 * POSTs it as JSON over HTTPS, with server certificates checked against a key store read from a
 * raw resource. It then Base64-decodes the license field of the reply. Provision requests always
 * go to the delegate. Failures become LicenseException inside MediaDrmCallbackException, with a
 * retryable flag that LoadErrorPolicy reads, and round-trip times go to an optional listener.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import app.vdo.util.VdoUtils;

import playintegrity.TokenResult;

import app.video.MediaSource;

import resources.styles.ThemeIds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

public class WrappedLicenseSource implements MediaDrmCallback {

    /**
     * When true, every key request fails with a wrapped KeysExpiredException before any network
     * call; provision requests are unaffected.
     */
    private final boolean drmUnsupported;
    private final MediaDrmCallback delegate;
    private final String licenseUrl;
    
    /**
     * Chooses between handing key requests to delegate and posting them to licenseUrl.
     */
    private final boolean wrapRequests;
    private final MediaSource wrapParams;
    private final TokenResult wrapConfig;
    /**
     * Null unless the session-token constructor is used; passed into the wrapped request token.
     */
    private String sessionToken = null;
    private final Context context;
    private final ResponseTimeListener timingListener;

    public WrappedLicenseSource(
            Context context,
            boolean drmUnsupported,
            boolean wrapRequests,
            MediaSource wrapParams,
            TokenResult wrapConfig,
            String licenseUrl,
            MediaDrmCallback delegate,
            ResponseTimeListener responseListener) {
        // Wrapping needs request parameters and a non-empty license URL, so the check fails at
        // construction instead of at the first key request.
        if (wrapRequests && (wrapParams == null || VdoUtils.isEmpty2(licenseUrl))) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        
        this.context = context;
        this.drmUnsupported = drmUnsupported;
        this.licenseUrl = licenseUrl;

        this.wrapRequests = wrapRequests;
        this.wrapParams = wrapParams;
        this.wrapConfig = wrapConfig;

        this.delegate = delegate;
        this.timingListener = responseListener;
    }

    /**
     * Same checks as the other constructor, plus a session token that buildLicenseRequest
     * receives.
     */
    public WrappedLicenseSource(
            Context context,
            boolean drmUnsupported,
            boolean wrapRequests,
            MediaSource wrapParams,
            TokenResult wrapConfig,
            String licenseUrl,
            MediaDrmCallback delegate,
            ResponseTimeListener responseListener,
            String sessionToken) {
        if (wrapRequests && (wrapParams == null || VdoUtils.isEmpty2(licenseUrl))) {
            throw new IllegalArgumentException("invalid wrapped params");
        }

        this.context = context;
        this.drmUnsupported = drmUnsupported;
        this.licenseUrl = licenseUrl;

        this.wrapRequests = wrapRequests;
        this.wrapParams = wrapParams;
        this.wrapConfig = wrapConfig;

        this.delegate = delegate;
        this.timingListener = responseListener;
        this.sessionToken = sessionToken;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation wraps any exception thrown by the delegate in a {@link MediaDrmCallbackException}.
     */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // A delegate MediaDrmCallbackException keeps its data spec, redirect URI, headers and byte
        // count, while any other exception gets the empty placeholders from wrapError. Both carry
        // a retryable PROVISION LicenseException.
        try {
            return delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException e) {
            LicenseException lEx = new LicenseException(ErrorType.PROVISION, e);
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders, e.bytesLoaded, lEx);
        } catch (Exception e) {
            LicenseException lEx = new LicenseException(ErrorType.PROVISION, e);
            throw wrapError(lEx);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>No POST is done if DRM is marked unsupported.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        if (drmUnsupported) throw wrapError(new KeysExpiredException());
        try {
            // Unwrapped requests still run inside the try: a MediaDrmCallbackException from the
            // delegate is an IOException, so it is rewrapped below as a retryable KEY
            // LicenseException.
            if (!wrapRequests) return delegate.executeKeyRequest(uuid, request);
            JSONObject dataObj = new JSONObject();
            // The token is built from the raw key request bytes, the stored parameters and the
            // session token, then sent as the token field of a JSON object.
            String value = VdoUtils.buildLicenseRequest(context, "wv", wrapParams, sessionToken, wrapConfig, request.getData());
            dataObj.put("token", value);
            
            // Timing covers only the POST and the reading of its reply, not building the token.
            long roundTripStart = System.currentTimeMillis();
            
            String response = postLicenseRequest(dataObj.toString());
            
            long roundTripEnd = System.currentTimeMillis();
            if (timingListener != null) timingListener.onLicenseResponse(response, roundTripEnd - roundTripStart);
    
            JSONObject obj = new JSONObject(response);
            // A reply that is not JSON or lacks license throws JSONException and becomes a
            // retryable KEY error.
            return Base64.decode(obj.getString("license"), Base64.NO_WRAP);
            
        } catch (LicenseException e) {
            // LicenseException is caught before the IOException branch, which would also match it,
            // so the server's code and retryable flag survive.
            throw wrapError(e);
        } catch (IOException | JSONException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Handshake failures are marked not retryable; every other failure here takes code -1,
            // which makes it retryable.
            LicenseException lEx = e instanceof SSLHandshakeException ? new LicenseException(ErrorType.KEY, e, false) : new LicenseException(ErrorType.KEY, e);
            throw wrapError(lEx);
        }

    }

    /**
     * Returns the body only for status 200; any other status throws a KEY LicenseException, and
     * only a 403 body is read as JSON for code and message. For example, a 403 with code 7 gives a
     * non-retryable error. A 403 with an unparsable body keeps code -1, stays retryable and has
     * the parse failure as cause, and a 500 likewise keeps code -1 and stays retryable.
     */
    protected String postLicenseRequest(String postData)
            throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        int[] endpoints = {ThemeIds.dialogTheme};

        char[] keyStorePass = "KEYSTORE_PASSWORD".toCharArray();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(context.getResources().openRawResource(endpoints[0]), keyStorePass);
        
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is presented; only the server
        // certificate is checked against the loaded store.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        HttpsURLConnection connection = (HttpsURLConnection) new URL(licenseUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("vdo-sdk", "Aegis/1.26.3");
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        osw.write(postData);
        osw.flush();
        osw.close();
        connection.connect();

        int responseCode = connection.getResponseCode();
        String responseData = readResponse(connection);
        
        // Only exactly 200 succeeds; another 2xx such as 204 falls through and throws with code
        // -1.
        if (responseCode == 200) return responseData;
        
        int serverErrorCode = -1;
        String serverErrorMessage = null;
        Exception serverErrorResponseExc = null;
        if (responseCode == 403) {
            try {
                JSONObject message = new JSONObject(responseData);

                int code = -1;
                String errorMessage = null;
                if (message.has("code")) {
                    code = message.getInt("code");
                }
                if (message.has("message")) {
                    errorMessage = message.getString("message");
                }
                // A body missing code or message leaves that value at -1 or null, and a code of 0
                // or below still counts as retryable.
                serverErrorCode = code;
                serverErrorMessage = errorMessage;
            } catch (JSONException | NullPointerException e) {
                serverErrorResponseExc = e;
            }
        }
        // throw with metadata parsed from response
        throw new LicenseException(
                ErrorType.KEY,
                serverErrorCode,
                serverErrorMessage,
                responseCode,
                serverErrorResponseExc
        );
    }

    /**
     * A 2xx status reads the normal stream and any other status the error stream; lines are joined
     * without separators.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder output = new StringBuilder();
        InputStream inputStream;
        int responseCode = connection.getResponseCode();
        if (String.valueOf(responseCode).startsWith("2")) {
              inputStream = new BufferedInputStream(connection.getInputStream());
        } else {
              inputStream = new BufferedInputStream(connection.getErrorStream());
        }

        BufferedReader in = new BufferedReader( new InputStreamReader(inputStream));
        String inputLine;
        while ((inputLine = in.readLine()) != null)
            output.append(inputLine);
        inputStream.close();
        return output.toString();
    }

    /**
     * Uses placeholder request details with an empty URI, no headers and zero bytes, because these
     * failures are not tied to one loaded data spec.
     */
    private static MediaDrmCallbackException wrapError(Throwable cause) {
        return new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, new HashMap<>(), 0L, cause);
    }

    /** An error type for {@link LicenseException}. */
    enum ErrorType {PROVISION, KEY}

    /** An exception thrown by {@link WrappedLicenseSource} when a media key/provision request fails. */
    public static class LicenseException extends IOException {
        public final ErrorType errorType;
        public final int code;
        public final String message;
        public final boolean retryable;
        public final int responseCode;

        LicenseException(ErrorType errorType, int code, String message, int nwResponseCode, Throwable cause) {
            super(cause);
            this.errorType = errorType;
            this.code = code;
            this.message = message;
            this.responseCode = nwResponseCode;
            // Retryable only without a positive server code: code -1 from a network failure
            // retries, while code 7 from a 403 body does not.
            this.retryable = code <= 0;
        }

        LicenseException(ErrorType errorType, int code, String message, int responseCode, Throwable cause, Boolean retryable) {
            super(cause);
            this.errorType = errorType;
            this.code = code;
            this.message = message;
            this.responseCode = responseCode;
            this.retryable = retryable;
        }

        LicenseException(ErrorType errorType, Throwable cause) {
            this(errorType, -1, null, -1, cause);
        }

        LicenseException(ErrorType errorType, Throwable cause, boolean retryable) {
            this(errorType, -1, null, -1, cause, retryable);
        }
    }

    public interface ResponseTimeListener {
        void onLicenseResponse(String data, long roundTripTime);
    }

    /** A {@link DefaultLoadErrorHandlingPolicy} that does not retry license errors marked as non-retryable. */
    public static final class LoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
        /**
         * Checks only the exception itself, not its causes, so a LicenseException nested inside
         * another exception gets the default retry delay.
         */
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            IOException exception = loadErrorInfo.exception;
            if (exception instanceof LicenseException) {
                LicenseException licenseException = ((LicenseException) exception);
                // This value equals C.TIME_UNSET, which tells the loader the error is fatal and
                // must not be retried.
                if (!licenseException.retryable) return -9223372036854775807L;
            }
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }
}
