package com.ixvalia.art.com.Siri.Siri.Voice;

import com.ixvalia.art.com.Siri.Siri.Voice.CacheItem.CacheState;

/**
 * The audio cache store: an entry per URI, created by the first setter that names it.
 */
public interface PlaylistLoadTask {
	CacheItem getItem(String fromUri);

	String getDirectory();

	void setListener(AudioCacheStoreListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheState state);

	boolean contains(String fromUri);

	void setStatus(String fromUri, CacheState status);

	void setPath(String fromUri, String path);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean isCached(String fromUri);

	CacheState getStatus(String fromUri);

	String getPath(String fromUri);

	String getTempPath(String fromUri);

	String createPath(String fromUri);
}
