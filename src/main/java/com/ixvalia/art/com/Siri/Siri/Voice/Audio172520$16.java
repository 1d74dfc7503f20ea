/*
 * Callback for one AudioItem's metadata fetch. A result goes to Audio172520.access$3000 with the
 * owner and item. Errors with code -1 or -3 store their html in owner.lastErrorHtml, and other
 * codes are ignored.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172520$16 implements MetadataFetchTask.Callback {
    final Audio172520 owner;
    final AudioItem item;

    Audio172520$16(Audio172520 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo info) {
        Audio172520.access$3000(owner, item, info);
    }

    @Override
    public final void onError(String html, int i) {
        switch (i) {
            case -1:
            case -3:
                owner.lastErrorHtml = html;
                break;

            default:
                break;
        }
    }
}
