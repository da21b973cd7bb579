package app.player2;

/**
 * The route a playback runs through, as a cast player reports it.
 */
public final class RouteSource {
}
