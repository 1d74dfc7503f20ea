package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Shows the track info dialog with only the title and description of an audio item.
 */
final class Audio180785TrackInfoFallback implements Runnable {

    final AudioItem item;
    final Audio180785 owner;

    Audio180785TrackInfoFallback(Audio180785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Stops the track info task and the player, fills in the item's own title and description and
     * shows the track info dialog.
     */
    @Override
    public final void run() {
        // This gives the same fields as Audio180785TrackInfoCallback receiving null, but the
        // player is stopped before they are set.
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.stopPlayer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
