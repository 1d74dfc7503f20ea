/*
 * Fills the owner's track info fields from a TrackInfo result, using empty artist, album and year
 * when it is null, then closes dialog 3, hides the refresh progress and shows dialog 2. Title and
 * description always come from the item, and shoutcast is always cleared.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio180784$17 implements TrackInfoCallback {
	final Audio180784 owner;
	final AudioItem item;
	Audio180784$17(Audio180784 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set first, so the display update and the dialog preparation both see the
		// new values.
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
