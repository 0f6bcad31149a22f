package com.mivorio.dev710696.app786578;

import android.widget.Toast;

final class Audio315353$19 implements Runnable {

    final Audio315353 audio;

    Audio315353$19( Audio315353 audio ) {
        super();
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog( 3 );
        // Dialog 3 is dismissed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText( this.audio, R.string.unable_to_get_track_info, 1 ).show();
    }
}
