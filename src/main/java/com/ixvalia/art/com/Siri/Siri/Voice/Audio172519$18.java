/*
 * Fallback that shows dialog 2 with only the item's title and description, every other track info
 * field blank. Unlike the track info callback, it clears the cache before filling the fields.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172519$18 implements Runnable {
  final Audio172519 audio;

  final AudioItem item;

  Audio172519$18(Audio172519 audio2, AudioItem audioItem) {
    audio = audio2;
    item = audioItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.hideRefreshProgress();
    audio.clearTrackInfoCache();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.applyTrackInfoTheme();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
