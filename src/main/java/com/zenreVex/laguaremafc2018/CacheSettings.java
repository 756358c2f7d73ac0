package com.zenreVex.laguaremafc2018;

import android.os.Environment;

import java.io.File;

/**
 * Where the download cache keeps its files and whether that storage can be used now. Downloads go
 * to external storage, so the cache follows its state.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Downloaded files can be read: external storage is mounted, at least read-only. */
	public static boolean isCacheEnabled() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts, since existing files can be played though nothing new
		// can be written.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Queued tracks can be downloaded: the storage can be written. */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}

	/** External storage is mounted and writable. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder for downloaded tracks, in the app's folder on external storage. */
	static File getDirectory() {
		// Fixed to this app's package folder under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenreVex.laguaremafc2018/files/audio_cache");
	}
}
