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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio315351_PlaylistManager extends IntentService
{
   /**
    * This is shared with callers through get/setCurrentPlaylist. A successful load or expand
    * replaces it.
    */
   private static Playlist currentPlaylist = null;

   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile LoadStatus status = LoadStatus.UNKNOWN;
   private volatile boolean cancelled = false;
   private volatile Playlist.PlaylistFile playlistFile = null;
   private volatile Playlist.PlaylistBuilder expander = null;
   private LocalBroadcastManager broadcastManager;

   public Audio315351_PlaylistManager()
   {
      super("Audio315351_PlaylistManager");
   }

   private static final String PREF_NAME = "com.mivorio.dev710696.app786578.Audio315351.PlaylistManager";

   private static final String ACTION_PREFIX = "com.mivorio.dev710696.app786578.Audio315351.PlaylistManager.";

   /**
    * Helper function to get the currently persisted status of the
    * PlaylistManager service.
    * 
    * @param context
    *           ContextWrapper used to access shared preferences
    * @return LoadStatus enum for current state of PlaylistManager
    */
   static LoadStatus readStatus(ContextWrapper context)
   {
      LoadStatus status = LoadStatus.UNKNOWN;

      SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
            Context.MODE_PRIVATE);
      if (sp != null)
      {
         if (sp.contains("STATUS"))
         {
            // valueOf throws IllegalArgumentException for an unknown name. Renaming a LoadStatus
            // constant breaks status values already stored.
            status = LoadStatus.valueOf(sp.getString("STATUS",
                  LoadStatus.UNKNOWN.name()));
         }
      }

      return status;
   }
   
   /**
    * Static method to retrieve the broadcast intent prefix used by this
    * service.
    * 
    * @return String representing the common prefix for all intent Actions used
    *         by this service
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * The action string for starting asynchronous load of a PlaylistFile.
    */
   private static final String ACTION_LOAD = String.format("%saction.LOAD",
         ACTION_PREFIX);

   /**
    * The action string for sending broadcast that playlist was successfully
    * loaded.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = String.format(
         "%sbroadcast.PLAYLIST_LOADED", ACTION_PREFIX);

   /**
    * The action string for sending broadcast that playlist was not
    * successfully loaded.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = String.format(
         "%sbroadcast.PLAYLIST_NOT_LOADED", ACTION_PREFIX);

   /**
    * The action string for starting asynchronous expansion of a PlaylistFile.
    */
   private static final String ACTION_EXPAND = String.format("%saction.EXPAND",
         ACTION_PREFIX);

   /**
    * The action string for sending broadcast that playlist was successfully
    * expanded.
    */
   private static final String BROADCAST_PLAYLIST_EXPANDED = String.format(
         "%sbroadcast.PLAYLIST_EXPANDED", ACTION_PREFIX);

   /**
    * The action string for starting asynchronous saving of a PlaylistFile.
    */
   private static final String ACTION_SAVE = String.format("%saction.SAVE",
         ACTION_PREFIX);

   /**
    * The action string for sending broadcast that playlist was successfully
    * saved.
    */
   private static final String BROADCAST_PLAYLIST_SAVED = String.format(
         "%sbroadcast.PLAYLIST_SAVED", ACTION_PREFIX);

   /**
    * The action string for asynchronously cancelling either loading, expanding,
    * or saving.
    */
   private static final String ACTION_CANCEL = String.format("%saction.CANCEL",
         ACTION_PREFIX);

   /**
    * The action string for sending general broadcast that PlaylistManager has
    * encountered an error.
    */
   private static final String BROADCAST_ERROR = String.format(
         "%sbroadcast.ERROR", ACTION_PREFIX);

   /**
    * Extra for identifying filename being used
    */
   private static final String EXTRA_FILENAME =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME";

   /**
    * Extra for specifying max age of file.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Extra for specifying resource id for files array
    */
   private static final String EXTRA_FILES_RES_ID =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.FILES_RES_ID";

   /**
    * Extra for specifying resource id for titles array
    */
   private static final String EXTRA_TITLES_RES_ID =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.TITLES_RES_ID";

   /**
    * Extra for specifying resource id for descriptions array
    */
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   /**
    * Extra to specify resource id for track types array
    */
   private static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Extra for indicating whether to save to file after expanding
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Extra to store playlist id
    */
   private static final String EXTRA_PLAYLIST_ID =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Extra to store status string for this PlaylistManager
    */
   private static final String EXTRA_STATUS =
         "com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS";

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == LoadStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      LoadStatus status = readStatus(context);
      return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      LoadStatus status = readStatus(context);
      return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Creates an intent that loads the given playlist file regardless of its
    * age.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio315351_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // A max age of 0 disables the staleness check in loadPlaylist, so the file loads whatever
      // its timestamp.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * onCreate() lifecycle method.
    * 
    * @see android.app.IntentService#onCreate()
    */
   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager
            .getInstance(this);
   }

   /**
    * onStartCommand() lifecycle method.
    * 
    * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
    *      int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         String action = intent.getAction();
         if (action != null)
         {
            // Cancel is handled here rather than in onHandleIntent. Intents are processed one at a
            // time there, so a queued cancel would only run after the current job ended.
            if (ACTION_CANCEL.equals(action))
            {
               cancelled = true;
               if (playlistFile != null)
                  playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
               if (expander != null)
                  expander.cancel();
               // Stopping the service leads to onDestroy, which also cancels running or pending
               // work.
               stopSelf();
            }
         }
      }
      // Cancel intents are still queued, and onHandleIntent ignores them.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * onDestroy() lifecycle method.
    * 
    * @see android.app.IntentService#onDestroy()
    */
   @Override
   public void onDestroy()
   {
      // don't interrupt a file operation while a save is in progress
      if (status != LoadStatus.SAVING)
      {
         // A save is never interrupted. A load is only cancelled while it is running or pending.
         if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
         {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * This method is invoked on the worker thread for all intents that are sent
    * to this service to be processed in serialized order.
    * 
    * @param intent
    *           - Intent to process
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(LoadStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // default max age is one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  86400000L);

            if (fileName != null && !fileName.equals(""))
            {
               Playlist playlist = loadPlaylist(fileName, maxAge);

               // Cancellation is checked first, so a playlist that finished loading before the
               // cancel is discarded rather than published.
               if (cancelled
                     || (playlistFile != null && playlistFile.isCancelled())
                     || (expander != null && expander.isCancelled()))
               {
                  // if either load or expand thread was cancelled, don't load
                  // anything
                  setStatus(LoadStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
               else if (playlist != null) // success, if we have a playlist
               {
                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, fileName);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  // Playlist could not be loaded
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status comes from loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                  // so receivers can tell why nothing loaded.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, fileName);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else
            {
               setStatus(LoadStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(LoadStatus.EXPANDING);

            // Expansion works on the playlist left by an earlier load. With none, ERROR_EXPANDING
            // is broadcast without an id.
            Playlist unexpandedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (unexpandedPlaylist != null)
            {
               String playlistId = unexpandedPlaylist.id;
               // Each id must name a string-array resource, because getStringArray throws
               // Resources.NotFoundException otherwise.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(
                     EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(
                     EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this check. savePlaylist then rejects it and reports
               // ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                           false);

               // first see if thread was interrupted, if so don't spend time expanding
               if (cancelled)
               {
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, unexpandedPlaylist.id);
                  return;
               }
               else if (unexpandedPlaylist != null)
               {
                  // first get resources
                  Resources resources = getResources();
                  if(resources != null)
                  {
                     // The expander is stored in the field before expanding so onStartCommand and
                     // onDestroy can cancel it mid-expansion.
                     expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                     if(expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources
                              .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                              .getStringArray(trackTypesResId);

                        // create a PlaylistBuilder, set its properties, and
                        // expand it
                        
                        expander.folder = unexpandedPlaylist.folder;
                        expander.storageKey = unexpandedPlaylist.storageKey;
                        expander.source = unexpandedPlaylist.source;
                  
                        expandedPlaylist = expander.expand(files,
                              titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // check if thread was cancelled during
               // expansion, if so, only report the cancellation
               if (expander != null && expander.isCancelled())
               {
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null) // successful expand
                                                  // operation, so broadcast
                                                  // result
               {
                  setStatus(LoadStatus.EXPANDED);
                  
                  // AudioService receives the expanded playlist, before currentPlaylist is
                  // replaced.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is replaced so a later ACTION_SAVE writes the expanded
                     // playlist.
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID,
                           expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  // save PlaylistFile, if caller requested it
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, fileName);
                  }
               }
               else
               {
                  setStatus(LoadStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(LoadStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(LoadStatus.SAVING);

            // This saves whatever currentPlaylist holds at this moment. A null playlist or an
            // empty name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist,
                  intent.getStringExtra(EXTRA_FILENAME));
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // nothing to do here, handled via onStartCommand()
         }
      }
   }

   private Playlist loadPlaylist(final String fileName, final long maxAge)
   {
      Playlist playlist = null;

      // Held in the field so a cancel can mark it CANCELLED while the load runs.
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null)
      {
         try
         {
            // snapshot time before we start operation in case we have to know
            // current time to help determine if file is stale.
            long currentTime = System.currentTimeMillis();

            playlistFile.load(this, fileName);

            // No point in proceeding if thread has been asked to cancel.
            if (playlistFile.isCancelled() || playlistFile.isCancelling())
            {
               return null;
            }

            // A negative age, meaning a timestamp in the future, also counts as stale. Example:
            // with maxAge 86400000, a file from 25 h ago has age 90000000 and is STALE.
            long age = currentTime - playlistFile.timestamp;
            if (maxAge > 0
                  && (age < 0 || age > maxAge))
            {
               // A stale file yields a null playlist. The caller then broadcasts NOT_LOADED
               // carrying STALE.
               setStatus(LoadStatus.STALE);
            }
            else
            {
               playlist = playlistFile.toPlaylist(this);
               setStatus(LoadStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException must be caught before IOException because it is a subclass.
            setStatus(LoadStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Write currently selected playlist to a file.
    * 
    * @param fileName
    *           Relative or absolute path to file to be written.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         // SAVING keeps onDestroy from cancelling the file mid-write.
         setStatus(LoadStatus.SAVING);

         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile == null)
         {
            return;
         }
         try
         {
            playlistFile.save(this, fileName);

            // successfully saved
            setStatus(LoadStatus.SAVED);

            // Save => broadcast
            Intent intentSaved = new Intent();
            intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
            intentSaved.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intentSaved);
            // This return skips the error broadcast below. Every other path (null playlist, empty
            // name, IOException) ends at ERROR_SAVING.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   /**
    * Method to update current status, cache latest status value in persistent
    * storage.
    * 
    * @param status
    *           New PlaylistManager status value.
    */
   private void setStatus(LoadStatus status)
   {
      // Update status
      this.status = status;

      // Update persistent storage
      SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

      if (sp != null)
      {
         SharedPreferences.Editor e = sp.edit();
         if (e != null)
         {
            e.putString("STATUS", status.name());
            // commit writes synchronously, so readStatus in other components sees the new value
            // before any broadcast that follows.
            e.commit();
         }
      }
   }

   /**
    * Broadcast an error message.
    * 
    * @param fileName
    *           Name of file containing playlist, or null if N/A.
    * @param playlistId
    *           Id of the playlist concerned, or null if N/A.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This sends the status current at call time, so callers set the status before broadcasting.
      intent.putExtra(EXTRA_STATUS, status.name());
      if(fileName != null)
         intent.putExtra(EXTRA_FILENAME, fileName);
      if(playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }
}
