/*
 * Keeps per-URI cache bookkeeping: setters create an entry on first touch, while getters answer
 * defaults for an unknown URI without adding one. The public methods that touch items hold the
 * map's monitor, and setStatus calls the listener after leaving it. writeTo and readFrom fix one
 * byte layout, used both for the saved file and for parcels.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvalia.art.com.Siri.Siri.Voice.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per URI, files kept in the app's folder on external storage. It
 * travels between the cache service and its saver and loader as a Parcelable, and is kept on
 * disk by writeTo and readFrom.
 */
public class AudioCacheMap implements PlaylistLoadTask, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so writeTo saves entries in first-touch order and readFrom rebuilds
	 * them in that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private final String directory;
	private AudioCacheStoreListener listener;

	public AudioCacheMap() {
		// The folder is fixed when the map is made; readFrom instead uses the folder stored with
		// the map.
		this(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ixvalia.art.com.Siri.Siri.Voice/cache/audio").getPath());
	}

	private AudioCacheMap(String directory) {
		this.directory = directory;
	}

	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets a new item that is not stored, so changes made to it are lost.
		return item != null ? item : CacheItem.createEmpty();
	}

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public synchronized void setListener(AudioCacheStoreListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, CacheState state) {
		// Each half takes the lock on its own, so a reader between them can see the new progress
		// with the old state.
		setProgress(fromUri, progress);
		setStatus(fromUri, state);
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		// The listener is called after the lock is released, so it may call back into the map
		// without this monitor held.
		AudioCacheStoreListener toTell;
		synchronized (this) {
			entry(fromUri).state = status;
			toTell = listener;
		}
		if (toTell != null) {
			toTell.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setPath(String fromUri, String path) {
		entry(fromUri).path = path;
	}

	@Override
	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		entry(fromUri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An entry not marked downloaded, such as one still DOWNLOADING, is not cached; contains
		// asks only whether an entry exists.
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	@Override
	public String getTempPath(String fromUri) {
		// Matches the .part file that FileDownloader writes beside its target before renaming it.
		return getPath(fromUri) + ".part";
	}

	/**
	 * A new file in the cache folder, named after the URI's last segment, that no file holds yet.
	 */
	@Override
	public String createPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// Any character but a letter, digit, dot, underscore or hyphen becomes "_": "my song.mp3"
		// gives "my_song.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(directory, name);
		// A taken name gains a counter before its extension: "my_song1.mp3", then "my_song2.mp3".
		// Only existing files count, so two calls before either file is written return the same
		// path.
		for (int n = 1; file.exists(); n++) {
			file = new File(directory, base + n + ext);
		}
		return file.getPath();
	}

	public synchronized void writeTo(DataOutputStream out) throws IOException {
		// readFrom reads these fields in this same order, so the two must change together;
		// writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
		out.writeUTF(directory);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(in.readUTF());
		// A count of zero or less gives an empty map; a repeated URI reuses its entry, so its last
		// record wins; an unknown state name makes valueOf throw IllegalArgumentException.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The parcel carries the same bytes that writeTo keeps on disk.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// ByteArrayOutputStream does not fail by itself, so this comes from writeUTF's length
			// limit; no listener travels with the parcel.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
