/*
 * Runnable that shows track info built only from the item's title and description, with the other
 * fields blanked, after closing dialog 3 and hiding refresh progress, ending by showing dialog 2.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172523$18 implements Runnable {
	final Audio172523 owner;
	final AudioItem item;
	
	Audio172523$18(Audio172523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() { 
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true; 
		owner.showDialog(2);
	}
}
