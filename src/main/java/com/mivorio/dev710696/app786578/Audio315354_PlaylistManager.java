/*
 * Runs playlist jobs on the service's worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each job records its
 * progress as a LoadStatus, both in a field and in private SharedPreferences, so the static
 * helpers can report it from any context. The static current playlist is replaced after each
 * successful load or expand, and the expand and save jobs read it. Results go out as local
 * broadcasts that carry the file name, playlist id or status. Cancel requests take effect in
 * onStartCommand, which marks the shared loader and builder as cancelled while a job is still
 * running.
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

public class Audio315354_PlaylistManager extends IntentService {
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance; it is replaced only when a load or expand
	 * succeeds, and setCurrentPlaylist can overwrite it from outside.
	 */
	private static Playlist _playlist;
	private volatile Playlist.PlaylistFile _loader;
	private volatile Playlist.PlaylistBuilder _builder;
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * report this value.
	 */
	private volatile LoadStatus _loadStatus = LoadStatus.UNKNOWN;
	private LocalBroadcastManager _localBroadcastManager;
	private static String _prefix = "com.mivorio.dev710696.app786578.Audio315354.PlaylistManager.";
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean _cancelled;

	static Playlist getCurrentPlaylist() {
		return _playlist;
	}

	public Audio315354_PlaylistManager() {
		super("Audio315354_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAge is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(_prefix + "action.LOAD", null, context, Audio315354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, and sets the matching status
	 * on each path except cancel. It leaves the success broadcast to onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		_loader = new Playlist.PlaylistFile();
		if(_loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				_loader.load(this, filename);
				// A cancelled or failed load returns null; only the failure sets a status.
				if(_loader.hasFailed())
					setStatus(LoadStatus.ERROR_LOADING);
				if(_loader.isCancelled() || _loader.hasFailed())
					return playlist;
				
				// Example: start 10000, file timestamp 4000 gives an age of 6000; with maxAge 5000
				// the playlist is STALE. A timestamp later than the start gives a negative age,
				// which is also STALE.
				long age = startTime - _loader.timestamp;
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(LoadStatus.STALE);
					return null;
				}
				else
				{
					playlist = _loader.toPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist and sends
					// its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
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
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus result = LoadStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot; setStatus must use the
		// same name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(_prefix.substring(0, _prefix.length() -1), MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY))
			result = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPrefix() {
		return _prefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_playlist = playlist;
	}

    /**
     * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast,
     * and no file is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist == null || filename == null || "".equals(filename))
    	{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

    	setStatus(LoadStatus.SAVING);
		_loader = new Playlist.PlaylistFile(playlist);
		if(_loader != null)
		{
			try
			{
				_loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(_prefix + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", filename);
				_localBroadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(LoadStatus status) {
		_loadStatus = status;
		SharedPreferences prefs = getSharedPreferences(_prefix.substring(0, _prefix.length() - 1), MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports _loadStatus, so callers set the error status first and broadcast after it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_prefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS", _loadStatus.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		_localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish.
		if(_loadStatus != LoadStatus.SAVING && _loader != null && (_loader.isRunning() || _loader.isPending()))
			_loader.state = Playlist.PlaylistFile.State.CANCELLED;
		// A builder that is running or pending is cancelled whatever the status is.
		if(_builder != null && (_builder.isRunning() || _builder.isPending()))
			_builder.cancel();
		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread. Each branch sets a starting
	 * status, runs the job, then sets a final status and sends exactly one result broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;

		String action = intent.getAction();
		if((_prefix + "action.LOAD").equals(action))
		{
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME");
			// If the extra is absent the default is 24*60*60*1000 = 86400000 ms, or one day.
			// Intents from createLoadIntent carry 0 instead.
			long maxAge = intent.getLongExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled job reports
				// CANCELLED_LOADING even if a playlist was returned.
				if(_cancelled || (_loader != null && _loader.isCancelled()) || (_builder != null && _builder.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null)
				{
					if(playlist != null)
					{
						Intent newIntent = new Intent();
						newIntent.setAction(_prefix + "broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist becomes current before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see it.
						_playlist = playlist;
						newIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", filename);
						newIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						_localBroadcastManager.sendBroadcast(newIntent);
					}
				}
				else
				{
					Intent newIntent = new Intent();
					newIntent.setAction(_prefix + "broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.STATUS", _loadStatus.name());
					newIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME", filename);
					_localBroadcastManager.sendBroadcast(newIntent);
				}
			}
			else
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if((_prefix + "action.EXPAND").equals(action))
		{
			setStatus(LoadStatus.EXPANDING);
			Playlist playlist = null;
			// Works on a snapshot of the current playlist so that later changes to the static
			// field do not affect this expand.
			Playlist playlistIn = _playlist;
			String playlistId = null;
			if(playlistIn != null)
			{
				playlistId = playlistIn.id;

				int filesResId = intent.getIntExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrsResId = intent.getIntExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, so with the save flag set it reaches
				// savePlaylist and ends as ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if(_cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIn.id);
					return;
				}
				else
				{
					if(playlistIn != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							_builder = new Playlist.PlaylistBuilder(playlistIn.id, playlistIn.name);
							if(_builder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] types = res.getStringArray(typesResId);
								// Copies folder, storage key and source so the expanded playlist
								// keeps them.
								Playlist.PlaylistBuilder builder = _builder;
								builder.folder = playlistIn.folder;
								builder.storageKey = playlistIn.storageKey;
								builder.source = playlistIn.source;
								playlist = builder.expand(files, titles, descrs, types).build();

							}
						}
					}
				}

				// A builder cancelled by onStartCommand wins over any playlist it may still have
				// returned.
				if(_builder != null && _builder.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null)
				{
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null)
					{
						Intent newIntent = new Intent();
						newIntent.setAction(_prefix + "broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						_playlist = playlist;
						newIntent.putExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						_localBroadcastManager.sendBroadcast(newIntent);
					}

					// Saving runs only after EXPANDED has been broadcast, and its status then
					// replaces EXPANDED in the preferences.
					if(save)
						savePlaylist(playlist, filename);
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
		else if((_prefix + "action.SAVE").equals(action))
		{
			// Saves whatever playlist is current when this intent runs; if there is none,
			// savePlaylist reports ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			savePlaylist(_playlist, intent.getStringExtra("com.mivorio.dev710696.app786578.PlaylistManager.extra.FILENAME"));
		}
		else if((_prefix + "action.CANCEL").equals(action))
		{
			// Cancel ignored here and handled separately in onStartCommand.
		}
	}

	/**
	 * These helpers read the persisted status, so they reflect the most recent setStatus call from
	 * any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
	 * running now instead of waiting behind it. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null && (_prefix + "action.CANCEL").equals(intent.getAction()))
    	{
    		_cancelled = true;
    		if(_loader != null)
    			_loader.state = Playlist.PlaylistFile.State.CANCELLED;
			if(_builder != null)
				_builder.cancel();
			// Asks the service to stop; onDestroy then cancels any loader or builder that is still
			// active.
			stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
