package com.ixvalia.art.com.Siri.Siri.Voice;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What a playlist says about itself, shared by Playlist and the expander that builds it: its title,
 * where it came from, its modes, and the metadata that the playlist managers carry from a base
 * playlist to the expanded one.
 */
abstract class PlaylistInfo {
	public String title;
	public String ownerClassName;
	public Playlist.PlaylistSource source;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	public String type, version, group, sortOrder, description, category, author, artwork, language,
			genre, sourceName, sourceUrl, sourceType, sourceExtra, info, creator, image, timestamp,
			ownerId, loop, displayMode, shuffled, artist, album;

	private static Field[] fields() {
		return PlaylistInfo.class.getDeclaredFields();
	}

	private static boolean isInfo(Field field) {
		return Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers());
	}

	final void copyInfoTo(PlaylistInfo to) {
		try {
			for (Field field : fields()) {
				if (isInfo(field)) {
					field.set(to, field.get(this));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each field that is set is written under its own name; enums by their constant name.
	 */
	final void writeInfo(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				Object value = isInfo(field) ? field.get(this) : null;
				if (value != null) {
					json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	final void readInfo(JSONObject json) {
		try {
			for (Field field : fields()) {
				if (isInfo(field) && json.has(field.getName())) {
					String value = json.optString(field.getName());
					field.set(this, field.getType().isEnum()
							? Enum.valueOf((Class<Enum>) field.getType(), value) : value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
