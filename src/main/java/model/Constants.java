package model;

/**
 * Values the player engine shares.
 */
public final class Constants {

    /**
     * Playback errors whose cause a fresh prepare can clear (network and server failures while
     * loading media); the engine retries each once before reporting it.
     */
    public static final Integer[] ROOT_CAUSE_ERRORS = {5110, 5113, 5114, 5130, 5133};

    private Constants() {
    }
}
