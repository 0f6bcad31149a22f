package com.mivorio.dev710696.app786578;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport buttons and both PlaylistAdapter callbacks,
 * because refreshList passes this activity as both listeners when it creates the adapter.
 */
public class Audio315351 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isActive = true;

    /**
     * The layout must provide this view: onCreate and several handlers use it and its adapter
     * without checking it for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list this screen shows. It can be swapped for a whole new instance by onServiceConnected
     * (the service's copy) or by a playlist manager broadcast, so code must not keep an older
     * reference to it across callbacks.
     */
    private Playlist playlist;
    /**
     * serviceBinding is set as soon as bindService is called and is cleared only in onStop.
     * Together with serviceBound it stops onStart from binding twice and tells onStop that
     * unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only once the cache connection arrives and cleared in onStop, where it decides whether
     * the cache connection is unbound.
     */
    private boolean cacheBound;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether service text may replace what is shown.
     */
    private String statusText;
    /**
     * These flags decide which track context menu entries onCreateTrackContextMenu adds and which
     * of them onContextItemSelected acts on; shareMenuEnabled decides whether the options menu
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last toolbar swatch color, applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 marks the app name resource as not yet resolved; onCreate resolves it once.
     */
    int appNameRes = -1;
    /**
     * Created with the activity, so posted runnables run on that thread after the current callback
     * returns; it moves dialog changes out of task callbacks.
     */
    private final Handler handler = new Handler();
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and a service are present. onCreate clears
     * it, and onServiceConnected or refreshList consume it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * It is read only on a fresh start, and whichever of onServiceConnected or refreshList first
     * sees both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheApi cacheManager;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reposts itself every 1000 ms only while the service reports that it is playing, so pausing
     * or stopping ends the loop on the next tick. refreshPlaybackUi starts it.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop sets seekBar to null and the service may still be unbound, so a tick that
            // arrives then ends the loop without touching anything.
            if (audioService == null || seekBar == null)
            {
                return;
            }

            final int position = audioService.getCurrentPosition();

            // A position of -1 means the service has none; the label then shows 0:00 instead of a
            // formatted time.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };
    /**
     * needRefreshAction keeps the refresh item in the options menu for expandable playlists.
     * refreshProgressOn records a request for refresh progress made before that item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressOn;
    /**
     * Ringtone request kind (1 ringtone, 2 notification sound, 3 alarm sound) and track index,
     * kept across the asynchronous permission prompts. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * up-navigation.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The blinker's tick hides or shows the current-time label. It is started when the service
     * pauses this playlist, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * One Toast is reused for every mode message, so quick taps on shuffle or repeat replace the
     * text instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Content and scroll offset of the track info dialog. They live in fields because
     * onPrepareDialog reads them on each show and onSaveInstanceState stores them for a recreated
     * activity.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Tints for controls that are on and off. Both start at the same default until
     * applyThemeColors derives them from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The track whose info the progress dialog (id 3) is fetching. It is saved in the Bundle, so
     * when the framework restores the managed dialog, onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. It is cancelled by onDestroy and by cancelling the progress
     * dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty. isNewBadHtml compares
     * against it so the same stream is not queried again; it is volatile so a write on one thread
     * is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService. On connect it aligns the local and service playlists, restores
     * the paused blink and consumes any auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service reference from the binder may still be null, which every check below
            // allows for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so that they reflect the service before the playlist
            // work below.
            refreshPlaybackUi();

            // A service already paused on this playlist should show the blinking time label as
            // soon as the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Make sure the service is using the current playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service not yet using a playlist, give it the current one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Update the local playlist from the service playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    // Replace the adapter's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch request for a given track takes priority over the generic start at
                // track 0. Both are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes, because getShuffleMode and getRepeatMode read
            // SharedPreferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // serviceBinding stays set here, so onStart will not bind again and onStop still
            // unbinds this connection.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected it points the service at its cache file,
     * merges this screen's own cache file into it, then runs CacheSyncTask to reconcile recorded
     * download states with the files present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio315351_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference in
            // doInBackground, so it has to be set before execute.
            cacheTask.activity = Audio315351.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheService = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Builds the share text for a track: the title, then non-empty album, artist and year joined
     * by ", " in parentheses, then a space and the uri when hasUri holds. For example, title
     * "Song", album "A", artist "B" and no year give "Song (A, B)". With no title the uri alone is
     * used, and a null track gives an empty argument. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String playedTitle = "";

        if (track != null)
        {
            String trackTitle = track.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = track.album;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;

                String trackArtist = track.artist;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;

                String trackExtra = track.year;
                boolean hasExtra = trackExtra != null && trackExtra.length() > 0;

                // The opening parenthesis is added only when at least one of the three parts
                // exists, so a bare title such as "Song" gets no empty "()".
                if (hasAlbum || hasArtist || hasExtra)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += trackAlbum;

                        if (hasArtist)
                        {
                            trackTitle += ", " + trackArtist;
                        }

                        if (hasExtra)
                        {
                            trackTitle += ", " + trackExtra;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += trackArtist;

                        if (hasExtra)
                        {
                            trackTitle += ", " + trackExtra;
                        }
                    }
                    else if (hasExtra)
                    {
                        trackTitle += trackExtra;
                    }

                    trackTitle += ")";
                }

                if (track.hasUri())
                {
                    playedTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + track.uri;
                }
                else
                {
                    playedTitle = trackTitle;
                }
            }
            else
            {
                // A track without a title is described by its uri alone; if the uri is empty too,
                // playedTitle stays empty.
                String trackUri = track.uri;

                if (trackUri != null && trackUri.length() > 0)
                {
                    playedTitle = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, playedTitle);
    }

    /**
     * Builds the analytics event name from a lower-cased fixed prefix followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ignores negative indexes. Any other index goes to playTrackAt, which only acts when the
     * adapter has an item at that index.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes sure storage can be written before a ringtone is set. The type (1, 2 or 3) also serves
     * as the permission request code, so onRequestPermissionsResult can turn the answer back into
     * a RingtoneManager type and use pendingItemIndex. When the permission is already held, the
     * type is mapped and applied at once, and the pending pair is cleared.
     */
    private void requestRingtonePermission(int type, int index)
    {
        // Stored before any prompt, because the rationale dialog and the system permission
        // callback both run later and read these fields instead of the arguments.
        pendingRequestCode = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Shown only when the system says a rationale is due. OK and Cancel share the
                // listener below, so it decides by which button was pressed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The callback method gets the
                                        // result of the request.
                                        ActivityCompat.requestPermissions(Audio315351.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // A refusal drops the pending request, so a later
                                    // onActivityResult or permission callback finds nothing to act
                                    // on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or an outside tap also clears the pair; otherwise a stale
                                // request could later be acted on from onActivityResult.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                // The callback method gets the
                // result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types other than 1 to 3 set nothing, but the pending pair is still cleared below.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;

            switch (type)
            {
                case 1:
                    // Permission already granted
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(index, ringtoneType);
                    break;
                case 2:
                    // Permission already granted
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(index, ringtoneType);
                    break;
                case 3:
                    // Permission already granted
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(index, ringtoneType);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge in
     * milliseconds as an extra. onCreate passes one day, or 0 when track info was being shown. The
     * answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.action.LOAD", null, this, Audio315351_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", "Audio315351_playlist.json");
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from a stream metadata result and opens dialog 2. The pending
     * fields are cleared first, so a late cancel of the progress dialog finds nothing to cancel.
     * The dialog swap is posted to the handler so it runs on the handler's thread after the task
     * callback.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // A null result and the StreamMetadata.empty() instance (compared by
                    // reference) both give the plain title and no stream section.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        // A song reported by the stream goes two line breaks below the track
                        // title, so the title view shows the track title, a blank line, then the
                        // song.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + nl + nl + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // The stream section has one line each for online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, all
                        // built from string resources.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no file tags, so artist, album and year are blank and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // Resets the scroll so new content starts at the top instead of at an offset
                    // saved for an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and with inactiveColor for SEQUENTIAL
     * or any other mode; the non-shuffle branches also set the shuffle drawable. It does nothing
     * when the layout has no shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void setShuffleMode(Playlist.ShuffleMode mode, String description)
    {
        // Set the mode in the Playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set the mode in the AudioService
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list gets the mode as well, so tracks that advance inside the service
        // follow the new order without waiting for this screen.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.differsFrom(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set the toggle button image
        updateShuffleIcon(mode);

        // Save the mode in SharedPreferences
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                // Stored under the enum constant's name. getShuffleMode reads it back with
                // valueOf, which throws for a name that is no longer a constant, so renaming a
                // constant breaks stored preferences.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Chooses drawable and tint for the repeat button: repeat-one for ONE_TRACK and the plain
     * repeat icon otherwise; ONE_TRACK and ALL_TRACKS get activeColor, OFF and other modes
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the mode in SharedPreferences
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Both buttons get the same click listener, so callers switch on which. The cancel listener
     * covers dismissal by back or by an outside tap.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    // Shows the pause button while playing and the play button otherwise
    private void updatePlayButtons(boolean playing)
    {
        // A playing service counts only while it holds this screen's playlist; otherwise the play
        // button shows so the user can start this list.
        playing = playing && isPlayingThisPlaylist();

        if (this.playButton == null)
        {
            // Looked up lazily and cached, because this can run before onCreate has stored the
            // buttons and again after the layout changes.
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the url differs from the last known bad one
    private boolean isNewBadHtml(final String url)
    {
        // A null uri gives false, so a track without a uri gets the empty-metadata path in
        // onPrepareDialog and no stream query.
        if (url == null)
        {
            return false;
        }

        return !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the file name is not empty and a file exists at
     * the path the cache service maps the name to. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns the label shown in ringtone error toasts. Only the three RingtoneManager types are
     * accepted, and in the calls shown here setAsRingtone passes only those.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String ringtoneTypeLabel;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeLabel;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for the ringtone type. It then hands the item, the playlist's folder and the
     * type to SetRingtoneService. Each failed check ends with its own long toast.
     */
    private void setAsRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if (item != null)
            {
                // A live stream has no fixed file to install, so it is refused for all three
                // types.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A device with no phone radio is refused only for the ringtone type; notification
                // and alarm sounds still go ahead.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On Android M and later, changing system sounds needs a grant the user gives in a settings
     * screen. This records the pending request, asks for confirmation, and on OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult
     * matches to continue with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int type, int item)
    {
        pendingRequestCode = type;
        pendingItemIndex = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent;

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710696.app786578"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. The cached Toast is created once with empty text and
     * then only has its text replaced.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio315351_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the pending metadata fetch, the last failing stream uri, the track info dialog's
     * content and scroll, the status text and the refresh menu flags. onCreate reads every key
     * back under the same name, so a renamed key must change in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrack != null)
        {
            // Stored only when a fetch is pending, so onCreate's getParcelable returns null and
            // showingInfo stays false when there was none.
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, because trackInfoScrollY is
        // otherwise updated only when new content resets it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Nothing is done beyond the superclass, because onCreate already reads every saved key from
     * its own Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Records whether a metadata fetch was pending before recreation; with an expandable
        // playlist that forces a fresh playlist load further down.
        boolean showingInfo = false;

        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio315351_activity_title);

        // Inflates the music controls into the stub. NO_ID keeps whatever id the inflated layout
        // declares, and the stub leaves the hierarchy once inflated, so later lookups of
        // R.id.music_controls find the layout's own view.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired only if the layout has it. Every one of them reports
        // to onClick, which dispatches by view id.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improves performance if each item is the same size
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager. It is kept in a field because refreshList scrolls it and
        // savePlaybackPosition reads its first fully visible row.
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved only once per instance, on the first create.
        if (appNameRes == -1)
        {
            appNameRes = StringResolver.getAppNameRes(this);
        }

        // Restores what onSaveInstanceState wrote. statusText goes straight back to the title view
        // so the bar does not flash the no_track text before the service reconnects.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        // The auto-play extra is read only on a fresh start, so a rotation does not start the same
        // track again.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never inherits a generic pending start; only an explicit AutoPlayTrack
        // index can start playback here.
        autoPlayPending = false;

        // While the manager is still loading or expanding, no second request starts; its list is
        // shown until its broadcast delivers the new one. Only a fresh start, with no saved state,
        // recomputes whether the list is expandable.
        if (Audio315351_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Shows the manager's in-progress list at once; a later manager broadcast swaps in the
            // finished one.
            playlist = Audio315351_PlaylistManager.getCurrentPlaylist();
            refreshList();
            if (savedInstanceState == null)
            {
                // No saved state, we must be starting up
                boolean expandablePlaylist = Playlist.isExpandable(this,
                        R.array.Audio315351_track_types,
                        R.array.Audio315351_track_files);
                this.playlistExpandable = expandablePlaylist;
                this.needRefreshAction = expandablePlaylist;
            }

            // An expansion still running gets its refresh progress back after recreation.
            if (Audio315351_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else // Playlist manager is not expanding or loading
        {
            // No manager work is running, so the list is either loaded from the saved file
            // (expandable) or built directly from the track arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio315351_track_types,
                    R.array.Audio315351_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long maxAge = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || showingInfo)
                {
                    // Force load
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else // All tracks are defined
            {
                // Every track is defined in resources. The list gets the same storage key, source
                // and id (the class name) that expandPlaylist uses, so both ways of building it
                // produce lists with matching identity fields.
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio315351/playlist_786578_710696_315351";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio315351_track_files,
                        R.array.Audio315351_track_titles,
                        R.array.Audio315351_track_descriptions,
                        R.array.Audio315351_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Volume keys change the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the display rotation in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to write the current list to the JSON file. The intent carries only the
     * file name, so the list itself is handed over first through setCurrentPlaylist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.action.SAVE", null, this, Audio315351_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", "Audio315351_playlist.json");
        Audio315351_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the list from the track resources inside the manager service. A list
     * with this screen's identity fields and current modes is registered first, the resource array
     * ids and file name go in extras, and SAVE_AFTER_EXPANDING asks for the result to be saved.
     * Completion comes back as PLAYLIST_EXPANDED, which hides the progress shown here.
     */
    private void expandPlaylist()
    {
        // Built with the application context, and the registered list is built with this screen's
        // identity fields and current modes.
        Intent intent = new Intent("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio315351_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio315351/playlist_786578_710696_315351";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Register the instance of the playlist to use
        Audio315351_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315351_track_files);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315351_track_titles);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315351_track_descriptions);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315351_track_types);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", "Audio315351_playlist.json");
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * With a refresh item present, its action view is expanded now. Otherwise refreshProgressOn
     * records the request, and onCreateOptionsMenu shows it once the item is found.
     */
    private void showRefreshProgress()
    {
        boolean needSpinner = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            needSpinner = false;
        }

        refreshProgressOn = needSpinner;
    }

    /**
     * Always clears the request flag, so a menu recreated later does not show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgressOn = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * Only when the service holds this playlist is the bar enabled and given the track duration as
     * its maximum; otherwise everything resets to zero, the no_track title and a stopped blink.
     * With a loaded, playing track it also starts the one-second progressTicker.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is taken only when this screen shows nothing
                    // useful: no cached title view (playTrackAt clears it on purpose), no status,
                    // or the no_track text.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeString = "0:00";

                    // A -1 position means there is none yet, so the bar sits at 0 and the label
                    // keeps 0:00; the total time follows the same rule with the duration.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeString);

                    timeString = "0:00";
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        timeString = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // fromUser is false for the setProgress calls made by the ticker and the position
                // broadcasts, so only a drag by the user seeks the service. The listener is
                // replaced on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // If the service has since switched to another list, a drag only moves
                            // the time label and does not seek that list.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so none keeps a playing marker once the service no longer
                // holds this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the label visible, so a tick that had just hidden it cannot leave the time invisible.
     * It does nothing until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons follow the last text asked for.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both time setters look up their view lazily, because they can run from broadcasts before or
     * after onCreate has touched it; a missing view is skipped.
     */
    private void setCurrentTimeText(String current)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(current);
        }
    }

    private void setTotalTimeText(String total)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(total);
        }
    }

    /**
     * Marks index as current in the local list. Then, if the adapter has an item there and the
     * service is bound, the whole list goes to the service and its play action starts with
     * TRACK_INDEX. With no service nothing is sent, so a tap before binding only moves the current
     * index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The service takes this list before playing, so an index from this screen is
                // never applied to another screen's list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi treat the title as unset
                // and take the service's now-playing text for the new track.
                trackTitleView = null;

                // A service reference without a live binding (after onServiceDisconnected) is
                // bound again with the same play intent.
                if (!serviceBound)
                {
                    // Bind to the service if it's not already bound.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist in later, restores the saved scroll
     * row, then consumes any pending auto-play request. Auto-play needs both a playlist and a
     * service here; if either is missing, onServiceConnected consumes the request instead.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio315351));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // The row saved by savePlaybackPosition, 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play only starts a stopped service or interrupts one that is preparing, or
                // one paused on another playlist; a service already playing is not taken over. The
                // request is dropped in every case.
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !serviceIsSamePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !serviceIsSamePlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by every instance of this activity, holding the shuffle and
     * repeat modes. It is separate from the getPreferences file used for the scroll row and track
     * index.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev710696.app786578.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode name, with OFF as the default. valueOf throws on an unknown name
     * rather than returning null, so the fallbacks below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * same valueOf behavior.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row (0 when the layout manager reports -1 because no row is
     * fully visible), plus the list's playback state name and current index, in this activity's
     * private preferences. onPause and the refresh action call it.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs;

            if (index == -1)
            {
                index = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only which list the service holds, not whether it is playing: true for any service
     * list that isSamePlaylist accepts, whether playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist))
            {
                return true;
            }
        }

        return false;
    }

    //  See if a ringtone, (alarm sound, notification sound)
    // can be set for this device.
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony service is treated as a phone being present; only a reported phone type
     * of NONE makes this false and hides the ringtone option.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null)
        {
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        String title;
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);

            if (item != null)
            {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. An id of -1 and
     * unknown groups go to the superclass. Groups 1 to 3 check write-settings access first: with
     * it, requestRingtonePermission handles storage; without it, requestWriteSettingsPermission
     * goes through system settings and resumes later in onActivityResult.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // An item id of -1 carries no track index, so the item is left to the superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group)
        {
            case 1: // ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                        return true;
                    }
                }

                break;
            }
            case 2: // notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                        return true;
                    }
                }

                break;
            }
            case 3: // alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                        return true;
                    }
                }

                break;
            }
            case 4: // share
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    AudioItem track = null;

                    // Share text comes from describeTrack, and the app name is used when that text
                    // is empty. An unknown index or missing playlist shows an error toast and
                    // starts nothing.
                    if (playlist != null)
                    {
                        track = playlist.getItem(index);

                        if (track != null)
                        {
                            String title = describeTrack(track);

                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, StringResolver.getString(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }
            case 6: // track info
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null)
                    {
                        track.type.isLiveStream();
                        // Set before showDialog(3), because onPrepareDialog reads pendingTrack to
                        // choose and start the metadata task.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }

                break;
            }
            // Builds a PendingIntent that plays this track through AudioService and gives it to
            // the cache service, which can fire it after the download. The play intent also
            // carries the playlist id, the manager's action prefix, and a second PendingIntent
            // that starts the manager's LOAD of the saved playlist file.
            case 11: // download and play when ready
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null && track.isCacheable() && !track.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent distinct; the system treats
                        // intents that differ only in extras as equal, so a shared code could
                        // return an existing PendingIntent with old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev710696.app786578.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio315351_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev710696.app786578.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio315351_PlaylistManager.createLoadIntent(this, "Audio315351_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise an equivalent
                        // DOWNLOAD intent with the same uri and auto-play PendingIntent starts the
                        // service.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(track.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }
            case 12: // download
            {
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);

                    // Only cacheable tracks that are not live streams are queued. A bound service
                    // queues directly; otherwise a DOWNLOAD intent with AUTOPLAY false does it.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: // cancel download
            {
                if (this.playlist != null && cacheService != null)
                {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14: // play
            case 15:
            {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the service holds this list and canPlay accepts the row. The pause
            // action applies to whatever track the service is playing, not to the row itself.
            case 16: // pause
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (serviceIsSamePlaylist)
                    {
                        if (playlist.canPlay(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: // stop
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (serviceIsSamePlaylist)
                    {
                        if (playlist.canPlay(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Seeks the service back to 0 only when it holds this list and the row is playable.
            // The stored cache progress for the row's uri is zeroed whenever the cache service is
            // bound. The rows are redrawn so the row shows the reset.
            case 18: // reset position
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean done = false;
                    boolean modified = false;
                    boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (serviceIsSamePlaylist)
                    {
                        if (playlist.canPlay(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            modified = true;

                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                cacheService.setItemProgress(uri, 0);
                            }

                            done = true;
                        }
                    }

                    // When no seek happened, only the cache's stored progress is reset, so the row
                    // shows its start the next time it plays.
                    if (!done && cacheService != null)
                    {
                        String uri = playlist.getUri(index);
                        cacheService.setItemProgress(uri, 0);
                        modified = true;
                    }

                    if (modified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: // delete cached file
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Any case that breaks out of the switch, including ones that changed nothing, reports the
        // item as handled.
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up-navigation is decided by the shared helper for the "material" style.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item stays pinned to the action bar only when sharing is enabled. The refresh item
     * stays only for expandable playlists and is cached so show and hide of refresh progress can
     * drive its action view; a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;

        if (shareMenuEnabled)
        {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressOn)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the checked items in the shuffle and repeat submenus from the stored modes each time
     * the menu is prepared, so they match changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuItem;

        submenuItem = menu.findItem(R.id.shuffle_mode);

        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = submenu.findItem(shuffleItemId);

                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);

        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                submenuItem = submenu.findItem(repeatItemId);

                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, share, current-track, shuffle, repeat and refresh. Items not marked handled go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.stop:
                handled = true;

                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String currentTitle = "";

                // Share prefers the service's now-playing text plus the current item's uri when a
                // track is loaded; otherwise it describes the local list's current item; when both
                // give nothing, it falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String serviceTitle = audioService.getNowPlayingText();

                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        currentTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUri())
                    {
                        if (currentTitle.length() > 0)
                        {
                            currentTitle += " ";
                        }

                        currentTitle += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        currentTitle = describeTrack(currentItem);
                    }
                }

                if (currentTitle.length() == 0)
                {
                    currentTitle = getString(R.string.listening_to, StringResolver.getString(this, appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so after the mode changes the superclass also
            // receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // A repeat change needs a playlist; without one the item passes to the superclass and
            // the mode stays as it was.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            // The scroll row is saved first, so refreshList restores it when the expanded list
            // arrives by broadcast.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * For expandable lists, reads the manager's stored status again: EXPANDED triggers another
     * expansion, SAVED triggers a load with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            LoadStatus currentStatus = Audio315351_PlaylistManager.readStatus(this);

            if (currentStatus == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (currentStatus == LoadStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with a START action and AudioCacheService, and registers the three local
     * receivers; each step is guarded so a repeated start does not double-register. It ends with
     * refreshPlaybackUi, which resets the controls while the service has not connected yet.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so another onStart before the connection arrives does not
            // bind a second time.
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev710696.app786578.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev710696.app786578.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            // The service's state, text, position, track and error broadcasts.
            // AudioServiceReceiver ignores them unless the service holds this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710696.app786578.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Get updates from the Playlist Manager
        if (playlistReceiver == null)
        {
            // Load, not-loaded, save, expand and error results from the playlist manager; they are
            // the only way its asynchronous work reaches this screen.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and current track are saved whenever the screen leaves the foreground,
        // not only on stop.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache task, unbinds both services,
     * unregisters the receivers, forgets the cached views and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipped while the manager is already saving or expanding; an expansion started here
            // asks for its own save through SAVE_AFTER_EXPANDING.
            if (!Audio315351_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // cancel(true) may also interrupt the background thread; the loop checks isCancelled
            // between items and onPostExecute is skipped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // A bind request still in progress must be unbound too, or the connection would outlive
        // the stopped screen.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart, because the controls may have been
        // rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestRingtonePermission, and
     * pendingItemIndex names the track. An empty grantResults array means the prompt was
     * dismissed. The pending pair is cleared after every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The grant is checked again with
     * canWriteSettings rather than read from resultCode; when it is granted and a request is
     * pending, the storage permission step runs next, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons by view id; unknown ids return without doing anything.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            Intent intent = null;

            if (id == R.id.play)
            {
                // Play hands the local list to the service and plays the list's current index, or
                // 0 when there is no playlist. Unlike playTrackAt, it also passes player type 0
                // and does not clear auto-start.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds another list or none, previous and next only move this
                // list's current index and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // move list position only
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            else
            {
                return;
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * An rgba of -1 means no swatch, so the controls background stays as it was. themeMode is
     * passed on as a color, with -1 meaning "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int rgba, int themeMode)
    {
        if (rgba != -1)
        {
            toolbarColor = rgba;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeMode);
    }

    /**
     * With -1, activeColor becomes the toolbar theme's primary text color, or stays at its current
     * value when there is no toolbar theme; any other value is used as the color directly.
     * inactiveColor starts as activeColor and, with a toolbar theme, becomes that theme's
     * secondary text color derived from it. Shuffle and repeat get the inactive tint here until
     * the icon updaters tint them again.
     */
    private void applyThemeColors(int themeMode)
    {
        if (themeMode == -1)
        {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                themeMode = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeResId));
                activeColor = themeMode;
            }
        }
        else
        {
            this.activeColor = themeMode;
        }

        // The inactive color is adjusted from the active color by the toolbar theme, if any
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), this.activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata task so its listener does not open dialogs on a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    // Dialogs: 2 track info, 3 progress while getting track info
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task is running; after a result has already cleared
                        // pendingTask, cancelling just dismisses.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog, including one the framework restores after
     * recreation. For 2 it fills five sections from the info fields, hiding each section's
     * heading, divider and text when it is empty. For 3 it starts the fetch for pendingTrack, and
     * every path ends by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                {
                    // A missing or empty title shows the track_has_no_title string, so the title
                    // row is never hidden.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the pending
                        // layout has measured the new description text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem track = pendingTrack;

            if (track != null)
            {
                // Live streams query stream metadata, except for the uri remembered as failing,
                // which gets the empty result at once. Assets use AssetMetadataTask on an opened
                // file descriptor, and other tracks use FileMetadataTask on the uri.
                if (track.type.isLiveStream())
                {
                    if (isNewBadHtml(track.uri))
                    {
                        pendingTrack = track;
                        StreamMetadataTask.Listener metaDataListener = new StreamMetadataTask.Listener()
                        {
                            @Override
                            public void onStreamMetadataLoaded(StreamMetadata metadata)
                            {
                                // A null or empty result stores the uri, so the next request for
                                // this stream skips the query.
                                if (metadata == null || metadata == StreamMetadata.empty())
                                {
                                    // Remember the stream so it isn't queried again
                                    lastBadHtml = track.uri;
                                }

                                showTrackInfo(track, metadata);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(metaDataListener);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                    else // Don't bother trying a known-bad URI
                    {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrack = track;
                    TrackInfoTask.Listener audioListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year)
                        {
                            // Mirrors showTrackInfo, but with file tags: an empty tag title falls
                            // back to the playlist title, and no stream section is shown.
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (track.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(audioListener);
                        pendingTask = task;

                        try
                        {
                            String uri = track.uri;
                            // A playlist folder is prefixed to the asset path; for example folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            String listFolder = playlist != null ? playlist.folder : null;

                            if (listFolder != null && !"".equals(listFolder))
                            {
                                uri = listFolder + "/" + uri;
                            }

                            // openFd throws for a missing asset and for one stored compressed in
                            // the package. The catch then shows the dialog with only the playlist
                            // title and description.
                            task.execute(getAssets().openFd(uri));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(audioListener);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // Nothing to show, for example after an orientation change
                    // while preparing metadata.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // Brings the updated playlist in line with the one the service is using
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        // Skips everything when there is no service or no updated list. When the service list
        // fails matches, the current track is looked up in the updated list when isSamePlaylist
        // accepts it, and the call returns untouched when it does not. Callers assign playlist
        // before calling, so matches compares the service list with the updated list itself.
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist))
                    {
                        return;
                    }

                    int currentlyPlayingIndex = servicePlaylist.getCurrentIndex();

                    // The service list's index is trusted only if the item there is the same track
                    // the service reports as current; otherwise the item is looked up by identity
                    // and then by uri.
                    if (currentlyPlayingIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(currentlyPlayingIndex),
                                    audioService.getCurrentItem()))
                    {
                        // Look for the currently playing item
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            currentlyPlayingIndex = updatedPlaylist.indexOf(item);

                            if (currentlyPlayingIndex == -1)
                            {
                                currentlyPlayingIndex = updatedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentlyPlayingIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the updated list's own current
                    // index in place.
                    if (updatedPlaylist.isValidIndex(currentlyPlayingIndex))
                    {
                        updatedPlaylist.setCurrentIndex(currentlyPlayingIndex);
                    }
                }

                // The updated list takes over the service's playback state, and then replaces the
                // service's list with the start position reset.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Drops every broadcast unless the service holds this playlist, so another list's events never
     * touch these controls. State names in the STATE extra must match AudioService.PlaybackState
     * constants for valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev710696.app786578.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing switches to the pause button at once, takes the new now-playing
                    // text and resets the bar and time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        // Reset the seek time
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time and blanks the title, unless it already
                    // shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing calls refreshPlaybackUi, which also starts the progress tick again
                    // for the track.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after every state change so the row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710696.app786578.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped while the seek bar is unset, for example between
                // onStop and the next refresh.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev710696.app786578.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710696.app786578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the no_track string. Text that arrives while stopped blanks
                // the title, the same rule as the Stopped state.
                String title = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.NOW_PLAYING_TEXT");

                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev710696.app786578.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev710696.app786578.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title text until the next title update.
                String error = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710696.app786578.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A loaded or expanded list replaces the local one with the stored repeat and shuffle modes,
     * is synced into the service and shown; a loaded list is also saved back. NOT_LOADED falls
     * back to expanding from resources, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service uses this list if it has none or the same one
                boolean isActiveList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap, because the manager's list
                // carries its own modes.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio315351_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    // Carry over repeat/shuffle settings
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isActiveList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the controls are refreshed, and a service paused on this list
                    // starts the blink again.
                    refreshPlaybackUi();

                    // Resume blinking, if paused
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved list, the list is rebuilt from the track resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isActiveList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio315351_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    // Carry over repeat/shuffle settings
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isActiveList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the animation
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a LoadStatus constant name. Only an expand error needs
                // handling here, since it must stop the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    LoadStatus status = LoadStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk for each playlist track.
     * Downloaded flags are cleared when caching is off or the file is gone, and records in the
     * DOWNLOADED state are flagged or reset to NONE. With a bound audio service, queued items are
     * queued again when online, stale playing states become STOPPED, and the current track gets
     * PLAYING, STREAMING or PAUSED. It returns whether anything changed, so rows are redrawn only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; every field is read through it from the
         * background thread.
         */
        Audio315351 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cachingChangesMade = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Caching and network availability are read once, so all tracks are judged against
                // the same answers.
                boolean canCache = NetworkChecker.isCachingEnabled();
                boolean online = NetworkChecker.isAvailable();

                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder item stands in for the
                    // current track, so rows of this list are not marked as playing.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    cachingChangesMade = false;

                    for (int index = 0; index < size && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            // See if there's anything to change
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // For example, a record flagged as downloaded whose file was
                                    // deleted, or any record while caching is disabled, has its
                                    // flag cleared.
                                    if (!(canCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        cachingChangesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    if (canCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }

                                    cachingChangesMade = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;

                                // A queued item is queued again only when online, and only if it
                                // is cacheable and not a live stream.
                                if (online && cacheState == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheItemState.PLAYING ||
                                        cacheState == CacheItem.CacheItemState.STREAMING) &&
                                        (!isServicePlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    cachingChangesMade = true;
                                }
                            }

                            // Make sure the playing item has the right play state
                            if (isServicePlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    }

                                    cachingChangesMade = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    cachingChangesMade = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the download flags are reconciled; each
                    // continue skips a record that needs no change, so cachingChangesMade reflects
                    // real edits.
                    int size = activity.playlist.size();
                    cachingChangesMade = false;

                    for (int index = 0; index < size && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            // See if there's anything to change
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (canCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (canCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }

                                cachingChangesMade = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cachingChangesMade);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changesWereMade = (Boolean)result;

            // Rows are redrawn only when the task was not cancelled and reported changes.
            if (!isCancelled() && changesWereMade.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
