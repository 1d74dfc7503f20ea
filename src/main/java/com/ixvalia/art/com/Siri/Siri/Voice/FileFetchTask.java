/*
 * Reads tags from a path or web address with MediaMetadataRetriever in doInBackground and hands
 * the result, null on failure, to the callback from onPostExecute.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of a track at a web address.
 */
public class FileFetchTask extends TrackInfoTask<String, AudioItem> {
	private final TrackInfoTask.Callback callback;

	public FileFetchTask(TrackInfoTask.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Web addresses use the overload that takes request headers, given none here; any
			// other string is opened as a local path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		callback.onTrackInfoRead(this, tags);
	}
}
