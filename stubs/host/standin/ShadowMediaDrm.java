package standin;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Widevine CDM, which Robolectric's host does not have: a MediaDrm for
 * the Widevine scheme reports the properties of a software-secure (L3) device; any other scheme
 * is unsupported. Registered for every Robolectric run in robolectric.properties.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    @RealObject
    private MediaDrm realDrm;

    static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private static final Map<String, String> PROPERTIES = new HashMap<>();

    static {
        PROPERTIES.put("description", "Widevine CDM (stand-in)");
        PROPERTIES.put("vendor", "Google");
        PROPERTIES.put("version", "16.1.0");
        PROPERTIES.put("algorithms", "AES/CBC/NoPadding,HmacSHA256");
        PROPERTIES.put("systemId", "4464");
        PROPERTIES.put("securityLevel", "L3");
        PROPERTIES.put("appId", "");
        PROPERTIES.put("maxHdcpLevel", "Disconnected");
        PROPERTIES.put("hdcpLevel", "Disconnected");
        PROPERTIES.put("maxNumberOfSessions", "16");
        PROPERTIES.put("numberOfOpenSessions", "0");
        PROPERTIES.put("oemCryptoApiVersion", "16");
    }

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        if (!WIDEVINE.equals(uuid)) {
            throw new UnsupportedSchemeException("scheme not supported: " + uuid);
        }
    }

    @Implementation
    protected String getPropertyString(String propertyName) {
        String value = PROPERTIES.get(propertyName);
        if (value == null) {
            throw new IllegalArgumentException("unknown property " + propertyName);
        }
        return value;
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        if (!"deviceUniqueId".equals(propertyName)) {
            throw new IllegalArgumentException("unknown property " + propertyName);
        }
        return "stand-in-device".getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void setOnEventListener(MediaDrm.OnEventListener listener) {
    }

    @Implementation
    protected byte[] openSession() {
        // Every call returns the same id, where a real CDM gives each open session its own.
        return "stand-in-session".getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
    }

    /** The session's playback component, which the player tags with its log session id. */
    @Implementation
    protected MediaDrm.PlaybackComponent getPlaybackComponent(byte[] sessionId) {
        return realDrm.new PlaybackComponent(sessionId);
    }

    /** A key request the licence server is sent: the init data as it came, no default URL. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        // keyType and the optional parameters are ignored. A real CDM builds its own request
        // rather than passing the init data through.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    /**
     * Restores a stored offline licence. The licence stand-in refuses every request, so no key set
     * is ever stored here: this fails the way a CDM that does not hold the key set does.
     */
    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new MediaDrm.MediaDrmStateException(-2002, "Failed to restore keys: no stored licence");
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void release() {
    }
}
