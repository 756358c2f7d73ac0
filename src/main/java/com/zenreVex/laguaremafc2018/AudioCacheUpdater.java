package com.zenreVex.laguaremafc2018;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a download finished for a cache file that is not the current one: marks the key cached
 * and DOWNLOADED at its path in that file's index (the registered map, or else the file) and saves
 * it. Reports SAVED, with the key, path and autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Counts starts not yet handled. onStartCommand runs on the main thread and onHandleIntent on
	 * the worker, hence the atomic counter.
	 */
	private final AtomicInteger queued = new AtomicInteger();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started by startForegroundService: in the foreground at once, until the last update ends
		queued.incrementAndGet();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.app.extra.KEY");
			String path = intent.getStringExtra("com.example.app.extra.PATH");
			// The broadcast starts as ERROR and becomes SAVED only after writeTo returns.
			Intent broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				// A registered map is changed in place, so its holders see the update. Otherwise
				// the index comes from the file, or starts empty when there is no file.
				if (map == null)
					map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
				// A different former path for the key has its file deleted by setPath.
				map.setPath(key, path);
				map.setCached(key, true);
				// On a registered map this may call its status listener; a map read from the file
				// has none.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.writeTo(file);
				broadcast.setAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
				broadcast.putExtra("com.example.app.extra.PATH", path);
				broadcast.putExtra("com.example.app.extra.AUTOPLAY", intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
				// The path and autoplay extras go only with SAVED; ERROR carries just the key.
				broadcast.putExtra("com.example.app.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
			} catch (IOException e) {
				// reported as ERROR
			}
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.app.extra.KEY", key);
			// Every start is matched by one decrement, including starts with other actions.
			if (queued.decrementAndGet() == 0)
				stopForeground(true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		} else if (queued.decrementAndGet() == 0)
			stopForeground(true);
	}
}
