package com.zenreVex.laguaremafc2018;

/**
 * Receives a track file's tags on the main thread; null when the file has none or can't be read.
 */
public interface DialogResultListener {

	/**
	 * details may be null, so check before use.
	 */
	void onResult(TrackDetails details);
}
