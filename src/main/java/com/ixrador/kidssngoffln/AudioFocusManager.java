/*
 * Holds the AudioManager and the one listener used both to request and to abandon focus, since
 * abandoning must name the same listener that asked.
 */
package com.ixrador.kidssngoffln;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the device for audio focus, and gives it back, on behalf of a player.
 */
class AudioFocusManager {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusManager(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    boolean requestFocus(int streamType) {
        // Only an immediate grant counts; any other answer returns false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
