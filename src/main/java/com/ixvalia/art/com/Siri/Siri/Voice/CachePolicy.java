package com.ixvalia.art.com.Siri.Siri.Voice;

import android.os.Environment;

/**
 * When the audio cache may use storage. The cache lives on external storage, so it works only
 * while that is mounted.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean canDownload() {
		return isStorageAvailable();
	}

	/**
	 * Queued downloads are restarted whenever they could be written.
	 */
	public static boolean isAutoDownloadEnabled() {
		return canDownload();
	}
}
