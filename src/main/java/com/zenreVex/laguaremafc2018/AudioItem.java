package com.zenreVex.laguaremafc2018;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for an asset,
 * otherwise an http(s) URL; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track, as written in the *_track_types arrays:
	 * "asset", "remote", "live", "podcast".
	 */
	public enum TrackType {
		/** A file under assets/<playlist folder>. */
		ASSET,
		/** A remote audio file (http), which can be downloaded to the cache. */
		REMOTE,
		/** A live (Shoutcast) stream (http). */
		LIVE,
		/** A podcast feed (http), which expansion turns into its episodes. */
		PODCAST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * The type named by an entry of a *_track_types array
		 * (case and surrounding blanks ignored).
		 */
		public static TrackType parse(String value) {
			// Locale.US keeps the upper-casing independent of the device language. Unknown names
			// throw IllegalArgumentException.
			return valueOf(value.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its uri is null, so isSameTrack is never true for it; areSame(EMPTY, EMPTY) still holds by
	 * identity.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public String description;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** A shared item that is the same track as no other. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Whether the uri is a network URL. */
	public boolean isStream() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
				|| uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/** Whether the track is a remote file that can be downloaded to the cache. */
	public boolean isCacheable() {
		// A REMOTE track with a non-http uri is not cacheable.
		return trackType == TrackType.REMOTE && isStream();
	}

	public boolean isSameTrack(AudioItem other) {
		// Items with null uris are never the same track.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Identity comes first, so two nulls are the same, while a null and an item are not.
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in createFromParcel: uri, title, description, type,
		// album, artist, year. trackType must not be null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill uri, title and
			// description in that order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
