package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order for shuffling and the modes that decide
 * what plays next.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL moves the selection as the user asks; COMPLETED follows the end of a track, where
     * ONE_TRACK repeats it.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id = "";
    public String name = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The assets folder of the ASSET items. */
    public String folder = "";
    public String storageKey = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were made from the resources and feeds. */
    public long timestamp;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order while shuffling: item indexes. */
    private List<Integer> order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public boolean canPlay(int index) {
        return isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track. The shown order stays.
     */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. Past the end it wraps only with ALL_TRACKS;
     * otherwise it returns false and the index stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return moveBy(1);
    }

    public boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        if (items.isEmpty()) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (order == null || order.size() != items.size())) {
            shuffle();
        }
        int position = isValidIndex(currentIndex) ? (shuffled ? order.indexOf(currentIndex) : currentIndex) + step
                : (step > 0 ? 0 : items.size() - 1);
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /**
     * The same list, whichever instance holds it: the ids match.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean differsFrom(Playlist other) {
        return !isSamePlaylist(other);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The same list with the same tracks in the same order.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist)other)) {
            return false;
        }
        Playlist playlist = (Playlist)other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a track type is "podcast": such a list is made by expanding its feeds.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains("podcast");
    }

    /**
     * Makes a playlist from the parallel track arrays. A "podcast" entry is only expanded by
     * expand; the other types give one item each.
     */
    public static class PlaylistBuilder {
        public String storageKey = "";
        public String id = "";
        public String name = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        /** Taken from the storage key when left empty. */
        public String folder = "";
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long timestamp = System.currentTimeMillis();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            }
            timestamp = System.currentTimeMillis();
            return this;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            throw new UnsupportedOperationException("expand");
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.storageKey = storageKey;
            playlist.folder = folder.length() > 0 || storageKey.indexOf('/') < 0 ? folder
                    : storageKey.substring(0, storageKey.indexOf('/'));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        private static PlayerType typeOf(String type) {
            if ("asset".equals(type)) {
                return PlayerType.ASSET;
            }
            return "stream".equals(type) ? PlayerType.STREAM : PlayerType.FILE;
        }
    }

    /**
     * A playlist stored as JSON in the app's files directory.
     */
    public static class PlaylistFile {
        public enum State { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void load(Context context, String fileName) throws IOException {
            throw new UnsupportedOperationException("load");
        }

        public void save(Context context, String fileName) throws IOException {
            throw new UnsupportedOperationException("save");
        }

        public Playlist toPlaylist(Context context) {
            throw new UnsupportedOperationException("toPlaylist");
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isCancelling() {
            return false;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
