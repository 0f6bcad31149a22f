/*
 * Streams an HTTP resource to disk. It checks the status and MIME type before reading, reports
 * progress to the caller's callback in batches, and lets the callback cancel between reads. The
 * finished file appears at the target path only through the final rename.
 */
package com.mivorio.dev710696.app786578;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class DownloadUtils {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        int getUpdateThreshold();
    }

    /**
     * Downloads the uri into a temporary file beside the target and renames it to the target once
     * complete. A refused MIME type or an HTTP error is an IOException; a cancelled download
     * leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
        // These are the connect and per-read timeouts in milliseconds; a stall raises
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // The .part file sits in the target's own directory, so the later rename does not move
        // data between directories.
        File temp = new File(file.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // For "text/html; charset=UTF-8" this gives "text/html". A missing header gives "",
            // which is checked against the refused set like any other type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Refused content type " + mimeType + " for " + uri);
            }
            // An unknown length, reported as -1, is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                long reported = 0;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // Reports once at least the threshold has arrived since the last report. With
                    // a 65536 threshold and full 16384-byte reads, that is every fourth read.
                    if (total - reported >= callback.getUpdateThreshold()) {
                        reported = total;
                        cancelled = callback.onProgress(total);
                    }
                }
                // The final report gives the exact total, even for an empty body, unless a cancel
                // already ended the loop.
                if (!cancelled) {
                    cancelled = callback.onProgress(total);
                }
            }
            if (!cancelled && !temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } finally {
            // After a successful rename the .part file no longer exists, so this only removes what
            // a cancel or failure left behind.
            temp.delete();
            connection.disconnect();
        }
    }
}
