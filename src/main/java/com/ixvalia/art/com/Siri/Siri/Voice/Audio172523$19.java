/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio172523$19 implements Runnable {
	final Audio172523 owner;
	
	Audio172523$19(Audio172523 owner) {
		this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
