package metadata;

/**
 * Metadata an app hands to a player about what it plays; the players take it as given.
 */
public final class PlayerMetadata {
}
