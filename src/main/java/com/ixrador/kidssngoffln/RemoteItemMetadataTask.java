package com.ixrador.kidssngoffln;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote song by its URI.
 */
class RemoteItemMetadataTask extends ItemMetadata.Task<String> {
    RemoteItemMetadataTask(ItemMetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
