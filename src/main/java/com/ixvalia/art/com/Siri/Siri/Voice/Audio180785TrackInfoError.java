package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

/**
 * Closes the dialog and tells the user that the track info could not be fetched.
 */
final class Audio180785TrackInfoError implements Runnable {

    final Audio180785 owner;

    Audio180785TrackInfoError(Audio180785 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This leaves the track info task and the player as they are, unlike
        // Audio180785TrackInfoFallback.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
