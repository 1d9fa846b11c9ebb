/*
 * Runs on the IntentService's worker thread: reads the named file from the app's private files,
 * turns its bytes back into a Parcel and rebuilds an AudioCacheMap with its CREATOR. It broadcasts
 * LOADED with the map, or ERROR when the file is missing or won't parse, each with the filename
 * attached.
 */
package com.ixrador.kidssngoffln;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache that AudioCacheSaver wrote, then broadcasts LOADED with it, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR, so any failure below leaves that as the answer.
        Intent result = new Intent("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end; without rewinding, createFromParcel would
            // read nothing valid.
            parcel.setDataPosition(0);
            result = new Intent("com.ixrador.kidssngoffln.AudioCacheLoader.broadcast.LOADED")
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // no cache saved yet, or an unreadable one: ERROR
        } finally {
            parcel.recycle();
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
