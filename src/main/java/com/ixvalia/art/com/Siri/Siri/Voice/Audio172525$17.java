/*
 * Track-info callback tied to one AudioItem. It removes dialog 3, fills the outer object's
 * trackInfo fields from the item's title and description and from the returned TrackInfo, then
 * sets showingTrackInfo and shows dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

/*package-local*/ final class Audio172525$17 implements TrackInfoCallback
{
    final Audio172525 outer;
    final AudioItem item;

    /*package-local*/ Audio172525$17(Audio172525 audio, AudioItem item)
    {
       outer = audio;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
       outer.removeDialog(3);
       outer.access$5000(outer);
       outer.trackInfoTitle = item.title;
       // A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
       // track.
       if (info != null)
       {
          outer.trackInfoArtist = info.artist;
          outer.trackInfoAlbum = info.album;
          outer.trackInfoYear = info.year;
       }
       else
       {
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
       }
       outer.trackInfoShoutcast = "";
       outer.trackInfoDescription = item.description;
       outer.access$4800(outer);
       outer.showingTrackInfo = true;
       outer.access$5200(outer);
       outer.showDialog(2);
    }
}
