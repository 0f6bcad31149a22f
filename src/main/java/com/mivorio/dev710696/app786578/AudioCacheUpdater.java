/*
 * Foreground worker service that records a finished download in a cache file other than the
 * current one. It takes the file's registered map if there is one, otherwise reads the file, or
 * starts an empty map when the file does not exist yet. It sets the item's file name, downloaded
 * flag and DOWNLOADED state, then writes the whole map back with AudioCacheSaver.write and answers
 * SAVED or ERROR.
 */
package com.mivorio.dev710696.app786578;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track downloaded in a cache file that is not the current one: KEY is downloaded at PATH
 * in the map of AUDIO_CACHE_FILENAME, which is then saved. Answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710696.app786578.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev710696.app786578.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        boolean saved = false;
        try {
            // A registered map is changed in place, so its listener hears each change.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the item becomes the first entry of a new
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name part of path is stored; getFilePath later rebuilds it under the
            // cache directory.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            saved = true;
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"), intent);
    }
}
