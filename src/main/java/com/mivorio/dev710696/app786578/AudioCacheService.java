/*
 * Keeps one cache map for the current cache file, holding each uri's status, downloaded flag and
 * file path, and starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater to
 * download tracks and to save, load, merge or update cache files. Work arrives as action intents
 * in onStartCommand or as calls on the AudioCacheApi methods. The helpers answer with local
 * broadcasts, which the four receivers registered in onCreate turn into map updates and AudioCache
 * broadcasts of their own. activeDownloads and pendingDownloads track downloads in flight, and the
 * service leaves the foreground and saves when the count reaches zero. A static registry finds a
 * map by cache file name, and changeTime against saveTime decides whether the map has unsaved
 * changes.
 */
package com.mivorio.dev710696.app786578;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this very instance from onBind and call its public final methods. Started
 * clients send the action intents that onStartCommand handles. Both paths end in the same
 * startDownload, loadFile and saveCache steps.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the preferences file whose only use here is remembering which cache files turned out
     * to be missing or were already merged.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    /**
     * Key prefix for the not-found marks. For example, a missing "old.dat" is stored as the
     * boolean key notfound_old.dat, and mergeCacheFile skips any name whose mark is true.
     */
    private final static String PREFIX_NOTFOUND_FILE = "notfound_";

    /**
     * The cache file the current map belongs to, empty until setCurrentFile or switchToFile picks
     * one. SAVE_CACHE and LOAD_CACHE fall back to it, and it rides along with each download so the
     * download's broadcasts can be matched back to this file.
     */
    private String currentFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the first foreground notification and the later progress updates
     * edit the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcast;

    private final static String CHANNEL_ID = "audio_cache";

    /**
     * Static, so it outlives any one service instance. It stays null until the first
     * registerCacheMap call with a non-empty name, which is why every reader checks it for null.
     * It is a concurrent map because it is shared by class-level access.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the save in flight, or empty when there is none. startSaver refuses a second save of
     * the same name until the saver receiver clears this field.
     */
    private String savingFileName;
    /**
     * Name of the normal load in flight, or empty. loadFile drops repeat requests for this name,
     * and the loader receiver clears it on the outcomes it handles.
     */
    private String loadingFileName;
    /**
     * When non-empty, this name is loaded as soon as the running save ends, whether that save
     * succeeded, was cancelled or failed.
     */
    private String pendingLoadFileName = "";

    /**
     * Handed to maps so that file deletions they perform are reported the same way as
     * deleteCachedFile's. A success becomes a DELETED broadcast, and a failure becomes an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built at construction so it is never null before onCreate. onCreate still replaces it if it
     * is null or the shared unmapped instance. After onDestroy it is null, so the API methods fall
     * back to empty results.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Time of the last status change, load or merge. Only statusListener and the loader receiver
     * move it forward.
     */
    private long changeTime;
    /**
     * Start time of the last save that reported SAVED. For example, a save that starts at 1200
     * leaves a change made at 1000 counted as saved, while a change made at 1300 during that save
     * still counts as unsaved.
     */
    private long saveTime;
    /**
     * Stamped when startSaver launches a save and copied into saveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;

    /**
     * Optional second receiver of each status change, called after the STATUS_CHANGE broadcast;
     * null means nothing extra is called.
     */
    private CacheStatusCallback listener;

    /**
     * Counts downloads launched by startDownload. Each downloader or updater outcome that finishes
     * one of them takes one away, clamped at zero, and reaching zero saves any changes and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight. The set is null rather than empty, and is reset to null
     * whenever its last entry is removed.
     */
    private Set<String> pendingDownloads;

    public AudioCacheService() {
    }

    /**
     * Binds a map to a cache file name, or removes the binding when the map is null; a null or
     * empty name is ignored. startSaver and switchToFile register a map here before handing only
     * the name to another step.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, or before the registry
     * exists.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * The downloaded file of a track in the shared cache, or null when it has none.
     */
    static String getDownloadedPath(String uri) {
        // Checks only the map registered under audio_cache.dat, whatever file is current. The file
        // itself is checked on disk as well, because a cached entry alone does not prove the file
        // is still there, which is the same case deleteCachedFile treats separately.
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance, so clients work on the live service state rather than on
        // a copy.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both services are fetched before anything else because the receivers and notification
        // code below depend on them.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one uses low importance and stays
        // hidden on the lock screen, with no badge, lights or vibration, so download progress
        // stays quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared unmapped instance must not become the working map, because listeners are
        // attached to it on the next line.
        if (cacheMap == null || cacheMap == AudioCacheMap.unmappedInstance) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // From here on, each status change of the current map goes through statusListener, which
        // marks it unsaved and broadcasts it.
        cacheMap.listener = statusListener;

        // Each receiver is registered only if its field is null, so a second onCreate cannot
        // register it twice. onDestroy unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710696.app786578.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev710696.app786578.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev710696.app786578.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // A freshly registered saver receiver starts with no save in flight, so the first
                // startSaver is never blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load is in flight at first, so loadFile accepts any name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper broadcast can change the map while the service
        // is torn down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was cleared above, so this save starts even if a save of the same file
        // was still running. The saver finds the map through the static registry, which outlives
        // this instance.
        saveIfChanged();

        // Maps stay in the static registry after this instance dies, so their callbacks into this
        // service are cut here.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.mapListener = null;
        }
        if (cacheMaps != null) {
            // So are those of the other files' maps.
            for (AudioCacheMap map : cacheMaps.values()) {
                map.listener = null;
                map.mapListener = null;
            }
        }
        // With the map gone, every API method returns its empty default or does nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START does nothing beyond bringing the service up, and onCreate has already registered
        // the receivers at that point.
        if (action.equals("com.mivorio.dev710696.app786578.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev710696.app786578.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change, load or merge
            // happened since the last completed save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev710696.app786578.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadFile ignores an empty name and a name already loading.
            loadFile(fileName);
        }  else if (action.equals("com.mivorio.dev710696.app786578.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev710696.app786578.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT");
            // The true or false result is dropped here. The outcome reaches listeners only through
            // the broadcasts that startDownload and the downloader receiver send.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev710696.app786578.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
            // The result is dropped here as well. A deletion reports back through DELETED or ERROR
            // broadcasts.
            deleteCachedFile(uri);
        }
        // If the process is killed, the service is not restarted to replay these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind instead of onBind for later binds
        // while the service still runs.
        return true;
    }

    /**
     * Every status change stamps changeTime, which makes hasChanged true until a save that started
     * later completes. The change is then broadcast as STATUS_CHANGE with the state's enum name
     * and the item key.
     */
    private CacheStatusCallback statusListener = new CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState status) {
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710696.app786578.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev710696.app786578.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves under currentFileName only. With no current file, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Static and given a context so the inner receivers can call it with the service. A null or
     * empty name is ignored, and apply writes the mark without waiting for the disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOTFOUND_FILE + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the intent is built because only its name travels to the saver.
     * saveStartTime is taken before the saver starts, so a change made while the save runs keeps
     * hasChanged true. ContextCompat uses startForegroundService from API 26 on.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            saveIntent.putExtra("com.mivorio.dev710696.app786578.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFileName.
     * setCurrentFile uses this to store the outgoing file before switching.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * With load set, the current items are merged into the name's map. With no registered map,
     * a fresh map replaces the current one, or with load set the current one is kept, and the
     * loader's map takes its items in when it arrives.
     */
    private void switchToFile(String fileName, boolean load) {
        // Does the file name already have a cache map attached?
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // No, create a new one for it and load the file
            if (!load || cacheMap == null) {
                // Without load, or with no map at all, the new file starts empty. With load, the
                // existing items stay and are registered under the new name.
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.listener = statusListener;
            // Registered before loadFile, so the name already resolves to this map while the load
            // runs. loadFile does nothing if the name is already loading.
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // Yes, merge the current items into it if asked and make it the current one
            map.mapListener = mapListener;
            map.listener = statusListener;
            if (load && cacheMap != null && map != cacheMap) {
                map.loadFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set after the map is chosen on both paths. The loader receiver compares LOADED names
        // against it.
        currentFileName = fileName;
    }

    private boolean hasChanged() {
        // A strict comparison, so a change stamped in the same millisecond that a save started
        // counts as saved. For example, changeTime 5000 against saveTime 5000 gives false.
        return changeTime > saveTime;
    }

    /**
     * The set is created lazily. Adding a uri twice keeps one entry, so it is removed in one step.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final void setCurrentFile(String fileName) {
        // An empty name is ignored. Naming the current file again returns at once, without saving
        // or loading.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // When no file was current yet, the items gathered so far are kept and carried
                // into the new file by switching with load.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch,
                // so its state stays on disk and stays reachable by that name.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Reached when switching away from another file, and also when the map is null after
            // onDestroy. Either way, no items are carried over.
            switchToFile(fileName, false);
        }
    }

    public final void setItemState(String key, CacheItem.CacheItemState state) {
        // These three setters forward to the current map and do nothing once onDestroy has dropped
        // it.
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    final void loadFile(String fileName) {
        // Already loading it?
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName)) {
            return;
        }

        // loadingFileName is set before the loader starts, so a repeat request for the same name
        // is dropped until the loader receiver clears the field.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Started as a plain service, unlike the saver, which is started in the foreground.
        startService(intent);

        // Loading it now, so it is no longer pending
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    public final void mergeCacheFile(String fileName) {
        // Loads another cache file with MERGE_AND_DELETE set. The loader receiver then folds the
        // current items into that file's map, makes it current, deletes the file and marks it not
        // found.
        if (fileName.length() > 0) {
            // Do we already know the file doesn't exist?
            boolean skip = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    skip = prefs.getBoolean(PREFIX_NOTFOUND_FILE + fileName , false);
                }
            }
            // The current file is never merged into itself, and a file already marked missing or
            // merged is not loaded again.
            if (skip || fileName.equals(currentFileName)) {
                return;
            }

            // loadingFileName is not touched, so a merge neither blocks nor is blocked by a normal
            // load.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev710696.app786578.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev710696.app786578.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A uri already pending returns true without being counted or queued again. A cached uri whose
     * file still exists is only marked READY, announced as ALREADY_IN_CACHE and, with autoplay,
     * played. Only a download that starts is counted and shows the notification.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // The pending check comes before the null checks because isPending already handles a null
        // uri.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        // overwrite skips this branch, so an existing file is downloaded again.
        if (!overwrite && cacheMap.isCached(uri)) {
            String targetPath = cacheMap.getFilePath(uri);
            File sourceFile = new File(targetPath);
            // A cached entry whose file is gone falls through and downloads again.
            if (sourceFile.exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.mivorio.dev710696.app786578.extra.TO_PATH", targetPath);
                localBroadcast.sendBroadcast(cachedIntent);
                if (autoplay && autoplayIntent != null) {
                    try {
                        // A cancelled autoplay intent is ignored. The track stays ready, it just
                        // does not play.
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }

        // Without a network, nothing is queued or counted, and the item's status is left
        // unchanged.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // Go to the foreground while downloading
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Counted before going to the foreground. Each downloader or updater outcome that finishes
        // this uri takes one away again.
        activeDownloads++;

        // The progress updates in the downloader receiver use the same notification id, so they
        // replace this notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);

        // QUEUED is also one of the two states in which cancelDownload acts.
        cacheMap.setStatus(uri, CacheItem.CacheItemState.QUEUED);

        // mkdirs returns false when the directory already exists, and that result is not needed
        // here.
        File cacheDirectory = new File(cacheMap.getCacheDirectory());
        cacheDirectory.mkdirs();
        // The target path is stored in the map before the download starts, so getFilePath already
        // returns it while the file is being written.
        String targetPath = cacheMap.createFilePath(uri);
        cacheMap.setFilePath(uri, targetPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.TO_PATH", cacheMap.getFilePath(uri));
        intent.putExtra("com.mivorio.dev710696.app786578.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", autoplay);
        // The downloader's broadcasts carry this name back, and the receiver compares it with
        // currentFileName to decide whether the result belongs to the current file or to another
        // one.
        intent.putExtra("com.mivorio.dev710696.app786578.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // Overwriting was already handled above
        intent.putExtra("com.mivorio.dev710696.app786578.extra.OVERWRITE", false);

        // Passes text/html as a response type the downloader should reject for audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev710696.app786578.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Added after the service starts. Later requests for this uri then return true at the
        // isPending check without being counted again.
        addPendingDownload(uri);

        return true;
    }

    public final boolean queueDownload(String uri) {
        // No overwrite, no autoplay and no intent, so a cached uri with its file present is only
        // marked READY and announced.
        return startDownload(uri, false, false, null);
    }

    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Only queued or downloading items get a cancel request. The counters and the pending
            // set change later, when the downloader's CANCELLED broadcast arrives.
            CacheItem.CacheItemState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev710696.app786578.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev710696.app786578.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes along so the downloader's answer can be matched back
                // to this file.
                intent.putExtra("com.mivorio.dev710696.app786578.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {

        // Returns false only for a missing map, an empty uri or a uri that is not cached.
        // Returning true means deletion was started or was not needed.
        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        if (!cacheMap.isCached(uri)) {
            return false;
        }

        final String path = cacheMap.getFilePath(uri);
        if (path == null || path.length() == 0) {
            // A cached item with no path has nothing to delete, so it counts as done.
            return true;
        }

        File file = new File(path);
        if (!file.exists()) {
            // No file, make sure we don't keep trying
            cacheMap.setDownloaded(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
            return true;
        }

        // Deletion runs through FileDeleteTask, and the map and the broadcasts are updated only in
        // its callback. A failure leaves the item marked downloaded.
        FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }
        );
        task.execute(path);
        return true;
    }

    public final CacheItem getItem(String uri) {
        // Without a map this returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        // An empty string, not null, when there is no map.
        return "";
    }

    /**
     * The path of a file name in the cache directory.
     */
    public final String getCachePath(String fileName) {
        return cacheMap != null ? cacheMap.getCachePath(fileName) : "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used both for uris, such as failed deletions, and for file names, so FILE carries whichever
     * key the caller passes.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent both for deletions done by a map and for those started by deleteCachedFile.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710696.app786578.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final boolean isPending(String key) {
        // A null key or an empty set both give false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each downloader action is tested with its own if. An event is applied when the download was
     * started under the current file name, or else when the current map has the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFileName = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivorio.dev710696.app786578.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
                // A download seen as running is added to the pending set here without being
                // counted, since only startDownload counts downloads.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev710696.app786578.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev710696.app786578.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev710696.app786578.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download whose uri is in the current map updates it even when the download
                    // was started under another cache file.
                    boolean updateCurrent = isCurrentFileName || cacheMap.hasItem(fromUri);
                    if (updateCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay intent is ignored, and the download
                                    // still counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // do we need to manage the active downloads count?
                        boolean done = isCurrentFileName || isPending(fromUri);

                        // The pending set is read above, before it is trimmed here. Reading it
                        // after the removal would always make done false for a download of another
                        // file.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (done) {
                            // For example, two running downloads give a count of 2. The first
                            // finish leaves 1 and the service stays in the foreground, and the
                            // second gives 0, which saves changes and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFileName) {
                        // Update the cache file the download belongs to
                        String toPath = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.TO_PATH");
                        // All extras of the downloader broadcast are copied, including the
                        // autoplay ones, and then the file, key and path are set. The updater
                        // receiver finishes the count for this uri when the updater reports back.
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev710696.app786578.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev710696.app786578.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev710696.app786578.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev710696.app786578.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev710696.app786578.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cacheMap.hasItem(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev710696.app786578.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev710696.app786578.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String toPath = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.TO_PATH");
                    if (toPath != null) {
                        // The file name shown is the last path segment, found with a forward slash
                        // first and a backslash second. For example, /data/cache/audio/track.mp3
                        // shows track.mp3.
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        name = separator >= 0 ? toPath.substring(separator + 1) : toPath;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    // Reuses the foreground notification id, so the progress replaces the queued
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev710696.app786578.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);

                    // Unlike DOWNLOADED, the pending entry is kept when done is false, and the
                    // count is left alone.
                    boolean done = isCurrentFileName || isPending(fromUri);

                    if (done) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev710696.app786578.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    // A non-empty message from the downloader is forwarded without a FILE extra.
                    // Otherwise the generic error is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean done = isCurrentFileName || isPending(fromUri);

                    if (done) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Only outcomes for the name in savingFileName are handled, and any other save's broadcast is
     * ignored. Each of the three outcomes clears savingFileName and then starts a load that was
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // saveTime takes the time the save started, so a status change made while it
                    // ran still counts as unsaved.
                    saveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev710696.app786578.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);
                    // Cleared so that the same file can be saved again.
                    savingFileName = "";

                    // Pending load?
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        // Cleared even if loadFile dropped the name because it was already
                        // loading, so the load is not retried at the next save.
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save leaves saveTime unchanged, so its changes still count as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Pending load?
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save also leaves saveTime unchanged and reports only the generic
                    // error.
                    broadcastError();
                    savingFileName = "";

                    // Pending load?
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Merge results and normal loads arrive under the same actions, and the MERGE_AND_DELETE extra
     * tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // This local variable shadows the field, so the service's current map
                            // is reached as AudioCacheService.this.cacheMap. The map looked up
                            // here is the one registered for the merged file.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.mapListener = mapListener;
                                cacheMap.listener = statusListener;
                                // The current items are folded into the merged file's map, which
                                // then becomes the current map under currentFileName.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.loadFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);

                                // Delete the merged file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                }
                                            }
                                    );
                                    task.execute(path);
                                }

                                // Marked so that later mergeCacheFile calls skip the name, and its
                                // registry entry is dropped because its items now live under the
                                // current file.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success == true) {
                            // Stamping changeTime makes the merged items count as unsaved, so the
                            // next save writes them under the current file name.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // switchToFile now finds the map registered for this name. If the loader
                        // replaced it, the items already set are merged into the loaded map. No
                        // second load starts, because the name is registered.
                        switchToFile(filename, true);

                        // Was it pending?
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A LOADED for a name that is no longer current goes nowhere here and
                        // leaves loadingFileName as it was.
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                // Only the load in flight is reported, and its name is cleared so it can be
                // requested again.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                // A missing merge source is only marked, so mergeCacheFile will not try it again.
                // A missing normal load is reported as the generic error.
                if (intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.FILENAME");
                // Merge errors are dropped without any broadcast or mark, so the same merge can be
                // tried again later.
                if (!intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the updater's answers for downloads that belong to another cache file. These finish
     * the count only for uris still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710696.app786578.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A uri still pending was not counted down by the downloader receiver, so it
                    // finishes here. Otherwise it was already finished or was not started by this
                    // service, and it is only announced.
                    if (isPending(key)) {
                        // isPending returned true, so the set is non-null here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.KEY");
                // A cancelled or failed update only releases the count. It sends no broadcast, and
                // the item's status in the current map is left as the downloader receiver set it.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710696.app786578.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
