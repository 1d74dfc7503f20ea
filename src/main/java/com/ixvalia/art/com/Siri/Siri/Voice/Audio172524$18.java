package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Shows track info for one item with only its title and description, clearing artist, album, year
 * and shoutcast fields, then replaces dialog 3 with dialog 2. Unlike the lookup callback,
 * access$5200 runs before the fields are filled.
 */
final class Audio172524$18 implements Runnable {
    Audio172524$18(Audio172524 audio172524, AudioItem audioItem) {
		this.audio = audio172524;
		this.item = audioItem;
	}
    final Audio172524 audio;
	final AudioItem item;

	@Override
	public final void run() {
        this.audio.removeDialog(3);
        Audio172524.access$5000(this.audio);
        Audio172524.access$5200(this.audio);
        this.audio.trackInfoTitle=this.item.title;
        this.audio.trackInfoArtist="";
        this.audio.trackInfoAlbum="";
        this.audio.trackInfoYear="";
        this.audio.trackInfoShoutcast="";
        this.audio.trackInfoDescription=this.item.description;
        Audio172524.access$4800(this.audio);
        this.audio.showingTrackInfo=true;
        this.audio.showDialog(2);
    }
}
