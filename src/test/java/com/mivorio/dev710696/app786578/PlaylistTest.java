/*
 * Runs each screen's playlist manager against a local feed server and checks three things: what
 * the manager broadcasts, what rows the screen shows and what it writes to its playlist file.
 * setUp registers a receiver that logs each manager broadcast for the current screen as the
 * action's last word plus any status, so a test can compare the exact order of load, expand and
 * save. The feed is served at the screen's podcast path. Tests swap its body, count the requests
 * made to it, or hold its answer with a latch to catch the manager mid-run.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The playlist managers' load, expand, save and refresh, reached from the screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Rows a screen shows without any feed episodes. An unreachable feed leaves exactly this many,
     * and each served episode adds one row after them.
     */
    private static final int TRACKS = 4;

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final String screen;
    private final String feedPath;
    private final List<String> broadcasts = new ArrayList<String>();
    private AppHost host;
    private LocalServer feeds;

    public PlaylistTest(String screen) {
        this.screen = screen;
        // Each screen's feed lives under its own lowercased name, so the screens of one
        // parameterized run never share a feed path.
        this.feedPath = "/" + screen.toLowerCase() + "/podcast.xml";
    }

    /**
     * Builds an RSS body with the given number of audio episodes plus one PDF item. Descriptions
     * are escaped HTML, so feed(2) must give two rows whose descriptions read "Part 1" and "Part
     * 2" once the markup is stripped.
     */
    static String feed(int episodes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int i = 1; i <= episodes; i++) {
            xml.append("<item><title>Episode ").append(i).append("</title><description>&lt;p&gt;Part ").append(i)
                    .append("&lt;/p&gt;</description><enclosure url=\"http://media.example.com:8080/episodes/ep")
                    .append(i).append(".mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>");
        }
        // An item without an audio enclosure is no episode.
        xml.append("<item><title>Notes</title><enclosure url=\"http://media.example.com:8080/notes.pdf\" type=\"application/pdf\"/></item>");
        return xml.append("</channel></rss>").toString();
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS");
                // Keeps only the text after the last dot: a PLAYLIST_NOT_LOADED broadcast with
                // status NOT_FOUND is logged as "PLAYLIST_NOT_LOADED NOT_FOUND", and one without a
                // status as the bare word.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
        // Every test starts with a two-episode feed. tearDown closes the server, and a test may
        // close it sooner to make the feed unreachable.
        feeds = new LocalServer(8081).serve(feedPath, "application/rss+xml", feed(2));
    }

    @After
    public void tearDown() {
        feeds.close();
    }

    private IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction("com.mivorio.dev710696.app786578." + screen + ".PlaylistManager.broadcast." + name);
        }
        // Android matches an intent carrying the default category only against a filter that lists
        // that category, so the filter adds it to catch such broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private File savedFile() {
        // The saved list sits in the app's private files under the screen's name, so each screen
        // keeps its own file.
        return RuntimeEnvironment.getApplication().getFileStreamPath(screen + "_playlist.json");
    }

    private static int rows(Activity activity) {
        RecyclerView.Adapter adapter = ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        // No adapter yet means no list has been published, which counts as zero rows.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private static Playlist playlist(Activity activity) {
        // Reads the activity's private playlist field by reflection, to check modes and items that
        // the rows don't show.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesTheList() throws Exception {
        // No saved file exists on a first start, so the manager reports NOT_FOUND, expands the
        // feed and saves what it built.
        Activity activity = host.open(screen, null);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TRACKS + 2, rows(activity));
        assertEquals("Episode 2", playlist(activity).getItem(TRACKS + 1).title);
        assertEquals("Part 2", playlist(activity).getItem(TRACKS + 1).description);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(TRACKS + 2, saved.getJSONArray("items").length());
    }

    @Test
    public void aSavedListIsFreshForADayThenStale() throws Exception {
        host.open(screen, null);
        // Only the broadcasts of the second start are checked below.
        broadcasts.clear();

        Activity again = host.open(screen, null);
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        // The second start is served from the file, so the feed count stays at the single request
        // made by the first start.
        assertEquals(1, feeds.requests(feedPath));
        assertEquals(TRACKS + 2, rows(again));

        host.leave();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // One millisecond past a full day (86,400,000 ms) makes the list stale, so the next start
        // fetches the feed again.
        saved.put("timestamp", System.currentTimeMillis() - 86400001L);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        host.open(screen, null);
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED STALE"));
        assertEquals(2, feeds.requests(feedPath));
    }

    @Test
    public void refreshExpandsAgainAndKeepsTheModes() {
        Activity activity = host.open(screen, null);
        // Shuffle and repeat-all are set before the refresh, so the test can see that they survive
        // the rebuilt list.
        host.click(activity.findViewById(R.id.indicator_shuffle));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        feeds.serve(feedPath, "application/rss+xml", feed(3));

        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the refresh item's action view stays expanded; draining the
        // tasks collapses it.
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS + 3, rows(activity));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(activity).repeatMode);
    }

    @Test
    public void turningWhileRefreshingKeepsTheListShown() throws Exception {
        Activity activity = host.open(screen, null);
        CountDownLatch release = new CountDownLatch(1);
        // The latch holds back the feed's answer, so the refresh is still in flight when the
        // activity is recreated.
        feeds.gate = release;
        feeds.serve(feedPath, "application/rss+xml", feed(3));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Service manager = host.runUntil(Class.forName(activity.getClass().getName() + "_PlaylistManager").asSubclass(Service.class));
        // Waits up to 5 s (500 × 10 ms) for the refresh's request, which is the second after the
        // one made at open.
        for (int wait = 0; feeds.requests(feedPath) < 2 && wait < 500; wait++) {
            Thread.sleep(10);
        }

        activity = host.recreate();
        // The recreated screen still shows the six rows built before the refresh.
        assertEquals(TRACKS + 2, rows(activity));
        release.countDown();
        host.await(manager);
        host.run();
        // The finished refresh reaches the new activity rather than the destroyed one, so it shows
        // the three-episode list.
        assertEquals(TRACKS + 3, rows(activity));
    }

    @Test
    public void anUnreachableFeedOrACorruptFileStillGiveAList() throws Exception {
        feeds.close();
        // A file that is not JSON makes the load fail with ERROR_LOADING. The closed server then
        // yields no episodes, leaving only the fixed rows.
        Files.write(savedFile().toPath(), "{not json".getBytes(StandardCharsets.UTF_8));

        Activity activity = host.open(screen, null);

        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(TRACKS, rows(activity));
    }

    @Test
    public void cancelWhileExpandingPublishesNoList() throws Exception {
        // The feed answers only once the cancel has been sent.
        CountDownLatch release = new CountDownLatch(1);
        feeds.gate = release;
        // Built directly with Robolectric instead of through host.open, so the test steps the
        // manager runs itself.
        Class<? extends Activity> type = Class.forName(AppHost.PACKAGE + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Class<? extends Service> managerType = Class.forName(type.getName() + "_PlaylistManager").asSubclass(Service.class);
        // The first manager run is awaited to its end. The run caught next is the one whose feed
        // request the gate holds.
        host.await(host.runUntil(managerType));
        Service manager = host.runUntil(managerType);
        for (int wait = 0; feeds.requests(feedPath) == 0 && wait < 500; wait++) {
            Thread.sleep(10);
        }

        // An explicit intent with the cancel action, addressed to the running manager's class and
        // sent while the feed is still held.
        host.deliver(new Intent(AppHost.PACKAGE + "." + screen + ".PlaylistManager.action.CANCEL", null, activity, manager.getClass()));
        release.countDown();
        host.await(manager);

        assertTrue(broadcasts.contains("ERROR CANCELLED_EXPANDING"));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        // A cancelled expansion publishes nothing, so the screen has no adapter and counts zero
        // rows.
        assertEquals(0, rows(activity));
    }
}
