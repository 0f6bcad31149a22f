/*
 * Tests the app's building blocks away from any screen. It covers the play order a Playlist takes
 * under its shuffle and repeat modes, a playlist file's round trip, parsing of the stream server's
 * status page, naming and merging in the audio cache map, parcelling of an AudioItem, and time
 * formatting. Each test builds its own objects, so none depends on another.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the screens' jobs rest on: play order, the playlist file, the stream status page, the
 * cache's file names, items passed between components, and times.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a list of remote tracks named "Track 0" onward, passing the titles array twice
     * because the builder takes two text arrays.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://media.example.com:8080/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("list", "List").expand(files, titles, titles, types).build();
    }

    @Test
    public void playOrderFollowsTheModes() {
        Playlist list = playlist(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        // The current track after shuffling is counted first, and each advance must then reach a
        // track not yet played.
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        // With repeat off, advance returns false once every track has played, so the loop ends
        // after exactly four more tracks.
        while (list.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all lets play go on past the end, replaying a track already heard.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(played.contains(list.getCurrentIndex()));

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(0);
        // Repeat-one keeps a completed track at its index, but a manual skip still moves on, here
        // from 0 to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        // At the first track with repeat off there is no previous track, and the index stays put.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void thePlaylistFileKeepsTheListAndWhenItWasMade() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = playlist(3);
        // The timestamp is written into the file with the list and is read back from the
        // PlaylistFile, not from the rebuilt Playlist.
        list.timestamp = 1234L;
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.getItem(1).artist = "Band";

        new Playlist.PlaylistFile(list).save(context, "test.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test.json");
        Playlist loaded = file.toPlaylist(context);

        assertEquals(1234L, file.timestamp);
        // matches compares the tracks; the index, the repeat mode and the added artist are checked
        // on their own.
        assertTrue(loaded.matches(list));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Band", loaded.getItem(1).artist);
    }

    @Test
    public void theStatusPageGivesMetadataOnlyWhenComplete() throws Exception {
        try (LocalServer server = new LocalServer(8000)) {
            // The body is comma-separated: the sixth field is the bitrate, and everything from the
            // seventh field on is the song title, commas included.
            server.serve("/7.html", "text/html", "<html><body>1,1,2,3,1,64,Artist, Song, Part 2</body></html>");
            StreamMetadata metadata = new StreamMetadataTask(null).doInBackground("http://stream.example.com:8000/live");
            assertEquals("Artist, Song, Part 2", metadata.getSongTitle());
            assertEquals(64, metadata.bitrate);

            server.serve("/7.html", "text/html", "<html><body>1,1,2</body></html>");
            // A body with too few fields yields the shared empty instance rather than a partly
            // filled one.
            assertSame(StreamMetadata.empty(), new StreamMetadataTask(null).doInBackground("http://stream.example.com:8000/live"));
        }
    }

    @Test
    public void cachedFilesGetTheirOwnNames() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Once the first path is registered, a second URL with the same file name must get a
        // different local name that still ends in .mp3.
        String first = map.createFilePath("http://a.example.com:8080/x/song.mp3");
        map.setFilePath("http://a.example.com:8080/x/song.mp3", first);
        String second = map.createFilePath("http://b.example.com:8080/y/song.mp3");
        assertNotEquals(first, second);
        assertTrue(second.endsWith(".mp3"));

        AudioCacheMap older = new AudioCacheMap(null);
        older.setProgress("http://a.example.com:8080/x/song.mp3", 9);
        older.setProgress("http://c.example.com:8080/z.mp3", 4);
        map.setProgress("http://a.example.com:8080/x/song.mp3", 1);
        // Merging takes the older map's progress for a shared URL (9 replaces 1) and adds the URLs
        // this map lacks (4).
        map.loadFrom(older);
        assertEquals(9, map.getItem("http://a.example.com:8080/x/song.mp3").progress);
        assertEquals(4, map.getItem("http://c.example.com:8080/z.mp3").progress);
    }

    @Test
    public void anItemSurvivesParcelling() {
        AudioItem item = new AudioItem("tone.mp3", "Tone", "A tone", PlayerType.ASSET);
        item.album = "Album";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Album", copy.album);
        assertEquals("2020", copy.year);
        assertEquals("A tone", copy.description);
    }

    @Test
    public void timesShowHoursFromAnHourOn() {
        // Below an hour only minutes and seconds show, with milliseconds dropped: 3,599,999 ms is
        // 59 min 59.999 s.
        assertEquals("59:59", TimeFormatter.format(3599999));
        // 3,665,000 ms is 1 h 1 min 5 s, with minutes and seconds padded to two digits.
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
