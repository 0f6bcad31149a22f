/*
 * Runs every cache test once for each screen from AppHost.screens(), downloading that screen's
 * third track from LocalServer through the row's context menu. setUp serves AUDIO at the track's
 * path and registers two local broadcast receivers: one records the track's status changes and the
 * other keeps the latest progress notification. It then writes an old per-screen cache file and
 * opens the screen. The tests act through AppHost and check the status list, the cached file and
 * what AudioService plays. Creating a new AppHost mid-test stands for a new process in which only
 * files remain.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads into the audio cache from the rows' menus, and the cache kept between starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {
    /**
     * Large enough that the progress notification reports a real byte count, and checked byte for
     * byte against the downloaded file.
     */
    private static final byte[] AUDIO = new byte[40000];

    static {
        // A repeating non-zero pattern, so a shifted or truncated copy fails assertArrayEquals:
        // byte 37 holds (byte)259, which is 3.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte)(i * 7);
        }
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final String screen;
    private final List<String> states = new ArrayList<String>();
    private Notification progress;
    private AppHost host;
    private Activity activity;
    private LocalServer media;
    private String uri;
    private String path;

    public CacheTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Every track reports a length of 60000 ms and no preparation delay, so playback starts as
        // soon as the service prepares it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Fixed port 8080; tearDown closes the server so the next test can bind the port again.
        media = new LocalServer(8080);
        // The host is made before the receivers are registered because its constructor resets the
        // LocalBroadcastManager instance; receivers on the old instance would hear nothing, and
        // the same holds after a test makes a new host.
        host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        // Index 2 is the third track; rowState and all menu picks use row 2 to match.
        uri = app.getResources().getStringArray(AppHost.res("array", screen + "_track_files"))[2];
        path = new URL(uri).getPath();
        media.serve(path, 200, "audio/mpeg", AUDIO);
        IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts for this test's track count, and a state equal to the last one
                // recorded is skipped, so many DOWNLOADING broadcasts appear once.
                if (uri.equals(intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILE"))) {
                    String state = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.STATUS");
                    if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                        states.add(state);
                    }
                }
            }
        }, filter);
        IntentFilter progressFilter = new IntentFilter("com.mivorio.dev710696.app786578.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The cache service shows the download's progress in its notification.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Each progress broadcast replaces the kept notification, so after a download it
                // holds the last one posted under the download notification id.
                progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, progressFilter);
        // This screen's own cache file from an earlier version of the app is merged once.
        Files.write(app.getFileStreamPath(screen + "_cache.dat").toPath(),
                "[{key:'http://media.example.com:8080/old.mp3',state:'READY',downloaded:false,fileName:'',progress:7}]"
                .getBytes(StandardCharsets.UTF_8));
        // Opening after the file is written lets the screen find and merge it; one test checks
        // that the file is gone afterwards and that its entry kept progress 7.
        activity = host.open(screen, null);
    }

    @After
    public void tearDown() {
        media.close();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private File cachedFile() {
        // The path the cache service reports for the track, whether or not a file exists there
        // yet.
        return new File(cache().getFilePath(uri));
    }

    private String rowState() {
        // The state label in row 2, the track under test.
        return ((TextView)AppHost.row(activity, 2).findViewById(R.id.row_state)).getText().toString();
    }

    private DataSource playing() {
        // player is a private field of AudioService; its shadow tells which path or URL it was
        // given.
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        return shadowOf(player).getDataSource();
    }

    @Test
    public void downloadStoresTheFileAndPlaysItLocally() throws Exception {
        // chooseContextEntry runs everything the pick starts, so the download has finished by the
        // next line.
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download);

        // The receiver collapses repeated states, so this is the order of distinct states.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertArrayEquals(AUDIO, Files.readAllBytes(cachedFile().toPath()));
        assertTrue(cachedFile().getPath().startsWith(activity.getExternalFilesDir(null).getPath()));
        assertEquals(activity.getString(R.string.status_downloading), progress.extras.getString(Notification.EXTRA_TITLE));
        // Progress is counted in bytes: 40000 once the whole body has arrived.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(activity.getString(R.string.row_downloaded), rowState());

        host.click(AppHost.row(activity, 2));
        // A downloaded track plays from its local path, not from the URL.
        assertEquals(DataSource.toDataSource(cachedFile().getPath()), playing());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloadedOrAtOnceWhenCached() {
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download_and_play);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(DataSource.toDataSource(cachedFile().getPath()), playing());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download_and_play);
        assertTrue(host.service(AudioService.class).isPlaying());
        // One request in total: the second pick played from the cache without downloading again.
        assertEquals(1, media.requests(path));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The gate holds back the server's answer, so the download is still running when the
        // cancel arrives.
        media.gate = release;
        host.pickContextEntry(activity, 2, R.string.audio_context_menu_download);
        // Delivers the cache service's intents until FileDownloader gets its start, and returns it
        // without waiting for its worker.
        Service downloader = host.runUntil(FileDownloader.class);
        // Polls up to 500 times every 10 ms, 5 seconds in all, until the request reaches the
        // server, which counts it before waiting on the gate.
        for (int wait = 0; media.requests(path) == 0 && wait < 500; wait++) {
            Thread.sleep(10);
        }

        host.pickContextEntry(activity, 2, R.string.audio_context_menu_cancel_download);
        // The cancel is handed to FileDownloader while the first download still waits on the gate.
        host.runUntil(FileDownloader.class);
        // Releasing only now lets the server answer after the cancel; await then lets the
        // downloader's worker finish.
        release.countDown();
        host.await(downloader);
        host.run();

        assertEquals("CANCELLED", states.get(states.size() - 1));
        assertFalse(cachedFile().exists());
        // The cache directory is left empty, so no partial file remains.
        assertEquals(0, cachedFile().getParentFile().list().length);

        // A cancel that finds no download running, and one of everything, start no download.
        String cancel = "com.mivorio.dev710696.app786578.FileDownloader.action.CANCEL";
        // await() makes the worker finish the first cancel before the bare one is delivered.
        host.await(host.deliver(new Intent(cancel, null, activity, FileDownloader.class)
                .putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri)
                .putExtra("com.mivorio.dev710696.app786578.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")));
        host.deliver(new Intent(cancel, null, activity, FileDownloader.class));
        host.run();
        assertEquals("CANCELLED", states.get(states.size() - 1));
    }

    @Test
    public void deleteRemovesTheFileAndResetClearsThePosition() {
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download);
        File file = cachedFile();

        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_delete_cached_file);
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
        // An empty label marks a row with nothing cached.
        assertEquals("", rowState());

        // A saved position of 5000 ms; host.run() lets what the change starts settle before the
        // reset.
        cache().setItemProgress(uri, 5000);
        host.run();
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_reset_position);
        assertEquals(0, cache().getItem(uri).progress);
    }

    @Test
    public void theCacheOutlivesTheProcessAndNoticesAMissingFile() throws Exception {
        // The old per-screen file was merged and removed when setUp opened the screen.
        assertFalse(activity.getFileStreamPath(screen + "_cache.dat").exists());
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download);
        // Leaving the screen runs what its stop starts; the shared file audio_cache.dat exists
        // afterwards.
        host.leave();
        assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());

        // A new process: nothing but the files is kept.
        host = new AppHost();
        // The new host cleared the static fields, so the cache here can only come from the files.
        activity = host.open(screen, null);
        assertTrue(cache().isCached(uri));
        // The entry from the old per-screen file survived with its progress of 7.
        assertEquals(7, cache().getItem("http://media.example.com:8080/old.mp3").progress);

        host.leave();
        // The downloaded file is deleted while the screen is away, and on return the cache no
        // longer lists the track.
        assertTrue(cachedFile().delete());
        activity = host.comeBack();
        assertFalse(cache().isCached(uri));
        assertEquals("", rowState());
    }

    @Test
    public void aDownloadAskedForBeforeAScreenBindsIsKept() {
        // The old screen is stopped; below it serves only as the Context for the intent.
        host.leave();
        // A new process, where the download comes before any screen.
        host = new AppHost();
        // The download intent goes straight to the cache service before any screen has opened or
        // bound.
        host.deliver(new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class)
                .putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri));
        host.run();

        activity = host.open(screen, null);
        assertTrue(cache().isCached(uri));
        assertEquals(activity.getString(R.string.row_downloaded), rowState());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorAndOfflineNothingStarts() {
        ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the pick must start nothing, so there is no state, no request and no
        // foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download);
        assertTrue(states.isEmpty());
        assertEquals(0, media.requests(path));
        assertNull(shadowOf(cache()).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Status 200 with a text/html body still ends in ERROR and leaves no file.
        media.serve(path, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download);
        assertEquals("ERROR", states.get(states.size() - 1));
        assertFalse(cachedFile().exists());

        // A 500 answer with an audio type also ends in ERROR, and the service leaves the
        // foreground afterwards.
        media.serve(path, 500, "audio/mpeg", AUDIO);
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_download);
        assertEquals("ERROR", states.get(states.size() - 1));
        assertFalse(cachedFile().exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
