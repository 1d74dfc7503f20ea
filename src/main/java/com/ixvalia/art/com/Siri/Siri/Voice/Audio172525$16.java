/*
 * Download listener tied to one AudioItem; a result is handed with that item to outer.access$3000.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

/*package-local*/ final class Audio172525$16 implements Downloader.DownloadListener
{
    final Audio172525 outer;
    final AudioItem item;

    /*package-local*/ Audio172525$16(Audio172525 audio, AudioItem item)
    {
        outer = audio;
       this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult obj)
    {
       outer.access$3000(outer, item, obj);
    }

    @Override
    public final void onError(String message, int code)
    {
       // For codes -3 and -1 the message is kept in outer.lastFetchedHtml; other codes are
       // ignored.
       switch (code)
          {
          case -3:
          case -1:
             outer.lastFetchedHtml = message;
             break;
          }
    }
}
