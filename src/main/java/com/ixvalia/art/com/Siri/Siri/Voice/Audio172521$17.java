/*
 * Handles track info arriving for one item. It removes dialog 3, fills the activity's track info
 * fields from the item and the returned info, then sets showingTrackInfo and shows dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172521$17 implements TrackInfoCallback {

    final Audio172521 audio;

    final AudioItem item;
    
    Audio172521$17(Audio172521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio172521.access$5000(audio);

        // Set up the data for the show track info dialog.
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio172521.access$4800(audio);

        audio.showingTrackInfo = true;
        Audio172521.access$5200(audio);

        audio.showDialog(2);
    }
}
