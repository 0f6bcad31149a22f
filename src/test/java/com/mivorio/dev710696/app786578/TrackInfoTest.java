/*
 * Opens a row's track-info dialog on each screen and checks what it shows for an asset, a remote
 * file and a live stream. File tags come from Robolectric's MediaMetadataRetriever shadow,
 * registered under the data source the app is expected to set. Stream status comes from a local
 * server serving the status page. The later tests cover a failed status page that is not fetched
 * again, cancelling the fetch, and a dialog that keeps its text and scroll position across
 * recreation.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collection;
import java.util.HashMap;

/**
 * The track-info entry of a row's menu: tags of files, status of streams.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final String screen;
    private AppHost host;
    private Activity activity;
    private LocalServer streams;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Asset descriptors differ from call to call: the tags are keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Serves the stream status page; a test that serves nothing there gets a failed fetch.
        streams = new LocalServer(8000);
        host = new AppHost();
        activity = host.open(screen, null);
    }

    @After
    public void tearDown() {
        streams.close();
    }

    /**
     * Reads one entry of the screen's track resource array, so "files" looks up
     * <screen>_track_files.
     */
    private String array(String name, int index) {
        return activity.getResources().getStringArray(AppHost.res("array", screen + "_track_" + name))[index];
    }

    /**
     * Chooses the menu entry and returns the dialog shown last, which is the info dialog once its
     * fetch has run.
     */
    private Dialog showInfo(int index) {
        host.chooseContextEntry(activity, index, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static DataSource remote(String url) {
        // The shadow finds tags by an equal data source, so a URL source is built with an empty
        // header map.
        return DataSource.toDataSource(url, new HashMap<String, String>());
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        AssetFileDescriptor afd = activity.getAssets().openFd(screen + "/" + array("files", 0));
        // Keyed by the asset's descriptor, offset and length, which the transform set in setUp
        // reduces to the offset.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 440 Hz");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");

        Dialog info = showInfo(0);

        assertEquals("Tone 440 Hz", text(info, R.id.title_text));
        assertEquals("Mivorio Ensemble", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals(array("descriptions", 0), text(info, R.id.description_text));
        // There is no year tag and the row is not a stream, so the year heading, the year and the
        // stream status stay hidden.
        assertTrue(!shows(info, R.id.year_heading) && !shows(info, R.id.year_text) && !shows(info, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() {
        DataSource file = remote(array("files", 2));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = showInfo(2);

        // Without a title tag, the dialog falls back to the screen's own title for the row.
        assertEquals(array("titles", 2), text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertTrue(!shows(info, R.id.album_text));
    }

    @Test
    public void aStreamShowsItsServerStatus() {
        // The fields trace into the expected text as 12 listeners, 40 peak, 100 max, 9 unique and
        // 128 kbps, with the song title after the sixth comma; the 1 in second place shows as
        // Online.
        streams.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song &amp; Title</body></html>");

        Dialog info = showInfo(3);

        String nl = System.getProperty("line.separator");
        // The row's title, a blank line, then the song title with its HTML entity decoded.
        assertEquals(array("titles", 3) + nl + nl + "Song & Title", text(info, R.id.title_text));
        assertEquals(String.join(nl, "Online", "Listeners: 12 (unique: 9)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStatusPageIsNotAskedAgain() {
        Dialog info = showInfo(3);

        // With no page served, the dialog keeps the row's own title and description and hides the
        // status.
        assertEquals(array("titles", 3), text(info, R.id.title_text));
        assertEquals(array("descriptions", 3), text(info, R.id.description_text));
        assertTrue(!shows(info, R.id.shoutcast_text));
        info.dismiss();
        showInfo(3);
        // The failure is remembered, so showing the dialog again makes no second request.
        assertEquals(1, streams.requests("/7.html"));
    }

    @Test
    public void cancellingStopsTheFetchAndTurningKeepsTheDialog() {
        // pickContextEntry leaves the fetch unrun, so its progress dialog is showing and can be
        // cancelled first.
        host.pickContextEntry(activity, 3, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        // Cancelling before the tasks run means no request reaches the server and no info dialog
        // follows.
        assertEquals(0, streams.requests("/7.html"));
        assertTrue(!progress.isShowing() && progress == ShadowDialog.getLatestDialog());

        StringBuilder album = new StringBuilder();
        // Sixty lines make the album text tall enough for the scroll view to scroll.
        for (int i = 0; i < 60; i++) {
            album.append("Disc ").append(i).append('\n');
        }
        ShadowMediaMetadataRetriever.addMetadata(remote(array("files", 2)), MediaMetadataRetriever.METADATA_KEY_ALBUM, album.toString());
        Dialog info = showInfo(2);
        ScrollView scroll = (ScrollView)info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        // After recreation the dialog must come back showing, with its text and scroll offset
        // kept.
        activity = host.recreate();

        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(album.toString(), text(restored, R.id.album_text));
        assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
    }
}
