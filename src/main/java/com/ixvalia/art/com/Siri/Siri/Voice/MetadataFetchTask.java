package com.ixvalia.art.com.Siri.Siri.Voice;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the live status of a Shoutcast stream from the /7.html page of its server.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {

	/**
	 * Receives the stream's status, or null when the server gave none.
	 */
	public interface Callback {
		void onMetadataFetched(MetadataFetchTask task, StreamInfo result);
	}

	private final Callback callback;

	public MetadataFetchTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		Uri stream = Uri.parse(uris[0]);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority()
					+ "/7.html").openConnection();
			// A Shoutcast server answers with the audio itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
					page.write(buffer, 0, n);
				}
			}
			return StreamInfo.parse(page.toString("UTF-8"));
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo result) {
		callback.onMetadataFetched(this, result);
	}
}
