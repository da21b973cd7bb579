package com.ralronia.aegis.player;

import app.player2.PlaybackError;

/**
 * Owns a {@link Player} and the surface it draws on, and hands the player out once it is ready.
 */
public interface PlayerHost {

    /**
     * CalvaRixSupportFragment answers before returning, always with success.
     */
    void initialize(InitializationListener listener);

    /** Told whether {@link #initialize} gave a player. */
    interface InitializationListener {

        /** wasRestored: the host already had this player from an earlier initialize. */
        void onInitializationSuccess(PlayerHost host, Player player, boolean wasRestored);

        void onInitializationFailure(PlayerHost host, PlaybackError error);
    }
}
