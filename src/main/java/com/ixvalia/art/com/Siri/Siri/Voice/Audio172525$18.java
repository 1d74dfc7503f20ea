/*
 * Runnable that fills the outer object's trackInfo fields from the item alone, blanking artist,
 * album, year and shoutcast, then shows dialog 2. Unlike Audio172525$17, it calls access$5200
 * before the fields are filled.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

/*package-local*/ final class Audio172525$18 implements Runnable
{
    final Audio172525 outer;
    final AudioItem item;

    /*package-local*/ Audio172525$18(Audio172525 audio, AudioItem item)
    {
       outer = audio;
       this.item = item;
    }

    @Override
    public final void run()
    {
       outer.removeDialog(3);
       outer.access$5000(outer);
       outer.access$5200(outer);
       outer.trackInfoTitle = item.title;
       outer.trackInfoArtist = "";
       outer.trackInfoAlbum = "";
       outer.trackInfoYear = "";
       outer.trackInfoShoutcast = "";
       outer.trackInfoDescription = item.description;
       outer.access$4800(outer);
       outer.showingTrackInfo = true;
       outer.showDialog(2);
    }
}
