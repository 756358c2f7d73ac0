package com.zenreVex.laguaremafc2018;

import android.media.MediaMetadataRetriever;

/** The tags of a track file; a tag the file doesn't have is null. */
public class TrackDetails {

	String artist;
	String album;
	String year;

	/** The tags of the retriever's source, or null when it has none of them. */
	static TrackDetails from(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Any one tag keeps the details. A file with none of the three gives null, not an object
		// holding three nulls.
		if (details.artist == null && details.album == null && details.year == null) {
			return null;
		}
		return details;
	}
}
