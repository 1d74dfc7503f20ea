/*
 * Receives track info for one AudioItem and fills the owner's track info fields, title and
 * description from the item, artist, album and year from the result, then closes dialog 3 and
 * shows dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172523$17 implements TrackInfoCallback {
	final Audio172523 owner;
	final AudioItem item;
	
	Audio172523$17(Audio172523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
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
		owner.populateTrackInfo();
		owner.showingTrackInfo = true; 
		owner.refreshTrackInfoView();
		owner.showDialog(2);
    }
}
