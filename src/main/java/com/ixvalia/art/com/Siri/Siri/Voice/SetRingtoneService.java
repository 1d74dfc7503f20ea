package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type): it copies the track into the matching public folder, adds the copy to
 * MediaStore and sets it as the default for that type, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String P = "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			File file = copy(item, folder, Environment.getExternalStoragePublicDirectory(
					type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
									: Environment.DIRECTORY_RINGTONES));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent done = new Intent(P + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		sendBroadcast(done);
	}

	/**
	 * Copies the track's audio into a new file in the folder, named after the track's file.
	 */
	private File copy(AudioItem item, String folder, File directory) throws IOException {
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		directory.mkdirs();
		File file = new File(directory, name);
		for (int n = 1; file.exists(); n++) {
			file = new File(directory, n + "_" + name);
		}
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (item.uri.contains("://")) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		return file;
	}
}
