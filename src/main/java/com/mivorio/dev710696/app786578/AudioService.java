/*
 * Service that plays one playlist's tracks with a single MediaPlayer for all bound screens. It
 * plays from assets, from files the audio cache has downloaded, or by streaming the URL. Start
 * commands drive it, and a PLAY that names a playlist not yet held waits until a manager delivers
 * that playlist through onPlaylistLoaded. Every state change is mirrored into the playlist and
 * broadcast locally.
 */
package com.mivorio.dev710696.app786578;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, for every screen that binds to it. Screens
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them what happens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped means no player exists.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev710696.app786578.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /**
     * Work from playlist managers' threads is posted to the main thread so that it touches fields
     * on the same thread as start commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * False until onPrepared, so seek, position and duration calls never reach a player that is
     * not prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoStart;
    /** Where the next track starts, in milliseconds. */
    int startPosition;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 until a PLAY asks for a load.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // An instance created later may already have taken the static slot, and it must not be
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated and simply does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, the current track is used; a current index of -1 is
            // raised to 0, so "no current track" plays the first one.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX",
                    playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY naming another playlist, or naming any playlist while none is held, must
            // first load that list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system will not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist's manager to load it; onPlaylistLoaded then plays the track.
     */
    private void requestPlaylist(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        if (title != null) {
            // The title is broadcast right away, so screens can show it while the list loads.
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the pending id makes a later onPlaylistLoaded ignore this list. Without
                // a load intent the request stays pending.
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list the latest PLAY asked for is taken, so a late answer for an
                    // earlier request is dropped.
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with a list it expanded.
     * The service keeps playing the list it has until a screen hands it the new one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    /**
     * Plays the track at index; the paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resume applies only when the paused track is the one requested; any other index restarts
        // from scratch.
        if (player != null && state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the current index moves, so at most one MediaPlayer
        // exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference to the descriptor, so closing it here does
                // not stop playback.
                afd.close();
            } else {
                // A downloaded copy wins over the network. Only when none exists is the uri
                // streamed and streaming set.
                String path = AudioCacheService.getDownloadedPath(item.uri);
                streaming = path == null;
                player.setDataSource(path != null ? path : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // On failure, screens get the exception's message, or the track title if there is
            // none.
            broadcast("ERROR", "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : item.title);
            return;
        }
        setNowPlayingText(item.title);
        broadcast("TRACK_CHANGED", null, null);
        setState(PlaybackState.Preparing);
        // Preparation finishes asynchronously in onPrepared, which seeks and starts playback.
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so position and duration read -1 after any release.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // For example, startPosition 30000 makes the track begin at 30 s; the reset keeps the next
        // track starting at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Advances as the repeat and shuffle modes say; at the end of the list it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            // Releasing first removes the player, so play cannot take its resume path and always
            // builds a fresh player.
            releasePlayer();
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcast("ERROR", "ERROR_MESSAGE", nowPlayingText);
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            // Screens get the requested position as an int extra named SEEK_POSITION.
            broadcast("POSITION_CHANGED", "SEEK_POSITION", position);
        }
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while the track plays from the network rather than from a local file.
     */
    public boolean isStreaming() {
        // Goes false once the player is released, even though the flag keeps its value.
        return player != null && streaming;
    }

    public boolean isTrackLoaded() {
        return player != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto start on, the list's current track starts playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the current state at once, so its playbackState matches the
            // service from the start.
            playlist.playbackState = state;
            if (autoStart) {
                // Auto start plays the list's current index; an invalid index is ignored by play.
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void setState(PlaybackState newState) {
        // The state is mirrored into the playlist before broadcasting, so a screen that reacts by
        // reading the playlist sees the new state.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast("STATE_CHANGED", "STATE", newState.name());
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", text);
    }

    /**
     * The action is PREFIX + "broadcast." + name. For example, setState(Playing) sends
     * broadcast.STATE_CHANGED with extra.STATE = "Playing".
     */
    private void broadcast(String name, String extra, Object value) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Integer values go out as int extras and everything else as a String extra. With extra
        // null, as for TRACK_CHANGED, no extra is attached.
        if (value instanceof Integer) {
            intent.putExtra(PREFIX + "extra." + extra, (Integer)value);
        } else if (extra != null) {
            intent.putExtra(PREFIX + "extra." + extra, (String)value);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
