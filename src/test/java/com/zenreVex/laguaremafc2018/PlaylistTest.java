/*
 * Tests Playlist and its builder directly. The tests cover filling rows from a screen's four
 * parallel string arrays, spotting feed entries, moving between rows under each repeat and shuffle
 * mode, and the comparison helpers. playlist() builds a list with a given client name and count of
 * remote items. arrays() fakes a context whose array id n returns its nth argument.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Rows are T0, T1 ... with loopback URIs, so two lists with the same name and count have equal
	 * rows.
	 */
	private static Playlist playlist(String id, int count) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.path = "Audio169866/playlist_642968_417767_169866";
		builder.clientName = id;
		Playlist list = builder.build();
		for (int i = 0; i < count; i++) {
			list.items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "T" + i, null, AudioItem.TrackType.REMOTE));
		}
		return list;
	}

	/** A context whose string arrays 1..4 are a screen's files, titles, descriptions and types. */
	private static Context arrays(final String[]... arrays) {
		Context app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// Ids map from 1, e.g. id 4 returns the fourth argument; a null argument comes
				// back as null, and an id past the arguments throws.
				return arrays[id - 1];
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	@Test
	public void builderAddsTheScreensTracksAndFindsFeeds() {
		// Three rows, one of each type: asset, remote and live.
		Context context = arrays(new String[] { "a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1:8000/" },
				new String[] { "A", "B", "L" }, new String[] { "da", "db", "dl" },
				new String[] { "asset", "remote", "live" });
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio169866/playlist_642968_417767_169866";
		builder.clientName = "Audio169866";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The ids are passed as files, titles, descriptions, types.
		Playlist list = builder.addTracks(context, 1, 2, 3, 4).build();
		assertEquals(3, list.size());
		assertEquals(0, list.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
		AudioItem b = list.getItem(1);
		assertEquals("http://127.0.0.1/b.mp3", b.uri);
		assertEquals("B", b.title);
		assertEquals("db", b.description);
		assertTrue(list.getItem(0).isAsset() && b.isCacheable() && list.getItem(2).trackType.isLive());
		// Arguments are the types id then the files id; none of asset, remote or live is a
		// podcast, so there is nothing to expand.
		assertFalse(Playlist.hasExpandableTracks(context, 4, 1));

		// Null titles and descriptions show the check reads only the types and files arrays.
		Context feeds = arrays(new String[] { "a.mp3", "http://127.0.0.1/feed.xml" }, null, null,
				new String[] { "asset", "podcast" });
		assertTrue(Playlist.hasExpandableTracks(feeds, 4, 1));
	}

	@Test
	public void previousAndNextFollowRepeatMode() {
		Playlist list = playlist("A", 3);
		list.setCurrentIndex(0);
		// With the builder's default repeat mode, previous at row 0 stays put; ALL_TRACKS then
		// wraps it to the last row, 2.
		list.moveToPrevious();
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.moveToPrevious();
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.OFF;
		// A manual next from the last row wraps to 0 even with repeat off, while an automatic next
		// there returns false and stays.
		assertTrue(list.moveToNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(2);
		assertFalse(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		// ONE_TRACK keeps an automatic advance on the same row, but a manual next still moves,
		// wrapping 2 to 0.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.moveToNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, list.getCurrentIndex());

		// An empty list has current index -1 and every move leaves it there.
		Playlist empty = playlist("E", 0);
		empty.moveToPrevious();
		assertFalse(empty.moveToNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(-1, empty.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsCurrentItemAndSameOrderTests() {
		Playlist list = playlist("A", 8);
		Playlist sameOrder = playlist("A", 8);
		assertTrue(list.matchesOrder(sameOrder));
		assertTrue(list.contentEquals((Object) sameOrder));
		// A different client name makes the contents differ, and a non-playlist never matches.
		assertFalse(list.contentEquals((Object) playlist("B", 8)));
		assertFalse(list.contentEquals("A"));
		assertFalse(list.isSamePlaylist(null));
		// Same client name with no rows still counts as the same playlist, so identity rests on
		// the name, not the rows.
		assertTrue(list.isSamePlaylist(playlist("A", 0)));

		list.setCurrentIndex(5);
		// The current index is part of contentEquals, so moving to row 5 breaks equality with the
		// fresh copy.
		assertFalse(list.contentEquals((Object) sameOrder));

		// One round from the current row, each row once; the rows stay in place.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		assertEquals(5, list.getCurrentIndex());
		List<Integer> round = new ArrayList<>(List.of(5));
		// The size bound stops the loop if moveToNext never returns false; a full round visits all
		// 8 rows exactly once, and the next automatic advance returns false.
		while (round.size() <= 8 && list.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			round.add(list.getCurrentIndex());
		}
		assertEquals(8, new HashSet<>(round).size());
		assertEquals(8, round.size());
		// Shuffling changes the play order only; the rows keep their positions.
		assertTrue(list.matchesOrder(sameOrder));
		list.moveToPrevious();
		// The round's last entry is at index 7, so previous steps back to the entry at index 6.
		assertEquals(round.get(6), Integer.valueOf(list.getCurrentIndex()));
		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		int row = list.getCurrentIndex();
		list.moveToPrevious();
		// Sequential previous steps one row back, staying at 0 when already there.
		assertEquals(Math.max(row - 1, 0), list.getCurrentIndex());
	}
}
