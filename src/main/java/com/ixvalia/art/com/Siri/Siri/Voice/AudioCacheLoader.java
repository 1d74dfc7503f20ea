package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map kept in the app file FILENAME and broadcasts LOADED with it (extra
 * AUDIO_CACHE), or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME");
		AudioCacheMap cache;
		try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
			cache = AudioCacheMap.readFrom(in);
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | RuntimeException e) {
			cache = null;
		}
		Intent done = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCacheLoader.broadcast."
				+ (cache != null ? "LOADED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FILENAME", fileName);
		done.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUDIO_CACHE", cache);
		sendBroadcast(done);
	}
}
