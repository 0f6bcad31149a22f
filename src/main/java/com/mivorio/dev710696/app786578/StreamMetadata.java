/*
 * Holds the seven values parsed from a server's status page; StreamMetadataTask fills a new
 * instance or falls back to the shared empty one.
 */
package com.mivorio.dev710696.app786578;

/**
 * What a stream server's status page tells: listeners, status, bitrate and the song playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private so only code in this package sets it; starts empty rather than null.
     */
    String songTitle = "";

    /**
     * The one instance that stands for no metadata; compare it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
