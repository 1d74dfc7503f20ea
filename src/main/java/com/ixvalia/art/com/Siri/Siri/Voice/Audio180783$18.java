/*
 * Shows dialog 2 with only the item's title and description. It clears artist, album, year and
 * shoutcast fields and resets state before refreshing the views.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio180783$18 implements Runnable {
  final Audio180783 activity;
  
  final AudioItem item;
  
  Audio180783$18(Audio180783 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.resetTrackInfoState();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
