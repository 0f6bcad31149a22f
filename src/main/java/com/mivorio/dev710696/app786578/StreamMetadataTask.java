/*
 * On AsyncTask's background thread, builds the status-page URL from the stream URL and fetches a
 * bounded amount of it. It then strips everything outside the body and splits the rest into a
 * StreamMetadata. The result, filled or empty, reaches the Listener through onPostExecute on the
 * main thread. The nested Listener hides TrackInfoTask.Listener inside this class.
 */
package com.mivorio.dev710696.app786578;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its status page, scheme://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title". Any failure gives StreamMetadata.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Limit on how much page is kept; reading stops once it is reached.
     */
    private static final int MAX_BYTES = 8192;

    public interface Listener {
        void onStreamMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Scheme, host and port are kept and path and query replaced, so a stream on port 8000
            // at /live is queried at /7.html on the same host and port; a missing port (-1) makes
            // URL use the scheme's default.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)status.openConnection();
            // Servers send the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            // Ten seconds each for connecting and reading, so a dead server ends the task with the
            // empty result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                return parse(readBounded(connection.getInputStream()));
            } finally {
                // Runs on both the OK and the non-OK path.
                connection.disconnect();
            }
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamMetadataLoaded(metadata);
    }

    private static String readBounded(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // The size is checked before each read, so the kept text can pass MAX_BYTES by up to 1023
        // bytes.
        while (out.size() < MAX_BYTES && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static StreamMetadata parse(String page) {
        // Case-insensitive and matching across newlines: everything up to the opening body tag and
        // from the closing tag on is dropped; a page without body tags passes through unchanged.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song title, e.g. "5,1,9,100,7,128,A, B" gives the
        // title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // fromHtml turns entities such as &amp; into plain characters.
            metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
            return metadata;
        } catch (NumberFormatException e) {
            // A single non-numeric field discards the whole page.
            return StreamMetadata.empty();
        }
    }
}
