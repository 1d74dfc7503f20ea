package com.ixvalia.art.com.Siri.Siri.Voice;

import com.ixvalia.art.com.Siri.Siri.Voice.CacheItem.CacheState;

/**
 * Told of every status change of a cache entry.
 */
public interface AudioCacheStoreListener {
	void onStatusChanged(String fromUri, CacheState status);
}
