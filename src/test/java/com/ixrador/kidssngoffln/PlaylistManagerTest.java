/*
 * Drives the playlist manager service with intents whose actions and extras carry fixed prefixes,
 * and checks the broadcasts it sends, the current playlist it holds in static state and the status
 * it records. setUp clears that static playlist so each test starts without one. expandAndSave is
 * the shared first step: it installs a shell playlist holding only an id, a sort order and a tag,
 * then asks the service to expand it from four resource arrays and save it to FILE. The tests then
 * save, load or cancel against that file and read the outcome from broadcasts and readStatus.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix plus "action." and broadcast names are it plus "broadcast.";
     * extras use the separate EXTRA prefix, so both strings must match what the service expects
     * exactly.
     */
    private static final String PREFIX = "com.example.kidssngoffln.Audio274002.PlaylistManager.";
    private static final String EXTRA = "com.example.kidssngoffln.PlaylistManager.extra.";
    private static final String FILE = "Audio274002_playlist.json";
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() {
        // The current playlist is held statically, so without this reset a playlist left by one
        // test would be seen by the SAVE and EXPAND error tests.
        Audio274002_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent action(String name) {
        // Passing the service class makes the intent explicit, so it reaches the manager whatever
        // the action string is.
        return new Intent(PREFIX + "action." + name, null, host.app, Audio274002_PlaylistManager.class);
    }

    /**
     * Returns the STATUS extra of the most recent broadcast with that name; List.get(-1) throws
     * when none was sent, which fails the test.
     */
    private String lastStatus(String broadcast) {
        List<Intent> found = host.broadcasts(PREFIX + "broadcast." + broadcast);
        return found.get(found.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private void expandAndSave() {
        Playlist.Builder shell = new Playlist.Builder(host.app);
        shell.id = "Audio274002/playlist_757833_544913_274002";
        Playlist current = shell.build();
        // These fields are set on the shell before expanding, and the test later finds them
        // unchanged on the expanded playlist.
        current.sortOrder = 3;
        current.tag = "kids";
        Audio274002_PlaylistManager.setCurrentPlaylist(current);
        // SAVE_AFTER_EXPANDING makes this single EXPAND also write FILE, which is why one
        // PLAYLIST_SAVED broadcast and the SAVED status follow.
        host.deliver(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio274002_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio274002_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio274002_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio274002_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsBack() {
        expandAndSave();
        Playlist expanded = Audio274002_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, host.broadcasts(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
        assertEquals("Audio274002/playlist_757833_544913_274002", expanded.id);
        assertEquals(5, expanded.size());
        assertEquals("Twinkle, Twinkle, Little Star", expanded.getItem(0).title);
        // The folder equals the part of the id before the slash.
        assertEquals("Audio274002", expanded.folder);
        assertEquals(3, expanded.sortOrder);
        assertEquals("kids", expanded.tag);
        assertEquals(1, host.broadcasts(PREFIX + "broadcast.PLAYLIST_SAVED").size());
        assertEquals(PlaylistManagerStatus.SAVED, Audio274002_PlaylistManager.readStatus(host.app));

        // Index and shuffle mode change after the first save, so the second SAVE must write them
        // for the later load to return 3 and SHUFFLE.
        expanded.setCurrentIndex(3);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        host.deliver(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // Clearing the current playlist means the one checked after LOAD is read from the file.
        Audio274002_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(1, host.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED").size());
        Playlist loaded = Audio274002_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(3, loaded.currentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // After a successful load the status is FRESH, where after the save it was SAVED.
        assertEquals(PlaylistManagerStatus.FRESH, Audio274002_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() {
        expandAndSave();
        File file = host.app.getFileStreamPath(FILE);
        // Backdates the file by 90,000,000 ms (25 hours), which the default age check reports as
        // STALE.
        file.setLastModified(System.currentTimeMillis() - 90000000L);
        host.deliver(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        // A MAX_AGE_MILLISECS of 0 lets the same backdated file load.
        host.deliver(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(1, host.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED").size());

        file.delete();
        host.deliver(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));
        // An empty file name gives an ERROR broadcast with ERROR_LOADING, not the NOT_FOUND status
        // of a deleted file.
        host.deliver(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        // After three failed loads no loading flag is left set.
        assertFalse(Audio274002_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        host.deliver(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        // A failed save creates no file.
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelEndsARunningLoad() {
        expandAndSave();
        // Calling the service's methods directly, instead of through deliver, lets the test choose
        // the order CANCEL and LOAD are handled in.
        Audio274002_PlaylistManager manager = host.service(Audio274002_PlaylistManager.class);
        Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", FILE);
        // The LOAD is on the worker thread when CANCEL comes to the main thread.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        // The LOAD runs on the test thread after CANCEL was recorded, so it ends with
        // CANCELLED_LOADING and no PLAYLIST_LOADED broadcast.
        manager.onHandleIntent(load);
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio274002_PlaylistManager.readStatus(host.app));
        assertTrue(host.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // An EXPAND with no extras and no current playlist fails, clears the expanding flag and
        // leaves the current playlist null.
        host.deliver(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        assertFalse(Audio274002_PlaylistManager.isExpanding(host.app));
        assertNull(Audio274002_PlaylistManager.getCurrentPlaylist());
    }
}
