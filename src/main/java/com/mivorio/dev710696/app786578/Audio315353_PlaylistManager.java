/*
 * Runs playlist work in a background service and reports outcomes through in-process broadcasts
 * and a status name kept in shared preferences. LOAD reads a saved file through
 * Playlist.PlaylistFile, checks its age and puts the result in the static currentPlaylist. EXPAND
 * builds a new playlist from currentPlaylist plus four string-array resources and can chain a
 * save. SAVE writes currentPlaylist to a file. Each step records a LoadStatus through setStatus,
 * and the static query helpers read it back. CANCEL sets the volatile fields from the main thread,
 * and the worker thread reads them, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist to
 * have filled currentPlaylist.
 */
package com.mivorio.dev710696.app786578;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Progress
 * is stored as a LoadStatus in shared preferences, so other components can poll it
 * through getStatus. CANCEL is acted on from onStartCommand instead.
 */
public class Audio315353_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; LOAD sets it only on success and EXPAND replaces it with the expanded
     * result.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by CANCEL in onStartCommand; nothing in this class clears it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest LOAD and also the wrapper made by savePlaylist, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Latest builder from EXPAND, kept in a field so onStartCommand and onDestroy on the main
     * thread can cancel it mid-build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name and onDestroy tests it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio315353_PlaylistManager() {

        // The name given to IntentService names its worker thread.
        super("Audio315353_PlaylistManager");
    }

    /**
     * Builds a LOAD request for fileName. A max age of 0 accepts a saved playlist of any age;
     * without the extra, onHandleIntent would default to one day (86400000 ms).
     */
    static Intent createLoadIntent( Context context, String fileName ) {

        // These extra keys and the action must match the literals in onHandleIntent character for
        // character, or the request is ignored or falls back to defaults.
        final String e_FILENAME = "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME";

        final String e_MAX_AGE =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS";
        final String a_LOAD =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.LOAD";

        // Explicit component intent, so only this service receives it; no data URI is attached.
        Intent loadIntent =
                new Intent( a_LOAD, null, context, Audio315353_PlaylistManager.class );

        loadIntent.putExtra( e_FILENAME, fileName );
        loadIntent.putExtra( e_MAX_AGE, 0L );
        return loadIntent;
    }

    public static String getPreferencesName() {

        return "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.";
    }

    /**
     * Reads the status stored by setStatus, or UNKNOWN when nothing is stored yet. A stored name
     * that is not a LoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus getStatus( ContextWrapper contextWrapper ) {

        LoadStatus status = LoadStatus.UNKNOWN;

        // Must match the file name and key used in setStatus, or this always reports UNKNOWN.
        final String s_PREFERENCES = "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager";
        final String e_STATUS = "STATUS";

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences( s_PREFERENCES, Context.MODE_PRIVATE );
        // The contains check separates "never written" from a stored value, so a fresh install
        // yields UNKNOWN.
        if( ( sharedPreferences != null ) && sharedPreferences.contains( e_STATUS ) ) {
            String statusName = sharedPreferences.getString( e_STATUS, LoadStatus.UNKNOWN.name() );
            status = LoadStatus.valueOf( statusName );
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not live thread state, so it reflects whatever setStatus last
     * committed.
     */
    static boolean isExpanding( ContextWrapper context ) {

        return getStatus( context ) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {

        LoadStatus status = getStatus( contextWrapper );
        if( status != LoadStatus.LOADING && status != LoadStatus.EXPANDING ) {
            return false;
        }
        return true;
    }

    /**
     * EXPANDING counts here as well; an EXPAND with the save extra ends by calling savePlaylist.
     */
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {

        LoadStatus status = getStatus( contextWrapper );
        if( status != LoadStatus.SAVING && status != LoadStatus.EXPANDING ) {
            return false;
        }
        return true;
    }

    /**
     * Local broadcast only, delivered inside this process; it relies on onCreate having set
     * broadcastManager. The status extra carries the failure kind, and the file name and id extras
     * are added only when non-null.
     */
    private void broadcastError( String fileName, String playlistId ) {

        Intent broadcast = new Intent();

        broadcast.setAction(
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.ERROR" );

        broadcast.addCategory( "android.intent.category.DEFAULT" );

        broadcast.putExtra(
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS", status.name() );

        if( fileName != null ) {
            broadcast.putExtra(
                    "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", fileName );
        }
        if( playlistId != null ) {
            broadcast.putExtra(
                    "com.mivorio.dev710696.app786578.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        this.broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Returns the playlist only when it loaded and is young enough. maxAge is in milliseconds,
     * and maxAge <= 0 means any age. On cancellation it returns null and leaves the
     * status as the caller set it; a loader failure records ERROR_LOADING.
     */
    private Playlist loadPlaylist( String fileName, long maxAge ) {

        // Stays null for stale, missing, failed and cancelled loads; the caller tells these apart
        // through the status field and the cancel flags.
        Playlist playlist = null;
        // Stored in the field before load starts so CANCEL or onDestroy can mark it cancelled
        // while it runs.
        this.playlistLoader = new Playlist.PlaylistFile();
        if( this.playlistLoader != null ) {
            try {
                // Time is taken before load, so the time spent reading does not add to the
                // measured age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load( this, fileName );
                // A cancelled load sets no status here; onHandleIntent records CANCELLED_LOADING
                // afterwards.
                if( !this.playlistLoader.isCancelled() ) {
                    if( !this.playlistLoader.hasFailed() ) {
                        long age = currentTimeMillis - this.playlistLoader.timestamp;
                        // Age is measured from the saved timestamp; with a limit set, a negative
                        // age counts as stale. Example: maxAge = 86400000 and a file saved 90000000 ms
                        // ago gives STALE.
                        if( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
                            // AudioService is told of the new playlist here, before onHandleIntent
                            // sends PLAYLIST_LOADED.
                            playlist = this.playlistLoader.toPlaylist( this );

                            setStatus( LoadStatus.FRESH );
                            AudioService.onPlaylistLoaded( playlist );
                        }
                        else {
                            setStatus( LoadStatus.STALE );
                        }
                    }
                    else {
                        setStatus( LoadStatus.ERROR_LOADING );
                    }
                }
            }
            catch( FileNotFoundException unused ) {
                setStatus( LoadStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                e.printStackTrace();
                setStatus( LoadStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, which sends every
        // broadcast through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {

        // The loader is cancelled by writing its state directly, and this is skipped while status
        // is SAVING so a save in progress is left alone; the expander uses its own cancel method.
        if( this.status != LoadStatus.SAVING && this.playlistLoader != null && ( this.playlistLoader.isRunning() || this.playlistLoader.isPending() ) ) {
            this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if( this.playlistExpander != null && ( this.playlistExpander.isRunning() || this.playlistExpander.isPending() ) ) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        final String a_CANCEL =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.CANCEL";

        if( intent != null ) {
            String action = intent.getAction();
            if( a_CANCEL.equals( action ) ) {
                // The flag is set before signalling the workers so onHandleIntent sees it
                // whichever check it reaches first.
                this.cancelled = true;
                if( this.playlistLoader != null ) {
                    this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if( this.playlistExpander != null ) {
                    this.playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * A null playlist, or a null or empty file name, skips the write and falls through to
     * ERROR_SAVING with an error broadcast, as does an IOException from save.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {

        if( ( playlist != null ) && ( fileName != null ) && !"".equals( fileName ) ) {
            setStatus( LoadStatus.SAVING );
            // Replaces playlistLoader with a wrapper around the playlist, so a later CANCEL sets
            // this wrapper's state.
            this.playlistLoader = new Playlist.PlaylistFile( playlist );
            if( this.playlistLoader == null ) {
                return;
            }
            try {
                this.playlistLoader.save( this, fileName );

                setStatus( LoadStatus.SAVED );
                final String action =
                        "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_SAVED";
                final String e_FILENAME =
                        "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME";
                Intent broadcast = new Intent();
                broadcast.setAction( action );
                broadcast.addCategory( "android.intent.category.DEFAULT" );
                broadcast.putExtra( e_FILENAME, fileName );
                this.broadcastManager.sendBroadcast( broadcast );
                // Returning here keeps a successful save from reaching the ERROR_SAVING tail
                // below.
                return;
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus( LoadStatus.ERROR_SAVING );
        broadcastError( fileName, null );
    }

    /**
     * Updates the field first, then commits synchronously on the calling thread, so a getStatus
     * call that follows sees the new value; the file name and key match getStatus.
     */
    private void setStatus( LoadStatus status ) {

        this.status = status;
        final String s_PREFERENCES = "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager";
        final String e_STATUS = "STATUS";
        SharedPreferences sharedPreferences =
                getSharedPreferences( s_PREFERENCES, Context.MODE_PRIVATE );
        if( sharedPreferences != null ) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if( edit != null ) {
                edit.putString( e_STATUS, status.name() );
                edit.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist( Playlist playlist ) {

        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        Resources resources;

        final String a_EXPAND =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.EXPAND";
        final String a_LOAD =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.LOAD";
        final String a_SAVE =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.action.SAVE";
        final String b_PLAYLIST_EXPANDED =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        final String b_PLAYLIST_LOADED =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_LOADED";
        final String b_PLAYLIST_NOT_LOADED =
                "com.mivorio.dev710696.app786578.Audio315353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        final String e_DESCRIPTIONS_RES_ID =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String e_FILES_RES_ID = "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILES_RES_ID";
        final String e_FILENAME = "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME";
        final String e_MAX_AGE =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS";
        final String e_PLAYLIST_ID =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.PLAYLIST_ID";
        final String e_SAVE_AFTER_EXPANDING =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        final String e_STATUS =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS";
        final String e_TITLES_RES_ID = "com.mivorio.dev710696.app786578.PlaylistManager.extra.TITLES_RES_ID";
        final String e_TRACK_TYPES_RES_ID =
                "com.mivorio.dev710696.app786578.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        // A null intent does nothing.
        if( intent != null ) {
            final String action = intent.getAction();
            if( a_LOAD.equals( action ) ) {
                // LOADING is recorded before the file name is checked, so a bad request briefly
                // shows LOADING before ERROR_LOADING.
                setStatus( LoadStatus.LOADING );
                String fileName = intent.getStringExtra( e_FILENAME );
                // Without the extra, the age limit is one day; createLoadIntent always sends 0,
                // meaning any age.
                long maxAge = intent.getLongExtra( e_MAX_AGE, 86400000L );
                if( fileName != null && !"".equals( fileName ) ) {
                    Playlist playlist = loadPlaylist( fileName, maxAge );

                    // Any one of the three signals counts as cancelled: the CANCEL flag, a
                    // cancelled loader, or a cancelled expander left over from an earlier EXPAND.
                    boolean notCancelled = !cancelled && ( this.playlistLoader == null || !this.playlistLoader.isCancelled() ) && ( this.playlistExpander == null || !this.playlistExpander.isCancelled() );

                    if( !notCancelled ) {
                        setStatus( LoadStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                        return;
                    }

                    Intent broadcast = new Intent();

                    if( playlist != null ) {
                        broadcast.setAction( b_PLAYLIST_LOADED );
                        broadcast.addCategory( "android.intent.category.DEFAULT" );
                        // currentPlaylist changes only on success; a not-loaded result keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra( e_FILENAME, fileName );
                        broadcast.putExtra( e_PLAYLIST_ID, playlist.id );
                    }
                    else {
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.setAction( b_PLAYLIST_NOT_LOADED );
                        broadcast.addCategory( "android.intent.category.DEFAULT" );
                        broadcast.putExtra( e_STATUS, this.status.name() );
                        broadcast.putExtra( e_FILENAME, fileName );
                    }
                    this.broadcastManager.sendBroadcast( broadcast );
                }
                else {
                    // Reached for a missing or empty file name; the error broadcast then carries
                    // no file name when it is null.
                    setStatus( LoadStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
            }
            else if( a_EXPAND.equals( action ) ) {
                // EXPANDING is recorded even when there is no current playlist, and it is replaced
                // by ERROR_EXPANDING below.
                setStatus( LoadStatus.EXPANDING );
                // A snapshot, so a setCurrentPlaylist call during the build does not change which
                // playlist is expanded.
                Playlist original = currentPlaylist;
                if( original != null ) {
                    Playlist playlist = null;
                    String playlistId = original.id;
                    // The four ids must name string-array resources: getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, such as the default 0,
                    // and nothing here catches it.
                    int filesResId = intent.getIntExtra( e_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( e_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( e_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( e_TRACK_TYPES_RES_ID, 0 );
                    String fileName = intent.getStringExtra( e_FILENAME );

                    // Only an empty name turns the save off. For example, a null file name with
                    // the flag true gives true here, and savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( e_SAVE_AFTER_EXPANDING, false );

                    // Checked before any build work, so a CANCEL that arrived earlier skips
                    // expansion entirely.
                    if( this.cancelled ) {
                        setStatus( LoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, original.id );
                        return;
                    }
                    else if( original != null && ( resources = getResources() ) != null ) {
                        // Assigned to the field before expand runs so onStartCommand can cancel it
                        // during the build.
                        this.playlistExpander = new Playlist.PlaylistBuilder( original.id, original.name );
                        if( this.playlistExpander != null ) {
                            String[] files = resources.getStringArray( filesResId );
                            String[] titles = resources.getStringArray( titlesResId );
                            String[] descriptions = resources.getStringArray( descriptionsResId );
                            String[] trackTypes = resources.getStringArray( trackTypesResId );

                            Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;

                            // The expanded playlist keeps the original's folder, storage key
                            // and source; only the tracks come from the resource arrays.
                            playlistBuilder.folder = original.folder;
                            playlistBuilder.storageKey = original.storageKey;
                            playlistBuilder.source = original.source;
                            // The four arrays are handed to expand in the order files, titles,
                            // descriptions, track types.
                            playlist = playlistBuilder.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    }

                    // Checked after building, so a CANCEL that arrived during expand discards
                    // the result.
                    if( this.playlistExpander != null && this.playlistExpander.isCancelled() ) {
                        setStatus( LoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }
                    // A null result, such as when getResources returned null, falls through to
                    // ERROR_EXPANDING with the original id.
                    if( playlist != null ) {
                        setStatus( LoadStatus.EXPANDED );
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded( playlist );
                        if( playlist != null ) {

                            Intent broadcast = new Intent();

                            broadcast.setAction( b_PLAYLIST_EXPANDED );
                            broadcast.addCategory( "android.intent.category.DEFAULT" );
                            // Replaces the static playlist, so later SAVE or EXPAND requests work
                            // on the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra( e_PLAYLIST_ID, playlist.id );
                            this.broadcastManager.sendBroadcast( broadcast );
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if( saveAfterExpanding ) {
                            savePlaylist( playlist, fileName );
                        }
                        return;
                    }
                    setStatus( LoadStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
                else {
                    // No current playlist to expand, so the error broadcast carries neither a file
                    // name nor an id.
                    setStatus( LoadStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( a_SAVE.equals( action ) ) {
                // savePlaylist records SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus( LoadStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( e_FILENAME ) );
            }
            // The CANCEL action is handled in onStartCommand.
        }
    }
}
