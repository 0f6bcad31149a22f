/*
 * Holds an ordered track list plus the selection state that playback moves through, and builds and
 * stores such lists. PlaylistBuilder turns parallel resource arrays into items, fetching and
 * parsing feed XML for podcast entries on the calling thread, and build copies the items into a
 * Playlist. Playback moves currentIndex through moveBy, which walks either the item order or the
 * shuffle order and applies the repeat mode at the ends. PlaylistFile writes a playlist's fields
 * and items as one JSON object and reads them back, with volatile state so another thread can
 * watch or cancel the job.
 */
package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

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

    /**
     * Identity for isSamePlaylist, differsFrom and matches; two instances with equal ids count as
     * the same list.
     */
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

    /**
     * Fixed at construction. build passes a copy of the builder's list and fromJson a list of its
     * own, so no builder shares it.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex and fromJson store any value unchecked, so readers go through isValidIndex.
     */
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

    /**
     * -1 never counts as current, even when currentIndex is -1, because of the range check.
     */
    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public boolean canPlay(int index) {
        return isValidIndex(index);
    }

    /**
     * Compares with AudioItem.isSameTrack, not equals; the first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match on each item's uri; the first match wins, and the result is -1
     * when none matches.
     */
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
        // Starting from 0 to size-1 means the order holds every item index exactly once.
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value currentIndex rather than the element at
            // that position.
            newOrder.remove(Integer.valueOf(currentIndex));
            // With the current track first, moveBy finds it at position 0, so the next step goes
            // to the order's second entry instead of jumping elsewhere.
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. Past the end it wraps only with ALL_TRACKS;
     * otherwise it returns false and the index stays.
     */
    public boolean advance(AdvanceReason reason) {
        // With ONE_TRACK, a finished track stays selected and the result is true when there is a
        // current track, so the caller plays it again. A MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return moveBy(1);
    }

    public boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        // An empty list has no position to move to, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Makes an order on first use in shuffle mode, for example right after a list is loaded
        // from file.
        if (shuffled && (order == null || order.size() != items.size())) {
            shuffle();
        }
        // Sequential, with current 1 of 3 and step +1, gives position 2. Shuffled, with order
        // [2,0,1] and current 0, gives position indexOf(0)+1 = 2, and order[2] = 1 becomes
        // current. With no current track, next starts at position 0 and previous at the last
        // position.
        int position = isValidIndex(currentIndex) ? (shuffled ? order.indexOf(currentIndex) : currentIndex) + step
                : (step > 0 ? 0 : items.size() - 1);
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding size first keeps the modulo non-negative: in a 3-item list, -1 becomes 2 and
            // 3 becomes 0.
            position = (position + items.size()) % items.size();
        }
        // In shuffle mode, position indexes the order, so the new current item is the index stored
        // there.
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
        // Items are compared pairwise with isSameTrack, so the same tracks in another order don't
        // match; the current index and the modes are not compared.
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
        // A single podcast entry anywhere in the types array is enough.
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
        /**
         * Holds the construction time until expand finishes, then is reset to the end of
         * expansion, so build stamps the playlist with when its tracks were made.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * These flags are volatile, so a cancel from another thread is seen by the loop in expand
         * and the getters read current values.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * expand reads all four arrays by the files index, so titles, descriptions and types need
         * at least as many entries as files.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one item for each entry, and for a "podcast" entry one FILE item for each episode
         * of its feed that has an audio enclosure. A feed that can't be fetched or read adds
         * nothing. A cancel stops between entries.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // cancelled is checked only before each entry; a feed fetch that has started runs
                // to its end.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if ("podcast".equals(types[i])) {
                        // For a podcast entry the title and description entries are not read; each
                        // episode carries its own.
                        items.addAll(readFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
                    }
                }
                // Also set after a cancel ends the loop, but skipped when an entry throws.
                timestamp = System.currentTimeMillis();
            } finally {
                running = false;
                // Set in finally, so isPending turns false even when expand throws.
                finished = true;
            }
            return this;
        }

        public Playlist build() {
            // Copying means later changes to the builder's list don't reach the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.storageKey = storageKey;
            // With an empty folder and storageKey "music/list", folder becomes "music". A set
            // folder is kept, and a key without '/' leaves folder empty.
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

        private static List<AudioItem> readFeed(String url) {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                // The same timeouts as file downloads: 15 seconds to connect and 30 seconds per
                // read.
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String tag = parser.getName();
                        // A new item starts a fresh episode. Tags outside an item, such as the
                        // channel's own title, are skipped because episode is null there.
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            episode = new AudioItem(null, null, null, PlayerType.FILE);
                        } else if (event == XmlPullParser.START_TAG && episode != null) {
                            if ("title".equals(tag)) {
                                // nextText returns the element's text and moves the parser to its
                                // end tag.
                                episode.title = parser.nextText().trim();
                            } else if ("description".equals(tag)) {
                                // Html.fromHtml turns markup and entities into plain text.
                                episode.description = Html.fromHtml(parser.nextText()).toString().trim();
                            } else if ("enclosure".equals(tag) && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("audio/")) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            // Episodes without an audio enclosure are dropped.
                            if (episode.hasUri()) {
                                episodes.add(episode);
                            }
                            episode = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // Any failure mid-feed discards the episodes parsed so far, so a feed adds either
                // all its episodes or none.
                episodes.clear();
            }
            return episodes;
        }

        /**
         * "asset" and "stream" map to their own types; any other string, including an unknown one,
         * gives FILE.
         */
        private static PlayerType typeOf(String type) {
            if ("asset".equals(type)) {
                return PlayerType.ASSET;
            }
            return "stream".equals(type) ? PlayerType.STREAM : PlayerType.FILE;
        }
    }

    /**
     * A playlist stored as JSON in the app's files directory. The timestamp is when its tracks
     * were made; saving keeps it, so a list goes stale a fixed time after its expansion. A cancel
     * sets state to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum State { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state change from another thread is seen by begin, end and the getters.
         */
        public volatile State state = State.PENDING;
        /**
         * Copied from the playlist by the saving constructor and read from the JSON by load.
         */
        public long timestamp;
        private Playlist playlist;
        /** While the file is being read or written. */
        private volatile boolean busy;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and an IOException when its
         * contents are not a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // A job cancelled before it starts returns normally without opening or changing the
            // file.
            if (!begin(State.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                // "\\A" matches only at the start of input, so the single token is the whole file.
                // An empty file makes next throw NoSuchElementException, which is caught below as
                // not a playlist.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end();
            } catch (JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (!begin(State.WRITING)) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Written as UTF-8 to match the charset load reads with.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                end();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The loaded playlist.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A cancel was asked for while the file was being read or written.
         */
        public boolean isCancelling() {
            return isCancelled() && busy;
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

        /**
         * Checks for a cancel first, so a job cancelled while pending never starts. busy marks the
         * file as in use until end.
         */
        private boolean begin(State running) {
            if (isCancelled()) {
                return false;
            }
            busy = true;
            state = running;
            return true;
        }

        /**
         * A cancel that arrives while reading or writing leaves CANCELLED in place instead of
         * DONE, even though the data has already been read or written.
         */
        private void end() {
            busy = false;
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Enums are stored by name(), so renaming a constant of PlayerType, PlaylistSource,
         * ShuffleMode or RepeatMode makes older files fail valueOf on load. The shuffle order and
         * playbackState are not stored.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
                    .put("name", playlist.name).put("source", playlist.source.name())
                    .put("folder", playlist.folder).put("storageKey", playlist.storageKey)
                    .put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("items", items);
        }

        /**
         * Every key is required: getString, getLong, getInt and getJSONArray throw JSONException
         * when one is missing.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(object.getString("uri"), object.getString("title"),
                        object.getString("description"), PlayerType.valueOf(object.getString("type")));
                item.album = object.getString("album");
                item.artist = object.getString("artist");
                item.year = object.getString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.timestamp = json.getLong("timestamp");
            playlist.id = json.getString("id");
            playlist.name = json.getString("name");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.folder = json.getString("folder");
            playlist.storageKey = json.getString("storageKey");
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }
    }
}
