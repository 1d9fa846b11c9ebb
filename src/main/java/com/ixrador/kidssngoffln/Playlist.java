package com.ixrador.kidssngoffln;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the modes it is played in. The play order is the items' own
 * order, or shuffleOrder in SHUFFLE mode; the current index is always an index into items.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** Why the playlist moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String ownerClassName;
    /** The folder in the app's assets that holds the asset tracks: the first part of the id. */
    public String folder;
    public int version = 1;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public int sortOrder;
    public String tag = "";
    public String categories = "";
    public int flags;
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
        shuffle();
    }

    /** The playlist that storage has read. */
    public Playlist(PlaylistStorage storage, Context context) {
        Playlist read = storage.playlist;
        this.id = read.id;
        this.name = read.name;
        this.ownerClassName = read.ownerClassName;
        this.folder = read.folder;
        this.version = read.version;
        this.items = read.items;
        this.shuffleOrder = read.shuffleOrder;
        this.shuffleMode = read.shuffleMode;
        this.repeatMode = read.repeatMode;
        this.expansionMode = read.expansionMode;
        this.sortOrder = read.sortOrder;
        this.tag = read.tag;
        this.categories = read.categories;
        this.flags = read.flags;
        this.currentIndex = read.currentIndex;
    }

    /** Whether the screen's playlist is built and kept by the playlist manager. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Playlists are held whole in memory: there is nothing left to load. */
    static void ensureLoaded() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Puts a new random permutation of the items' indexes into shuffleOrder. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Whether other is this playlist, perhaps built again: the same id. */
    public boolean matches(Playlist other) {
        return other != null && Equality.same(id, other.id);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size())
            return shuffleOrder;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track OFF stops (-1, the index unchanged) and the other modes wrap to the first.
     * @return the new current index, or -1 when there is none
     */
    public int advance(AdvanceReason reason) {
        if (size() == 0)
            return -1;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        List<Integer> order = playOrder();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            next = 0;
        }
        currentIndex = order.get(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order. Before the first track OFF stays on it and the
     * other modes wrap to the last.
     * @return the new current index, or -1 when there is none
     */
    public int previous() {
        if (size() == 0)
            return -1;
        List<Integer> order = playOrder();
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0)
            previous = repeatMode == RepeatMode.OFF ? 0 : order.size() - 1;
        currentIndex = order.get(previous);
        return currentIndex;
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    /**
     * Builds a playlist from the four track arrays of the resources, in one order.
     */
    public static class Builder {
        public enum State { EMPTY, RESOURCE_ARRAYS }

        public String id = "";
        public State state = State.EMPTY;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.addAll(tracks(files, titles, descriptions, types, null));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, id, new ArrayList<>(items));
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        /** The items of the arrays, up to the shortest; a missing type is an asset. */
        static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types,
                PlaylistExpander expander) {
            List<AudioItem> tracks = new ArrayList<>();
            int count = Math.min(files.length, Math.min(titles.length, descriptions.length));
            for (int i = 0; i < count && (expander == null || !expander.isCancelled()); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Source.fromType(i < types.length ? types[i] : null)));
            return tracks;
        }
    }

    /**
     * Reads a playlist from, and writes one to, a file in the app's files.
     */
    public static class PlaylistStorage {
        public enum StorageState { IDLE, READING, READ, WRITING, WRITTEN, ERROR, CANCELLED }

        public volatile StorageState state = StorageState.IDLE;
        /** The time the loaded file was last written. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /** @throws FileNotFoundException when the file is not there */
        public void load(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            if (!file.exists())
                throw new FileNotFoundException(fileName);
            state = StorageState.READING;
            lastModified = file.lastModified();
            try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
                Playlist read = new Playlist(in.readUTF(), readString(in), new ArrayList<AudioItem>());
                read.ownerClassName = readString(in);
                read.folder = readString(in);
                read.version = in.readInt();
                read.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                read.repeatMode = RepeatMode.valueOf(in.readUTF());
                read.expansionMode = ExpansionMode.valueOf(in.readUTF());
                read.sortOrder = in.readInt();
                read.tag = readString(in);
                read.categories = readString(in);
                read.flags = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
                            AudioItem.Source.valueOf(in.readUTF()));
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    read.items.add(item);
                }
                read.shuffleOrder = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--)
                    read.shuffleOrder.add(in.readInt());
                read.currentIndex = in.readInt();
                playlist = read;
                if (!isCancelled())
                    state = StorageState.READ;
            } catch (IOException | IllegalArgumentException e) {
                state = StorageState.ERROR;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            out.writeUTF(playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.ownerClassName);
            writeString(out, playlist.folder);
            out.writeInt(playlist.version);
            out.writeUTF(playlist.shuffleMode.name());
            out.writeUTF(playlist.repeatMode.name());
            out.writeUTF(playlist.expansionMode.name());
            out.writeInt(playlist.sortOrder);
            writeString(out, playlist.tag);
            writeString(out, playlist.categories);
            out.writeInt(playlist.flags);
            out.writeInt(playlist.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.source.name());
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
            }
            out.writeInt(playlist.shuffleOrder.size());
            for (int index : playlist.shuffleOrder)
                out.writeInt(index);
            out.writeInt(playlist.currentIndex);
        }
    }

    /**
     * Builds a playlist again from the track arrays, keeping its id and settings. It can be
     * cancelled from another thread while it runs.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public int sortOrder;
        public String tag = "";
        public String categories = "";
        public int flags;
        private final String id;
        private final String name;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
                items = Builder.tracks(files, titles, descriptions, types, this);
                if (!isCancelled())
                    state = ExpanderState.FINISHED;
            }
            return this;
        }

        /** The playlist built, or null when the expansion was cancelled. */
        public Playlist create() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist(id, name, items);
            playlist.sortOrder = sortOrder;
            playlist.tag = tag;
            playlist.categories = categories;
            playlist.flags = flags;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
