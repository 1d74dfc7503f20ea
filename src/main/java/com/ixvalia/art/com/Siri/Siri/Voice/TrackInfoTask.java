package com.ixvalia.art.com.Siri.Siri.Voice;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background read of what is known about a track: a stream's live status (MetadataFetchTask) or
 * the tags of an asset (AssetFetchTask) or of a file or web address (FileFetchTask). Results
 * arrive on the main thread; a cancelled task delivers none.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Receives the tags as an item with title, artist, album and year, or null when none could be
	 * read.
	 */
	public interface Callback {
		void onTrackInfoRead(TrackInfoTask task, AudioItem info);
	}

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever) {
		AudioItem tags = new AudioItem(null,
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, AudioItem.Type.FILE);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
		}
	}
}
