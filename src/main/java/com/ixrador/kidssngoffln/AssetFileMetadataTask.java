/*
 * Points a MediaMetadataRetriever at one song packed in the app's assets, reading only the
 * descriptor's slice from its start offset for its length, not the whole package file.
 */
package com.ixrador.kidssngoffln;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a song in the app's assets.
 */
class AssetFileMetadataTask extends ItemMetadata.Task<AssetFileDescriptor> {
    AssetFileMetadataTask(ItemMetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
