package com.ixrador.kidssngoffln;

/**
 * The audio cache: for each remote URI, where its file is kept, whether it is downloaded, its
 * status and its playback position.
 */
public interface AudioCacheStore {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setPosition(String fromUri, int position);

    void setStatusAt(String fromUri, int position, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean containsItem(String fromUri);

    /** Whether the item is downloaded. */
    boolean isInCache(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    /** What to play for the URI: its file when downloaded, else the URI itself. */
    String getUri(String fromUri);

    /** A new path in the cache directory for the URI's file. */
    String generatePath(String fromUri);
}
