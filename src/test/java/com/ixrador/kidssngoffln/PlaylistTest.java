/*
 * Exercises Playlist navigation, shuffle order, index checks and matching, and AudioItem's source
 * flags and Bundle round trip, on playlists made by the playlist helper. The helper uses
 * "songN.wav" as file, title and description of every track, with the id "Folder/list" and the
 * type strings asset, remote and live, which give items 0, 1 and 2 the sources the last test
 * checks.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Playlist playlist(int tracks) {
        String[] names = new String[tracks];
        for (int i = 0; i < tracks; i++)
            names[i] = "song" + i + ".wav";
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Folder/list";
        builder.addTracks(names, names, names, new String[] {"asset", "remote", "live"});
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.currentIndex());
        // At index 0 with repeat off, previous stays at 0 instead of wrapping.
        assertEquals(0, playlist.previous());
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        // Completing the last track with repeat off returns -1 and leaves the current index at 2.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track only on COMPLETED; a MANUAL advance still moves on,
        // wrapping from 2 to 0.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous wraps from 0 to 2 and completion wraps from 2 back to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        // An empty playlist has nothing to advance to and returns -1.
        assertEquals(-1, playlist(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleModePlaysInThePermutedOrder() {
        Playlist playlist = playlist(6);
        playlist.shuffle();
        // A sorted copy checks that shuffleOrder is a permutation of 0 to 5 without changing the
        // order itself.
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In SHUFFLE mode advance and previous move through shuffleOrder slots and return track
        // indexes, so from slot 0 advance returns the track at slot 1.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        assertEquals((int) playlist.shuffleOrder.get(1), playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals((int) playlist.shuffleOrder.get(0), playlist.previous());
    }

    @Test
    public void indexesAndMatching() {
        Playlist playlist = playlist(3);
        // An out-of-range index such as 7 on three tracks resets to 0 rather than clamping to 2.
        playlist.setCurrentIndex(7);
        assertEquals(0, playlist.currentIndex());
        assertFalse(playlist.isValidIndex(3));
        assertTrue(playlist.isCurrentIndex(0));
        assertEquals(null, playlist.getItem(-1));
        // Matching ignores the track count: a two-track playlist with the same id matches, while
        // one with another id or null does not.
        assertTrue(playlist.matches(playlist(2)));
        Playlist.Builder other = new Playlist.Builder(RuntimeEnvironment.getApplication());
        other.id = "Folder/other";
        assertFalse(playlist.matches(other.build()));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void itemsKnowTheirSourceAndTravelInBundles() {
        Playlist playlist = playlist(3);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).source.isLive());
        assertTrue(playlist.getItem(2).source.isLive());

        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        // Writing the Bundle to a Parcel and reading it back copies the item the way a
        // cross-process call would.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // The read Bundle needs AudioItem's class loader to recreate the parcelable item.
        read.setClassLoader(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("item");
        assertEquals(item, copy);
        assertEquals("Artist", copy.artist);
        // normalizeUri trims surrounding spaces and a trailing slash.
        assertEquals("http://a/b", AudioItem.normalizeUri(" http://a/b/ "));
    }
}
