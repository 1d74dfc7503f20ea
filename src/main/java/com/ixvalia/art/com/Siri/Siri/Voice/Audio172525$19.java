/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, leaving
 * every trackInfo field untouched.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

/*package-local*/ final class Audio172525$19 implements Runnable
{
    final Audio172525 outer;

    /*package-local*/ Audio172525$19(Audio172525 audio)
    {
       outer = audio;
    }

    @Override
    public final void run()
    {
       outer.removeDialog(3);
       Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
