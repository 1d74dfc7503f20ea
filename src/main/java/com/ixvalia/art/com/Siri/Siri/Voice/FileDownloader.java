/*
 * Runs each download request in turn on the IntentService worker, while CANCEL is taken on the
 * main thread and recorded in a shared set that the copy loop checks between reads. Bytes go to
 * TO_PATH plus ".part" and are renamed to TO_PATH only once the copy finishes, so the target
 * appears complete. Each broadcast is limited to this package and carries FROM_URI.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to exactly TO_PATH, one download at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.ixvalia.art.com.Siri.Siri.Voice.extra.";
	private static final String CANCEL = "com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.action.CANCEL";

	/**
	 * Written by onStartCommand and read by the worker thread, hence synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is taken at once rather than queued behind the download it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		File part = new File(toPath + ".part");
		// Clears any earlier cancel, so a cancel sent while this request still waited in the queue
		// is dropped and only a running copy can be stopped.
		cancelled.remove(fromUri);
		try {
			// Without OVERWRITE an existing target ends in ERROR with the message "<path> exists".
			if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				throw new IOException(target + " exists");
			}
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode connects; any code outside 200–299 fails, e.g. 404 / 100 = 4.
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
				IOException failure = new IOException(fromUri + ": HTTP " + ((HttpURLConnection) connection).getResponseCode());
				((HttpURLConnection) connection).disconnect();
				throw failure;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String mime : refused) {
					// Each refused entry is matched as a prefix of the lowercased type, so "text/"
					// refuses "text/html; charset=utf-8"; entries must themselves be lowercase to
					// match.
					if (type.toLowerCase().startsWith(mime)) {
						connection.getInputStream().close();
						throw new IOException(fromUri + " is " + type);
					}
				}
			}
			target.getParentFile().mkdirs();
			// Sent only after the checks pass, so a refused or failed request shows ERROR with no
			// DOWNLOADING first.
			send("DOWNLOADING", fromUri, toPath, intent);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked once per read of up to 8192 bytes; a cancel deletes the partial file
					// and sends CANCELLED instead of ERROR.
					if (cancelled.remove(fromUri)) {
						out.close();
						part.delete();
						send("CANCELLED", fromUri, toPath, intent);
						return;
					}
					out.write(buffer, 0, n);
				}
			}
			if (!part.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
			send("DOWNLOADED", fromUri, toPath, intent);
		} catch (IOException e) {
			part.delete();
			Intent error = broadcast("ERROR", fromUri);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
		}
	}

	private Intent broadcast(String what, String fromUri) {
		Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return intent;
	}

	private void send(String what, String fromUri, String toPath, Intent request) {
		Intent intent = broadcast(what, fromUri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		sendBroadcast(intent);
	}
}
