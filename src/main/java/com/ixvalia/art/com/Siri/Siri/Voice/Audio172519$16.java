/*
 * Metadata fetch callback bound to one item: stream info is shown for that item, while error codes
 * -3 and -1 store the returned HTML on the activity; other codes are ignored.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172519$16 implements MetadataFetchTask.Callback {
  final Audio172519 audio;

  final AudioItem item;

  Audio172519$16(Audio172519 audio2, AudioItem audioItem) {
    audio = audio2;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo nfo) {
    audio.showTrackInfo(item, nfo);
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
      case -3:
      case -1:
        audio.lastBadHtml = html;
        break;
    }
  }
}
