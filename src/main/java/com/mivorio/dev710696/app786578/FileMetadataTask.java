/*
 * Opens the source with MediaMetadataRetriever on the worker thread, reads its tags through
 * readTags, and passes them with the listener to deliver.
 */
package com.mivorio.dev710696.app786578;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its path or URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public FileMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String uri = uris[0];
            // Only http and https URIs use the network overload with an empty header map; anything
            // else is opened as a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
