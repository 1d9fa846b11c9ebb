package com.ixrador.kidssngoffln;

/**
 * What the audio cache knows of one URI.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    public String filePath = "";
    /** Whether the file is downloaded. */
    public boolean cached;
    public Status status = Status.NONE;
    public int position;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
