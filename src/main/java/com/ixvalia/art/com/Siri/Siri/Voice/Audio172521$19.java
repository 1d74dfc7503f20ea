package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Only the
 * activity is captured.
 */
final class Audio172521$19 implements Runnable {

    final Audio172521 audio;

    Audio172521$19(Audio172521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
