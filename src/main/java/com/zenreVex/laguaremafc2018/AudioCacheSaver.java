package com.zenreVex.laguaremafc2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the cache index registered under a file name (AudioCacheService.registerCacheMap) to that
 * app-private file, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Counts starts not yet handled. onStartCommand runs on the main thread and onHandleIntent on
	 * the worker, hence the atomic counter.
	 */
	private final AtomicInteger queued = new AtomicInteger();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started by startForegroundService: in the foreground at once, until the last save is done
		queued.incrementAndGet();
		// The same id each time means repeated starts update one notification.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		// super queues the intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		// Null when nothing is registered under the name; the file is then left untouched and
		// ERROR is sent.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.app.extra.FILENAME", filename);
		// The foreground state, with its notification, is dropped only when the last queued save
		// ends, before the broadcast is sent.
		if (queued.decrementAndGet() == 0)
			stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
