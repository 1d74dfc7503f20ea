/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio172524$19 implements Runnable {
    Audio172524$19(Audio172524 audio172524) {
		this.audio=audio172524;
	}
	final Audio172524 audio;

	@Override
	public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
