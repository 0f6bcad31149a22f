/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to DownloadUtils, and ProgressListener turns its
 * callbacks into PROGRESS broadcasts. Cancellation arrives through onStartCommand on the main
 * thread, which sets the volatile cancelled flags on the service and on the current listener;
 * onDestroy does the same. Every feedback broadcast copies the request extras and adds
 * EXTRA_FROM_URI, so receivers can match it to their request.
 */
package com.mivorio.dev710696.app786578;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Service actions
    public static final String ACTION_CANCEL = "com.mivorio.dev710696.app786578.FileDownloader.action.CANCEL";

    // Extras

    // Both
    public static final String EXTRA_FROM_URI = "com.mivorio.dev710696.app786578.extra.FROM_URI";

    // Request extras
    public static final String EXTRA_TO_PATH = "com.mivorio.dev710696.app786578.extra.TO_PATH";
    /**
     * Passed through unchanged to DownloadUtils.download as its accept header argument.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev710696.app786578.extra.ACCEPT_HEADER";
    /**
     * Read as a string ArrayList extra and handed to DownloadUtils.download with the request.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev710696.app786578.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Defaults to true in onHandleIntent; when false, an existing target file is returned without
     * downloading.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev710696.app786578.extra.OVERWRITE";
    /**
     * Sent with a request to tag it, and with a cancel so that an older cancel does not stop a
     * newer download of the same URI.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev710696.app786578.extra.TIMESTAMP";

    // Feedback extras
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev710696.app786578.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev710696.app786578.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710696.app786578.extra.ERROR_MESSAGE";

    // Feedback actions
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev710696.app786578.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev710696.app786578.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710696.app786578.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev710696.app786578.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev710696.app786578.FileDownloader.broadcast.CANCELLED";

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that a cancel reaches the transfer that is currently running.
     */
    volatile ProgressListener progressListener;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or existing file, or null when an argument is missing or an IOException
     * is reported as an ERROR broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimetypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // A directory target gets a file name derived from the URI and appended to it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite off, the existing file counts as the result, so onHandleIntent still
        // broadcasts DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            String absoluteToPath, downloadUri;

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failure to acquire is only logged, and the download goes ahead without
                        // the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                absoluteToPath = file.getAbsolutePath();
                downloadUri = fromUri;

                broadcastDownloading(downloadUri, absoluteToPath, requestIntent);

                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                DownloadUtils.download(downloadUri, file, acceptHeader, unacceptableMimetypes, progressListener);

                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            // Runs on every exit path, including the early return and any exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // This is the Intent overload of putExtras, which copies the request's extras just as
            // the other helpers do with getExtras.
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges DownloadUtils callbacks to PROGRESS broadcasts; its cancelled flag is set from the
     * main thread by onStartCommand or onDestroy.
     */
    private final class ProgressListener implements DownloadUtils.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent, and the flag is returned to
            // DownloadUtils as the callback's answer.
            if (!cancelled) {
                broadcastDownloadProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        /**
         * Example: a 100 MB total gives 5 MB, since 5 MB is more than 2 MB; a 10 MB total gives
         * 0.5 MB, so the 2 MB floor applies.
         */
        @Override
        public final int getUpdateThreshold() {
            // Broadcast an update every 2MB or 5% of total size, whichever is higher
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void broadcastDownloadProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the worker thread stops sending progress and reports
        // CANCELLED when it returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimetypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing source or target is reported as an ERROR broadcast and no download starts.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimetypes, overwrite, intent);
        // The check comes before the file check, so a cancel wins even if a file was returned;
        // because onStartCommand has already broadcast CANCELLED, receivers see it twice.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an error was already broadcast, so nothing more is sent.
        if (file != null) {
            String absoluteToPath = file.getAbsolutePath();
            broadcastDownloaded(fromUri, absoluteToPath, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A zero on either side matches; otherwise the cancel must not be older, e.g.
                    // a running timestamp of 1000 is cancelled by 1000 or 1200 but not by 900.
                    boolean timestampMatch = cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp;
                    // A cancel without a URI stops whatever is running; an empty URI never
                    // matches; otherwise it must equal the current source URI.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampMatch)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // stopSelf ends the service and triggers onDestroy, which sets the same
                        // flags again.
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still passed to IntentService, which queues it like any other
        // request; onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
