/*
 * Receives the result of a metadata fetch for one audio item. On success it passes the item and
 * stream info back to Audio172524; on error it keeps the returned HTML only for codes -3 and -1.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172524$16 implements MetadataFetchTask.Callback {
    Audio172524$16(Audio172524 audio172524, AudioItem audioItem) {
		this.audio = audio172524;
		this.item = audioItem;
	}
    final Audio172524 audio;
	final AudioItem item;

	@Override
	public final void onSuccess(StreamInfo streamInfo) {
        Audio172524.access$3000(this.audio,this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int httpStatusCode) {
        switch (httpStatusCode) {
            // Code -3 falls through to -1, so both store the HTML; every other code is ignored.
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
            default:
        }
    }
}
