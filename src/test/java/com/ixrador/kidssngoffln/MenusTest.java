/*
 * Runs the launcher screen Audio274002, with its bound AudioService and AudioCacheService, under
 * AndroidHost and drives its options menu, row context menus and dialogs, checking toasts, shared
 * text, dialog fields, started activities and service state. A local HTTP server stands for remote
 * files and for a stream server's /7.html status page. Helpers fire a menu action as a user would
 * and then run the host, so the services and broadcasts it starts have finished before the
 * asserts. The playlist is the one Audio274002_PlaylistManager holds, so tests can swap its items.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private static final String RINGTONE = "com.sampleapps.kidssngoffln.SetRingtoneService.RINGTONE_SET";
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String base;
    private Audio274002 screen;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // StreamInfo.parse strips the tags and reads 3 current listeners, online status 1, peak 8,
        // max 50, 2 unique, bitrate 64 and the title Morning Song.
        server.createContext("/7.html", exchange -> AndroidHost.reply(exchange, 200, "text/html", "<html><body>3,1,8,50,2,64,Morning Song</body></html>".getBytes()));
        server.createContext("/bell.mp3", exchange -> AndroidHost.reply(exchange, 200, "audio/mpeg", new byte[3000]));
        server.createContext("/chime.mp3", exchange -> AndroidHost.reply(exchange, 200, "audio/mpeg", new byte[2000]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Mounted external storage is needed by the ringtone paths; one test later removes it to
        // get the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = (Audio274002) host.launch();
        playlist = Audio274002_PlaylistManager.getCurrentPlaylist();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Menu options() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Preparing the menu each time refreshes the checked modes and the refresh item's action
        // view from current state.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        options().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void context(int position, String entry) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press opens an AlertDialog listing the row's entries; the one whose label
        // matches is clicked.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (entry.equals(list.getAdapter().getItem(i).toString()))
                list.performItemClick(null, i, i);
        host.run();
    }

    private void contextGroup(int group, int position) {
        // The group id picks the context action and the item id carries the row position, e.g.
        // group 12 with id 3 acts on row 3.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.run();
    }

    private void confirm(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    private String shared() {
        // Share starts an activity whose EXTRA_TEXT is the shared message.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog left that line out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void optionsShareStopAndGoToTheCurrentTrack() {
        option(R.id.share);
        // Before anything plays, share names the playlist's first track; after row 2 is clicked it
        // names that row.
        assertEquals("Listening to Twinkle, Twinkle, Little Star", shared());
        screen.onItemClick(2);
        host.run();
        option(R.id.share);
        assertEquals("Listening to The Wheels on the Bus", shared());
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        // Stop leaves the service idle and clears the title shown on screen.
        assertTrue(host.service(AudioService.class).isIdle());
        assertEquals("", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatSubmenusShowAndSetTheMode() {
        // Both modes start off; afterwards the menu shows SHUFFLE and ALL_TRACKS checked, read
        // back from the playlist and the service.
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_off).isChecked());
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        option(R.id.repeat_mode_single);
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistWithProgressUntilDone() {
        String expanded = "com.example.kidssngoffln.Audio274002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        int expansions = host.broadcasts(expanded).size();
        options().performIdentifierAction(R.id.refresh, 0);
        // While the expansion is pending the refresh item shows an action view, and it is cleared
        // once the host has run the work.
        assertNotNull(options().findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(options().findItem(R.id.refresh).getActionView());
        assertEquals(expansions + 1, host.broadcasts(expanded).size());
        // The expansion broadcast is sent once more and the list then holds 5 rows.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsAnAssetSongsTags() throws IOException {
        // Robolectric keys metadata by data source; mapping the asset's descriptor and offset to a
        // string makes the source built here match the one the dialog opens, so its artist and
        // year come back.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio274002/row_your_boat.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Traditional");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1852");
        context(3, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Row, Row, Row Your Boat", text(info, R.id.title_text));
        assertEquals("Traditional", text(info, R.id.artist_text));
        assertEquals("1852", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        // A local asset has no stream status, and no album tag was set for it.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A round about rowing down a stream.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() {
        // Row 4 becomes a live item on the test server; its track info fetches /7.html from the
        // same host and port.
        playlist.items.set(4, new AudioItem(base + "/stream", "Radio", "", AudioItem.Source.LIVE));
        context(4, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        // The title line joins the item title and the stream's current song with a blank line; the
        // status shows online and 3 listeners, 2 of them unique.
        assertEquals("Radio" + separator + separator + "Morning Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online" + separator + "Listeners: 3 (2 unique)"));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.description_text));
    }

    @Test
    public void contextShareSendsTheSong() {
        context(1, "Share");
        assertEquals("Listening to Old MacDonald Had a Farm", shared());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        canWriteSettings(false);
        // With the rationale flag set, the storage step also shows a dialog to confirm before
        // asking.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        context(0, "Set as ringtone");
        // Without write-settings access a dialog is shown first; confirming it opens
        // MANAGE_WRITE_SETTINGS for this package.
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.ixrador.kidssngoffln", settings.getDataString());

        canWriteSettings(true);
        // Returning from settings with access now granted moves on to the storage step, whose
        // permission request uses request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage completes the request and the ringtone is set, sending one RINGTONE_SET
        // broadcast.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();
        assertEquals(1, host.broadcasts(RINGTONE).size());

        // With both grants in place, the notification and alarm entries set the sound directly,
        // for 3 broadcasts in all.
        context(0, "Set as notification sound");
        context(0, "Set as alarm sound");
        assertEquals(3, host.broadcasts(RINGTONE).size());
    }

    @Test
    public void aRefusalOrACancelClearsTheRequest() {
        canWriteSettings(false);
        context(0, "Set as alarm sound");
        // A refusal clears the pending request, so a later settings result with request code 50
        // asks for no permission.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        canWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        context(0, "Set as alarm sound");
        // Cancelling the storage rationale dialog clears the request too, and no sound is set.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(host.broadcasts(RINGTONE).isEmpty());
    }

    @Test
    public void ringtoneToastsForALiveStreamNoTelephonyAndNoStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live item is refused with a toast instead of being set.
        playlist.items.set(4, new AudioItem(base + "/stream", "Radio", "", AudioItem.Source.LIVE));
        context(4, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Group 1 on row 0 is picked by hand; with PHONE_TYPE_NONE it toasts that the device can't
        // set a ringtone.
        contextGroup(1, 0);
        assertEquals("This device can't set a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        context(0, "Set as alarm sound");
        assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(host.broadcasts(RINGTONE).isEmpty());
    }

    @Test
    public void cacheAndPlaybackGroupsReachTheBoundServices() {
        String uri = base + "/bell.mp3";
        String chime = base + "/chime.mp3";
        playlist.items.set(3, new AudioItem(uri, "Bell", "", AudioItem.Source.REMOTE));
        playlist.items.set(4, new AudioItem(chime, "Chime", "", AudioItem.Source.REMOTE));
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        // Group 12 downloads row 3 into the cache without starting playback, group 19 deletes it
        // back to READY, and group 11 downloads row 4 and plays it.
        contextGroup(12, 3);
        assertTrue(cache.isInCache(uri));
        assertEquals(3000, new File(cache.getFilePath(uri)).length());
        assertTrue(audio.isIdle());
        contextGroup(19, 3);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
        contextGroup(11, 4);
        assertEquals(2000, new File(cache.getFilePath(chime)).length());
        assertEquals("Chime", audio.getNowPlayingText());
        assertTrue(audio.isPlaying());

        // Marking the item DOWNLOADING gives group 13 a download to cancel; its CANCEL command to
        // FileDownloader is taken from the queue unrun, carrying the item's URI.
        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
        RoboMenuItem cancel = new RoboMenuItem(3);
        cancel.setGroupId(13);
        screen.onContextItemSelected(cancel);
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals("com.ixrador.kidssngoffln.FileDownloader.action.CANCEL", sent.getAction());
        assertEquals(uri, sent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // Groups 14 and 15 play, 16 pauses, 18 resets the saved and current position to 0, and 17
        // stops the service to idle.
        contextGroup(14, 3);
        assertEquals("Bell", audio.getNowPlayingText());
        contextGroup(15, 2);
        assertTrue(audio.isPlaying());
        contextGroup(16, 2);
        assertTrue(audio.isPaused());
        cache.setPosition(playlist.getUri(2), 700);
        contextGroup(18, 2);
        assertEquals(0, cache.getItem(playlist.getUri(2)).position);
        assertEquals(0, audio.getPosition());
        contextGroup(17, 2);
        assertTrue(audio.isIdle());
    }
}
