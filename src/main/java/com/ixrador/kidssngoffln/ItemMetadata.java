package com.ixrador.kidssngoffln;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows.
 */
class ItemMetadata {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of an audio file with Android's MediaMetadataRetriever, and hands them to its
     * callback: null when they can't be read.
     */
    abstract static class Task<Params> extends TrackInfoTask<Params, ItemMetadata> {
        private final ItemMetadataTaskCallback callback;

        Task(ItemMetadataTaskCallback callback) {
            this.callback = callback;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        @Override
        protected final ItemMetadata doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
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

        @Override
        protected final void onPostExecute(ItemMetadata metadata) {
            callback.onMetadataLoaded(metadata);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
