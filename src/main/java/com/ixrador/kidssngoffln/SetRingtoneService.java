/*
 * Handles one request per intent on the IntentService worker. It fills media store columns for the
 * chosen kind of sound and creates the entry and an output stream. It copies the song from the
 * app's assets or from its URL, then sets the entry as the default. On Android Q and later the
 * media store supplies the stream for a relative path; on earlier versions the file is written
 * directly into the public folder. Any IOException or RuntimeException along the way becomes a
 * single ERROR broadcast.
 */
package com.ixrador.kidssngoffln;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a song the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * as RingtoneManager's types): copies its file into the shared storage's folder for that kind of
 * sound, adds it to the media store as one, and sets it as the default; then broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.sampleapps.kidssngoffln.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than alarm or notification picks
        // the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        try {
            // The copy keeps the last segment of the song's URI as its name, for example
            // songs/abc.mp3 gives abc.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each kind flag is true only when type matches it, and IS_MUSIC is false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder may not exist yet. If it can't be made, opening the FileOutputStream
                // below throws an IOException that ends in ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Q the entry points at the file by its absolute DATA path, and the content
                // URI used is the one for that path's volume.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // Asset songs are opened from the app's assets under folder; other songs are fetched
            // from their URI as a URL. Because out is also a resource, it is closed before the
            // default is set.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(item.assetPath(folder))
                    : new URL(item.uri).openStream();
                 OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    copy.write(buffer, 0, n);
            }
            // Reached only after the whole song has been copied and both streams are closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            // The message names the song's title; the exception's own text is not passed on.
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title)));
        }
    }
}
