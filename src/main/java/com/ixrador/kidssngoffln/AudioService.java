/*
 * Plays a playlist's items one at a time through a single MediaPlayer wrapped in a
 * PlaybackController. Start commands and bound clients call play, pause, stop, skip, rewind and
 * seekTo; each item goes through prepare and asynchronous preparation to onPrepared, which starts
 * playback, takes audio focus and enters the foreground with a notification. State changes,
 * playlist track changes, seeks and errors go out as broadcasts in the default category.
 * Completion advances the playlist, and losing focus pauses.
 */
package com.ixrador.kidssngoffln;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a playlist with Android's MediaPlayer: an asset from the playlist's folder in
 * the app's assets, a remote file or a live stream by its URI. Clients bind it, hand it their
 * playlist and send it start commands; it tells them what it does by broadcast, and runs in the
 * foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Mirrored into the playlist and broadcast as STATE_CHANGED on every change; Preparing lasts
     * from prepare until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocusState { Focused, NoFocus }

    static final String BROADCAST = "com.sampleapps.kidssngoffln.broadcast.";
    static final String EXTRA = "com.sampleapps.kidssngoffln.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The item that play and setAutoPlay start from when no track index is given. */
    int startIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null until the first prepare and after stop; each prepare releases the old MediaPlayer and
     * makes a new one.
     */
    PlaybackController player;
    /**
     * Lets releaseFocus abandon focus only when it was granted, and refreshState ask only when it
     * isn't held.
     */
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;
    AudioFocusManager focusManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private String notificationText = "";

    /** 0 for this service; subclasses name their own kind. */
    int getTypeCode() {
        return 0;
    }

    int getSubTypeCode() {
        return 0;
    }

    /**
     * onStartCommand matches actions through these getters, so a subclass overriding them answers
     * to its own action strings.
     */
    public String getActionPlay() {
        return "com.sampleapps.kidssngoffln.audio.action.PLAY";
    }

    public String getActionPause() {
        return "com.sampleapps.kidssngoffln.audio.action.PAUSE";
    }

    public String getActionStop() {
        return "com.sampleapps.kidssngoffln.audio.action.STOP";
    }

    public String getActionSkip() {
        return "com.sampleapps.kidssngoffln.audio.action.SKIP";
    }

    public String getActionRewind() {
        return "com.sampleapps.kidssngoffln.audio.action.REWIND";
    }

    /** Hooks for subclasses, called as their names say. */
    protected void onUrlLoaded(String url) {
    }

    protected void onPauseRequested() {
    }

    protected void onStopRequested() {
    }

    protected void onResetRequested() {
    }

    protected void onSourceChanged(String sourceService, long newPosition) {
    }

    protected void onCompletion() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action none of the getters names, does nothing; START_NOT_STICKY
        // asks the system not to recreate the service after killing it unless start intents are
        // pending.
        if (intent != null) {
            String action = intent.getAction();
            if (getActionPlay().equals(action)) {
                play(intent);
            } else if (getActionPause().equals(action)) {
                pause(true);
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionSkip().equals(action)) {
                skip();
            } else if (getActionRewind().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop releases the player, focus and foreground state, so nothing outlives the service.
        stop();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist that doesn't match the one held resets what subclasses keep. */
    public void setPlaylist(Playlist playlist) {
        // The first playlist never triggers a reset, since there is nothing held to compare.
        if (this.playlist != null && !this.playlist.matches(playlist))
            onResetRequested();
        this.playlist = playlist;
    }

    /** With true, plays the playlist from startIndex now. */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && playlist != null)
            prepareAt(startIndex);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Preparing isn't prepared, so position and duration stay -1 until onPrepared starts
        // playback.
        return player != null && (isPlaying() || isPaused());
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** In milliseconds; -1 until an item is prepared. */
    public int getPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Without a prepared player or SEEK_TO support the call is ignored and nothing is
        // broadcast.
        if (isPrepared() && player.isActionSupported(PlaybackController.PlaybackAction.SEEK_TO)) {
            player.seekTo(position);
            onSourceChanged(currentItem.uri, position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The playing item's title, or the "no track" text when there is none. */
    public String getNowPlayingText() {
        // After stop the last item is still held, but the idle state shows the no_track text.
        return currentItem != null && !isIdle() ? currentItem.title : getString(R.string.no_track);
    }

    String getSongTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    void setPlaybackState(PlaybackState state) {
        // Broadcasts only on a real change: pausing twice sends one STATE_CHANGED.
        if (state != playbackState) {
            playbackState = state;
            if (playlist != null)
                playlist.playbackState = state;
            broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                    .putExtra(EXTRA + "PLAYER_TYPE", getTypeCode()));
        }
    }

    /**
     * Plays the item at the intent's track index (else the playlist's current one): a paused item
     * resumes, a playing one goes on.
     */
    void play(Intent intent) {
        if (playlist == null)
            return;
        int current = playlist.currentIndex();
        // e.g. no TRACK_INDEX extra and current index 3 gives 3; with no current item (-1) and
        // startIndex 0 it gives 0.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", current != -1 ? current : startIndex);
        // Only the same prepared item is kept: paused resumes, playing goes on untouched; anything
        // else, including an item still Preparing, is prepared again from the start.
        if (isPrepared() && index == current && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            if (isPaused())
                startPlayback();
        } else {
            prepareAt(index);
        }
    }

    /** Asks for audio focus when it isn't held. */
    void refreshState() {
        // A denied request leaves NoFocus and playback still starts; the next start asks again.
        if (audioFocusState != AudioFocusState.Focused && focusManager != null
                && focusManager.requestFocus(AudioManager.STREAM_MUSIC))
            audioFocusState = AudioFocusState.Focused;
    }

    void startPlayback() {
        if (player == null)
            return;
        refreshState();
        // The player starts before the state turns Playing, and the foreground notification
        // follows so the service is kept alive while it plays.
        player.mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** @param abandonFocus true when asked for, false when the device took the focus away */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            // false keeps the notification shown while letting the service leave the foreground.
            stopForeground(false);
            // When the device took focus, onAudioFocusChange has already set NoFocus, so nothing
            // is abandoned here.
            if (abandonFocus)
                releaseFocus();
            onPauseRequested();
        }
    }

    void stop() {
        // Works with no player too: releasePlayer skips null, and a repeated stop broadcasts no
        // second STATE_CHANGED.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        releaseFocus();
        onStopRequested();
    }

    void skip() {
        if (playlist != null) {
            // -1 means no item to move to, and the current item keeps playing.
            int next = playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (next != -1)
                prepareAt(next);
        }
    }

    void rewind() {
        if (playlist != null) {
            int previous = playlist.previous();
            if (previous != -1)
                prepareAt(previous);
        }
    }

    /** Plays the sound at the URL that the intent carries as its data. */
    void loadUrl(Intent intent) {
        // The item plays outside the playlist: its index stays, so onCompletion finds it isn't the
        // playlist's current item and stops instead of advancing.
        Uri uri = intent.getData();
        if (uri != null) {
            String name = uri.getLastPathSegment();
            prepare(new AudioItem(uri.toString(), name != null ? name : uri.toString(), "", AudioItem.Source.REMOTE));
            onUrlLoaded(uri.toString());
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused())
            play(intent);
    }

    void updateNotification(String text) {
        notificationText = text;
        // While not playing only the text is stored; startPlayback's notification picks it up.
        if (isPlaying())
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later a notification needs its channel registered first; low importance
        // keeps it from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setContentText(getString(R.string.audio_notification_playing))
                .setOngoing(true)
                .build();
    }

    private void prepareAt(int index) {
        // An index that getItem gives null for changes nothing: no current index, no prepare, no
        // broadcast.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // The current index is set before preparing so onCompletion later matches the
            // playlist's current item to currentItem.
            playlist.setCurrentIndex(index);
            prepare(item);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        }
    }

    private void prepare(AudioItem item) {
        // Only one MediaPlayer exists at a time: the old one is released before the new one is
        // made.
        releasePlayer();
        currentItem = item;
        // Preparing keeps isPrepared false until the asynchronous preparation ends in onPrepared
        // or onError.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = new PlaybackController(mediaPlayer, item.source.isLive());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // e.g. folder songs and uri a.mp3 open songs/a.mp3; an empty or missing folder
                // opens a.mp3.
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist != null ? playlist.folder : null));
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later, and failures arrive through
            // onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source ends playback and broadcasts ERROR with the
            // item's title.
            fail(item);
        }
    }

    private void fail(AudioItem item) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void releaseFocus() {
        if (audioFocusState == AudioFocusState.Focused && focusManager != null)
            focusManager.abandonFocus();
        audioFocusState = AudioFocusState.NoFocus;
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The title goes into the notification text first, so the foreground notification posted
        // by startPlayback shows it.
        updateNotification(getSongTitle());
        startPlayback();
    }

    /** The playlist's next item plays by the repeat mode; past the last one with repeat off, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompletion();
        // Advances only while currentItem is still the playlist's current item; e.g. after loadUrl
        // the two differ and playback stops.
        int next = playlist != null && AudioItem.isSameItem(currentItem, playlist.currentItem()) ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next != -1)
            prepareAt(next);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (currentItem != null)
            fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Losses are negative (transient, permanent or duckable) and pause without abandoning; a
        // gain is ignored, so playback doesn't resume by itself.
        if (focusChange < 0) {
            audioFocusState = AudioFocusState.NoFocus;
            pause(false);
        }
    }
}
