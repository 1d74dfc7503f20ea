package com.ixvalia.art.com.Siri.Siri.Voice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri names a bundled asset (under the playlist's folder), a local
 * file, a web address or a live stream, as its type says.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track kinds that R.array.*_track_types name, in lower case.
	 */
	public enum Type {
		ASSET, FILE, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item that is the same track as no other.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Where an asset track lies among the app's assets: under its playlist's folder, if it has one.
	 */
	public String assetPath(String folder) {
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/**
	 * Only a web file can be downloaded to the cache.
	 */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * True when the address is a web link worth passing on with the track.
	 */
	public boolean isUrlShareable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * The same track: the same address and title.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri)
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
