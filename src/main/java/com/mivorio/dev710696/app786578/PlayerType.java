/*
 * Describes where a track comes from; only STREAM counts as a live stream.
 */
package com.mivorio.dev710696.app786578;

/**
 * How a track is played: a file in the app's assets, a remote file, or a live stream.
 */
public enum PlayerType {
    ASSET,
    FILE,
    STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
