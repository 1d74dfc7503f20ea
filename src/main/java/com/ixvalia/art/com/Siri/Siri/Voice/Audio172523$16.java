/*
 * Callback for a metadata fetch on one AudioItem: stream info goes to the owner for display, and
 * some response codes keep the returned HTML.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172523$16 implements MetadataFetchTask.Callback {
	final Audio172523 owner;
	final AudioItem item;
	
	Audio172523$16(Audio172523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // -3 and -1 share one branch by falling through; other codes are ignored.
        switch (responseCode) {
        case -3:
        case -1:
        	owner.lastBadHtml = html;
        }
    }
}
