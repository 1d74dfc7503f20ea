/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio180784$19 implements Runnable {
	final Audio180784 owner;
	Audio180784$19(Audio180784 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
