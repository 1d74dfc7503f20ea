/*
 * Passes a metadata fetch result to the owner's showTrackInfo for the given item; on error code -3
 * or -1 it keeps the message in owner.lastBadHtml, and it ignores all other codes.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio180784$16 implements com.ixvalia.art.com.Siri.Siri.Voice.MetadataFetchTask.Callback {
	final Audio180784 owner;
	final AudioItem item;
	Audio180784$16(Audio180784 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}
	@Override
	public final void onResult(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
		}
	}
}
