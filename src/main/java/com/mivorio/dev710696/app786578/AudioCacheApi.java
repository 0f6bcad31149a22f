/*
 * Declares what bound screens can ask of the audio cache. They can pick and merge cache files, set
 * an item's state, progress and downloaded flag, start, queue, cancel or delete downloads, and
 * look up items, cached state and file paths by the track's uri.
 */
package com.mivorio.dev710696.app786578;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the screens bound to it.
 */
public interface AudioCacheApi {
    void setCurrentFile(String fileName);

    void mergeCacheFile(String fileName);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemProgress(String key, int progress);

    void setItemDownloaded(String key, boolean downloaded);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getCachePath(String fileName);
}
