/*
 * Reads an AudioItem, an asset folder and a sound type from the intent, picks the public directory
 * and file name, and writes the track through copy. On Android 10 and later the MediaStore row is
 * inserted first and the bytes go through its uri. Before that, the file is written directly and
 * then registered by path. Either way the new uri becomes the default for the type before the
 * reply is broadcast locally.
 */
package com.mivorio.dev710696.app786578;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it into the public
 * folder of that kind, adds it to MediaStore with the matching flag and sets it as the default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and reply action, keeping the names unique to this service.
     */
    private static final String PREFIX = "com.mivorio.dev710696.app786578.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone, and any value other than notification or alarm
        // also picks the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment, e.g. ".../show/ep12.mp3" gives "ep12.mp3";
        // a uri without a slash is used whole, since lastIndexOf gives -1 and the substring starts
        // at 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // At most one of the three flags is true, matching the chosen type; IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        boolean set = false;
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Since Android 10 MediaStore names the file and the app writes it through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row must exist before its uri can be opened for writing, hence insert first.
                copy(item, folder, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the directory if needed; if it cannot be made, opening the file below
                // throws and the reply is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // The file is written before the insert so that DATA names a complete file when
                // the row appears.
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Becomes true only after the default is changed, so any exception before this point
            // gives the ERROR reply.
            set = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the asset, the downloaded file or a download of the remote file to out, and closes it.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // A cached download is read directly; only a remote track not yet cached is fetched.
        String downloaded = AudioCacheService.getDownloadedPath(item.uri);
        File temp = null;
        if (!item.isAsset() && downloaded == null) {
            // The temporary file goes in the app's cache directory.
            temp = File.createTempFile("ringtone", ".mp3", getCacheDir());
            // The callback ignores the total size and the progress reports.
            DownloadUtils.download(item.uri, temp, "audio/*", Collections.singletonList("text/html"), new DownloadUtils.ProgressCallback() {
                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return false;
                }

                @Override
                public int getUpdateThreshold() {
                    return Integer.MAX_VALUE;
                }
            });
            downloaded = temp.getPath();
        }
        // Assets are opened as folder/uri, e.g. folder "tones" with uri "bell.mp3" opens
        // "tones/bell.mp3"; other tracks are read from the local path. Closing target at the end
        // of this block also closes the caller's stream.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(downloaded);
             OutputStream target = out) {
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, read);
            }
        } finally {
            // The temporary download is removed after the copy, whether it finished or threw.
            if (temp != null) {
                temp.delete();
            }
        }
    }
}
