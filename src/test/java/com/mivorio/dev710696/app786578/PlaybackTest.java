/*
 * Runs each playback test on every screen from AppHost.screens(), driving taps, context menu picks
 * and options menu items through AppHost. Each test checks both the shared AudioService and the
 * screen's views. Every track reports 125000 ms, and idle() moves the main looper's clock forward,
 * so position labels, blinking and track ends are checked without real waiting. Titles and files
 * come from resource arrays named after the screen, so each screen is checked against its own
 * list.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collection;

/**
 * Playback through the screens' controls and menus and the shared AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 125000 ms is 2 minutes 5 seconds, shown as 2:05; the repeat tests wait one second past it
     * for a track to end.
     */
    private static final int TRACK_MS = 125000;

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final String screen;
    private AppHost host;
    private Activity activity;

    public PlaybackTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // No preparation delay, so a tapped track plays at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        host = new AppHost();
        activity = host.open(screen, null);
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward and runs what falls due, such as position updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private DataSource playing() {
        MediaPlayer player = ReflectionHelpers.getField(service(), "player");
        return shadowOf(player).getDataSource();
    }

    private String[] files() {
        // Arrays named after the screen, so each screen is checked against its own tracks.
        return activity.getResources().getStringArray(AppHost.res("array", screen + "_track_files"));
    }

    private String title(int index) {
        return activity.getResources().getStringArray(AppHost.res("array", screen + "_track_titles"))[index];
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        host.click(AppHost.row(activity, 0));

        assertTrue(service().isPlaying());
        assertEquals(title(0), AppHost.text(activity, R.id.track_title));
        assertEquals("2:05", AppHost.text(activity, R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        idle(3500);
        // 3500 ms played shows as 0:03: seconds are cut off, not rounded.
        assertEquals("0:03", AppHost.text(activity, R.id.time_current));

        host.click(AppHost.row(activity, 2));
        assertEquals(DataSource.toDataSource(files()[2]), playing());
        host.click(AppHost.row(activity, 3));
        assertEquals(DataSource.toDataSource(files()[3]), playing());
        assertTrue(service().isStreaming());
    }

    @Test
    public void pauseResumeAndStopFollowTheService() {
        host.click(AppHost.row(activity, 1));
        // Two seconds are played before pausing; the resumed position is checked against that.
        idle(2000);

        host.click(activity.findViewById(R.id.pause));
        assertTrue(service().isPaused());
        assertTrue(shows(R.id.play));
        idle(500);
        // While paused the current time blinks, so its visibility flips between two reads 500 ms
        // apart.
        boolean blink = shows(R.id.time_current);
        idle(500);
        assertNotEquals(blink, shows(R.id.time_current));

        host.chooseContextEntry(activity, 1, R.string.audio_context_menu_play);
        assertTrue(service().isPlaying());
        // A delta of 100 ms around 2000 shows the pause kept the position.
        assertEquals(2000, service().getCurrentPosition(), 100);
        host.chooseContextEntry(activity, 1, R.string.audio_context_menu_pause);
        assertTrue(service().isPaused());
        host.click(activity.findViewById(R.id.play));
        assertTrue(service().isPlaying());

        // The options menu item is clicked directly on the shadow, so run() is needed for the
        // service to handle it.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        assertEquals(0, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", AppHost.text(activity, R.id.track_title));

        host.click(AppHost.row(activity, 0));
        // Stop from the row's menu works as well as stop from the options menu.
        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void nextAndPreviousChangeTheTrackOrTheSelection() {
        host.click(AppHost.row(activity, 0));
        host.click(activity.findViewById(R.id.next));
        assertEquals(title(1), service().getNowPlayingText());
        host.click(activity.findViewById(R.id.prev));
        assertEquals(title(0), service().getNowPlayingText());

        // Another screen's list in the service: next only moves this screen's selection.
        Activity other = host.open(screen.equals("Audio315351") ? "Audio315354" : "Audio315351", null);
        host.click(other.findViewById(R.id.next));
        host.click(other.findViewById(R.id.next));
        // Two taps on next leave the playing track unchanged and move only the other screen's
        // selection to row 1.
        assertEquals(title(0), service().getNowPlayingText());
        assertTrue(AppHost.row(other, 1).isSelected());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.click(AppHost.row(activity, 0));
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

        // Calls the listener as a user drag would, with fromUser true, at 61000 ms; run() lets the
        // seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();

        assertEquals(61000, service().getCurrentPosition(), 100);
        // 61000 ms is shown as 1:01.
        assertEquals("1:01", AppHost.text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesFollowTheButtonsAndMenus() {
        host.click(AppHost.row(activity, 0));

        host.click(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
        // Menu items carry their checks only after onPrepareOptionsMenu has set them from the
        // service's modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        host.click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Waits one second past the track's length: with ONE_TRACK the same title plays on.
        idle(TRACK_MS + 1000);
        assertEquals(title(0), service().getNowPlayingText());
        assertTrue(service().isPlaying());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        host.click(AppHost.row(activity, 3));
        idle(TRACK_MS + 1000);
        // With repeat all, playback goes back to row 0's track after row 3's track ends.
        assertEquals(title(0), service().getNowPlayingText());

        // The indicator moves the mode from ALL to OFF; when row 3's track ends, the service
        // stops.
        host.click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        host.click(AppHost.row(activity, 3));
        idle(TRACK_MS + 1000);
        assertTrue(service().isStopped());

        // The modes are stored: a new screen starts with them.
        Activity again = host.open(screen, null);
        // The new screen prepares the old toolbar menu, so its checks come from the stored modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Accepts either a chooser that wraps the send intent in EXTRA_INTENT or the send intent
        // itself.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // With nothing playing, the text names only the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                send.getStringExtra(Intent.EXTRA_TEXT));

        host.click(AppHost.row(activity, 2));
        host.chooseContextEntry(activity, 2, R.string.audio_context_menu_share);
        chooser = shadowOf(activity).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        // Sharing a row's track puts both its title and its file URL in the text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(title(2)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(files()[2]));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        Bundle extras = new Bundle();
        // AutoPlayTrack 1 asks the screen to play the second track once it has bound.
        extras.putInt("AutoPlayTrack", 1);
        Activity shown = host.open(screen, new Intent().putExtras(extras));

        assertTrue(service().isPlaying());
        assertEquals(title(1), service().getNowPlayingText());

        // Turning the device starts no second auto-play.
        shadowOf(shown).clickMenuItem(R.id.stop);
        host.run();
        // The recreated screen gets the same intent with AutoPlayTrack, yet the service stays
        // stopped.
        host.recreate();
        assertTrue(service().isStopped());
    }
}
