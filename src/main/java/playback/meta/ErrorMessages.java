/*
 * Translates numeric player error codes into short English messages for display or logging. A
 * static SparseArray is filled once, during class initialization, with each known code and its
 * text, and getErrorMessage is the only reader. A lookup first applies a range rule for the 2000
 * block, then reads the table, and falls back to a generic message for any code the table lacks,
 * so the method never returns null.
 */
package playback.meta;

import android.util.SparseArray;

/**
 * All members are static, so no instance state exists and every caller reads the same table.
 */
public final class ErrorMessages {

    /**
     * Keyed by primitive int, so lookups avoid boxing and use a binary search over the sorted
     * keys. It is written only inside the static block below, which the JVM completes before
     * getErrorMessage can run on any thread, and nothing changes it afterwards.
     */
    private static final SparseArray<String> messages = new SparseArray<>();

    static {

        // Code 0 means no error and is the only entry outside the four-digit ranges.
        messages.put(0, "success");

        /* player start ups */
        messages.put(1201, "internal system error");
        messages.put(1202, "adb debugging enabled");
        messages.put(1203, "media3 not found or version mismatch");
        messages.put(1220, "no supported media delivery format available");
        messages.put(1221, "sdk version incompatible, upgrade required");
        // 1220 and 1222 carry identical text, so a caller that must tell them apart has to keep
        // the code, not the message. A second put with an existing key would replace the earlier
        // text.
        messages.put(1222, "no supported media delivery format available");

        // drm errors
        messages.put(1250, "unknown drm error");
        messages.put(1251, "secure playback not supported");
        messages.put(1252, "security level insufficient");
        messages.put(1253, "device not provisioned");
        messages.put(1260, "provision request denied");
        // 1265 names the same unprovisioned device condition as 1253, but tied to the key request
        // step.
        messages.put(1265, "error generating key request, device not provisioned");

        // play integrity verification
        messages.put(1270, "play integrity verification failed");
        messages.put(1271, "play integrity verification failed, play services not available");
        // play integrity api error codes
        messages.put(1301, "play integrity no error");
        messages.put(1302, "play integrity api not available");
        messages.put(1303, "play integrity play store not found");
        messages.put(1304, "play integrity network error");
        messages.put(1305, "play integrity play store account not found");
        messages.put(1306, "play integrity app not installed");
        messages.put(1307, "play integrity play services not found");
        messages.put(1308, "play integrity app uid mismatch");
        messages.put(1309, "play integrity too many requests");
        messages.put(1310, "play integrity cannot bind to service");
        messages.put(1311, "play integrity nonce too short");
        messages.put(1312, "play integrity nonce too long");
        messages.put(1313, "play integrity google server unavailable");
        messages.put(1314, "play integrity nonce is not base64");
        messages.put(1315, "play integrity play store version outdated");
        messages.put(1316, "play integrity play services version outdated");
        messages.put(1317, "play integrity internal error");
        messages.put(1318, "play integrity client transient error");
        // The 1301 to 1319 block is contiguous, with one distinct message per code.
        messages.put(1319, "play integrity cloud project number is invalid");

        // codes 2000 - 2999 resolve to "permission denied" in getErrorMessage
        messages.put(2005, "key request failed, illegal request");

        /* player init context errors */
        messages.put(3100, "meta data in bad format");
        // 3100 through 3108 all share one message, so only the numeric code tells these nine cases
        // apart.
        messages.put(3101, "meta data in bad format");
        messages.put(3102, "meta data in bad format");
        messages.put(3103, "meta data in bad format");
        messages.put(3104, "meta data in bad format");
        messages.put(3105, "meta data in bad format");
        messages.put(3106, "meta data in bad format");
        messages.put(3107, "meta data in bad format");
        messages.put(3108, "meta data in bad format");

        /* context initiation errors */
        messages.put(4010, "token or otp null");
        messages.put(4011, "invalid  token or otp");
        messages.put(4015, "playback info null");
        messages.put(4016, "playback info in bad format");
        messages.put(4017, "playback info invalid");

        messages.put(4100, "init params null");
        messages.put(4101, "init params invalid");
        messages.put(4102, "offline media not found");

        /* network, meta, manifest, key and offline source errors */
        messages.put(5110, "network error");
        // The 5110, 5120, 5125 and 5130 blocks follow one pattern: the base code is the general
        // failure, and base plus 2 and plus 3 are invalid request and server error.
        messages.put(5111, "network unreachable");
        messages.put(5112, "network error, invalid request");
        messages.put(5113, "network error, server error");
        messages.put(5114, "http datasource network error");

        messages.put(5120, "error getting meta data");
        messages.put(5121, "error getting meta, network unreachable");
        messages.put(5122, "error getting meta, invalid request");
        messages.put(5123, "error getting meta, server error");
        messages.put(5124, "error getting meta, network io error");

        // 5125 and 5126 repeat the generic 5120 text, so these three codes give the same message.
        messages.put(5125, "error getting meta data");
        messages.put(5126, "error getting meta data");
        messages.put(5127, "error getting meta, invalid request");
        messages.put(5128, "error getting meta, server error");
        messages.put(5129, "error getting meta, network io error");

        messages.put(5130, "error getting manifest");
        messages.put(5131, "error getting manifest, network unreachable");
        messages.put(5132, "error getting manifest, invalid request");
        messages.put(5133, "error getting manifest, server error");
        messages.put(5134, "error getting manifest, network io error");

        messages.put(5150, "key request failed");
        messages.put(5151, "key request failed, network io error");
        messages.put(5152, "key request failed, server error");
        // 5153 repeats the base 5150 text.
        messages.put(5153, "key request failed");
        messages.put(5154, "key request failed, unable to establish a secure connection.");

        messages.put(5160, "offline source error");
        messages.put(5161, "offline source error, file not found");

        /* internal player */
        messages.put(6101, "internal error");
        messages.put(6110, "player host not ready");
        messages.put(6120, "renderer error");
        messages.put(6121, "error setting output surface");
        messages.put(6122, "decoder initialization failed");
        messages.put(6130, "parser error");
        messages.put(6151, "error initiating secure playback");
        messages.put(6152, "error initiating secure playback, illegal state error");
        messages.put(6155, "illegal drm state");
        messages.put(6156, "illegal media drm state");
        messages.put(6157, "drm state reset error");
        messages.put(6160, "error opening secure playback session");
        messages.put(6161, "error opening secure playback session, resource busy");
        messages.put(6162, "error opening secure playback session, illegal state");
        messages.put(6163, "media decryption error");
        messages.put(6164, "secure playback denied by server");
        messages.put(6165, "error creating key request for secure playback");
        messages.put(6166, "error creating key request for secure playback, illegal state");
        messages.put(6170, "key response rejected for secure playback");
        messages.put(6171, "key response rejected for secure playback, denied by server");
        messages.put(6172, "key response rejected for secure playback, illegal state");
        messages.put(6175, "error creating provision request");
        messages.put(6176, "error creating provision request, illegal state");
        messages.put(6177, "provision request failed");
        messages.put(6178, "provision request failed, invalid request");
        messages.put(6179, "provision request failed, server error");
        messages.put(6180, "provision response rejected");
        messages.put(6181, "provision response rejected, illegal state error");
        messages.put(6185, "error restoring keys");
        messages.put(6186, "error restoring keys, illegal state");
        messages.put(6187, "keys expired");
        messages.put(6190, "media crypto error, no key found");
        messages.put(6191, "media crypto error, key expired");
        messages.put(6192, "media crypto error, resource busy");
        messages.put(6193, "media crypto error, insufficient protection");
        messages.put(6194, "media crypto error, session not opened");
        messages.put(6195, "media crypto error, unsupported operation");
        messages.put(6196, "media crypto error, reason unknown");
        // 6197 repeats the 6177 text, and 6198 adds the network cause to it.
        messages.put(6197, "provision request failed");
        messages.put(6198, "provision request failed, network error");
    }

    public static String getErrorMessage(int code) {
        // The range check runs before the table, so it decides every code in the block: 2000 and
        // 2999 both give permission denied, while 3000 falls through to the table.
        if (code >= 2000 && code < 3000) return "permission denied";
        // Any code the table lacks, negative ones included, gets the default; for example 1200 is
        // not a key, so it yields error.
        return messages.get(code, "error");
    }
}
