package com.zenreVex.laguaremafc2018;

/**
 * One entry of the download cache: whether its file is there to play, the full path of that file,
 * its state and the listened position.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	/**
	 * Shared by every missing key, so callers must not modify it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The downloaded file is there to play. */
	public boolean available;
	/** Full path of the downloaded file, "" when there is none. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Listened position. */
	public int progress;

	CacheItem() {
	}

	/**
	 * A field-by-field copy, so changing it leaves the source entry as it was.
	 */
	CacheItem(CacheItem other) {
		available = other.available;
		fileName = other.fileName;
		state = other.state;
		progress = other.progress;
	}

	/** The shared item for a key the cache doesn't hold: not available, state NONE, no file. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
