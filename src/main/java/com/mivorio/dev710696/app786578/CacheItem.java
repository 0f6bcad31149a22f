/*
 * A plain mutable record of one track's cache status; callers read and write its fields directly,
 * and copy gives an independent instance.
 */
package com.mivorio.dev710696.app786578;

/**
 * What the audio cache knows of one track: its state, whether its file is downloaded, the file's
 * name in the cache directory and the saved playback position.
 */
public class CacheItem {
    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheItemState state = CacheItemState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy is complete here because every field is a primitive, an enum or an
     * immutable String.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
