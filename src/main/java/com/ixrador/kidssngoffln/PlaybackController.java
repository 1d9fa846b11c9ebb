package com.ixrador.kidssngoffln;

import android.media.MediaPlayer;

/**
 * The media player of one track, with what it can do: a live stream can't seek.
 */
class PlaybackController {
    enum PlaybackAction { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final boolean live;

    PlaybackController(MediaPlayer mediaPlayer, boolean live) {
        this.mediaPlayer = mediaPlayer;
        this.live = live;
    }

    boolean isActionSupported(PlaybackAction action) {
        return !(action == PlaybackAction.SEEK_TO && live);
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }
}
