package com.zenreVex.laguaremafc2018;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request to a file, one request after the other, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; every report carries the request's uri and cache
 * file name. A response of a refused MIME type or with an error status is an ERROR. The file is
 * written beside its target and renamed once complete, so no partial download is left under the
 * target name.
 */
public class FileDownloader extends IntentService {

	/** The prefix of the download cache's actions, broadcasts and extras. */
	private static final String PREFIX = "com.example.app.";

	/** Cancel time per uri: a request for it made no later than that is cancelled. */
	private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken at once, so it reaches the download it cancels while that runs
		if ((intent != null) && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())
				&& (intent.getStringExtra(PREFIX + "extra.FROM_URI") != null))
			cancelled.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
		// The cancel intent is still queued; onHandleIntent drops it because it has an action.
		// Without TIMESTAMP it becomes Long.MAX_VALUE and cancels every request for that uri.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: a cancel at 100 stops requests stamped 90 or 100, not 101. Entries stay in the map
	 * for the service's life.
	 */
	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelled.get(uri);
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Download requests carry no action.
		if ((request == null) || (request.getAction() != null))
			return;
		String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
		String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
		// A request without TIMESTAMP counts as 0, so any cancel for its uri stops it.
		long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(toPath);
		// Example: "/c/a.mp3" is written as "/c/a.mp3.part" until complete.
		File part = new File(toPath + ".part");
		if (isCancelled(uri, timestamp)) {
			send(report(request, "CANCELLED"));
			return;
		}
		// Checked before any network traffic.
		if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			send(error(request, "File exists: " + toPath));
			return;
		}
		send(report(request, "DOWNLOADING").putExtra(PREFIX + "extra.TO_PATH", toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER") != null)
				connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 2xx, such as 304 or 404, is an ERROR.
			if ((code < 200) || (code >= 300)) {
				send(error(request, "HTTP " + code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			// "audio/mpeg; charset=x" gives "audio/mpeg". Refused entries must be lower case
			// without parameters; a missing type gives "".
			String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if ((refused != null) && refused.contains(mime)) {
				send(error(request, "Refused content type " + mime));
				return;
			}
			// An unknown length (-1) becomes 0, and progress then comes every 64 KB.
			long total = Math.max(0, connection.getContentLength());
			long done = 0;
			long reported = 0;
			boolean stopped = false;
			// The mkdirs result isn't checked; a missing folder fails at FileOutputStream and ends
			// as ERROR.
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					// Checked between reads, so a cancel during a blocked read waits for that read
					// or the 30 s timeout.
					if (isCancelled(uri, timestamp)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress is reported every 64 KB or 1 %, whichever is more
					if (done - reported >= Math.max(65536, total / 100)) {
						// Example: a total of 10485760 bytes gives a step of 104857 bytes; at 2 MB
						// the 65536 floor applies.
						send(progress(request, done, total));
						reported = done;
					}
				}
			}
			if (stopped) {
				part.delete();
				send(report(request, "CANCELLED"));
				return;
			}
			// Always sent once more, so listeners see the final count.
			send(progress(request, done, total));
			if (!part.renameTo(file)) {
				part.delete();
				send(error(request, "Could not write " + toPath));
				return;
			}
			send(report(request, "DOWNLOADED").putExtra(PREFIX + "extra.TO_PATH", toPath)
					.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
					.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
		} catch (IOException | RuntimeException e) {
			// Also runs when the part file was never made, which is harmless.
			part.delete();
			send(error(request, e.toString()));
		} finally {
			// Reached on the early returns as well.
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent report(Intent request, String kind) {
		Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + kind);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and uri are echoed so listeners can match each report to its request.
		broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
		broadcast.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
		return broadcast;
	}

	private Intent progress(Intent request, long done, long total) {
		return report(request, "PROGRESS").putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"))
				.putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total);
	}

	private Intent error(Intent request, String message) {
		return report(request, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
