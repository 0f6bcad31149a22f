package com.mivorio.dev710696.app786578;

/**
 * Shows only the item's title and description. resetTrackInfoViews runs before the fields are
 * filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	private final Audio315356 audio;
	private final AudioItem item;

	TrackInfoFallbackRunnable(Audio315356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoState();
		this.audio.resetTrackInfoViews();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
