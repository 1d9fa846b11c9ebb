/*
 * Sends SetRingtoneService an intent carrying an audio item, its folder and a ringtone type, then
 * checks that the system default sound for that type points at a media row whose file sits in the
 * matching public folder, with one RINGTONE_SET broadcast per success. A song whose file is
 * missing instead ends in an ERROR broadcast and no RINGTONE_SET.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.sampleapps.kidssngoffln.SetRingtoneService.";
    private final AndroidHost host = new AndroidHost();

    private void set(AudioItem item, int type) {
        host.deliver(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio274002").putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    @Test
    public void setsEachKindOfSound() {
        AudioItem song = new AudioItem("row_your_boat.wav", "Row, Row, Row Your Boat", "", AudioItem.Source.ASSET);
        // types and folders are parallel arrays: the ringtone type at index i must land in the
        // folder at the same index.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            set(song, types[i]);
            // The default URI for the type is queried for its DATA column, which holds the copied
            // file's path.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (Cursor row = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertEquals(8444, file.length());
            }
            // Broadcasts accumulate over the loop, so after the i-th type there are i + 1.
            assertEquals(i + 1, host.broadcasts(PREFIX + "RINGTONE_SET").size());
        }
    }

    @Test
    public void aMissingFileEndsInError() {
        set(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
        // The error message names the item by its title, not its file name.
        assertEquals("Unable to set Missing",
                host.broadcasts(PREFIX + "ERROR").get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertTrue(host.broadcasts(PREFIX + "RINGTONE_SET").isEmpty());
    }
}
