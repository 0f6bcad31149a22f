package com.mivorio.dev710696.app786578;

/**
 * Passes stream metadata for one item to the activity and records the URL for some load errors.
 */
final class TrackInfoLoadCallback implements UrlLoadTask.TrackCallbackListener {

	private final Audio315356 audio;
	private final AudioItem item;

	TrackInfoLoadCallback(Audio315356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamMetadata(StreamMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBad7Html = url;
		}
	}
}
