/*
 * Launches the app's screen through AndroidHost and checks the song list, the player controls, the
 * shuffle and repeat buttons, and the state kept across a recreate and a new start. The tests tap
 * rows and buttons, advance the main looper clock to let playback progress, and compare what the
 * views show with what AudioService reports. Each click goes through click, which calls host.run
 * afterwards, and the assertions that follow a click rely on that.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AndroidHost host = new AndroidHost();

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String row(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // positions used here must be on screen.
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * The shuffle button's color filter is the visible sign of its state, so tests compare filters
     * before and after a click.
     */
    private static ColorFilter filter(Activity screen, int id) {
        return ((ImageButton) screen.findViewById(id)).getColorFilter();
    }

    @Test
    public void opensWithItsTitleSongsAndControls() {
        Activity screen = host.launch();
        assertEquals("Kids Songs", screen.getTitle().toString());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Twinkle, Twinkle, Little Star", row(screen, 0));
        assertEquals("Baa, Baa, Black Sheep", row(screen, 4));
        assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void aTappedSongPlaysAndTheControlsActOnIt() {
        Activity screen = host.launch();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Tapping row 1 starts that song in the service.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals("Old MacDonald Had a Farm", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Times are shown as m:ss, so a 60,000 ms song shows "1:00".
        assertEquals("1:00", text(screen, R.id.time_total));
        // Advancing the main looper by 2500 ms lets the seek bar reach at least 2000 ms, and the
        // time shows "0:02" because the half second is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state_icon).isActivated());

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // After pausing and playing, the position is still at least 2000 ms, so pausing keeps the
        // place in the song.
        assertTrue(service.getPosition() >= 2000);

        // next moves from row 1 to row 2, and prev returns to row 1.
        click(screen, R.id.next);
        assertEquals("The Wheels on the Bus", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Old MacDonald Had a Farm", service.getNowPlayingText());

        // Calling the listener with fromUser true acts as a drag to 30,000 ms, which the service
        // seeks to and the screen shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModeKeptForTheNextStart() {
        Activity screen = host.launch();
        // The off filter is captured before any click so the on filter can be compared with it.
        ColorFilter off = filter(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = filter(screen, R.id.indicator_shuffle);
        assertNotEquals(off, on);

        // Repeat cycles through current song, all songs and off; the fourth click leaves
        // ONE_TRACK, which the next start reads back.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);

        // The new launch shows the same shuffle filter and the service reports both modes, so they
        // outlive the finished screen.
        screen.finish();
        Activity next = host.launch();
        assertEquals(on, filter(next, R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void aRecreatedScreenKeepsItsStateAndASecondStartShowsThePlaylist() {
        org.robolectric.android.controller.ActivityController<Audio274002> controller =
                org.robolectric.Robolectric.buildActivity(Audio274002.class);
        // A first launch is finished before the controller's activity starts, so the controller's
        // setup is a second start.
        host.launch().finish();
        controller.setup();
        host.run();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        // recreate rebuilds the activity; the title and the visible pause button show the song
        // tapped before is still playing.
        controller.recreate();
        host.run();
        Activity screen = controller.get();
        assertEquals("The Wheels on the Bus", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Row, Row, Row Your Boat", row(screen, 3));
        // Once both services are bound again, the cache status task marks the playing song.
        assertEquals(CacheItem.Status.PLAYING, host.service(AudioCacheService.class).getStatus("wheels_on_the_bus.wav"));

        controller.pause().stop().destroy();
        host.run();
        String loaded = "com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_LOADED";
        // Counting PLAYLIST_LOADED broadcasts before relaunching shows that a start after a full
        // destroy loads the playlist exactly once more.
        int loads = host.broadcasts(loaded).size();
        Activity again = host.launch();
        assertEquals("Baa, Baa, Black Sheep", row(again, 4));
        assertEquals(loads + 1, host.broadcasts(loaded).size());
    }
}
