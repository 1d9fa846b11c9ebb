package com.ixrador.kidssngoffln;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * This service is responsible for playing the soundboard.
 * */
public class SoundboardService extends AudioService {


    /**
     * Gets the unique type code for this audio service.
     *
     * @return The unique type code for this audio service.
     */
    @Override
    final int getTypeCode() {
        return 1;
    }

    /**
     * Get the sub type code for this audio service.
     *
     * @return The sub type code for this audio service.
     */
    @Override
    final int getSubTypeCode() {
        return 2;
    }

    @Override
    protected final void onUrlLoaded(String url) {
        // nothing
    }

    /**
     * Gets the action to use for playing.
     *
     * @return The action to use for playing.
     */
    @Override
    public final String getActionPlay() {
        return "com.ixrador.kidssngoffln.soundboard.action.PLAY";
    }

    /**
     * Gets the action to use for pausing.
     *
     * @return The action to use for pausing.
     */
    @Override
    public final String getActionPause() {
        return "com.ixrador.kidssngoffln.soundboard.action.PAUSE";
    }

    /**
     * Gets the action to use for stopping.
     *
     * @return The action to use for stopping.
     */
    @Override
    public final String getActionStop() {
        return "com.ixrador.kidssngoffln.soundboard.action.STOP";
    }

    /**
     * Gets the action to use for skipping.
     *
     * @return The action to use for skipping.
     */
    @Override
    public final String getActionSkip() {
        return "com.ixrador.kidssngoffln.soundboard.action.SKIP";
    }

    /**
     * Gets the action to use for rewinding.
     *
     * @return The action to use for rewinding.
     */
    @Override
    public final String getActionRewind() {
        return "com.ixrador.kidssngoffln.soundboard.action.REWIND";
    }

    /**
     * Invoked when the audio service has requested that we pause.
     */
    @Override
    protected final void onPauseRequested() {
        // nothing to do
    }

    /**
     * Invoked when the audio service is requesting that we stop.
     */
    @Override
    protected final void onStopRequested() {
        // nothing to do
    }

    /**
     * Invoked when the audio service wants us to reset our state.
     */
    @Override
    protected final void onResetRequested() {
        // nothing to do
    }

    /**
     * If a sound is already playing, it is rewound before being played again.
     *
     * @param intent The intent to use for playing.
     */
    @Override
    final void play(Intent intent) {
        // if we are already playing, just rewind the playback
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.isActionSupported(PlaybackController.PlaybackAction.SEEK_TO)) {
            // When a sound is already playing and the player can seek, pressing play restarts it
            // from the beginning. Without that capability it is left to super.play.
            this.player.seekTo(0);
        }
        // This runs in every case, including right after the rewind.
        super.play(intent);
    }

    /**
     * Refresh the current state.
     */
    @Override
    final void refreshState() {
        // Focus is requested only while it is not held and a focus manager exists.
        if (this.audioFocusState != AudioFocusState.Focused && this.focusManager != null) {
            // If the request is refused, the state stays unfocused, so the next refresh tries
            // again.
            if (this.focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.audioFocusState = AudioFocusState.Focused;
            }
        }
    }

    /**
     * Called when the position of a playback source has changed. Not used by the soundboard.
     *
     * @param sourceService The string name of the source action.
     * @param newPosition   The new position.
     */
    @Override
    protected final void onSourceChanged(String sourceService, long newPosition) {
        // nothing
    }

    /**
     * Called when playback has finished.
     */
    @Override
    protected final void onCompletion() {
        // nothing to do
    }

    /**
     * Called when binding to the service.
     *
     * @param intent The original intent for starting the service.
     * @return An {@link IBinder} instance used to communicate state with the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the media player is ready.
     *
     * @param mp The player that is ready.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before the notification is updated and playback starts. For
        // example, the title "Bingo" shows as "Bingo (" plus the localized playing text plus ")".
        this.setPlaybackState(PlaybackState.Playing);
        String format = this.getSongTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")";
        this.updateNotification(format);
        this.startPlayback();
    }

    /**
     * Handle the service starting.
     *
     * @param intent  The intent that was used to start the service.
     * @param flags   The supplied flags for the intent.
     * @param startId The arbitrary start id.
     * @return Always returns {@code START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the service still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            // These strings must stay equal to the values returned by the getAction methods. URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter. An unknown action matches no
            // branch and does nothing.
            if ("com.ixrador.kidssngoffln.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if ("com.ixrador.kidssngoffln.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.ixrador.kidssngoffln.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.ixrador.kidssngoffln.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.ixrador.kidssngoffln.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.ixrador.kidssngoffln.soundboard.action.URL".equals(action)) {
                this.loadUrl(intent);
            } else if ("com.ixrador.kidssngoffln.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.ixrador.kidssngoffln.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }
}
