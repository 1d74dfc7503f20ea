/*
 * Runs the same switch from dialog 3 to dialog 2 as the track-info callback, but without track
 * details: artist, album, year and shoutcast are blank, and only the item's title and description
 * are filled. Here the time display is refreshed before the fields are set.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172520$18 implements Runnable {
    final Audio172520 owner;
    final AudioItem item;

    Audio172520$18(Audio172520 audio, AudioItem audioInfo) {
        owner = audio;
        item = audioInfo;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.saveSleepTimerRemaining();
        owner.updateTimeDisplayAll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio172520.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
