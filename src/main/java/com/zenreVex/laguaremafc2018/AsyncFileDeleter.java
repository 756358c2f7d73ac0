package com.zenreVex.laguaremafc2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		// &= keeps going after a failure, so every path is tried. The result is false if any
		// delete failed, including a missing file. With no paths it is true.
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback is optional.
		if (callback != null)
			callback.onComplete(success);
	}
}
