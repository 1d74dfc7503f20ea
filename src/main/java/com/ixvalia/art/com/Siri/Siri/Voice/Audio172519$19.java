/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the Context.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio172519$19 implements Runnable {
  final Audio172519 audio;

  Audio172519$19(Audio172519 audio2) {
    audio = audio2;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
