package com.mivorio.dev710696.app786578;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	private final Audio315356 audio;
	private final AudioItem item;

	TrackInfoReadyListener(Audio315356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.mivorio.dev710696.app786578.TrackInfo result) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Views are filled before showingTrackInfo is set and reset afterwards.
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoViews();
		this.audio.showDialog(2);
	}
}
