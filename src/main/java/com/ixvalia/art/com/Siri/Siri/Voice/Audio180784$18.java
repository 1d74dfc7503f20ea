/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left empty, after closing dialog 3 and hiding the refresh progress. Unlike the
 * TrackInfo callback, it prepares the dialog before setting the fields.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio180784$18 implements Runnable {
	final Audio180784 owner;
	final AudioItem item;
	Audio180784$18(Audio180784 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
