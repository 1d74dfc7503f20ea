package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * One entry of the audio cache: where the file of a URI is kept, whether it is downloaded, its
 * state and the saved playback progress.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String path = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem createEmpty() {
		return new CacheItem();
	}
}
