package com.zenreVex.laguaremafc2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track file and hands them to the listener on the main thread. */
public class StreamMetadataTask extends TrackInfoTask<String, TrackDetails> {

	private final DialogResultListener listener;

	public StreamMetadataTask(DialogResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form, because the plain one takes a local path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackDetails.from(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Released after success and failure alike; the IOException it declares is
				// ignored.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onResult(details);
	}
}
