package com.ixrador.kidssngoffln;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows.
 */
class ItemMetadata {
    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source, then releases it; null when they can't be read. */
    static ItemMetadata read(MediaMetadataRetriever retriever) {
        try {
            ItemMetadata metadata = new ItemMetadata();
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException e) {
                // nothing held
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
