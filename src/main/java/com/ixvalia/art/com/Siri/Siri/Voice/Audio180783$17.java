/*
 * Track-info callback for one item. It closes dialog 3, fills the activity's track fields from the
 * item and the received info, refreshes the views and opens dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio180783$17 implements TrackInfoCallback {
  final Audio180783 activity;
  
  final AudioItem item;
  
  Audio180783$17(Audio180783 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackTitle = this.item.title;
    // With null info, artist, album and year become empty strings. The views then show blank
    // values instead of stale ones.
    if (trackInfo != null) {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    } 
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // The order matters: state is reset after the views refresh and before dialog 2 opens.
    this.activity.resetTrackInfoState();
    this.activity.showDialog(2);
  }
}
