/*
 * Keeps each URI's CacheItem in insertion order, creating an entry only when a setter touches the
 * URI, while getters on an unknown URI answer from the shared empty item and add nothing. Status
 * changes reach the one listener. The whole map round-trips through a Parcel, which
 * AudioCacheSaver writes to a file and AudioCacheLoader reads back; the listener is not part of
 * it.
 */
package com.ixrador.kidssngoffln;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI; the files are kept in the app's folder on the external storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so a saved and reloaded map lists its items in the same
     * order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The item of the URI, made on first use. */
    private CacheItem item(String fromUri) {
        // Only the setters and CREATOR come through here, so reads never add entries.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    @Override
    public void setStatusAt(String fromUri, int position, CacheItem.Status status) {
        // Position is set before the status, so a listener told of the new status already finds
        // the new position.
        setPosition(fromUri, position);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Setting the status an item already has changes nothing and notifies no one; e.g. READY
        // then READY gives one callback.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).cached = downloaded;
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isInCache(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getUri(String fromUri) {
        return isInCache(fromUri) ? getFilePath(fromUri) : fromUri;
    }

    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // The name is the hex of the URI's hashCode, an underscore and the last path segment, e.g.
        // <hex>_song.mp3 for .../song.mp3; a URI with no path segment ends in _audio.
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the count, then per item its uri, path, cached as 0 or 1, status name and
        // position; CREATOR must read in exactly this order.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.filePath);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.cached = in.readInt() != 0;
                // valueOf throws on a status name this enum lacks, which AudioCacheLoader catches
                // and answers with ERROR.
                item.status = CacheItem.Status.valueOf(in.readString());
                item.position = in.readInt();
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
