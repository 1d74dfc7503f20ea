/*
 * Handles arriving track info for one item by removing dialog 3, saving the sleep-timer state and
 * filling the owner's trackInfo fields: the title and description come from the item, the rest
 * from trackInfo. It then calls access$4800, sets showingTrackInfo, refreshes the time display and
 * shows dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172520$17 implements TrackInfoCallback {
    final Audio172520 owner;
    final AudioItem item;

    Audio172520$17(Audio172520 audio, AudioItem audioInfo) {
        owner = audio;
        item = audioInfo;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.saveSleepTimerRemaining();
        owner.trackInfoTitle = item.title;
        // With null trackInfo, artist, album and year are set to empty strings, so no values from
        // an earlier item stay in the fields.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio172520.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.updateTimeDisplayAll();
        owner.showDialog(2);
    }
}
