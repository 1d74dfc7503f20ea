/*
 * Handles a metadata fetch for one audio item: on success it shows the fetched stream info for
 * that item on the activity, and on failure it records the error HTML only for status codes -3 and
 * -1, ignoring all other codes.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172522$16 implements MetadataFetchTask.Callback {
    final com.ixvalia.art.com.Siri.Siri.Voice.Audio172522 activity;
    final AudioItem item;

    Audio172522$16(com.ixvalia.art.com.Siri.Siri.Voice.Audio172522 audio172522, AudioItem audio_item) {
        this.activity = audio172522;
        this.item = audio_item;
    }

    @Override
    public final void onMetadataFetched(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onFetchError(String lastErrorHtml, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
            	this.activity.lastErrorHtml = lastErrorHtml;
                return;
            default:
                return;
        }
    }
}
