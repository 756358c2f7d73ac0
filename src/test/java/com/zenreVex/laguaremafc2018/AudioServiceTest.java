package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.zenreVex.laguaremafc2018.";
	/**
	 * finishTrack advances 100 ms past this length, so each track completes.
	 */
	private static final int DURATION = 5000;

	private Application app;
	private ServiceHost host;
	private AudioService service;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app).bindable(AudioService.class, true);
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String a : new String[] { "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private static Playlist playlist(String id, int count) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.path = "Audio169866/playlist_1";
		builder.clientName = id;
		Playlist list = builder.build();
		for (int i = 0; i < count; i++) {
			list.items.add(new AudioItem("http://127.0.0.1/" + id + i + ".mp3", "T" + i, null,
					AudioItem.TrackType.REMOTE));
		}
		list.setCurrentIndex(count > 0 ? 0 : -1);
		return list;
	}

	/**
	 * Sends an action as the screens do (bound service, action from its getter) and delivers it.
	 */
	private void send(String action, Integer index) {
		// The intent targets the bound service's class. When an index is given it carries both the
		// track index and player type 0.
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
			intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		}
		// Cleared before the send, so only this action's broadcasts are kept.
		received.clear();
		app.startService(intent);
		host.deliver();
	}

	/** The STATE extras of the STATE_CHANGED broadcasts received since the last send. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * Returns the latest matching broadcast, or null if none came.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : received) {
			if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private void finishTrack() {
		received.clear();
		// Advancing past DURATION lets the playing track finish and the service react to its
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
	}

	@Test
	public void pauseWhilePreparingHoldsThePreparedTrack() {
		// The second MediaInfo value delays preparation by 1000 ms, so the play is still preparing
		// when the pause arrives.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
		service.setPlaylist(playlist("A", 2));
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Preparing"), states());
		assertFalse(service.isPrepared());
		// The duration reads -1 until the track is prepared.
		assertEquals(-1, service.getDuration());
		send(service.getPauseAction(), null);
		// 1500 ms passes the 1000 ms preparation, and the held track becomes Paused instead of
		// starting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(List.of("Paused"), states());
		assertTrue(service.isPaused() && service.isPrepared());
		assertEquals(0, service.getCurrentPosition());
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Playing"), states());
	}

	@Test
	public void completionFollowsRepeatMode() {
		Playlist list = playlist("A", 3);
		service.setPlaylist(list);
		// Starting at index 1, completion moves on to index 2 and broadcasts Preparing and then
		// Playing.
		send(service.getPlayAction(), 1);
		finishTrack();
		assertEquals(2, list.getCurrentIndex());
		assertEquals(List.of("Preparing", "Playing"), states());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		// ONE_TRACK replays the same track, so the index stays at 2 and a TRACK_CHANGED is still
		// sent.
		assertEquals(2, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(last("TRACK_CHANGED") != null);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		// ALL_TRACKS wraps from the last index, 2, back to 0.
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		finishTrack();
		// OFF on the last track stops playback. The index stays 2 and the list's player state
		// records Stopped.
		assertEquals(List.of("Stopped"), states());
		assertEquals(2, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
	}

	@Test
	public void completionUnderShufflePlaysEachTrackOnce() {
		Playlist list = playlist("A", 5);
		service.setPlaylist(list);
		send(service.getPlayAction(), 3);
		// As the screens set it on a list they load: no shuffle() call.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		Set<String> played = new HashSet<>();
		// The four completions below must each bring a track not yet played.
		played.add(service.getCurrentItem().uri);
		for (int i = 1; i < 5; i++) {
			finishTrack();
			played.add(service.getCurrentItem().uri);
		}
		assertEquals(5, played.size());
		// The item order is unchanged, so shuffle picks the play order without reordering the
		// list.
		assertTrue(list.matchesOrder(playlist("A", 5)));
		// Once all five tracks have played, the next completion stops playback.
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void noIndexPlaysTheFirstTrackAndAnIndexPastTheEndOrAnEmptyPlaylistStops() {
		Playlist list = playlist("A", 2);
		service.setPlaylist(list);
		// An index of -1 plays the first item.
		send(service.getPlayAction(), -1);
		assertSame(list.getItem(0), service.getCurrentItem());
		// Index 5 is past the end of a 2-item list: playback stops, the now-playing text becomes
		// empty, and no item is current.
		send(service.getPlayAction(), 5);
		assertEquals(List.of("Stopped"), states());
		assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertNull(service.getCurrentItem());

		Playlist empty = playlist("E", 0);
		service.setPlaylist(empty);
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Stopped"), states());
		send(service.getNextAction(), null);
		send(service.getPreviousAction(), null);
		// On an empty list, next and previous send no broadcast at all.
		assertTrue(received.isEmpty());
		assertTrue(service.isStopped());
		assertEquals(-1, empty.getCurrentIndex());
	}

	@Test
	public void unplayableTracksReportErrors() {
		Playlist list = playlist("A", 2);
		// Preparing the first track's source throws, so playback stops with an error naming its
		// uri.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItem(0).uri), new IOException("gone"));
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(list.getItem(0).uri));

		// An asset is opened under the playlist's folder; a missing one is an error.
		list.items.add(new AudioItem("missing.mp3", "M", null, AudioItem.TrackType.ASSET));
		// Index 2 is the ASSET item just added. The folder checked below, "Audio169866", is the
		// leading part of the builder's path.
		send(service.getPlayAction(), 2);
		assertTrue(service.isStopped());
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.mp3"));
		assertEquals("Audio169866", list.folder);
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() {
		service.setPlaylist(playlist("A", 2));
		Intent load = new Intent("test.LOAD_PLAYLIST");
		// A PLAY for list B while list A is loaded; it carries the target index, a title and a
		// PendingIntent that asks for B to be loaded.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "B")
				.putExtra(P + "extra.TITLE", "Episode")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 1, load, 0));
		received.clear();
		app.startService(play);
		host.deliver();
		// No playback starts yet. The service fires the load intent and shows the title from the
		// extra as the now-playing text.
		assertTrue(states().isEmpty());
		assertEquals("test.LOAD_PLAYLIST", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("Episode", service.getNowPlayingText());

		AudioService.onPlaylistLoaded(playlist("B", 0)); // empty: the play still waits
		AudioService.onPlaylistLoaded(playlist("C", 2)); // not the awaited list
		AudioService.onPlaylistLoaded(playlist("B", 3));
		// Idling the main looper lets the service act on the loaded lists.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B", service.getPlaylist().id);
		assertEquals(List.of("Preparing", "Playing"), states());
		// The index from the PLAY intent, 1, is applied to the loaded B.
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// A newly expanded copy of the playing list replaces it
		// and keeps the playing track current.
		Playlist expanded = playlist("B", 0);
		// The new item comes first, so the playing track B1 moves from index 1 to index 2 in the
		// expanded copy.
		expanded.items.add(new AudioItem("http://127.0.0.1/new.mp3", "N", null, AudioItem.TrackType.REMOTE));
		expanded.items.addAll(playlist("B", 3).items);
		AudioService.onPlaylistExpanded(expanded);
		AudioService.onPlaylistExpanded(playlist("B", 0)); // an empty list is not taken
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(expanded, service.getPlaylist());
		assertEquals(2, expanded.getCurrentIndex());
		// The replacing list also carries on the Playing state.
		assertEquals(AudioService.PlaybackState.Playing, expanded.playerState);
	}
}
