package com.mivorio.dev710696.app786578;

/**
 * Shows dialog 2 for the item with only its title and description; artist, album, year and stream
 * info are cleared.
 */
final class Audio315354$18 implements Runnable {

    final Audio315354 audio;

    final AudioItem item;

    Audio315354$18( Audio315354 audio, AudioItem audioItem ) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.audio.removeDialog( 3 );
        Audio315354.access$5300( audio );
        Audio315354.access$5500( audio );
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio315354.access$5100( audio );
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
