/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type from extras whose names start with P. store copies the audio
 * into a new MediaStore entry, and RingtoneManager makes that entry the default for the type. Any
 * IOException or RuntimeException along the way turns the reply broadcast into ERROR, so the
 * caller hears RINGTONE_SET or ERROR either way.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type): it copies the track into the matching public folder through MediaStore
 * and sets the copy as the default for that type, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * P starts both the extra names and the reply actions, for example P + "RINGTONE_SET".
	 */
	private static final String P = "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item gives null here and a NullPointerException in store, which the catch
		// reports as ERROR.
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// Without the extra, the track becomes the ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent done = new Intent(P + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Naming the package keeps the reply within this app, and the default category lets
		// receivers whose filters declare it match.
		done.setPackage(getPackageName());
		sendBroadcast(done);
	}

	/**
	 * Copies the track's audio into the public folder for the type and returns its MediaStore
	 * entry. From Android 10 on, apps write there only through MediaStore.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// Alarm and notification types get their own folders; every other type, the ringtone
		// included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_RINGTONES;
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// When the extension yields no type, audio/mpeg is assumed.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri;
		OutputStream out;
		// From Android 10 the folder is passed as RELATIVE_PATH and the stream comes from the new
		// entry; before that the file is created directly and its path is stored as DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			// Clashes get a numeric prefix: with song.mp3 and 1_song.mp3 taken, the copy becomes
			// 2_song.mp3.
			for (int n = 1; file.exists(); n++) {
				file = new File(dir, n + "_" + name);
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// A null from insert or openOutputStream leaves no entry to make the default, so the
		// request fails here.
		if (uri == null || out == null) {
			throw new IOException("MediaStore refused " + name);
		}
		// Both streams are closed whether or not the copy completes.
		try (OutputStream output = out; InputStream in = open(item, folder)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				output.write(buffer, 0, n);
			}
		}
		return uri;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// A bundled asset is read from the folder the intent named. Any other uri with a scheme is
		// fetched as a URL, and anything else is opened as a local file path.
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}
}
