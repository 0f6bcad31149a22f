/*
 * Worker service that loads one cache file per request. It reads the JSON text of the named file
 * from the app's private files directory and parses it into a fresh map. It hands that map to
 * AudioCacheService under the file's name. It then broadcasts the outcome locally, carrying the
 * request's extras so receivers can tell which file the answer is for.
 */
package com.mivorio.dev710696.app786578;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads a cache file of the app's files directory into a new map, registers the map under the
 * file's name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev710696.app786578.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710696.app786578.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when reading and parsing both succeed, so a failed load
            // leaves any earlier registration under this name untouched.
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        reply(this, BROADCAST_PREFIX + result, intent);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            AudioCacheMap map = new AudioCacheMap(null);
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one string.
            map.readJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            return map;
        }
    }

    /**
     * Sends a local broadcast with the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra, the file name included, lets a receiver match the answer to
        // the request it sent.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
