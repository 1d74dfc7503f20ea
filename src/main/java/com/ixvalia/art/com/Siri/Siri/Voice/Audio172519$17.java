/*
 * Track info callback bound to one item: it dismisses dialog 3 and the refresh progress, fills the
 * activity's track info fields, applies the theme, clears the cache and shows dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172519$17 implements TrackInfoCallback {
  final Audio172519 audio;

  final AudioItem item;

  Audio172519$17(Audio172519 audio2, AudioItem audioItem) {
    audio = audio2;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.hideRefreshProgress();
    audio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year blank; the title and
    // description always come from the item, and the shoutcast field is always blank.
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.applyTrackInfoTheme();
    audio.showingTrackInfo = true;
    audio.clearTrackInfoCache();
    audio.showDialog(2);
  }
}
