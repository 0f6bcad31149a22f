/*
 * Drives one screen that lists the tracks of a playlist and controls their playback through
 * AudioService, which it binds in onStart and unbinds in onStop together with AudioCacheService
 * and three local broadcast receivers. The playlist either comes from Audio315353_PlaylistManager,
 * whose load and expand answers arrive at PlaylistManagerReceiver, or is built straight from
 * resource arrays, and it is pushed into the service so both sides work on it.
 * AudioServiceReceiver, progressUpdater and bindPlaybackState keep the seek bar, times, title and
 * play/pause buttons in step with the service, but only while the service is playing this
 * playlist. Context-menu items start downloads, track-info dialogs and setting a track as
 * ringtone, notification or alarm sound, the last through a chain of permission requests that
 * carries pendingSoundType and pendingTrackIndex. Shuffle and repeat modes are stored in a private
 * preferences file and mirrored onto the playlist, the service and the indicator buttons.
 */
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * The track list of Audio315353, with the music controls, its podcast playlist kept by
 * Audio315353_PlaylistManager, downloads, track info and ringtones.
 */
public class Audio315353 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the analytics type, and lower-cased by getEventName to give "audio_event".
     */
    private static final String ACTIVITY_NAME = "Audio";

    /**
     * Name of the preferences file behind getPrefs; this class keeps PLAYLIST_MODE and REPEAT_MODE
     * there, while the list position lives in the separate file returned by getPreferences.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev710696.app786578.AudioActivity";

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 until onCreate resolves it through StringResolver; the resolved string is the fallback
     * text of both share actions when no track text can be built.
     */
    int appNameRes = -1;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_GETTING_TRACK_INFO
     * shows progress while the fetch runs and is then replaced by DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * A context-menu group id, not a dialog id; its value only has to differ from the other group
     * ids handled in onContextItemSelected.
     */
    private static final int TRACK_INFO = 6;
    
    /**
     * Fields of the track-info dialog: filled by showTrackInfo or the tag callback, read by
     * onPrepareDialog, and saved and restored across recreation so an open dialog comes back with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; set from the context menu,
     * cleared when the result arrives or the fetch is cancelled, and saved so a restored activity
     * knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty; isNewHtml compares
     * against it so that stream is not queried again. It is saved and restored across recreation.
     */
    volatile String lastBad7Html;

    /**
     * True while the track-info dialog should be showing; cleared by its OK and cancel handlers,
     * and it gates both filling the dialog in onPrepareDialog and saving its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * These values serve twice: as context-menu group ids and as the permission request codes
     * passed by setAsSound, which is how onRequestPermissionsResult knows which sound type was
     * granted.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult resumes the pending sound
     * choice when it returns with this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * -1 means no sound choice is pending. Together they carry the chosen type and track across
     * the write-settings and storage-permission round trips, and are reset to -1 once the choice
     * is carried out, refused or dismissed.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The screen's own playlist; the service connection may swap it for the service's instance
     * when both are the same playlist, after which list and service share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true the list goes
     * through Audio315353_PlaylistManager, so it decides loading versus direct building in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private View trackInfoView;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady
     * remembers a refresh animation asked for before that item existed, so onCreateOptionsMenu can
     * start it later. Both survive recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Last text put into the title view; compared against the no_track string to decide whether a
     * newer now-playing text may replace it.
     */
    private String statusText;

    /**
     * playerBinding is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice and onStop also unbinds a bind that has not connected yet.
     */
    private boolean playerBound;
    private boolean playerBinding;
    private boolean cacheBound;
    /**
     * All true here; they gate the context-menu entries and their handlers, and shareMenuEnabled
     * gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Looked up again in bindPlaybackState and dropped in onStop, so progressUpdater and the
     * receivers null-check it.
     */
    private SeekBar seekBar;
    /**
     * Visibility to apply on statusBlinker's next tick.
     */
    private boolean blinkOn;
    /**
     * Track index from the starting intent, to be played once the service and the playlist both
     * exist, -1 for none; the service connection or refreshList consumes it, whichever runs first
     * with both present.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both are overwritten by applyToolbarColors, which onCreate calls; activeColor tints the
     * transport controls and a set mode, inactiveColor the shuffle and repeat buttons when their
     * mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int barColor;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and onPrepareDialog post their dialog changes here.
     */
    private final Handler handler = new Handler();

    private static boolean defaultFlag = true;

    /**
     * Display rotation read in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;

            // Brings the seek bar, title and buttons in line with whatever the service is already
            // doing, for example when the screen comes back while a track of this list plays.
            bindPlaybackState();
            // A paused track of this playlist makes the elapsed time blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Hands the list to a service that has none, or adopts the service's instance when it
            // holds the same playlist so index, order and playback state are shared; a different
            // playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Start position 0 and auto-start off hand the list over without starting
                    // playback.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Pending autoplay runs here or in refreshList once both the list and the service
                // exist; for example AutoPlayTrack 2 in the intent plays track 2, and the field is
                // reset so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed on every connect from the stored modes, which
            // getShuffleMode and getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            playerBound = false;
        }
    };
    
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // On connect the cache service is pointed at audio_cache.dat, this screen's
            // Audio315353_cache.dat is merged into it, and a CacheSyncTask then reconciles the
            // cache entries with the playlist.
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio315353_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // With audioCacheService null the download, delete and download-and-play menu actions
            // fall back to sending intents to AudioCacheService.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Toggles the elapsed-time view on each tick; showCurrentTime stops it and leaves the view
     * visible. It is started whenever a track of this playlist is paused.
     */
    private final BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing and stops on the first run that
     * finds it not playing; bindPlaybackState starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public final void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio315353.this.seekBar;
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else { 
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the status or share line: the title, then album, artist and year in parentheses
     * joined by commas, then the URI for remote items. For example title "Song", album "Live", no
     * artist, year "1999" and remote uri u give "Song (Live, 1999) u", which is then wrapped in
     * the listening_to string. Without a title the URI alone is used; with neither, listening_to
     * gets an empty argument.
     */
    private String buildStatusText(final AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            final String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String titleExtra = itemTitle;

                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                boolean appendSpace = false;

                if (hasAlbum || hasArtist || hasYear) {
                    titleExtra += " (";
                    if (hasAlbum) {
                        titleExtra += album;
                        if (hasArtist) {
                            titleExtra += ", " + artist;
                        }
                        if (hasYear) {
                            titleExtra += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleExtra += artist;
                        if (hasYear) {
                            titleExtra += ", " + year;
                        }
                    } else if (hasYear) {
                        titleExtra += year;
                    }
                    titleExtra += ")";
                    appendSpace = true;
                } else {
                    appendSpace = titleExtra.length() > 0;
                }

                if (audioItem.isRemote()) {
                    if (appendSpace) {
                        titleExtra += " ";
                    }
                    titleExtra += audioItem.uri;
                }

                statusText = titleExtra;
            } else { // The title is empty or null
                final String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Records the choice first so it survives a permission round trip, then either asks for
     * storage write permission, with a rationale dialog when Android wants one, using soundType as
     * the request code, or, if already granted, sets the sound at once and clears the pending
     * choice.
     */
    private void setAsSound(final int soundType, final int trackIndex) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // OK requests the permission; Cancel, back or touching outside drops the pending
                // choice.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingSoundType, i.e. RINGTONE,
                                // NOTIFICATION or ALARM, which onRequestPermissionsResult switches
                                // on.
                                ActivityCompat.requestPermissions(Audio315353.this, new String[]{permission},
                                        pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);
            }
        } else {
            // Maps the menu's sound type to the RingtoneManager type; an unknown value does
            // nothing but still clears the pending choice.
            switch (soundType) {
                case RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio315353_PlaylistManager to load Audio315353_playlist.json with a maximum age in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.LOAD", null, this,
                Audio315353_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME",
                "Audio315353_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Ends a live-stream info fetch: clears the fetch state, then on the handler removes the
     * progress dialog, fills the dialog fields and opens the info dialog. Artist, album and year
     * are always blanked here, since streams carry none.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadataStatus;
                    // With real metadata the title gets the current song after a blank line, and
                    // the status block lists online state, listeners, peak, maximum and bitrate;
                    // null or the empty marker leaves only the item title and no status block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus selects the online text; each part is joined with
                        // the platform line separator.
                        metadataStatus = getString(metadata.streamStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataStatus = "";
                    }
                    trackInfoShoutcast = metadataStatus;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, shuffling each object once:
     * the service's list is shuffled only when it is a different instance, since the connection
     * may have made them the same object. Then it updates the button, stores the mode's name under
     * PLAYLIST_MODE with a synchronous commit and shows the toast when text is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist playerList = audioService != null
                ? audioService.getPlaylist() : null;
        if (playerList != null) {
            playerList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !playerList.isSameInstance(playlist))){
                playerList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the button with activeColor; SEQUENTIAL and any other value restore the plain
     * shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor = inactiveColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                filterColor = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            }
            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the repeat icon with the active tint; the SRC_IN filter set last is
     * the one that stays applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int filterColor = inactiveColor;
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                filterColor = activeColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                filterColor = activeColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            }
            repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's list separately, refreshes the indicator
     * and stores the mode's name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which must tell them apart by its which argument; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service is on
     * this playlist, so playback of another list shows play here. The views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean audioIsPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        final ImageButton play = this.playButton;
        if (play != null) {
            if (audioIsPlaying) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        final ImageButton pause = this.pauseButton;
        if (pause != null) {
            if (audioIsPlaying) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or for the stream remembered in lastBad7Html, so that stream skips the
     * network fetch; after a stream answered with no metadata, the next info request for it opens
     * the dialog straight away.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Keeps the choice pending and, once confirmed, opens the system screen where this package may
     * be allowed to modify settings; onActivityResult then checks canWriteSettings and continues
     * with setAsSound.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710696.app786578"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Puts workingList into the service while keeping the service's current track. If the
     * service's list neither matches the screen's playlist nor is the same playlist as
     * workingList, it belongs elsewhere and the method returns without touching the service.
     */
    private void syncServicePlaylist(final Playlist workingList) {
        if (audioService != null && workingList != null) {
            final Playlist existingList = audioService.getPlaylist();
            if (existingList != null) {
                if (!existingList.matches(playlist)) {
                    if (!existingList.isSamePlaylist(workingList)) {
                        return;
                    }

                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise the playing item is searched in workingList by
                    // equality, then by URI. For example, service index 4 holds a different item
                    // from the playing one, which is found at 7 by URI, so workingList's index
                    // becomes 7.
                    int trackIndex = existingList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(existingList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = workingList.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = workingList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A track that was not found (-1) leaves workingList's index as it was.
                    if (workingList.isValidIndex(trackIndex)) {
                        workingList.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state onto the list before the list replaces the
                // service's own.
                workingList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(workingList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast and only swaps its text; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, a cellular phone, toasting the first failure; only then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type, whose
     * result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices whose phone type is PHONE_TYPE_NONE cannot take a ringtone;
                    // notification and alarm sounds remain allowed.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710696.app786578.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and writes nothing when the layout has none; setCurrentTimeText
     * works the same way.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's index to trackIndex, then, only if the adapter has an item there and a
     * service reference exists, hands the list to the service and sends a play intent carrying
     * TRACK_INDEX. Without a service only the index moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes bindPlaybackState treat the title as unset and fill
            // it from the service's now-playing text.
            trackTitleView = null;
            // After a disconnect the same play intent is used to bind again, and bindPlaybackState
            // then runs from onServiceConnected instead of here.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackState();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases ACTIVITY_NAME and appends "_event".
     */
    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers pass the RingtoneManager type rather than the menu's
     * sound type.
     */
    private String getSoundTypeName(final int ringtoneType) {
        final int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * Records the text in statusText even when the view is missing, so comparisons against the
     * no_track string still see the latest value.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager with a playlist from a builder carrying only this screen's storage key,
     * source, stored modes and id, then asks it to expand the four resource arrays and save the
     * result to Audio315353_playlist.json; PLAYLIST_EXPANDED or ERROR comes back to
     * PlaylistManagerReceiver, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio315353_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same storageKey and id values as onCreate gives its resource-built list.
        builder.storageKey = "Audio315353/playlist_786578_710696_315353";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio315353_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio315353_track_files);
        expandIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio315353_track_titles);
        expandIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio315353_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio315353_track_types);
        expandIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME",
                "Audio315353_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the row saved
     * by savePlaylistPosition, then runs any pending autoplay. A pending track plays only if the
     * service is stopped, or paused on another playlist, so a track paused on this list is not
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio315353));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServiceList) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when playback was skipped, so it fires at most once.
                autoPlayTrack = -1;
            } else {
                // Returns early, leaving autoPlayPending untouched, when nothing is pending.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServiceList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name wins, and valueOf throws IllegalArgumentException when the stored text names
     * no constant. The playlist, then the service, then OFF are consulted only when no preferences
     * object is available; with nothing stored the default is OFF's name, hence OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is (an empty list, or a row taller than
     * the screen), plus the list's playback state and current index in the activity's own
     * preferences, which refreshList reads back. Called from onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
     * The gate for nearly all playback UI: true only when a service reference exists and its list
     * is the same playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred start, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the whole control bar from the service. For this playlist it enables seeking, sets
     * the maximum to the track duration, fills the title when none is shown, shows elapsed and
     * total time, restarts progressUpdater while playing and installs the seek listener; otherwise
     * it disables the bar, shows 0:00 and the no-track title, stops the blink and redraws the
     * list.
     */
    private void bindPlaybackState() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title already on screen, such as an error message, unless the view
                    // was dropped or it reads no_track.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    final int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                            final boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the setProgress calls made elsewhere arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            // Redraws the rows so they show that nothing of this list is playing.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the screen's list as the manager's current playlist before the SAVE intent goes
     * out, so the manager writes this list to Audio315353_playlist.json when it handles the
     * intent.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.SAVE", null, this,
                Audio315353_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME",
                "Audio315353_playlist.json");
        Audio315353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Row taps from PlaylistAdapter; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores its action in the group id and the track position in the item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, track info is
     * offered only when the item exists, and ringtone only on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Group 4 is matched by case 4 in onContextItemSelected.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio315353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        final String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        final boolean parentIsReachable = navigationHelper.isParentReachable(this, "material");
        return parentIsReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        final boolean toolbarEnabled = true;
        return toolbarEnabled;
    }

    /**
     * On return from the write-settings screen, drops the pending choice if permission is still
     * missing, else resumes it through setAsSound, which may next ask for storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                final boolean canWriteSettings = canWriteSettings();
                if (!canWriteSettings) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                } else if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingSoundType, pendingTrackIndex);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next go to the service only
     * while it plays this list, otherwise they just move the list's own index and redraw. The two
     * indicators cycle the modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The service receives the list's current index as TRACK_INDEX, or 0 without a
                    // list.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the stored mode, so the button works before a playlist or service
                // exists.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else { // shuffleMode == SHUFFLE
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * The item id is the track position and the group id the action. Every recognised group ends
     * in true, even when a check fails and nothing is done; only an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE:
                    // Each sound type first needs the write-settings permission; without it the
                    // choice is parked and the system screen requested.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM, trackIndex);
                        }
                    }
                    break;
                case TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads this field.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Shares the same text buildStatusText gives the status line,
                                // falling back to the app name.
                                String statusText = buildStatusText(audioItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to,
                                            StringResolver.getString(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Builds a PendingIntent asking AudioService to play this track of this playlist,
                // with the playlist id, the manager's preferences name, the title when set and a
                // nested PendingIntent that loads Audio315353_playlist.json, and passes it to the
                // cache service along with the download request.
                case 11: { // Download and play
                    if (playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the system does not treat it as the same PendingIntent as one made
                            // for another track, since intents differing only in extras would
                            // otherwise match.
                            int requestCode = IdGenerator.next();
                            final int flags = 0;

                            final String title = playlistItem.title;

                            final String playlistFilename = "Audio315353_playlist.json";
                            final String managerPrefix = Audio315353_PlaylistManager.getPreferencesName();

                            Intent playIntent = new Intent("com.mivorio.dev710696.app786578.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710696.app786578.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_MANAGER_PREFIX",
                                    managerPrefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710696.app786578.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio315353_PlaylistManager.createLoadIntent(this, playlistFilename);
                            playIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, flags));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise an explicit
                                // DOWNLOAD intent carries the URI and the autoplay intent to
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI",
                                            playlistItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Same item checks as download-and-play, but only queues the download, with
                // autoplay off in the intent fallback.
                case 12: { // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Needs the bound cache service; without it nothing is cancelled, though the item
                // still counts as handled.
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both group ids play the track, as a tap on the row does.
                case 14:
                case 15: { // Play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause acts only on the track the service is playing from this list; for any
                // other row nothing is sent. Stop below follows the same rule.
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Rewind seeks the playing track to 0 and clears its stored progress; for any
                // other track only the stored progress is cleared, which needs the bound cache
                // service. The list is then redrawn so rows show the reset.
                case 18: { // Rewind to the start
                    boolean repeat = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            repeat = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            repeat = true;
                        }
                    }
                    if (repeat) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                // Follows the same direct call or intent fallback as the download action.
                case 19: { // Delete download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.mivorio.dev710696.app786578.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores the saved dialog
     * and refresh state, then picks a playlist source: the manager's list when it is busy loading
     * or expanding, a load from file when the playlist is expandable, or a list built straight
     * from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.localBroadcastManager = localBroadcastManager;

        setToolbarTitle(R.string.Audio315353_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given inside the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = StringResolver.getAppNameRes(this);
        }

        // Marks a track-info dialog or fetch being restored, so the load below can pass an age
        // limit of 0 instead of a day.
        boolean showingTrackInfoTemp = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoTemp = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfoTemp = true;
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

        Intent startIntent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not play the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load or expand started earlier is still running; the current list is shown meanwhile
        // and PlaylistManagerReceiver replaces it when the manager's broadcast arrives.
        if (Audio315353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlist = Audio315353_PlaylistManager.getCurrentPlaylist();
            refreshList();
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the restored value stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio315353_track_types,
                        R.array.Audio315353_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio315353_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // The assignment inside the condition both stores the flag and picks the branch.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio315353_track_types,
                    R.array.Audio315353_track_files)) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed while a track-info dialog or fetch is being
                // restored.
                final long ageLimit = showingTrackInfo || showingTrackInfoTemp ? 0 : 86400000L;
                loadPlaylist(ageLimit);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio315353/playlist_786578_710696_315353";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio315353_track_files,
                        R.array.Audio315353_track_titles,
                        R.array.Audio315353_track_descriptions,
                        R.array.Audio315353_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Inflates trackInfoView, which onPrepareDialog fills; closing by OK or cancel clears
            // showingTrackInfo so the dialog is not reopened or its scroll saved.
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
            }
            // Cancelling the progress dialog cancels the running task and drops the fetch state,
            // so its result is not shown.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share to the bar when enabled, keeps refresh only when needRefreshAction is set, and
     * starts a refresh animation that was requested before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch still running and drops the service reference as the screen
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, since the expanded list goes through refreshList,
            // which scrolls back to it.
            case R.id.refresh:

                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            // Prefers the service's now-playing text, plus the URI for a remote item; otherwise
            // the list's current item through buildStatusText; otherwise the app name.
            case R.id.share:
                String statusText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildStatusText(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, StringResolver.getString(this, appNameRes));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;

            // Shuffle choices leave handled false, so super also sees them and its result becomes
            // the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices apply only with a playlist; otherwise they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            final boolean superResult = super.onOptionsItemSelected(item);
            if (!superResult) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position each time the screen loses focus.
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Shows a track-info section with its heading and divider when text is set, and hides all
     * three otherwise. Returns whether it is shown.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        final boolean shown = text != null && text.length() > 0;
        final int visibility = shown ? View.VISIBLE : View.GONE;
        final View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        final View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            if (shown) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return shown;
    }

    /**
     * Runs on every showDialog. For the info dialog it writes the stored fields into
     * trackInfoView; for the progress dialog it starts the fetch that will replace it, so showing
     * the progress dialog is what launches the work.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleTextView.setText(
                            trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog has laid out its content;
                        // restores the saved offset, 0 for a fresh dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackInfoItem = gettingTrackInfoItem;
            if (trackInfoItem != null) {
                // Live streams query stream metadata unless lastBad7Html holds this URI, in which
                // case the dialog opens with the item's own title and description.
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        gettingTrackInfoItem = trackInfoItem;

                        final StreamMetadataTask urlLoadTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onStreamMetadataLoaded(StreamMetadata metadata) {
                                // A null or empty answer marks the URI so the next request skips
                                // the fetch.
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBad7Html = trackInfoItem.uri;
                                }
                                showTrackInfo(trackInfoItem, metadata);
                            }
                        });
                        trackInfoTask = urlLoadTask;
                        urlLoadTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = trackInfoItem;

                    // Shared by the asset and file tasks: closes the progress dialog and opens the
                    // info dialog, falling back to the item's title when the tag title is empty.
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset items are opened through AssetManager under the playlist's folder,
                    // e.g. folder "music" and uri "a.mp3" give "music/a.mp3"; other items are read
                    // by URI.
                    if (trackInfoItem.isAsset()) {
                        final AssetMetadataTask assetLoadTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetLoadTask;

                        try {
                            String assetPath = trackInfoItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            final AssetManager assetManager = getAssets();
                            AssetFileDescriptor fd = assetManager.openFd(assetPath);
                            assetLoadTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final FileMetadataTask metadataLoadTask = new FileMetadataTask(callback);
                        trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // Nothing to fetch; the progress dialog is removed once this prepare call has
                // returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem currentShuffleItem = shuffleMenu.findItem(shuffleId);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int currentRepeatItemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        currentRepeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentRepeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem currentRepeatItem = repeatMenu.findItem(currentRepeatItemId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes RINGTONE, NOTIFICATION and ALARM come from setAsSound; a grant sets that sound
     * for pendingTrackIndex. The pending choice is cleared whatever the outcome, including for
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background with an expandable playlist: a list the manager left EXPANDED is
     * expanded again, and a SAVED one is reloaded with the same age limit onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final LoadStatus status = Audio315353_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                final long ageLimit = 86400000L; // 24 hours
                loadPlaylist(ageLimit);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the fetch in progress, the dialog text and scroll offset,
     * the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog is showing; otherwise the
        // key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Binds both services and registers the local receivers, each step guarded so a repeated
     * onStart does not bind or register twice, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            // Binding uses the START action with player type 0; the connection callback does the
            // rest.
            Intent startIntent = new Intent("com.mivorio.dev710696.app786578.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev710696.app786578.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter broadcastFilter =
                    new IntentFilter("com.mivorio.dev710696.app786578.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710696.app786578.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710696.app786578.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710696.app786578.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev710696.app786578.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter broadcastFilter =
                    new IntentFilter("com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev710696.app786578.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // PLAYLIST_SAVED is registered here, but PlaylistManagerReceiver makes no change for it.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindPlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is still saving or expanding,
     * cancels the cache sync, unbinds, unregisters, and drops view references that
     * bindPlaybackState and setTrackTitle look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio315353_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int autoColor, final int themeColor) {
        // -1 means no swatch colour; the theme colour is passed on to applyToolbarColors, where -1
        // again means derive it from the theme.
        if (autoColor != -1) {
            barColor = autoColor;
            LinearLayout mcLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(barColor);
            }
        }

        applyToolbarColors(themeColor);

    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops the blink and leaves the elapsed time visible, whichever phase the blink was in.
     */
    private void showCurrentTime() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets activeColor from the given colour or, for -1, from the toolbar theme's primary text
     * colour, and inactiveColor from the theme's secondary text colour, then tints the controls;
     * shuffle and repeat start inactive until their indicators are updated. Without a toolbar
     * theme attribute the earlier colours stay.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            final int toolbarStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarStyle));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        final int toolbarStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarStyle), activeColor);
        }

        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710696.app786578.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710696.app786578.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED adopt the manager's current list with the
     * stored modes, sync it into the service and redraw; NOT_LOADED falls back to expanding from
     * resources; ERROR with ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced, since it compares the service's list with
                // the old one; a service with no list counts as playing this one.
                boolean isPlayingList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedList = Audio315353_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Rebinds the controls because isPlayingPlaylist may have changed with the new
                    // list.
                    bindPlaybackState();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedList = Audio315353_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusText =
                        intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException when the status text names no
                    // LoadStatus constant.
                    final LoadStatus status = LoadStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service is not on this playlist, so playback of
            // another list never changes this bar.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710696.app786578.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710696.app786578.extra.PLAYER_TYPE", 0);
                // stateName must be a PlaybackState constant name. Playing restarts the progress
                // loop through bindPlaybackState and stops the blink; Paused starts the blink;
                // Stopped resets bar and time and blanks a shown title; Preparing shows the new
                // title and resets to 0:00.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Playing: {
                    bindPlaybackState();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                    break;
                }
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) Audio315353.this.findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    final SeekBar seekBar = Audio315353.this.seekBar;
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                }
                default:
                    break;
                }

                // Redrawn after every state change so the rows follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710696.app786578.broadcast.POSITION_CHANGED".equals(action)) {
                final SeekBar currentSeekBar = seekBar;
                if (currentSeekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    final int position =
                            intent.getIntExtra("com.mivorio.dev710696.app786578.extra.SEEK_POSITION", 0);
                    currentSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710696.app786578.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev710696.app786578.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // A text arriving while stopped blanks the title, matching the Stopped case,
                    // unless the title already reads no_track.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev710696.app786578.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710696.app786578.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra("com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry off the UI thread and returns whether anything
     * changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean listChanged = false;

            if (playlist != null && audioCacheService != null) {
                // Entries stay downloaded only while NetworkChecker.isCachingEnabled holds and the
                // cached file exists; allowDownloads decides whether queued items are queued
                // again.
                final boolean wifiConnected = NetworkChecker.isCachingEnabled();
                final boolean allowDownloads = NetworkChecker.isAvailable();

                if (audioService != null) {
                    final boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list the comparison item is
                    // AudioItem.empty(), so no track counts as current.
                    final AudioItem audioItem = isPlayingOurPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            final String path = trackItem.uri;

                            final boolean isCurrentTrack = trackItem.isSameTrack(audioItem);

                            if (audioCacheService.hasItem(path)) {
                                final CacheItem cacheItem = audioCacheService.getItem(path);
                                CacheItem.CacheItemState currentState = cacheItem.state;
                                // A downloaded flag is dropped when caching is off or the file is
                                // missing; a DOWNLOADED state without the flag is confirmed when
                                // the file exists and reset to NONE otherwise. For example, a
                                // flagged entry whose file was deleted becomes not downloaded and
                                // marks the list changed.
                                if (cacheItem.downloaded) {
                                    if (!wifiConnected
                                            || audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setItemDownloaded(path, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (wifiConnected
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        audioCacheService.setItemState(path, CacheItem.CacheItemState.NONE);
                                    }
                                    listChanged = true;
                                }

                                currentState = cacheItem.state;

                                // Queued, cacheable, non-live items are queued again when
                                // downloads are allowed; PLAYING or STREAMING left on a track that
                                // is not the service's current one becomes STOPPED.
                                if (allowDownloads && currentState == CacheItem.CacheItemState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheItemState.PLAYING
                                        || currentState == CacheItem.CacheItemState.STREAMING)
                                        && (!isPlayingOurPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setItemState(path,
                                            CacheItem.CacheItemState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped track keeps its state.
                            if (isPlayingOurPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(path,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(path,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(path,
                                            CacheItem.CacheItemState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; playback states
                    // and queued downloads are left alone.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            final String path = trackItem.uri;

                            if (audioCacheService.hasItem(path)) {
                                final CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (!wifiConnected
                                            || audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setItemDownloaded(path, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (wifiConnected
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        audioCacheService.setItemState(path, CacheItem.CacheItemState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task never redraws; onStop is what cancels it.
            if (!isCancelled() && ((Boolean)result).booleanValue() && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
