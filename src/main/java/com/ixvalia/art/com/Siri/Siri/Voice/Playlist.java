package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index) and a play order. Shuffling changes the
 * order in which the tracks play, not the order in which they are listed. The player service and
 * a player screen share one Playlist object while the screen's list plays.
 */
public class Playlist extends PlaylistInfo {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL is the user asking for the next track; END_OF_TRACK is a track playing to its end.
	 */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/**
	 * AUTOMATIC marks a list built from the screen's resource arrays.
	 */
	public enum PlaylistSource { AUTOMATIC }

	/**
	 * The playlist's key, such as "Audio172517/playlist_645972_633959_172517". Two lists with
	 * the same id are the same playlist.
	 */
	public String id;

	/**
	 * The asset folder of its ASSET tracks: the key, as the gallery keeps its photos under its own.
	 */
	public String folder;

	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> tracks;

	/**
	 * order[n] is the index of the track that plays n-th while shuffling.
	 */
	private int[] order;

	private int currentIndex = -1;

	Playlist(List<AudioItem> tracks) {
		this.tracks = tracks;
		order = new int[tracks.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	public synchronized int size() {
		return tracks.size();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Null for an index outside the list.
	 */
	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		for (int n = 0; n < order.length; n++) {
			if (order[n] == currentIndex) {
				return n;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves the cursor to the track that plays next. A track that ended plays again under
	 * ONE_TRACK; past the last track the list starts over under ALL_TRACKS and otherwise the
	 * cursor stays. Returns false when there is no next track.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		if (tracks.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int next = playPosition() + 1;
		if (next >= tracks.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = trackAt(next);
		return true;
	}

	/**
	 * Moves the cursor to the track that played before; from the first track it goes to the last
	 * under ALL_TRACKS and otherwise stays.
	 */
	public synchronized boolean previous() {
		int position = playPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
				return false;
			}
			position = tracks.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Draws a new play order. The current track comes first, so the others all play after it.
	 */
	public synchronized void shuffle() {
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		int n = 0;
		if (isValidIndex(currentIndex)) {
			order[n++] = currentIndex;
		}
		for (int i : rest) {
			order[n++] = i;
		}
	}

	/**
	 * True when the other list plays the same tracks in the same shuffled order.
	 */
	public synchronized boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != tracks.size()) {
			return false;
		}
		for (int n = 0; n < order.length; n++) {
			String uri = tracks.get(order[n]).uri;
			if (uri == null || !uri.equals(other.getUri(other.order[n]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist: the same id, whichever object holds it.
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Object other) {
		return other == this;
	}

	/**
	 * Comparisons keep no state between calls, so there is nothing to reset.
	 */
	public static void resetComparison() {
	}

	/**
	 * A list that names anything but bundled assets goes through the playlist manager, which keeps
	 * it as JSON and expands it again on refresh.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Type.parse(types[i]) != AudioItem.Type.ASSET || files[i].contains("://")) {
				return true;
			}
		}
		return false;
	}

	synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		writeInfo(json);
		json.put("id", id);
		json.put("folder", folder);
		json.put("playerState", playerState.name());
		json.put("currentIndex", currentIndex);
		JSONArray list = new JSONArray();
		for (AudioItem item : tracks) {
			list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
		}
		json.put("tracks", list);
		JSONArray playOrder = new JSONArray();
		for (int i : order) {
			playOrder.put(i);
		}
		json.put("order", playOrder);
		return json.toString();
	}

	static Playlist fromJson(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		JSONArray list = json.getJSONArray("tracks");
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject track = list.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			tracks.add(item);
		}
		Playlist playlist = new Playlist(tracks);
		playlist.readInfo(json);
		playlist.id = json.optString("id", null);
		playlist.folder = json.optString("folder", null);
		playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray playOrder = json.getJSONArray("order");
		for (int n = 0; n < playOrder.length() && n < playlist.order.length; n++) {
			playlist.order[n] = playOrder.getInt(n);
		}
		return playlist;
	}

	/**
	 * Builds a playlist: the activity gives it its key and tracks from the resource arrays; a
	 * playlist manager expands a base list with the tracks. expand runs on a worker thread and
	 * stops early once cancelled.
	 */
	public static class PlaylistExpander extends PlaylistInfo {
		private enum State { PENDING, RUNNING, DONE }

		/**
		 * The playlist's key; it becomes the built list's id and asset folder.
		 */
		public String name;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		/**
		 * The tracks are read from resources by fromResources.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.name = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions,
				int types) {
			Resources res = context.getResources();
			return expand(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		/**
		 * Adds a track for each entry of the parallel arrays.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			state = State.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
			}
			state = State.DONE;
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			copyInfoTo(playlist);
			playlist.id = name;
			playlist.folder = name;
			if (playlist.title == null) {
				playlist.title = name;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file among the app's files. load reads the
	 * file and its age (lastModified); read then makes the playlist of it.
	 */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;

		public long lastModified;

		private final Playlist playlist;
		private String text;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			}
			text = bytes.toString("UTF-8");
			lastModified = new File(context.getFilesDir(), filename).lastModified();
			if (state != LoadState.CANCELLED) {
				state = text.trim().length() == 0 ? LoadState.FAILED : LoadState.DONE;
			}
		}

		public Playlist read(Context context) throws IOException {
			try {
				return fromJson(text);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = LoadState.WRITING;
			boolean written = false;
			try {
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(playlist.toJson().getBytes("UTF-8"));
				}
				written = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == LoadState.WRITING) {
					state = written ? LoadState.DONE : LoadState.FAILED;
				}
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isReading() {
			return state == LoadState.READING;
		}

		public boolean isWriting() {
			return state == LoadState.WRITING;
		}
	}
}
