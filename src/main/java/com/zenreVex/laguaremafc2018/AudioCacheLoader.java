package com.zenreVex.laguaremafc2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an app-private cache index file into a new map, registers it under the file name
 * (AudioCacheService.registerCacheMap) and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The name is a file under the app's private files folder (getFileStreamPath).
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// This holds when the file is absent, and no map is registered then.
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The outcome is part of the action, so receivers register for each outcome they handle.
		Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.app.extra.FILENAME", filename);
		// The merge flag is only passed through, defaulting to false.
		broadcast.putExtra("com.example.app.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
		// The broadcast is local, so only receivers in this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
