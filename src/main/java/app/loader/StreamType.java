/*
 * Names the two stream formats, each with a lowercase label string.
 */
package app.loader;

enum StreamType {
    DASH("dash"), HLSE("hlse");
    private final String label;
    StreamType(final String label) {
        this.label = label;
    }
    String getLabel() {
        return this.label;
    }
}
