/*
 * On its worker thread, takes the AudioCacheMap from the intent, flattens it to a Parcel and
 * writes the bytes to the named file in the app's private files, replacing what was there. It then
 * broadcasts SAVED, or ERROR if parceling or writing threw, with the filename attached.
 */
package com.ixrador.kidssngoffln;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parceled audio cache to a file in the app's files, then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // A missing map extra throws here and is caught, so it ends in ERROR.
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        sendBroadcast(new Intent("com.ixrador.kidssngoffln.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
