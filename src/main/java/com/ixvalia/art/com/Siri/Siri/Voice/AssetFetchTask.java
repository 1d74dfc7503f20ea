package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, and closes the descriptor it is given. The asset must be
 * stored uncompressed to be opened.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
	private final TrackInfoTask.Callback callback;

	public AssetFetchTask(TrackInfoTask.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				afds[0].close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		callback.onTrackInfoRead(this, tags);
	}
}
