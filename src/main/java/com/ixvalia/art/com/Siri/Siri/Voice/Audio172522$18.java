/*
 * Fallback that removes dialog id 3 and shows dialog id 2 with only the item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172522$18 implements Runnable {
    final Audio172522 activity;
    final AudioItem item;

    Audio172522$18(Audio172522 audio172522, AudioItem audio_item) {
        this.activity = audio172522;
        this.item = audio_item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();
        // Unlike the TrackInfo callback, prepareTrackInfoDialog runs here before the fields are
        // set and the view is refreshed.
        this.activity.prepareTrackInfoDialog();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoView();

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
