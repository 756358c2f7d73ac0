/*
 * Pairs with the screens' track-details listeners. The task reads one asset descriptor with
 * MediaMetadataRetriever and builds TrackDetails from it, and the listener fills the track info
 * fields from that. A read failure yields null, which the listener shows as blank artist, album
 * and year.
 */
package com.zenreVex.laguaremafc2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file and hands them to the listener on the main thread. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

	private final DialogResultListener listener;

	public AssetMetadataTask(DialogResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; any further ones are neither read nor closed.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the read to this one asset's bytes within the
			// descriptor's file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackDetails.from(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onResult(details);
	}
}
