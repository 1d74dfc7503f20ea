/*
 * Removes dialog id 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio172522$19 implements Runnable {
    final Audio172522 activity;

    Audio172522$19(Audio172522 audio172522) {
        this.activity = audio172522;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
