package com.mivorio.dev710696.app786578;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

	private final Audio315356 audio;

	TrackInfoErrorRunnable(Audio315356 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
