package drm.session;

import android.util.Pair;

/**
 * Coverage of a media split into 20 slots: each slot counts the distinct seconds of it that were
 * played.
 */
final class TrackPairProvider {

  private static final int SLOTS = 20;

  private final int duration;
  private final boolean[] played;
  private final int[] covered = new int[SLOTS];

  TrackPairProvider(int duration) {
    // A zero or negative duration counts as one second, which keeps the division below from
    // dividing by zero.
    this.duration = Math.max(duration, 1);
    // One flag per second, from 0 to duration inclusive.
    this.played = new boolean[this.duration + 1];
  }

  /** Marks the second played and returns its slot with the slot's new count. */
  Pair<Integer, Integer> cover(int position) {
    int second = Math.min(Math.max(position, 0), duration);
    // With duration 100, second 7 falls in slot 7*20/100 = 1; second 100 gives 20 and is clamped
    // to slot 19.
    int slot = Math.min(second * SLOTS / duration, SLOTS - 1);
    if (!played[second]) {
      played[second] = true;
      covered[slot]++;
    }
    return new Pair<>(slot, covered[slot]);
  }

  int[] getCoveredArray() {
    return covered.clone();
  }
}
