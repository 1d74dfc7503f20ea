/*
 * Closes dialog 3 and shows a long toast, since 1 is the value of Toast.LENGTH_LONG, saying track
 * info is unavailable.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.widget.Toast;

final class Audio180783$19 implements Runnable {
  final Audio180783 activity;
  
  Audio180783$19(Audio180783 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
