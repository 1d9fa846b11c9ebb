/*
 * Exercises AudioService and SoundboardService under Robolectric: each test binds a service to the
 * resource playlist, sends it start commands through AndroidHost, and advances the main looper's
 * clock so the shadow media player moves through prepare, play and completion. Results are read
 * from the service's getters, the playlist index, the foreground notification and the
 * STATE_CHANGED, POSITION_CHANGED and ERROR broadcasts.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.sampleapps.kidssngoffln.extra.";
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() {
        // Robolectric's media player stands for the device's: every source plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Builds the playlist from the four parallel resource arrays of files, titles, descriptions
     * and types; the tests rely on index 4 being its last item and index 0 being Twinkle, Twinkle,
     * Little Star.
     */
    static Playlist songs() {
        Playlist.Builder builder = new Playlist.Builder(org.robolectric.RuntimeEnvironment.getApplication());
        builder.id = "Audio274002/playlist_757833_544913_274002";
        android.content.res.Resources resources = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        builder.addTracks(resources.getStringArray(R.array.Audio274002_track_files),
                resources.getStringArray(R.array.Audio274002_track_titles),
                resources.getStringArray(R.array.Audio274002_track_descriptions),
                resources.getStringArray(R.array.Audio274002_track_types));
        return builder.build();
    }

    private <T extends AudioService> T bound(Class<T> serviceClass, Playlist playlist) {
        T service = host.service(serviceClass);
        // The assert checks that the binder's reference leads to the very service the host
        // created, before the playlist is set on it.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(host.app, serviceClass));
        assertEquals(service, binder.serviceReference.get());
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int track) {
        host.deliver(new Intent(action, null, host.app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", track));
        // Idling the main looper runs the work the command posted, so state broadcasts and the
        // player's callbacks are in place before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Duration time) {
        // Moves the looper's clock forward by the given time; the shadow player's position follows
        // it, so 500 ms of play reads as position 500.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private List<String> states() {
        // The STATE extra of every STATE_CHANGED broadcast so far, oldest first.
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts("com.sampleapps.kidssngoffln.broadcast.STATE_CHANGED"))
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        AudioService service = bound(AudioService.class, songs());
        // Before anything is played the position reads -1, as it does again after stop.
        assertEquals(-1, service.getPosition());
        send(service, service.getActionPlay(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Old MacDonald Had a Farm", service.getNowPlayingText());
        assertEquals("Old MacDonald Had a Farm", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());
        assertEquals(3000, service.getDuration());
        play(Duration.ofMillis(500));
        assertEquals(500, service.getPosition());

        send(service, service.getActionPause(), 1);
        // Time passing while paused leaves the position at 500, and PLAY resumes there instead of
        // restarting.
        play(Duration.ofMillis(500));
        send(service, service.getActionPlay(), 1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(500, service.getPosition());

        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, host.broadcasts("com.sampleapps.kidssngoffln.broadcast.POSITION_CHANGED").get(0)
                .getIntExtra(EXTRA + "SEEK_POSITION", 0));

        send(service, service.getActionStop(), 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void skipRewindAndTrackEndsFollowTheModes() {
        Playlist playlist = songs();
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getActionPlay(), 3);
        // SKIP moves from index 3 to 4, and REWIND right after moves back to 3.
        send(service, service.getActionSkip(), 3);
        assertEquals(4, playlist.currentIndex());
        send(service, service.getActionRewind(), 3);
        assertEquals(3, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // 3100 ms outlasts the 3000 ms track, so it completes: ONE_TRACK replays index 3, OFF
        // moves on to 4, and the end of the last item with OFF stops playback.
        play(Duration.ofMillis(3100));
        assertEquals(3, playlist.currentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(Duration.ofMillis(3100));
        assertEquals(4, playlist.currentIndex());
        play(Duration.ofMillis(3100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service, service.getActionPlay(), 4);
        // With ALL_TRACKS the end of the last item wraps around to index 0.
        play(Duration.ofMillis(3100));
        assertEquals(0, playlist.currentIndex());
        assertEquals("Twinkle, Twinkle, Little Star", service.getCurrentItem().title);
    }

    @Test
    public void anItemThatCannotBePlayedEndsInError() {
        Playlist playlist = songs();
        // Item 0's URI is replaced by one the service cannot play; the ERROR broadcast names the
        // title and the service ends Stopped.
        playlist.items.get(0).uri = "missing.wav";
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getActionPlay(), 0);
        assertEquals("Unable to play Twinkle, Twinkle, Little Star",
                host.broadcasts("com.sampleapps.kidssngoffln.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void soundboardRewindsOnPlayAndTakesItsOwnActions() {
        SoundboardService service = bound(SoundboardService.class, songs());
        send(service, service.getActionPlay(), 2);
        // The soundboard's notification title adds "(playing)" to the track title.
        assertEquals("The Wheels on the Bus (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());
        play(Duration.ofMillis(800));
        // PLAY of the track already playing, 800 ms in, starts it again from 0 rather than
        // toggling it.
        send(service, service.getActionPlay(), 2);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send(service, "com.ixrador.kidssngoffln.soundboard.action.PAUSE_IF_PLAYING", 2);
        assertTrue(service.isPaused());
        send(service, "com.ixrador.kidssngoffln.soundboard.action.PLAY_IF_PAUSED", 2);
        assertTrue(service.isPlaying());

        // A URL action carries the sound's address as the intent data; the service plays it as the
        // current item and reports it as streaming.
        host.deliver(new Intent("com.ixrador.kidssngoffln.soundboard.action.URL", Uri.parse("http://127.0.0.1/bell.mp3"),
                host.app, SoundboardService.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/bell.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isStreaming());
    }
}
