package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given (extra AUDIO_CACHE) to the app file FILENAME, then broadcasts
 * SAVED, or ERROR, with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUDIO_CACHE");
		String result = "SAVED";
		try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
			cache.writeTo(out);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent done = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
