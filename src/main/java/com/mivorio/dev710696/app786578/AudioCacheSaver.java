/*
 * Foreground worker service that writes one cache map to disk per request. It looks up the map
 * AudioCacheService has registered under the requested file name, serializes it to JSON and
 * overwrites that file in the app's private files directory. It then broadcasts SAVED or ERROR
 * locally, with the request's extras attached.
 */
package com.mivorio.dev710696.app786578;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that file in the app's files directory
 * and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710696.app786578.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // If no map is registered under the name, nothing is written and the answer is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved = false;
        try {
            if (map != null) {
                write(this, fileName, map);
                saved = true;
            }
        } catch (IOException | JSONException e) {
            // Failures are only logged. The requester learns of them through the ERROR broadcast.
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"), intent);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The file is replaced, not appended to, so it always holds exactly one JSON array.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    static void goForeground(Service service) {
        // The saver and the updater both call this, so they post under the same notification id
        // and channel "audio_cache".
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }
}
