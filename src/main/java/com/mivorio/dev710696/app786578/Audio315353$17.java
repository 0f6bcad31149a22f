package com.mivorio.dev710696.app786578;

final class Audio315353$17 implements TrackInfoListener {

    final Audio315353 audio;

    final AudioItem item;

    Audio315353$17( Audio315353 audio, AudioItem audioItem ) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Fills the track-info fields from the item and the loaded tags, then replaces dialog 3 with
     * dialog 2.
     */
    @Override
    public void onTrackInfoLoaded( TrackInfo trackInfo ) {
        audio.removeDialog( 3 );
        Audio315353.access$5300( audio );
        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if( trackInfo != null ) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio315353.access$5100( audio );
        audio.showingTrackInfo = true;
        Audio315353.access$5500( audio );
        audio.showDialog( 2 );
    }
}
