package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * Told on the main thread whether a FileDeleteTask deleted its file.
 */
public interface FileDeleteCallback {
	void onResult(boolean status);
}
