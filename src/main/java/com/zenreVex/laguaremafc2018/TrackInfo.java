package com.zenreVex.laguaremafc2018;

/**
 * A live stream's Shoutcast status, as its 7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	int currentListeners;
	int streamStatus;
	int peakListeners;
	int maxListeners;
	/** The unique listeners. */
	int listenerCapacity;
	int bitrate;
	private String songTitle = "";

	/** The shared "no info" instance; callers compare with it by reference. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The 7.html body fields in their order; null when they are not such a status line. */
	static TrackInfo parse(String csv) {
		// The limit of 7 keeps any commas of the song title inside the last field. A body with
		// fewer than seven fields is not a status line.
		String[] fields = csv.split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			// If any of the six numbers is not a plain integer after trimming, the whole line is
			// rejected.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.listenerCapacity = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// Only the title is kept as text, and it may be empty.
		info.songTitle = fields[6].trim();
		return info;
	}

	/** The current song; "" when there is none. */
	public String getSongTitle() {
		return songTitle;
	}
}
