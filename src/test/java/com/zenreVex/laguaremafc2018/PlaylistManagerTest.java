/*
 * Runs each screen's playlist-manager service through the intents a screen sends, under
 * Robolectric. There is one parameter row per screen, carrying the service class and that screen's
 * static playlist setter and getter. setUp starts a loopback HTTP server with a fixed RSS feed and
 * swaps the service's base context for one whose string arrays point the feed entry at that
 * server. It also registers a local receiver that collects every result broadcast into received.
 * Each test seeds a playlist through the setter, sends an action with start, then polls with await
 * for the matching broadcast. It checks the list through the getter and the STATUS value kept in
 * the manager's shared preferences.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each screen's playlist manager, driven by the intents its screen sends: EXPAND of a list with a
 * podcast feed served on loopback (and the save after it), SAVE, LOAD of a fresh, stale and missing
 * file, CANCEL during an expand, and a feed that can't be fetched.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys come from this prefix alone, so they are the same for every screen; actions and
	 * broadcasts come from prefix(), which adds the screen name.
	 */
	private static final String P = "com.zenreVex.laguaremafc2018.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/** The owning screen's class name, as a screen sets it. */
	private static final String OWNER = P + "Audio169866";
	/**
	 * Only these ids are answered by the fake Resources in setUp; any other id falls through to
	 * the real resources.
	 */
	private static final int FILES = 0x7f3f0001, TITLES = 0x7f3f0002, DESCRIPTIONS = 0x7f3f0003, TYPES = 0x7f3f0004;
	/**
	 * Three items, the middle one with no enclosure; the expand test expects only the two
	 * enclosure items after the intro row, in feed order.
	 */
	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Notes</title><description>No audio</description></item>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row holds a display name, the service class, a setter and a getter; two screens
		// name the static pair current and two name it loaded.
		return Arrays.asList(new Object[][] {
				{ "Audio169866", Audio169866_PlaylistManager.class,
						(Consumer<Playlist>) Audio169866_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio169866_PlaylistManager::getCurrentPlaylist },
				{ "Audio170765", Audio170765_PlaylistManager.class,
						(Consumer<Playlist>) Audio170765_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audio170765_PlaylistManager::getLoadedPlaylist },
				{ "Audio170766", Audio170766_PlaylistManager.class,
						(Consumer<Playlist>) Audio170766_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audio170766_PlaylistManager::getLoadedPlaylist },
				{ "Audio170767", Audio170767_PlaylistManager.class,
						(Consumer<Playlist>) Audio170767_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio170767_PlaylistManager::getCurrentPlaylist } });
	}

	private final String screen;
	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;

	private Application app;
	private ServiceHost host;
	private HttpServer server;
	/**
	 * Read each time getStringArray runs, so a test that changes it before startExpand redirects
	 * the feed entry. A query marks the slow feed, and a path outside the /feed.xml context gets
	 * the server's 404.
	 */
	private String feedPath = "/feed.xml";
	/**
	 * slowRequested opens when the slow request arrives; slowRelease holds that response until the
	 * test or tearDown counts it down.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Filled by the receiver on the main looper; await scans it in arrival order.
	 */
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagerTest(String screen, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
			Supplier<Playlist> getPlaylist) {
		this.screen = screen;
		this.manager = manager;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which getStringArray reads back when building
		// the feed URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool, so a slow exchange parked on slowRelease doesn't stall other exchanges on
		// the server.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/feed.xml", exchange -> {
			// The slow feed: answers once released
			if (exchange.getRequestURI().getQuery() != null) {
				slowRequested.countDown();
				try {
					// Bounded at 10 s; tearDown counts down too, so a test that ends early doesn't
					// leave this handler waiting.
					slowRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
			// The body length is known up front, so the response is sent with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			} catch (IOException ignored) { // the client hung up (cancel)
			}
		});
		server.start();

		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app);
		// The screens' four arrays, with the feed entry pointing at the loopback server.
		final Context base = host.service(manager).getBaseContext();
		final Resources arrays = new Resources((ClassLoader) null) {
			@Override
			public String[] getStringArray(int id) {
				String feed = "http://127.0.0.1:" + server.getAddress().getPort() + feedPath;
				switch (id) {
				case FILES: return new String[] { "intro.mp3", feed };
				case TITLES: return new String[] { "Intro", "The show" };
				case DESCRIPTIONS: return new String[] { "Welcome", "All episodes" };
				case TYPES: return new String[] { "asset", "podcast" };
				default: return base.getResources().getStringArray(id);
				}
			}
		};
		// Replaces ContextWrapper's base field on the running service, so the manager's
		// getResources returns the fake arrays.
		ReflectionHelpers.setField(host.service(manager), "mBase", new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return arrays;
			}
		});

		// Actions are built with prefix(), so only broadcasts from this screen's manager are
		// recorded.
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		// Added so broadcasts that carry the default category still match; broadcasts with no
		// category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Release before stopping, so a handler still waiting can finish before stop(0) closes the
		// server.
		slowRelease.countDown();
		server.stop(0);
	}

	@Test
	public void expandWithSaveThenLoadFresh() {
		AudioService audio = host.service(AudioService.class);
		startExpand();
		// The screen shares its list with the player service
		audio.setPlaylist(getPlaylist.get());
		Intent expanded = await("PLAYLIST_EXPANDED");
		assertEquals(OWNER, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist list = getPlaylist.get();
		// 3 = the intro asset plus the two feed items that have an enclosure; the Notes item is
		// dropped.
		assertEquals(3, list.size());
		assertSame(list, audio.getPlaylist());
		assertItem(list.getItem(0), "intro.mp3", "Intro", "Welcome", AudioItem.TrackType.ASSET);
		assertItem(list.getItem(1), "http://127.0.0.1/e2.mp3", "Episode 2", "Second", AudioItem.TrackType.REMOTE);
		assertItem(list.getItem(2), "http://127.0.0.1/e1.mp3", "Episode 1", "First", AudioItem.TrackType.REMOTE);
		// Expected to be the first segment of the builder path "Audio169866/playlist".
		assertEquals("Audio169866", list.folder);
		// SAVE_AFTER_EXPANDING was true in startExpand, so a PLAYLIST_SAVED broadcast follows the
		// expand.
		assertEquals("list.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("SAVED", status());

		// Clears the manager's list, so the getter after LOAD can only return what was read back
		// from the file.
		setPlaylist.accept(null);
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
		assertEquals(OWNER, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = getPlaylist.get();
		assertTrue(loaded.contentEquals(list));
		assertItem(loaded.getItem(1), "http://127.0.0.1/e2.mp3", "Episode 2", "Second", AudioItem.TrackType.REMOTE);
		// AUTOMATIC was set in startExpand and must survive the save and load.
		assertEquals(Playlist.PlaylistType.AUTOMATIC, loaded.type);
		assertEquals(0, loaded.getCurrentIndex());
		assertEquals("FRESH", status());
	}

	@Test
	public void saveThenLoadStaleMissingAndBrokenAreNotLoaded() throws IOException {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio169866/playlist";
		builder.clientName = OWNER;
		setPlaylist.accept(builder.build());
		start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.json"));
		await("PLAYLIST_SAVED");
		File file = app.getFileStreamPath("list.json");
		// Backdates the file by two days (172800000 ms), past the one-day limit (86400000 ms)
		// given to the next LOAD, so STALE is expected.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// await returns the first match in received, so an earlier NOT_LOADED must be cleared or
		// it would be returned again.
		received.clear();
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		received.clear();
		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// Truncated JSON; this LOAD passes no maximum age, and only the NOT_LOADED broadcast
			// is checked.
			out.write("{\"items\": 3".getBytes(StandardCharsets.UTF_8));
		}
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json"));
		await("PLAYLIST_NOT_LOADED");
	}

	@Test
	public void cancelDuringExpand() throws InterruptedException {
		feedPath = "/feed.xml?slow";
		startExpand();
		// Waits until the manager's fetch has reached the server, so the CANCEL arrives while the
		// expand is in progress.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		start("CANCEL", new Intent());
		// Lets the held response finish, so the worker can observe the cancel and report it.
		slowRelease.countDown();
		Intent error = await("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertTrue(received.stream().noneMatch(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")));
	}

	@Test
	public void feedThatCannotBeFetchedIsErrorExpanding() {
		// No server context matches this path, so the fetch gets a 404.
		feedPath = "/missing.xml";
		startExpand();
		Intent error = await("ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(OWNER, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("ERROR_EXPANDING", status());
	}

	/**
	 * As a screen expands: an empty list of its own set as the manager's,
	 * then EXPAND with the arrays.
	 */
	private void startExpand() {
		// The path and client name match the ones the expand test checks afterwards; the list
		// starts with no rows.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio169866/playlist";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.clientName = OWNER;
		setPlaylist.accept(builder.build());
		start("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
				.putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private String prefix() {
		return P + screen + ".PlaylistManager.";
	}

	private void start(String action, Intent extras) {
		// The intent is explicit for the manager class, with the screen-prefixed action and the
		// caller's extras copied in.
		app.startService(new Intent(prefix() + "action." + action, null, app, manager).putExtras(extras));
		host.deliver();
	}

	/** The first broadcast with this action, waiting for the manager's worker thread. */
	private Intent await(String broadcast) {
		// Polls for up to 10 s, idling the main looper on each pass so broadcasts sent from the
		// worker thread reach the receiver; on timeout it lists everything received.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(prefix() + "broadcast." + broadcast)) {
					return intent;
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no " + broadcast + " broadcast; got " + received);
	}

	private String status() {
		// The preferences file is named after the screen's manager; null when no status has been
		// written.
		return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private static void assertItem(AudioItem item, String uri, String title, String description,
			AudioItem.TrackType type) {
		assertNotNull(item);
		assertEquals(uri, item.uri);
		assertEquals(title, item.title);
		assertEquals(description, item.description);
		assertEquals(type, item.trackType);
	}
}
