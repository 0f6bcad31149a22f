/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, while AudioService does the playback and AudioCacheService keeps
 * download records. onCreate builds the playlist straight from resource arrays, or asks
 * Audio315356_PlaylistManager to load or expand it. onStart binds both services and registers
 * local broadcast receivers; those receivers and the service connections then push state into the
 * views, and onStop saves the playlist, unbinds and unregisters. The playlist, audioService and
 * cacheService fields are shared by all of these paths, and shuffle and repeat modes are kept in
 * shared preferences so the list, the player and the indicators agree. Context-menu group ids lead
 * to a track-info dialog, to setting a track as a ringtone, notification or alarm sound behind
 * permission prompts, to sharing, and to cache actions.
 */
package com.mivorio.dev710696.app786578;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as click listener for the control buttons wired in onCreate and as both PlaylistAdapter
 * callbacks; refreshList passes this activity three times when it creates the adapter.
 */
public class Audio315356 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Each of the three receivers is non-null only between onStart, which registers it with the
     * local broadcast manager, and onStop, which unregisters it and sets it back to null. The null
     * checks in onStart stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set once in onCreate; onStart and onStop depend on it being set before they run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created and started each time the cache service connects, and cancelled and dropped in
     * onStop before the cache service is unbound.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Holds -1 until onCreate resolves it through StringResolver. The share paths use it for
     * fallback text when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and it is compared with the no_track string to decide whether a
     * newer title may replace the one shown.
     */
    private String statusText;

    static private boolean initialized = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Background colour from the last usable swatch given to onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Tint for the play, pause, previous and next buttons, the title and both time labels, and for
     * shuffle and repeat when they are on. applyToolbarColor replaces it, and mutedColor takes it
     * as its starting value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when they are off. applyToolbarColor derives it from the toolbar
     * theme's secondary text colour, and uses accentColor when the theme attribute is missing.
     */
    private int mutedColor = 0xDFFFFFFF;

    /**
     * Flipped on each blink tick so the current-time label alternates between shown and hidden.
     */
    private boolean blinkOn = false;

    /**
     * Set when bindService is called from onStart or playTrack and cleared only in onStop.
     * Together with serviceBound it keeps onStart from binding twice and tells onStop that there
     * is a connection to unbind.
     */
    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Tracks the cache connection: onStart binds only while this is false, and onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    /**
     * Keeps a set-as request alive across the permission dialogs and the system write-settings
     * screen. -1 means no request is pending. Values 1 to 3 name ringtone, notification and alarm,
     * and requestSetAs uses the same value as the permission request code.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; reset to -1 whenever pendingType is reset.
     */
    private int pendingTrackIndex = -1;

    /**
     * Service instance taken from the binder when the connection is made. It is cleared in
     * onDestroy, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is reset to 0 for each new result, saved while
     * the dialog shows, and restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. They are filled either by setTrackInfo or by the
     * TrackInfoTask listener, and saved and restored so the dialog survives recreation. Empty or
     * null sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. If it is non-null when state
     * is saved, onCreate treats a fetch as underway and loads the playlist with a max age of zero.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and result handling clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty. It is written from the
     * stream task listener and read when dialog 3 is prepared, and a match skips the network query
     * for that stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be built by the playlist manager service rather than directly
     * from resources. It decides whether onStop saves the list and whether onRestart reloads it,
     * and it is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a connected service plays track
     * 0, and then the flag is cleared.
     */
    private boolean pendingPlayFirst;
    private boolean retained;
    /**
     * True while dialog 2 should be shown. It is cleared by the dialog's OK and cancel listeners
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Views cached after a lazy findViewById. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so the next access looks them up again in the current
     * layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast made on first use and reused, so a quick second message replaces the first
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Flags that gate the context-menu entries and the share option menu item.
     * onContextItemSelected checks the first four again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;
    /**
     * Created with the activity, so it posts to the thread that built it. The track-info results
     * are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever runs first with a connected service, onServiceConnected or refreshList, consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to AudioService. On connect it reconciles the activity's playlist with
     * the player's, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder; its serviceRef yields the service
            // object. Later steps still check audioService for null.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio315356.this.serviceBound = true;

            // Draws the seek bar, times and title for the new service before the playlist is
            // reconciled, so the controls stop showing the idle state as soon as the connection
            // exists.
            updatePlaybackUi();

            // A paused player on this playlist gets its time blink restarted, because a newly
            // created activity starts with the blink stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no playlist, or an empty one, receives this activity's list at
                // position 0 with auto-start off, so it is ready but silent.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists are the same playlist, the activity takes over the player's
                    // instance. This keeps its current index and playback state in step with what
                    // is actually playing.
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // update the playlist to match what the player is using
                        playlist = playerPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }

                    }
                }

                // An explicit auto-play index wins over pendingPlayFirst, and both are cleared so
                // neither runs twice. For example, a launch intent with AutoPlayTrack 3 plays
                // index 3 here if refreshList has not already taken it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            // Indicators are read from preferences through the getters, so they match the saved
            // modes even when the player reports something else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays true, so onStart does not bind
            // again and onStop still unbinds the connection.
            Audio315356.this.serviceBound = false;
        }
    };

    /**
     * Binds to AudioCacheService, points it at its data file, and starts a CacheUpdateTask to
     * bring the cache records in line with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the activity's own cache file is merged into it. The
            // update task starts only after both calls, because it reads cacheService and does
            // nothing while that is null.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio315356_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the playlist, the services and the helper methods through this field,
            // so it has to be set before execute.
            cacheUpdateTask.activity = Audio315356.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes the cache menu actions fall back to sending intents to
            // the service.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * The runnable toggles visibility of the current-time label on each tick while paused.
     * stopBlink stops the timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and the current-time label to the player's position, then posts itself
     * again one second later. The chain ends by itself once the player stops playing or
     * audioService becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // A position of -1 means the player has none. The label then shows 0:00 and the
                // bar gets the raw value.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text for listening_to. A titled item gives the title plus whichever of album,
     * artist and year are present, comma-separated in parentheses, and remote items get their URI
     * appended. An item without a title falls back to its URI. For example, title Song, artist
     * Band, year 1999 and no album gives Song (Band, 1999).
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the location for remote items
                if (item.isRemote()) {
                    // The URI is separated by a space from any text before it.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listeningTo = title;
            } else {
                String track = item.uri;
                if (track != null && track.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Stores the request and checks WRITE_EXTERNAL_STORAGE. If it is missing, the method either
     * shows a rationale dialog or requests the permission directly, using type as the request
     * code, and returns; onRequestPermissionsResult finishes the job. If the permission is
     * granted, the type is turned into a ringtone type and setRingtone runs at once.
     */
    private void requestSetAs(int type, int trackPosition) {
        pendingType = type;
        pendingTrackIndex = trackPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation for why the permission is needed, then request the permission

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart.
                                ActivityCompat.requestPermissions(Audio315356.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, back and outside taps clear the pending request, so a
                                // later onActivityResult does not replay it.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }

                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

            return;
        }

        // Permission is granted
        switch (type) {
            case 1:
                setRingtone(trackPosition, 1);
                break;
            case 2:
                setRingtone(trackPosition, 2);
                break;
            case 3:
                setRingtone(trackPosition, 4);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio315356_PlaylistManager to load the saved playlist JSON and passes maxAgeMillis
     * along as an extra. The outcome is expected as one of the manager broadcasts that
     * PlaylistManagerReceiver listens for.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.action.LOAD", null, this, Audio315356_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", "Audio315356_playlist.json");
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. When real metadata exists, the title is the item
     * title, two line separators and the current song title, and the stream text lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Without metadata
     * only the item title and description are set. Artist, album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The empty placeholder is compared by reference to StreamMetadata.empty(), so it is
        // treated the same as null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item markers at once, then posts to the handler to swap progress dialog
     * 3 for info dialog 2. removeDialog is used rather than dismiss so the next request builds a
     * fresh progress dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the muted tint, and SHUFFLE keeps the current icon
     * with the accent tint. Any other value is treated like sequential but returns early with the
     * muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the player's playlist, the indicator and
     * preferences. It reshuffles each distinct list once, and shows a toast only when a message is
     * given, so the menu calls, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled only when it is a different instance from the
            // activity's, or when the activity has none, so a shared list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !playerPlaylist.isSameInstance(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
                // a ShuffleMode constant would make older saved values throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon muted, ONE_TRACK the repeat-one icon accented, and ALL_TRACKS the
     * repeat icon accented. Other values fall back to the muted repeat icon and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mutedColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the player and on the activity's playlist, then redraws the
     * indicator and stores the enum name under REPEAT_MODE. A toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and outside taps, so every way of leaving the dialog
     * reaches one of the two listeners.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause stays visible. Pause shows only if the player is playing and
     * is on this activity's playlist, so playback of another list still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the path the cache service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL returns false. That makes a null URI count as already known-bad, so the
     * track-info flow shows empty stream info instead of querying.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the request and offers the system screen for managing write settings for this app,
     * started with request code 50. onActivityResult checks the outcome and, if allowed, retries
     * through requestSetAs. Declining or cancelling clears the request.
     */
    private void requestWriteSettings(int type, int trackPosition) {
        pendingType = type;
        pendingTrackIndex = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710696.app786578"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;
                }

                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the new playlist's current track and state in line with what the player is using
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field before calling, so here the field
        // and the argument are the same object. A player on an unrelated playlist is left
        // untouched; otherwise the new list receives the player's state and is handed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                // Runs only when the player's list does not match the activity's. The current
                // index is then looked up again for the new list; a matching list keeps its index
                // and only copies the playback state.
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's own index is trusted only if its item is the same track as the
                    // service's current item. Otherwise the current item is searched in the new
                    // list by value and then by URI. For example, a stale index 2 while index 5 of
                    // the new list holds the playing track gives 5.
                    if (index == -1 || !AudioItem.areSameTrack(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentPlayerItem = audioService.getCurrentItem();
                        if (currentPlayerItem != null) {
                            index = newPlaylist.indexOf(currentPlayerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentPlayerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found, or is out of range, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses the single Toast, setting its text each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the accent comes from the toolbar theme's primary text colour; any other
     * value is used as the accent directly. The muted colour is derived from the same theme. The
     * controls and labels then get the accent, and shuffle and repeat get the muted tint until
     * updateShuffleIndicator or updateRepeatIndicator runs again. onCreate calls this with -1 and
     * onToolbarSwatchReady with its body text colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            accentColor = color;
        }
        mutedColor = accentColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and, for type 1 only, that the device has
     * telephony. Each failed check shows a long toast and stops. If all pass, SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds continue
                    // on devices without telephony.
                    if (!isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Always moves the playlist's current index. Playback starts only when the adapter has an item
     * at that position and the service is connected. The play intent goes through startService as
     * well as binding, so the service runs on its own. If the activity is not bound yet, it binds
     * and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Lower-cases the literal and appends _event, giving audio_event.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else. setRingtone,
     * its only caller, receives just those three values from requestSetAs and
     * onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the text before touching the view so onSaveInstanceState keeps it even when no title
     * view exists yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. It first seeds the manager with a playlist carrying this activity's storage key,
     * AUTOMATIC source, saved modes and class name as id. The refresh spinner started here stops
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio315356_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio315356/playlist_786578_710696_315356";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio315356_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio315356_track_files);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio315356_track_titles);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio315356_track_descriptions);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio315356_track_types);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", "Audio315356_playlist.json");
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise just gives it the current playlist, then
     * scrolls to the position savePlaylistState stored. With a playlist and a connected service it
     * also consumes autoPlayTrack or pendingPlayFirst; without a service both stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio315356));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts if the player is stopped, or if it is
                // paused on a different playlist. A player that is playing, or paused on this
                // list, is not interrupted, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingPlayFirst = false;
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat mode names read by getShuffleMode
     * and getRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev710696.app786578.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws, so the
     * playlist, service and OFF fallbacks below are reached only when getAudioPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences. refreshList
     * reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the player's playlist counts
     * as the same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On API 23 and later WRITE_SETTINGS is a special grant checked at runtime; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as a phone. Only a reported phone type of NONE counts as
     * having no telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Until onCreateOptionsMenu has
     * found that item, it sets startProgressWhenReady instead, which is also saved across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet, so start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner stopped before the menu exists never starts
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and, if it exists, draws the player state for this activity.
     * With a connected service on this playlist it enables seeking, sets max, position, both times
     * and the title, and starts progressUpdater while playing. Otherwise it resets the bar, times
     * and buttons, shows no_track, stops the blink and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only if none has been set, the view
                    // was not yet looked up, or no_track is shown, so texts set by broadcasts are
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setTimeCurrent(positionText);
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain; a Stopped or Paused player
                        // does not reschedule it.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player; progress set from code, as
                        // progressUpdater does, updates nothing here. The time label follows a
                        // drag even when the player is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: seeking off, position 0, play button showing and both times at 0:00.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.action.SAVE", null,
                this, Audio315356_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", "Audio315356_playlist.json");
        Audio315356_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been looked up; after stopping, the label is forced
     * visible in case the last tick hid it.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list shown and edited here. It is replaced whole by manager broadcasts and by
     * onServiceConnected; updates keep the adapter, the player and CacheUpdateTask pointing at the
     * current instance.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item from the current menu, or null when the menu has not been built or the item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean startProgressWhenReady;

    @Override
    public final void onTrackSelected(int position) {
        // Called when the user selects a track
        if (position < 0) {
            // Invalid track position
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Track info is offered only when the item exists, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio315356_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the literal material.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened in requestWriteSettings. If
     * writing is now allowed, the pending request runs again through requestSetAs, which still
     * checks storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestSetAs(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the player only while it
     * is on this playlist; otherwise they just move the list's current index and redraw it.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the player this activity's list before sending the play action, using
                // the current index, or 0 when there is no list, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The current mode is read from preferences, so the toggle follows what was last saved
            // rather than the player's own state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode modeRepeat = getRepeatMode();
            switch (modeRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu, and -1 goes to the
     * superclass. Every case that breaks out of the switch reaches the final return true, so the
     * event counts as handled even when the guarded action did not run. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Get the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Show the dialog and have it go get the data
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            case 1:
                if (showRingtoneMenu) {
                    // Without the WRITE_SETTINGS grant, the request first goes through the system
                    // settings screen; onActivityResult then resumes it through requestSetAs.
                    if (canWriteSettings()) {
                        requestSetAs(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }

                    return true;
                }

                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSetAs(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }

                    return true;
                }

                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSetAs(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }

                    return true;
                }

                break;
            case 4:
                if (showShareMenu) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text comes from getListeningText, with listening_to plus the
                            // resolved text for appNameRes used when that is empty.
                            String playingText = getListeningText(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, StringResolver.getString(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            case 11:
                // Queue up a download and have the cache service start playback
                // as soon as it can.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents with the same component, action and request code would be
                        // treated as the same one.
                        int requestId = IdGenerator.next();
                        Playlist playbackPlaylist = playlist;
                        String title = audioItem.title;
                        // Play intent for when the download finishes. It carries the playlist id,
                        // the manager's action prefix, the title when non-empty, and a
                        // PendingIntent to load this playlist's JSON file.
                        intent = new Intent("com.mivorio.dev710696.app786578.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                        if (playbackPlaylist != null) {
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_ID", playbackPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio315356_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio315356_PlaylistManager.createLoadIntent(this, "Audio315356_playlist.json");
                        intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // download, with auto-play and its PendingIntent, is sent as an intent
                            // so the service starts.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A bound cache queues the URI directly; otherwise a DOWNLOAD intent
                        // without auto-play starts the service.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;
            case 14:
            case 15:
                playTrack(position);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is current in the playlist the
                    // player is using; other rows fall through and do nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            case 18: {
                // Restart from the beginning. For the current row of the player's list it seeks to
                // 0 and zeroes the cached progress; for any other row it only zeroes the cached
                // progress, and only when the cache is bound. The list is redrawn after either
                // change.
                boolean shouldUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        shouldUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        shouldUpdate = true;
                    }

                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound cache service if there is one, else sends a
                        // DELETE intent that starts it.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710696.app786578.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first; the stub, buttons and RecyclerView looked up below are expected to be in the
        // layout by the time it returns.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio315356_activity_title);

        // Inflates the music controls in place of the stub. An inflated id of -1 keeps the id from
        // the inflated layout instead of giving it the stub's.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameRes is resolved only once; -1 means not resolved yet.
        if (appNameRes == -1) {
            appNameRes = StringResolver.getAppNameRes(this);
        }

        // Get the activity state that we saved if the user rotated the device
        boolean startedDownload = false;
        // Puts back the dialog texts, the title and the menu flags saved by onSaveInstanceState;
        // the key names must match those written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                startedDownload = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so no earlier request to play track 0 survives recreation.
        pendingPlayFirst = false;

        // Setup the playlist
        if (!Audio315356_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded through the manager and arrive by broadcast. Others
            // are built synchronously from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio315356_track_types,
                    R.array.Audio315356_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. A restore with the info dialog showing, or a fetch
                // underway, passes 0 instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || startedDownload) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio315356/playlist_786578_710696_315356";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio315356_track_files,
                        R.array.Audio315356_track_titles,
                        R.array.Audio315356_track_descriptions,
                        R.array.Audio315356_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();

                refreshList();
            }
        } else {
            // The manager is already loading, so the result arrives through
            // PlaylistManagerReceiver; until then its current list is shown. After a restore these
            // flags come from the saved state, so they are worked out here only on a fresh start.
            playlist = Audio315356_PlaylistManager.getCurrentPlaylist();
            refreshList();
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio315356_track_types,
                        R.array.Audio315356_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio315356_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Get the display rotation so we can tell if orientation changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tint taken from the toolbar theme; onToolbarSwatchReady may apply another colour
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details in a view kept in trackInfoView; both its OK and cancel clear
     * showingTrackInfo. Dialog 3 is the progress dialog for a fetch. Cancelling it cancels and
     * forgets the task and removes the dialog so a fresh one is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The cancel listener acts only while a task is recorded; a cancel after
                        // the result has arrived changes nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Pins share to the action bar, or removes it. The refresh item is kept only for expandable
     * playlists, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Calls the superclass first, then loads the content ad into the same layout that onCreate
        // used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The result of a running track info task is no longer needed
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options items. The shuffle entries apply their mode but still report unhandled
     * so the superclass sees them too. Repeat entries apply only when a playlist exists. Any item
     * left unhandled goes to super.onOptionsItemSelected, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves scroll and track state before the playlist is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String listeningText = "";
                // Prefers the player's now-playing text and appends the URI for remote items.
                // Without a loaded track it falls back to the list's current item. An empty result
                // uses listening_to with the StringResolver text for appNameRes.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is not shared, so an idle title does not end up in the
                    // message.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StringResolver.getString(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Saves the list position, playback state and current index each time the activity leaves
        // the foreground.
        super.onPause();
        savePlaylistState();

        retained = false;
    }

    /**
     * For dialog 2, fills the title, with track_has_no_title as fallback, and shows the artist,
     * album, year, stream and description sections only when their text is non-empty. For dialog
     * 3, starts fetching details for gettingTrackInfo: live streams use StreamMetadataTask, assets
     * AssetMetadataTask, and any other item FileMetadataTask on its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = trackInfoTitle;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out; this
                            // restore happens only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Start the process of loading the track info
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream matching lastBadHtml, or with a null URI, skips the network query
                    // and shows empty stream info.
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        StreamMetadataTask metadataLoadTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onStreamMetadataLoaded(StreamMetadata metadata) {
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    // Remember the stream so it isn't queried again
                                    lastBadHtml = audioItem.uri;
                                }
                                // showTrackInfo posts the dialog change through the handler, so
                                // this listener may run on any thread.
                                showTrackInfo(audioItem, metadata);
                            }
                        });

                        trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[] { audioItem.uri });
                        return;
                    }

                    // Show no stream info
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                gettingTrackInfo = audioItem;
                // Shared by the asset and file tasks; it clears the task state and posts the swap
                // to dialog 2 with the loaded fields.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty or null loaded title falls back to the item's own
                                    // title; the description always comes from the item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetLoadTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetLoadTask;
                    try {
                        String filePath = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set and non-empty, prefixes the URI; for
                        // example folder audio and URI song.mp3 give audio/song.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor; the catch then shows the item's basic info without
                        // metadata.
                        assetLoadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the basic track info without metadata
                                    removeDialog(3);
                                    setTrackInfo(audioItem, StreamMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask fileMetadataLoadTask = new FileMetadataTask(metadataListener);
                trackInfoTask = fileMetadataLoadTask;
                fileMetadataLoadTask.execute(new String[] { audioItem.uri });
                return;
            }

            // With no item recorded, for example after a restore in which no fetch was pending,
            // the progress dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAs and map to ringtone types 1, 2 and 4. An empty
     * grantResults counts as denied. The pending request is cleared afterwards for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status expands again and a SAVED status
        // reloads with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            // Check where the load status is
            LoadStatus loadStatus = Audio315356_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == LoadStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate, including LastBad7Html. The
        // scroll offset is captured only while the info dialog shows.
        super.onSaveInstanceState(outState);

        // Current state
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Dialog state
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect on return to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor already binding, so repeated starts do not stack
        // connections; player type 0 goes along in the START intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev710696.app786578.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Connecting runs cacheConnection, which starts a new CacheUpdateTask each time.
            bindService(new Intent("com.mivorio.dev710696.app786578.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710696.app786578.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710696.app786578.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection is made this shows the idle state; onServiceConnected draws the
        // real state later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart in reverse.
        super.onStop();

        // Save the playlist
        boolean saving = Audio315356_PlaylistManager.isSaving(this);
        // Saves an expandable playlist unless the manager reports that a save is already running.
        if (playlistExpandable && !saving) {
            savePlaylist();
        }

        // The cache task is cancelled before the cache service is unbound, because it reads
        // cacheService while it runs.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbinds even if the connection has not completed yet, which is why serviceBinding is
        // checked too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again in whatever layout exists at the next start.
        trackTitleView = null;
        seekBar = null;

        // Just in case it was showing...
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch of -1 leaves the controls' background as it is; the body text colour is still
        // applied as the accent, with -1 again meaning the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the player is on this activity's playlist.
     * STATE_CHANGED redraws buttons, blink and time, then the list. POSITION_CHANGED moves the
     * bar, NOW_PLAYING_TEXT_CHANGED and ERROR set the title, and TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            boolean isCurrentTrack = isPlayingCurrentPlaylist();
            if (!isCurrentTrack) {
                return;
            }

            if ("com.mivorio.dev710696.app786578.broadcast.STATE_CHANGED".equals(broadcast)) {
                String newStateName = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for null
                // or any other text.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows while preparing, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time indicator while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real title is blanked on stop, but a displayed no_track text stays.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710696.app786578.broadcast.POSITION_CHANGED".equals(broadcast)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710696.app786578.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710696.app786578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped and a real title is
                // showing, incoming text is replaced by an empty string, so for example a late
                // title after stopping leaves the title blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710696.app786578.broadcast.TRACK_CHANGED".equals(broadcast)) {
                // Nothing to do
            } else if ("com.mivorio.dev710696.app786578.broadcast.ERROR".equals(broadcast)) {
                String error = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if (!"com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_SET".equals(broadcast)) {
                "com.mivorio.dev710696.app786578.SetRingtoneService.ERROR".equals(broadcast);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist with the manager's current
     * one, keep the saved shuffle and repeat modes, sync it with the player and redraw. NOT_LOADED
     * falls back to expanding from resources, and an ERROR status of ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
                // Worked out against the old playlist before the field is replaced: the player
                // gets the new list only if it had none or was on this same playlist.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist storedPlaylist = Audio315356_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep track of the current track playing in the player
                    syncPlayerPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back to the JSON file; the expanded case
                    // skips this because expandPlaylist already asked the manager to save.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restarts the time blink when the player is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist storedPlaylist = Audio315356_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep track of the current track playing in the player
                    syncPlayerPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
                // Nothing to do
            } else if ("com.mivorio.dev710696.app786578.Audio315356.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
                String status = intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status must be an exact LoadStatus name; valueOf throws otherwise. Only
                    // ERROR_EXPANDING has a visible effect.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares the cache records for every track in the playlist with the files on disk and the
     * player's state, and reports whether any record changed. activity must be set before execute.
     * The list is redrawn afterwards only if the task was not cancelled and something changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio315356 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updated = (Boolean)result;
            // updated is unboxed from the Boolean that doInBackground returns, which is never
            // null.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // With caching disabled, every downloaded record counts as missing its file and is
                // cleared.
                boolean allowCache = NetworkChecker.isCachingEnabled();
                boolean allowDownload = NetworkChecker.isAvailable();
                AudioItem playingAudioItem = null;
                if (activity.audioService != null) {
                    // isPlaying means the player is on this playlist. When it is not, the
                    // placeholder from AudioItem.empty() is compared instead of a real item, so
                    // sameAsPlaying applies only to the player's track on this list.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playingAudioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Get the audio items we need to update
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameAsPlaying = audioItem.isSameTrack(playingAudioItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded whose file is gone loses the flag.
                                // For example, a deleted cache file flips downloaded to false and
                                // sets updated.
                                if (cacheItem.downloaded) {
                                    // Make sure the downloaded file still exists
                                    boolean exists = allowCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Make sure the downloaded file still exists
                                    boolean exists = allowCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items are queued again only while the network is
                                // available, and only if they are cacheable and not live streams.
                                if (allowDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    // Items no longer playing or streaming are marked as stopped
                                    if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                        if (!isPlaying || !sameAsPlaying) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The player's current track on this list is marked STREAMING or
                            // PLAYING while it plays, or PAUSED; a stopped player leaves its
                            // record unchanged here.
                            if (isPlaying && sameAsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        // Playing
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Get the audio items we need to update, ignoring everything related to
                    // what is currently playing
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Make sure the downloaded file still exists
                                    boolean exists = allowCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        // A downloaded record whose file still exists needs
                                        // nothing and is skipped.
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                    updated = true;
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Make sure the downloaded file still exists
                                    boolean exists = allowCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxes the result for the untyped AsyncTask; onPostExecute casts it back to Boolean.
            return new Boolean(updated);
        }
    }
}
