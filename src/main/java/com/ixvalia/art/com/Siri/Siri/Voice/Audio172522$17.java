/*
 * Receives a TrackInfo result for one audio item, removes dialog id 3, fills the activity's
 * track-info fields and shows dialog id 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172522$17 implements TrackInfoCallback {
    final Audio172522 activity;
    final AudioItem item;

    Audio172522$17(Audio172522 MainActivity, AudioItem audioItem) {
        this.activity = MainActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item, and the shoutcast field is always cleared.
        if (track_info != null) {
            this.activity.trackInfoArtist = track_info.artist;
            this.activity.trackInfoAlbum = track_info.album;
            this.activity.trackInfoYear = track_info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The view is refreshed after all fields are set, and the flag is set and the dialog
        // prepared before dialog id 2 is shown.
        this.activity.refreshTrackInfoView();

        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
