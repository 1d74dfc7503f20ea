package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Shows the track info for one item once its lookup answers: it removes dialog 3, fills the
 * Audio172524 track-info fields from the item and the returned info, marks track info as showing
 * and shows dialog 2.
 */
final class Audio172524$17 implements TrackInfoCallback {
    Audio172524$17(Audio172524 audio172524, AudioItem audioItem) {
		this.audio=audio172524;
		this.item=audioItem;
	}
	final Audio172524 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio172524.access$5000(this.audio);
        this.audio.trackInfoTitle=this.item.title;
        // A null result leaves artist, album and year as empty strings instead of values from an
        // earlier track.
        if (trackInfo != null) {
            this.audio.trackInfoArtist=trackInfo.artist;
            this.audio.trackInfoAlbum=trackInfo.album;
            this.audio.trackInfoYear=trackInfo.year;
        } else {
            this.audio.trackInfoArtist="";
            this.audio.trackInfoAlbum="";
            this.audio.trackInfoYear="";
        }
        this.audio.trackInfoShoutcast="";
        this.audio.trackInfoDescription=this.item.description;
        Audio172524.access$4800(this.audio);
        this.audio.showingTrackInfo=true;
        Audio172524.access$5200(this.audio);
        this.audio.showDialog(2);
    }
}
