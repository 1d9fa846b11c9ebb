package com.ixrador.kidssngoffln;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote song by its URI.
 */
class RemoteItemMetadataTask extends TrackInfoTask<String, ItemMetadata> {
    private final ItemMetadataTaskCallback callback;

    RemoteItemMetadataTask(ItemMetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return null;
        }
        return ItemMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(ItemMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
