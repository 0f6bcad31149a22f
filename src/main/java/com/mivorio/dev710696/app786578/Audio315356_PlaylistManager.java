/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: load
 * reads a file through Playlist.PlaylistFile and keeps the result only if it is fresh enough,
 * expand rebuilds the current playlist from four string-array resources with
 * Playlist.PlaylistBuilder, and save writes the current playlist back. The static currentPlaylist
 * hands data between these steps, so expand and save act on whatever the last load or expand
 * produced. Load, expand and save each record a LoadStatus in shared preferences, which the static
 * isLoading, isExpanding and isSaving queries read from any context. Cancel requests are caught in
 * onStartCommand on the main thread and flag the running loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audio315356_PlaylistManager extends IntentService {

	/**
	 * Also used as the shared preferences file name and as the base of every action and broadcast
	 * name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710696.app786578.Audio315356.PlaylistManager";

	private static final String ACTION_CANCEL = ACTION_PREFIX +  ".action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX +  ".action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX +  ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX +  ".action.SAVE";

	private static final String PACKAGE_NAME = "com.mivorio.dev710696.app786578";
	private static final String MANAGER_NAME = ".PlaylistManager";

	/**
	 * Extra keys are built from PACKAGE_NAME and MANAGER_NAME, not from ACTION_PREFIX, so callers
	 * must use these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX
			= PACKAGE_NAME + MANAGER_NAME + ".extra.";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

	private static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance while the process lives; load, expand and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so later load and expand intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	private static final String SETTINGS_NAME = ACTION_PREFIX;

	private static final String SETTING_STATUS = "STATUS";

	public Audio315356_PlaylistManager() {
		super("Audio315356_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio315356_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in load, overriding the one-day default that
		// onHandleIntent uses when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load playlist from filename
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		LoadStatus result;
		// Each load replaces the shared loader, so a cancel from onStartCommand or onDestroy
		// reaches the file being read now.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is read before load, so the file's age is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure, null is returned; only the failure sets a status.
				if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// With maxAgeMillis 86400000 and a file 90000000 ms old, the status is STALE and
				// null is returned; a timestamp in the future gives a negative age and is also
				// STALE.
				long millisecs = now - loader.timestamp;
				if (maxAgeMillis > 0L && (millisecs < 0L || millisecs > maxAgeMillis)) {
					setStatus(LoadStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService is told about the playlist only on the FRESH path.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				result = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = LoadStatus.ERROR_LOADING;
			}
			setStatus(result);
		}
		return playlist;
	}

	/**
	 * Load status from preferences
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus value = LoadStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(SETTING_STATUS)) {
			String name = settings.getString(SETTING_STATUS, LoadStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no LoadStatus
			// constant.
			value = LoadStatus.valueOf(name);
		}

		return value;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to filename
	 */
	private void save(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(LoadStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// The saved broadcast is only sent after save returns without an exception.
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status and persists it.
	 */
	private void setStatus(LoadStatus value) {
		status = value;

		// Save status in preferences
		SharedPreferences settings = this.getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUS, status.name());
				// commit writes synchronously, so readStatus called from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		LoadStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may be
		// followed by a save.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper wrapper) {
		LoadStatus status = readStatus(wrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING.
		if (status != LoadStatus.SAVING
				&& loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86400000 ms, one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAgeMillisecs);
					// Cancellation is checked after load returns, because the cancel flags are set
					// on the main thread while load runs.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							// Broadcast playlist is loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String id = null;
				Playlist expanded = null;
				if (playlist != null) {
					id = playlist.id;
					// A missing resource id extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all four ids.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; save then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// These fields are carried over from the current playlist so the
								// expanded playlist keeps the same folder, storage key and source.
								expander.folder = playlist.folder;
								expander.storageKey = playlist.storageKey;
								expander.source = playlist.source;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This check comes after building, so a cancel that arrives during expand
					// wins over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						// Broadcast playlist is expanded
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save
							// intent writes the expanded version.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfter) {
							// Saving happens after the expanded broadcast; save moves the status
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, sending
							// its own broadcast either way.
							save(expanded, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// This branch is reached when no playlist has been loaded or set yet.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist; if it is null, save reports ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	/**
	 * The status extra is read from the status field, so callers set the status before calling
	 * this method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents
	 * are processed, and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel loading, expanding and saving same as really stopping
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread, so this flag and the cancel calls below
			// reach a load or expand that is already running on the worker thread.
			cancelled = true;
			if (loader != null) {
				// Marking the loader CANCELLED lets load see isCancelled() after load and return
				// null.
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels any loader or expander still
			// running.
			stopSelf();
		}
		// The cancel intent is still queued to onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
