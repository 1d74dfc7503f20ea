package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Shows the track info dialog once the track info of an audio item has been fetched.
 */
final class Audio180785TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio180785 owner;

    Audio180785TrackInfoCallback(Audio180785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills in the track info from the fetched data, or with blanks when none was fetched, and shows
     * the track info dialog.
     * @param trackInfo the fetched track info, or <code>null</code>
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // These are the same steps as Audio180785TrackInfoFallback, except that here the player is
        // stopped after the fields are filled.
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Blanks overwrite the values from an earlier track, so nothing from it carries over
            // when no info was fetched.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.stopPlayer();
        owner.showDialog(2);
    }
}
