package com.ixrador.kidssngoffln;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a song in the app's assets.
 */
class AssetFileMetadataTask extends TrackInfoTask<AssetFileDescriptor, ItemMetadata> {
    private final ItemMetadataTaskCallback callback;

    AssetFileMetadataTask(ItemMetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemMetadata doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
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
