/*
 * Metadata-fetch callback for one item on an Audio180783 activity. It stores the response text for
 * codes -1 and -3 and forwards stream info to showTrackInfo.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio180783$16 implements MetadataFetchTask.Callback {
  final Audio180783 activity;
  final AudioItem item;
  
  Audio180783$16(Audio180783 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResponse(String response, int code) {
    // Every other code is ignored, and lastFetchedHtml keeps its previous value.
    switch (code) {
      default:
        return;
      case -1:
      case -3:
        this.activity.lastFetchedHtml = response;
        return;
    } 
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.activity.showTrackInfo(this.item, streamInfo);
    return;
  }
}
