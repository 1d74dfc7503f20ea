/*
 * Listens to a download for one audio item. A finished result is handed, together with the item,
 * to Audio172521.access$3000. An error keeps the downloaded text in lastBadHtml only for result
 * codes -3 and -1, and other codes are ignored.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

final class Audio172521$16 implements Downloader.DownloadListener {
    
    final Audio172521 audio;
    
    final AudioItem item;


    Audio172521$16(Audio172521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(PlaylistResult playlistResult) {
        Audio172521.access$3000(audio, item, playlistResult);
    }

    @Override
    public final void onError(String bufferContent, int resultCode) {
        switch (resultCode) {
        default:
            break;

        case -3:
        case -1:
            // Keep the downloaded content for later display.
            audio.lastBadHtml = bufferContent;
            break;
        }
    }
}
