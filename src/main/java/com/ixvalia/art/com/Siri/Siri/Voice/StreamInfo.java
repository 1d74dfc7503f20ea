package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * The live status of a Shoutcast stream, as its /7.html page gives it:
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	/**
	 * Non-zero while the stream is on the air.
	 */
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/**
	 * The one "no information" value; callers compare against it by reference.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the status line out of a 7.html page; null if it holds none. The song title is the
	 * rest of the line, commas and all.
	 */
	static StreamInfo parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		try {
			StreamInfo info = new StreamInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields.length > 6 ? fields[6].trim() : "";
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
