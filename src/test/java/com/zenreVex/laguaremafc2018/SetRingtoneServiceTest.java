/*
 * Tests that SetRingtoneService, started with an audio item, a folder and a ringtone type as
 * extras, reports its outcome as a local broadcast and, on success, leaves the sound in the media
 * store as the default. setUp collects the action of each ACTION_RINGTONE_SET or ACTION_ERROR
 * broadcast and starts a StationServer over stubs/station/files, which tearDown stops. setAs
 * delivers the start through ServiceHost, then waits for the broadcast. One test expects an asset
 * to become the default ringtone with the same bytes; the other expects a missing remote track and
 * a missing asset each to give ACTION_ERROR and to leave no default alarm.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** The asset that the Audio169866 playlist ships. */
	private static final String ASSET_FOLDER = "Audio169866";
	private static final String ASSET = "intro.wav";

	private Application app;
	/**
	 * Actions of received broadcasts, in arrival order; setAs removes each one it returns.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private StationServer station;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// IntentFilter.match needs every category of the intent to be in the filter, so this lets
		// broadcasts that carry CATEGORY_DEFAULT match too; intents with no categories still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		// Port 0 is passed here, and the test later builds URLs from getPort(), not from a fixed
		// number.
		station = new StationServer(0, new File("stubs/station/files"));
		station.start();
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/** Starts the service as the screens do and waits for its broadcast. */
	private String setAs(AudioItem item, String folder, int type) throws Exception {
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_FOLDER", folder)
				.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_TYPE", type));
		// A new host means a new service instance on each call, created and then given this
		// intent's onStartCommand.
		new ServiceHost(app).deliver();
		// The broadcast can come after deliver returns, from work finishing off the main thread;
		// idling the main looper runs the posted delivery, checked every 10 ms for up to 20
		// seconds.
		long end = System.currentTimeMillis() + 20000;
		while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly one broadcast is allowed per start; the message lists all that came.
		assertEquals(broadcasts.toString(), 1, broadcasts.size());
		// Removing it leaves the list empty, so a second setAs in the same test waits for its own
		// broadcast.
		return broadcasts.remove(0);
	}

	/** The media-store row that the given default sound points at, and the row's audio. */
	private ContentValues row(Uri sound, byte[] audio) throws Exception {
		ContentValues values = new ContentValues();
		// A null projection returns all columns; the first row is copied into values.
		try (Cursor cursor = app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(String.valueOf(sound), cursor != null && cursor.moveToFirst());
			DatabaseUtils.cursorRowToContentValues(cursor, values);
		}
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		return values;
	}

	@Test
	public void anAssetBecomesTheDefaultRingtone() throws Exception {
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
				setAs(new AudioItem(ASSET, "Tone", null, AudioItem.TrackType.ASSET), ASSET_FOLDER, RingtoneManager.TYPE_RINGTONE));

		byte[] audio;
		// The expected bytes come from the same folder and file name that were passed to the
		// service.
		try (InputStream asset = app.getAssets().open(ASSET_FOLDER + "/" + ASSET)) {
			audio = asset.readAllBytes();
		}
		ContentValues values = row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE), audio);
		assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("1", values.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	@Test
	public void anUnreadableTrackIsAnError() throws Exception {
		// A track path on the local station server, which the test expects the service to fail to
		// read.
		String base = "http://127.0.0.1:" + station.getPort() + "/";
		assertEquals(SetRingtoneService.ACTION_ERROR,
				setAs(new AudioItem(base + "missing.wav", "Missing", null, AudioItem.TrackType.REMOTE), null, RingtoneManager.TYPE_ALARM));
		assertEquals(SetRingtoneService.ACTION_ERROR,
				setAs(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET), ASSET_FOLDER, RingtoneManager.TYPE_ALARM));
		// Neither failed call may have set a default alarm sound.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
