package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the host's main looper while the player's real threads work: each step lets 20 ms of the
 * looper's clock pass, which is what schedules the player's work.
 */
public final class Host {

    private Host() {
    }

    /** Runs the main looper until done holds; false when timeoutMs of real time passed first. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The timeout counts real time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        // done is checked before the deadline, so a condition that already holds returns true even
        // when timeoutMs is 0.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Moving the looper clock forward 20 ms runs the player work scheduled in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short real sleep gives the player's own threads time to work between steps.
            Thread.sleep(2);
        }
        return true;
    }
}
