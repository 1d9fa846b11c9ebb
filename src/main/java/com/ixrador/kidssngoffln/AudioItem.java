package com.ixrador.kidssngoffln;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a song in the app's assets, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where the track comes from, named by the playlist's track type. */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "remote" and "live" name those sources; any other type is an asset. */
        static Source fromType(String type) {
            if ("remote".equalsIgnoreCase(type))
                return REMOTE;
            if ("live".equalsIgnoreCase(type))
                return LIVE;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** An item whose URI is worth sharing: a remote file or a live stream. */
    public boolean isLinked() {
        return isRemote();
    }

    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** The asset's path in the app's assets: in the folder, where there is one. */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return Equality.same(a, b);
    }

    /** The URI trimmed and without a trailing slash; "" for null. */
    static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String normalized = uri.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Equality.same(uri, other.uri) && Equality.same(title, other.title)
                && Equality.same(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
