/*
 * Drives each player screen the way a user would, through AppHost: launch, tap rows and controls,
 * pick context-menu and options-menu items. After each action it calls host.settle before
 * asserting on the AudioService, the views, the toasts, the dialogs and the shared preferences.
 * Helpers find rows by track type, build a row's context menu as a long press does, and read
 * dialog fields. The tests cover playback controls, shuffle and repeat, track info (including a
 * station that doesn't answer), the permission flow for setting sounds, sharing, caching, service
 * binding across stop, and rotation.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the player screens, each through the screen as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowManagedDialogs.class)
public class ScreenTest {

	/** The screens under test: a screen joins by adding its name. */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// One name per screen; host.launch uses it to start that screen and res() to find its
		// resources.
		return Arrays.asList(new Object[][] { { "Audio169866" }, { "Audio170765" }, { "Audio170766" }, { "Audio170767" } });
	}

	// Row menu groups as the screens number them.
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	private final String screen;
	private final AppHost host = new AppHost();
	private Activity activity;
	private AudioService service;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void start() throws Exception {
		host.start();
		// The service instance held by host.services, whose playing state the tests check.
		service = host.services.service(AudioService.class);
	}

	@After
	public void stop() {
		host.stop();
	}

	private void open(Intent extras) throws Exception {
		activity = host.launch(screen, extras);
	}

	private AudioItem item(int index) {
		// Reads through the recycler's adapter, so rows scrolled off screen can still be checked;
		// index() stops at the first null item.
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
				.getItem(index);
	}

	private int index(AudioItem.TrackType type) {
		// Returns the first row of the given type, or fails the test if the screen has none.
		for (int i = 0; item(i) != null; i++) {
			if (item(i).trackType == type) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " track");
	}

	private View row(int index) {
		// List children are numbered from the first visible row, so an adapter position is shifted
		// by getFirstVisiblePosition; an off-screen row gives null.
		return AppHost.rows(activity).getChildAt(index - AppHost.rows(activity).getFirstVisiblePosition());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(View view) throws InterruptedException {
		view.performClick();
		host.settle();
	}

	/** The row's context menu, built as a long press builds it. */
	private Menu menu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		return menu;
	}

	private MenuItem find(Menu menu, int group) {
		// Returns the first item in the group, or null when the menu lacks it, which setAsSound
		// uses to see the ringtone item disappear.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int index, int group) throws InterruptedException {
		MenuItem item = find(menu(index), group);
		assertNotNull("menu group " + group, item);
		activity.onContextItemSelected(item);
		host.settle();
	}

	private void option(int id) throws InterruptedException {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private String dialogText(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden fields read as null, so an expected list can mark a field as absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private SharedPreferences prefs() {
		// A fixed preferences name, shared by every screen.
		return activity.getSharedPreferences("com.zenreVex.laguaremafc2018.AudioActivity", Context.MODE_PRIVATE);
	}

	private int res(String name, String type) {
		// Screen-prefixed resource names, e.g. screen Audio169866 and "_track_types" look up
		// Audio169866_track_types.
		return activity.getResources().getIdentifier(screen + name, type, activity.getPackageName());
	}

	private void playRow(int index) throws InterruptedException {
		click(row(index));
		assertTrue(service.isPlaying());
	}

	@Test
	public void opensWithTitleRowsControlsAndPlaysTheLaunchTrack() throws Exception {
		// AutoPlayTrack 1 makes row 1 play at launch, so row 1 must be the service's item and
		// activated.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(activity.getString(res("_activity_title", "string")), activity.getTitle());
		assertEquals(item(0).title, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertTrue(activity.findViewById(R.id.seekbar).isShown() && activity.findViewById(R.id.next).isShown());
		assertTrue(service.isPlaying());
		assertSame(item(1), service.getCurrentItem());
		assertTrue(row(1).isActivated());
	}

	@Test
	public void tappedRowPlaysWithStatusTimeSeekBarAndMark() throws Exception {
		open(new Intent());
		int remote = index(AudioItem.TrackType.REMOTE);
		playRow(remote);
		// After three seconds the status text, elapsed time and seek bar have moved; the total
		// time is expected to read 0:30.
		host.advance(3000);
		assertFalse(service.getNowPlayingText().isEmpty());
		assertEquals(service.getNowPlayingText(), text(R.id.track_title));
		assertNotEquals("0:00", text(R.id.time_current));
		assertEquals("0:30", text(R.id.time_total));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(row(remote).isActivated());
	}

	@Test
	public void playPauseBlinkPreviousNextAndSeek() throws Exception {
		open(new Intent());
		int remote = index(AudioItem.TrackType.REMOTE);
		playRow(remote);
		click(activity.findViewById(R.id.pause));
		assertTrue(service.isPaused());
		assertTrue(activity.findViewById(R.id.play).isShown() && !activity.findViewById(R.id.pause).isShown());
		View time = activity.findViewById(R.id.time_current);
		boolean hidden = false, shown = false;
		// Four half-second steps (two seconds) while paused must show the elapsed time both hidden
		// and visible, i.e. it blinks.
		for (int i = 0; i < 4; i++) {
			host.advance(500);
			hidden |= time.getVisibility() == View.INVISIBLE;
			shown |= time.getVisibility() == View.VISIBLE;
		}
		assertTrue("blinks", hidden && shown);
		click(activity.findViewById(R.id.play));
		assertTrue(service.isPlaying());
		// Resuming must leave the elapsed time visible, not stuck in the blink's hidden phase.
		assertEquals(View.VISIBLE, time.getVisibility());
		click(activity.findViewById(R.id.next));
		// Next from the remote row plays the following row, and previous returns to it.
		assertSame(item(remote + 1), service.getCurrentItem());
		click(activity.findViewById(R.id.prev));
		assertSame(item(remote), service.getCurrentItem());
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag does; 12000 ms must seek the
		// service and show 0:12.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
		host.settle();
		assertEquals(12000, service.getCurrentPosition());
		assertEquals("0:12", text(R.id.time_current));
	}

	@Test
	public void shuffleToggleAndRepeatCycle() throws Exception {
		open(new Intent());
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		// The color filter before the first tap is the off state; shuffle on must change it.
		Object off = shuffle.getColorFilter();
		click(shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertNotEquals(off, shuffle.getColorFilter());
		// With shuffle on, tapping row 2 still plays the title shown in that row.
		String shown = ((TextView) row(2).findViewById(R.id.row_title)).getText().toString();
		playRow(2);
		assertEquals(shown, service.getCurrentItem().title);
		click(shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// With shuffle off again, previous from row 2 goes to row 1 in list order.
		click(activity.findViewById(R.id.prev));
		assertSame(item(1), service.getCurrentItem());

		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		Object offIcon = repeat.getDrawable();
		Object offColor = repeat.getColorFilter();
		// Each tap moves to the next mode in ONE_TRACK, ALL_TRACKS, OFF order, with its toast and
		// saved preference; the off tint returns only at OFF.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF };
		for (int i = 0; i < 3; i++) {
			click(repeat);
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i] == Playlist.RepeatMode.OFF, offColor.equals(repeat.getColorFilter()));
			if (i == 0) {
				assertNotSame(offIcon, repeat.getDrawable());
			}
		}
	}

	/**
	 * Compares references, as the repeat icon check needs.
	 */
	private static void assertNotSame(Object a, Object b) {
		assertFalse(a == b);
	}

	@Test
	public void optionsMenu() throws Exception {
		open(new Intent());
		int remote = index(AudioItem.TrackType.REMOTE);
		// Built and prepared as the framework does; both off items must start checked.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && menu.findItem(R.id.repeat_mode_off).isChecked());
		// The refresh item is present only when the screen's arrays hold a feed entry.
		boolean expandable = Playlist.hasExpandableTracks(activity, res("_track_types", "array"),
				res("_track_files", "array"));
		assertEquals(expandable, menu.findItem(R.id.refresh) != null);
		// Before anything plays, going to the current track only shows the no-current-track toast.
		option(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		playRow(remote);
		option(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		option(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Options share text is the now-playing text in listening_to, then a space and the item's
		// URI.
		assertEquals(activity.getString(R.string.listening_to, service.getNowPlayingText()) + " " + service.getCurrentItem().uri,
				share.getStringExtra(Intent.EXTRA_TEXT));
		option(R.id.stop);
		assertTrue(service.isStopped());
		// Runs only for screens with feeds, since only they have a refresh item.
		if (expandable) {
			// Refresh while row 2 plays, with shuffle off and then on: row 2 stays current.
			option(R.id.shuffle_mode_off);
			playRow(2);
			option(R.id.refresh);
			assertTrue(row(2).isActivated());
			click(activity.findViewById(R.id.next));
			// Row 2 stayed current through the refresh, so next reaches row 3.
			assertEquals(item(3).uri, service.getCurrentItem().uri);
			option(R.id.shuffle_mode_on);
			option(R.id.refresh);
			assertTrue(row(3).isActivated() && service.getPlaylist().isCurrentIndex(3));
		}
	}

	@Test
	public void trackInfo() throws Exception {
		open(new Intent());
		int live = index(AudioItem.TrackType.LIVE);
		int remote = index(AudioItem.TrackType.REMOTE);
		choose(live, TRACK_INFO);
		// For the live row, the title field starts with the track title and ends with the
		// station's "Test tone".
		assertTrue(dialogText(R.id.title_text).startsWith(item(live).title));
		assertTrue(dialogText(R.id.title_text).endsWith("Test tone"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));

		choose(remote, TRACK_INFO);
		// The remote row shows its tag fields and its own description; the station field is
		// hidden, so it reads null.
		assertEquals(Arrays.asList(item(remote).title, "The Station", "Mornings", "2018", item(remote).description, null),
				Arrays.asList(dialogText(R.id.title_text), dialogText(R.id.artist_text), dialogText(R.id.album_text),
						dialogText(R.id.year_text), dialogText(R.id.description_text), dialogText(R.id.shoutcast_text)));

		// A station that doesn't answer: the track's own title and description;
		// it isn't asked again.
		int port;
		// Binds a free loopback port and closes it at once, so nothing listens there when the live
		// row is pointed at it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		item(live).uri = "http://127.0.0.1:" + port + "/stream";
		List<String> own = Arrays.asList(item(live).title, item(live).description, null);
		choose(live, TRACK_INFO);
		assertEquals(own, Arrays.asList(dialogText(R.id.title_text), dialogText(R.id.description_text),
				dialogText(R.id.shoutcast_text)));
		// Now a listener exists with a 500 ms accept timeout; the dialog must show the same own
		// values and accept must time out, so no second lookup was made.
		try (ServerSocket station = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			station.setSoTimeout(500);
			choose(live, TRACK_INFO);
			assertEquals(own, Arrays.asList(dialogText(R.id.title_text), dialogText(R.id.description_text),
					dialogText(R.id.shoutcast_text)));
			try {
				station.accept().close();
				throw new AssertionError("asked again");
			} catch (SocketTimeoutException expected) {
			}
		}

		// The progress dialog cancels the lookup (held back until then).
		List<Runnable> lookups = new ArrayList<>();
		// Lookups are queued here instead of run, so the progress dialog stays up until the test
		// cancels it.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		activity.onContextItemSelected(find(menu(remote), TRACK_INFO));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
		progress.cancel();
		host.settle();
		// The executor is restored before the held lookups run; afterwards the cancelled progress
		// dialog is still the latest dialog and hidden, so no result dialog followed.
		ShadowPausedAsyncTask.overrideExecutor(null);
		lookups.forEach(Runnable::run);
		host.settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void setAsSound() throws Exception {
		open(new Intent());
		int remote = index(AudioItem.TrackType.REMOTE);
		int live = index(AudioItem.TrackType.LIVE);
		AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
		// Write-settings is denied and storage permission withheld, so confirming the notification
		// choice must first open the write-settings screen for a result.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(remote, NOTIFICATION);
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// After write-settings is allowed and RESULT_OK is returned, the screen asks for storage
		// permission; granting it lets the notification sound be set.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		// A live row can't become the alarm sound, and a remote row can't when external storage is
		// removed; each case gives its own toast.
		choose(live, ALARM);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(remote, ALARM);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The ringtone item is taken while the device is a phone; with phone type NONE the menu no
		// longer offers it, and selecting the kept item gives the Wi-Fi toast.
		MenuItem ringtone = find(menu(remote), RINGTONE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(find(menu(remote), RINGTONE));
		activity.onContextItemSelected(ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareRow() throws Exception {
		open(new Intent());
		int remote = index(AudioItem.TrackType.REMOTE);
		choose(remote, SHARE);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Row share text puts the title, a space and the URI inside listening_to, unlike the
		// options share.
		assertEquals(activity.getString(R.string.listening_to, item(remote).title + " " + item(remote).uri),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private String rowStatus(int index) {
		return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
	}

	@Test
	public void rowCacheActions() throws Exception {
		open(new Intent());
		int remote = index(AudioItem.TrackType.REMOTE);
		String uri = item(remote).uri;
		// The cache map named by the adapter's cache file, where the row actions record downloads.
		AudioCacheMap cache = AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE_NAME);

		// Buffering writes the file to the cache path and marks the row downloaded; a cached row
		// no longer offers stream-play, and deleting removes the file and clears the status.
		choose(remote, PlaylistAdapter.STREAM_BUFFER_MENU);
		File file = new File(cache.getPath(uri));
		assertTrue(file.isFile());
		assertEquals(activity.getString(R.string.row_status_downloaded), rowStatus(remote));
		assertNull(find(menu(remote), PlaylistAdapter.STREAM_PLAY_MENU));
		choose(remote, PlaylistAdapter.DELETE_CACHE_MENU);
		assertFalse(file.exists());
		assertEquals("", rowStatus(remote));

		// A download is cancelled while it waits in the downloader's queue.
		activity.onContextItemSelected(find(menu(remote), PlaylistAdapter.STREAM_BUFFER_MENU));
		// The buffer request is held as it sits in the service queue, then handed to the
		// downloader by hand only after stream-save is chosen.
		Intent request = shadowOf(host.app).getNextStartedService();
		choose(remote, PlaylistAdapter.STREAM_SAVE_MENU);
		host.services.service(FileDownloader.class).onStartCommand(request, 0, 0);
		host.settle();
		assertFalse(cache.isCached(uri));
		assertNotEquals(activity.getString(R.string.row_status_downloaded), rowStatus(remote));

		// Stream-play both caches the track and plays that row.
		choose(remote, PlaylistAdapter.STREAM_PLAY_MENU);
		assertTrue(cache.isCached(uri) && service.isPlaying());
		assertSame(item(remote), service.getCurrentItem());
		choose(remote, PlaylistAdapter.PAUSE_MENU);
		assertTrue(service.isPaused());
		choose(remote, PlaylistAdapter.REPLAY_MENU);
		assertTrue(service.isPlaying());
		host.advance(2000);
		choose(remote, PlaylistAdapter.MARK_AS_LISTENED_MENU);
		// Two seconds in, mark-as-listened must bring the position back to 0, within 100 ms.
		assertEquals(0, service.getCurrentPosition(), 100);
		choose(remote, PlaylistAdapter.STOP_MENU);
		assertTrue(service.isStopped());
		choose(remote, PlaylistAdapter.PLAY_MENU);
		assertTrue(service.isPlaying());
	}

	private int firstWholeRow() {
		android.widget.ListView list = AppHost.rows(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row counts only if it lies wholly inside the list; the result is its adapter
			// position, or -1 if no child fits.
			if (list.getChildAt(i).getTop() >= 0 && list.getChildAt(i).getBottom() <= list.getHeight()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	@Test
	public void stopBeforeTheServicesConnectUnbindsThemAndTheNextStartBindsAgain() throws Exception {
		// Created and started but not resumed, so stop can come before the service connections
		// complete; two connections are expected, none after stop, then two again.
		host.controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class), new Intent(Intent.ACTION_MAIN)).create().start();
		ShadowApplication app = shadowOf(host.app);
		assertEquals(2, app.getBoundServiceConnections().size());
		host.controller.stop();
		assertEquals(0, app.getBoundServiceConnections().size());
		host.controller.start().resume().visible();
		assertEquals(2, app.getBoundServiceConnections().size());
		host.settle();
		activity = host.controller.get();
		// Playing a row after the restart shows the rebound services work.
		playRow(0);
	}

	@Test
	public void assetTrackInfoAskedJustBeforeARotationIsShown() throws Exception {
		open(new Intent());
		int asset = index(AudioItem.TrackType.ASSET);
		List<Runnable> lookups = new ArrayList<>();
		// The asset lookup is queued and never run here; the executor is restored before
		// recreating the activity.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		activity.onContextItemSelected(find(menu(asset), TRACK_INFO));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// An expandable list is loaded again after the rotation, so it isn't there yet
		host.controller.recreate();
		host.settle();
		// The recreated activity must show the info dialog with the asset's own title.
		activity = host.controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(item(asset).title, dialogText(R.id.title_text));
	}

	@Test
	@Config(qualifiers = "w470dp-h320dp-land")
	public void keepsListPositionStatusAndTrackInfoAcrossRotation() throws Exception {
		open(new Intent());
		int live = index(AudioItem.TrackType.LIVE);
		playRow(index(AudioItem.TrackType.REMOTE));
		AppHost.rows(activity).setSelection(1);
		host.settle();
		assertEquals(1, firstWholeRow());
		String status = text(R.id.track_title);
		choose(live, TRACK_INFO);
		String info = dialogText(R.id.shoutcast_text);
		host.controller.recreate();
		host.settle();
		activity = host.controller.get();
		// After recreation the list position, the status text and the open info dialog's station
		// text must match what was shown before.
		assertEquals(1, firstWholeRow());
		assertEquals(status, text(R.id.track_title));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(info, dialogText(R.id.shoutcast_text));
	}
}
