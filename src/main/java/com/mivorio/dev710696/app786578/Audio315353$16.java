package com.mivorio.dev710696.app786578;

/**
 * Receives track-info loader results for one AudioItem on behalf of an Audio315353 screen.
 */
final class Audio315353$16 implements AudioInfoLoader.TrackCallbackListener {

    final Audio315353 audio;

    final AudioItem item;

    Audio315353$16( Audio315353 audio, AudioItem audioItem ) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void onShoutcastInfo( ShoutcastInfo shoutcastInfo ) {
        // Passes the stream details on with the item this listener was created for.
        Audio315353.access$3300( audio, item, shoutcastInfo );
    }

    @Override
    public void onFailure( String lastBad7Html, int fault ) {
        // Only the fault codes -3 and -1 keep the returned text
        if( fault != -3 && fault != -1 ) {
            return; }
        audio.lastBad7Html = lastBad7Html;
    }
}
