/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and sound type, calls setSound, and turns any IOException or RuntimeException into
 * the error broadcast. setSound names the file from the uri and opens the source through open.
 * From Android Q on, it writes through a pending media store row; before Q, it writes the file
 * itself and then inserts a row with its path. If the copy fails, the partial row or file is
 * removed. The default of the sound type is set only after a successful copy.
 */
package com.zenreVex.laguaremafc2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (an asset file
 * under the playlist folder, or a remote file's bytes) to the public folder for that sound type on
 * external storage, adds it to the media store and sets it as the default of the RingtoneManager
 * type. Broadcasts RINGTONE_SET when done, ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extras and result actions share this prefix. Results go out through LocalBroadcastManager,
	 * so only this process receives them.
	 */
	private static final String PREFIX = "com.zenreVex.laguaremafc2018.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	/**
	 * Used for both the connect and the read timeout of remote files.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result;
		// The result broadcast carries no extras, so a listener learns only success or failure.
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			if (item == null) {
				throw new IOException("no audio item");
			}
			setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			result = ACTION_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = ACTION_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// The file name is the uri's last segment; for example, ".../a/b.mp3" gives "b.mp3". A uri
		// with no segment gives "sound".
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "sound";
		}
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For the three known types exactly one flag is true. Any other type sets none of them,
		// yet it is still filed under Ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri sound;
		// The source stream is closed on both branches, whether the copy succeeds or fails.
		try (InputStream in = open(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the sound type's public folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
				// A pending row is hidden from other apps until IS_PENDING is set back to 0 after
				// the copy.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				sound = insert(resolver, table, values);
				try (OutputStream out = resolver.openOutputStream(sound)) {
					copy(in, out);
				} catch (IOException e) {
					// A failed copy removes the pending row and its file before rethrowing.
					resolver.delete(sound, null, null);
					throw e;
				}
				// Cleared so the update changes only IS_PENDING.
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(sound, values, null, null);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
				// The public folder is created when it is missing.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("can't make " + dir);
				}
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				} catch (IOException e) {
					// A partly written file is removed before rethrowing.
					file.delete();
					throw e;
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Read after the copy, so it is the full size written.
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				// A file set before has its row already: replace it rather than add a second one.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				sound = insert(resolver, table, values);
			}
		}
		// Reached only when no exception was thrown; the new row's content uri becomes the default
		// for the type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
	}

	/**
	 * A null insert becomes an IOException, so it ends in the ERROR broadcast.
	 */
	private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
		Uri row = resolver.insert(table, values);
		if (row == null) {
			throw new IOException("the media store didn't take " + values);
		}
		return row;
	}

	/**
	 * Any type other than notification or alarm maps to the Ringtones folder.
	 */
	private static String directoryFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/** The item's audio: the asset under the playlist folder, or the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets are read relative to the folder; for example, folder "pl" and uri "a.mp3"
			// give "pl/a.mp3". A null or empty folder uses the uri alone.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// Non-HTTP connections skip the status check. For HTTP, getResponseCode makes the request
		// before the body is read.
		if (connection instanceof HttpURLConnection
				&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " from " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Copies 8 KiB at a time until end of stream; the callers' try blocks close both streams.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
