package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Shows the track info dialog for one item without any fetched info. Title and description come
 * from the item, and every other field is set to an empty string. Then showingTrackInfo is set and
 * dialog 2 opens.
 */
final class Audio172521$18 implements Runnable {

    final Audio172521 audio;
    
    final AudioItem item;
    
    Audio172521$18(Audio172521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio172521.access$5000(audio);

        Audio172521.access$5200(audio);

        // Show the track info dialog with only the item's own data.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio172521.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
