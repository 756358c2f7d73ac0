package com.zenreVex.laguaremafc2018;

/**
 * What a screen holds of the download cache: AudioCacheService implements it, and its status
 * changes reach a StatusListener.
 */
public interface CacheServiceHandle {

	/** Told of every change of an entry's state; key is the entry's uri. */
	interface StatusListener {
		/**
		 * The key matches Playlist.getItemKey for the same track.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
