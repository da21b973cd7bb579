package player2;

/**
 * Maps a Play Integrity API error code to the player's 13xx error code.
 */
public final class PlayerErrorMapper {

    private PlayerErrorMapper() {
    }

    /**
     * 0 to -15 map to 1301 to 1316 in order; -16 (cloud project number invalid) to 1319, -18
     * (client transient error) to 1318 and -100 (internal error) to 1317. A code with no text of
     * its own gives 1270.
     */
    public static int mapCode(int statusCode) {
        if (statusCode <= 0 && statusCode >= -15) {
            // Subtracting the negative code counts up from 1301: 0 gives 1301, -3 gives 1304 and
            // -15 gives 1316.
            return 1301 - statusCode;
        }
        switch (statusCode) {
            case -16:
                return 1319;
            case -18:
                return 1318;
            case -100:
                return 1317;
            default:
                // Any other code, -17 and positive codes included, gives 1270.
                return 1270;
        }
    }
}
