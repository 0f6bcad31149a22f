/*
 * Holds the Listener type and two helpers shared by the track-info tasks. readTags pulls four tags
 * from a MediaMetadataRetriever and frees it. deliver hands those tags to a Listener in title,
 * artist, album, year order.
 */
package com.mivorio.dev710696.app786578;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Called on the main thread with the track's tags, null where a tag is missing or could not
     * be read.
     */
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's data source; it is released afterwards.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // Release runs even when extraction throws, and its own failure is swallowed so it
            // cannot replace the result or the first exception.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    static void deliver(Listener listener, String[] tags) {
        if (tags == null) {
            // A null array becomes four nulls, so a failed read still calls the listener, with
            // every tag missing.
            tags = new String[4];
        }
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
