/*
 * Exposes, through one shared holder, a fixed list of six seek-step resource ids.
 */
package app.player;

import resources.styles.ResourceIds;

public interface SeekOptions {
    SeekOptionsHolder INSTANCE = SeekOptionsHolder.INSTANCE;

    final class SeekOptionsHolder {
        static final SeekOptionsHolder INSTANCE = new SeekOptionsHolder();
        private static final Integer[] SEEK_STEPS = new Integer[]
                {
                        ResourceIds.seekStep1, ResourceIds.seekStep2,
                        ResourceIds.seekStep3, ResourceIds.seekStep4,
                        ResourceIds.seekStep5, ResourceIds.seekStep6
                };

        private SeekOptionsHolder() {
        }

        /**
         * Returns the static array itself rather than a copy, so a caller that writes into it
         * changes what every later caller gets.
         */
        public final Integer[] getSeekSteps() {
            return SEEK_STEPS;
        }
    }
}
