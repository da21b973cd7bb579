/*
 * Enumerates four key origins, each constant carrying a label equal to its own name.
 */
package app.loader;

enum KeySource {
    SDK("SDK"), SERVER("SERVER"), CLIENT("CLIENT"), NONE("NONE");
    private final String label;
    KeySource(final String label) {
        this.label = label;
    }
    String getLabel() {
        return this.label;
    }
}
