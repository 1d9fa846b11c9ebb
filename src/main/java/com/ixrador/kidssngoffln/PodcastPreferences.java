/*
 * Reads the player type from private shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.ixrador.kidssngoffln;

import android.content.Context;

/**
 * The player's settings.
 */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.ixrador.kidssngoffln.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
