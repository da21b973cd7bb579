/*
 * Receives notice when a cast session starts or ends.
 */
package player.cast;

public interface CastAvailabilityListener {

    void onCastSessionStarted();

    void onCastSessionEnded();

}
