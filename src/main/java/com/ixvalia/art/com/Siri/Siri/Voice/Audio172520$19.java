/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in place of the
 * track-info dialog.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio172520$19 implements Runnable {
    final Audio172520 owner;

    Audio172520$19(Audio172520 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
