/*
 * Tests the download cache end to end. A loopback HttpServer answers each path in its own way:
 * full audio, audio held back by a latch, an HTML page, a slow chunked stream, or 404. setUp
 * clears both cache map names, records the last segment of each cache broadcast action into
 * events, and gets the service through ServiceHost with the shared index as its current file.
 * Tests start downloads by intent and poll with await, which pumps ServiceHost work until a state,
 * event or file appears. They then check the cache entry, the files on disk, the index JSON,
 * notifications and the request log.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download cache through AudioCacheService's intents and calls, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's action and extra names.
	 */
	private static final String P = "com.zenreVex.laguaremafc2018.";
	/**
	 * Shared index file that the service loads and saves.
	 */
	private static final String INDEX = "audio_cache.dat";
	/**
	 * A screen's own index file, which mergeAndDelete folds into the shared one.
	 */
	private static final String OLD_INDEX = "Audio169866_cache.dat";
	/**
	 * Filled in setUp with (byte) i, a repeating 0..255 pattern, so the byte compare catches a
	 * truncated or shifted file.
	 */
	private static final byte[] AUDIO = new byte[200_000];

	private HttpServer server;
	/**
	 * Server threads append while the test thread reads, hence a copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * One-shot gate for the /late paths; both held requests are answered only after countDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private ServiceHost host;
	private AudioCacheService cache;
	/**
	 * Holds the action suffixes, such as SAVED, in arrival order; tests clear it to see only later
	 * events.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requests.add(path);
			if (path.equals("/song.mp3"))
				respond(ex, 200, "audio/mpeg", AUDIO);
			else if (path.startsWith("/late")) {
				// The wait is capped at 10 s, so a test that never opens the gate still gets an
				// answer.
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// answer at once
				}
				if (path.equals("/late.mp3"))
					respond(ex, 200, "audio/mpeg", AUDIO);
				else
					respond(ex, 404, "audio/mpeg", new byte[0]);
			}
			else if (path.equals("/page.mp3"))
				respond(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/slow.mp3")) {
				// A length of 0 sends a chunked body of unknown size. 500 chunks of 1 KB at 20 ms
				// each take about 10 s, long enough to cancel mid-download.
				ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					for (int i = 0; i < 500; i++) {
						out.write(AUDIO, 0, 1024);
						out.flush();
						Thread.sleep(20);
					}
				} catch (IOException | InterruptedException e) {
					// the client went away
				}
			} else
				respond(ex, 404, "audio/mpeg", new byte[0]);
		});
		// A thread per request, so held or slow responses don't block the other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering null under both names starts each test without a map left in memory by an
		// earlier test in this JVM.
		AudioCacheService.registerCacheMap(INDEX, null);
		AudioCacheService.registerCacheMap(OLD_INDEX, null);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The broadcasts the cache service sends; all of them are recorded.
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
			filter.addAction("com.example.app.AudioCache.broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, e.g. "...broadcast.SAVED" becomes "SAVED".
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		host = new ServiceHost(app);
		cache = host.service(AudioCacheService.class);
		// As a screen does once bound; there is no index file yet
		cache.setCurrentFile(INDEX);
		// Runs the work that setCurrentFile started. The events it caused are cleared so tests see
		// only their own.
		host.deliver();
		events.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// An empty body is sent as length -1 (no body); otherwise the exact length is sent.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Delivers started services and main-thread work until the condition holds (at most ~10 s). */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s. Each round delivers pending service work before
		// checking again. The last delivery and the assert run even when the time ran out, and the
		// assert message shows the events.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			host.deliver();
			Thread.sleep(10);
		}
		host.deliver();
		assertTrue(events.toString(), condition.getAsBoolean());
	}

	private void download(String uri) {
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		app.startService(intent);
		// The delivery runs the service's handling of the intent.
		host.deliver();
	}

	/** The keys in the shared index file. */
	private List<String> index() {
		List<String> keys = new ArrayList<>();
		try {
			// Reads {"entries":[{"key":...},...]}. A missing file or bad JSON yields an empty
			// list.
			JSONArray entries = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(INDEX).toPath()),
					StandardCharsets.UTF_8)).getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++)
				keys.add(entries.getJSONObject(i).getString("key"));
		} catch (IOException | JSONException e) {
			// no index yet
		}
		return keys;
	}

	private int notifications() {
		// Counts the notifications the shadow NotificationManager currently holds.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** Downloads the song and waits until it is DOWNLOADED and the index saved; returns its uri. */
	private String downloadSong() throws InterruptedException {
		String uri = url("/song.mp3");
		download(uri);
		// Waits for SAVED rather than DOWNLOADED, so the index write has also finished before the
		// checks.
		await(() -> events.contains("SAVED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		return uri;
	}

	@Test
	public void theFileHoldsTheServedBytesAndIsFoundByTheKeyOrByItself() throws Exception {
		String uri = downloadSong();
		String file = cache.getCacheItem(uri).fileName;
		// The cached file must equal the 200,000 served bytes exactly.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(file).toPath()));
		// The screens look the path up by the uri key, and their cache sync by the entry's file
		assertEquals(file, cache.getCachedPath(uri));
		assertEquals(file, cache.getCachedPath(file));
	}

	@Test
	public void refusedTypeOrHttpErrorEndsInErrorWithNoFileLeft() throws Exception {
		// An HTML content type and a 404 must both end in ERROR with no file on disk.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			String uri = url(path);
			download(uri);
			await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.ERROR);
			assertFalse(cache.isCached(uri));
			// getCachedPath still names a path for a failed item; the check is that nothing exists
			// there.
			assertFalse(new File(cache.getCachedPath(uri)).exists());
		}
		assertTrue(events.contains("ERROR"));
		await(() -> events.contains("SAVED"));
		assertEquals(0, notifications());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		download(uri);
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// A running download shows exactly one notification, and the end of this test requires it
		// gone.
		assertEquals(1, notifications());

		cache.cancelDownload(uri);
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(uri));
		String path = cache.getCachedPath(uri);
		assertFalse(new File(path).exists());
		// The temporary .part file must also be removed after a cancel.
		assertFalse(new File(path + ".part").exists());
		await(() -> events.contains("SAVED"));
		assertEquals(0, notifications());
	}

	@Test
	public void secondDownloadOfACachedItemAnswersAlreadyInCacheWithNoNotification() throws Exception {
		String uri = downloadSong();
		events.clear();

		download(uri);
		// The answer comes within that single delivery: exactly one event, and the state becomes
		// READY.
		assertEquals(List.of("ALREADY_IN_CACHE"), events);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
		// Only the first download reached the server.
		assertEquals(1, requests.size());
		assertEquals(0, notifications());

		// With no storage nothing is queued, and no notification is left either
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, startDownload returns false.
		assertFalse(cache.startDownload(url("/other.mp3"), false, false, null));
		assertEquals(0, notifications());
	}

	@Test
	public void indexIsSavedAndLoadedByTheNextService() throws Exception {
		String uri = downloadSong();
		String path = cache.getCachedPath(uri);
		cache.onDestroy();
		// Drops the in-memory map, so the next service must read the index file to know the item.
		AudioCacheService.registerCacheMap(INDEX, null);

		AudioCacheService next = new ServiceHost(app).service(AudioCacheService.class);
		next.setCurrentFile(INDEX);
		await(() -> next.isCached(uri));
		assertEquals(path, next.getCachedPath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, next.getCacheItem(uri).state);
	}

	@Test
	public void mergeAndDeleteTakesInAScreensOldIndexFile() throws Exception {
		// Builds an old index with a DOWNLOADED entry whose file exists, and an ERROR entry for a
		// key the current index also holds.
		File track = new File(CacheSettings.getDirectory(), "old.mp3");
		track.getParentFile().mkdirs();
		new FileOutputStream(track).close();
		File old = app.getFileStreamPath(OLD_INDEX);
		Files.write(old.toPath(), ("{\"entries\":["
				+ "{\"key\":\"http://h/old.mp3\",\"path\":\"" + track + "\",\"available\":true,\"state\":\"DOWNLOADED\",\"progress\":0},"
				+ "{\"key\":\"http://h/both.mp3\",\"path\":\"\",\"available\":false,\"state\":\"ERROR\",\"progress\":0}]}")
				.getBytes(StandardCharsets.UTF_8));
		// Gives the current index its own state for the shared key, so the check below can show
		// which entry is kept.
		cache.setStatus("http://h/both.mp3", CacheItem.CacheState.QUEUED);

		cache.mergeAndDelete(OLD_INDEX);
		await(() -> !old.exists());
		assertTrue(cache.isCached("http://h/old.mp3"));
		assertEquals(track.getPath(), cache.getCachedPath("http://h/old.mp3"));
		// The current index's entry wins over the old file's
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://h/both.mp3").state);
		// The old file's map is also unregistered.
		assertNull(AudioCacheService.getCacheMap(OLD_INDEX));

		// The old file is never loaded again, and the merged index is saved under the shared name
		cache.mergeAndDelete(OLD_INDEX);
		// The file is gone, so a second merge starts no service work.
		assertNull(shadowOf(app).peekNextStartedService());
		cache.onDestroy();
		// Destroying the service saves the merged entries under the shared index name.
		await(() -> index().contains("http://h/old.mp3"));
	}

	@Test
	public void downloadsEndedAfterASwitchAreRecordedInTheirOwnIndexAndReleased() throws Exception {
		String uri = url("/late.mp3");
		String missing = url("/late-missing.mp3");
		download(uri);
		download(missing);
		// Both /late requests are now held on the server, one of them with its entry DOWNLOADING.
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// Switches the current index while both downloads still wait, then lets the server answer
		// them.
		cache.setCurrentFile("other.dat");
		host.deliver();
		release.countDown();

		await(() -> events.contains("DOWNLOADED") && notifications() == 0);
		// The finished download is absent from the new current map but recorded in the map and
		// file of the index that was current when it started, with its file present.
		assertFalse(cache.hasCacheEntry(uri));
		assertTrue(AudioCacheService.getCacheMap(INDEX).isCached(uri));
		assertTrue(index().contains(uri));
		assertTrue(new File(AudioCacheService.getCacheMap(INDEX).getPath(uri)).exists());
		// The failed one is no longer pending: asked again, it is fetched again
		download(missing);
		// Three requests: the two first downloads, then a fresh fetch of the failed one.
		await(() -> requests.size() == 3);
	}

	@Test
	public void audioServicePlaysTheDownloadedFileAndStreamsTheRest() throws Exception {
		List<DataSource> sources = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ds);
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		String uri = downloadSong();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.path = "Audio169866/playlist_1";
		builder.clientName = "A";
		Playlist list = builder.build();
		// Both items are REMOTE; only the first is in the cache.
		list.items.add(new AudioItem(uri, "cached", null, AudioItem.TrackType.REMOTE));
		list.items.add(new AudioItem(url("/other.mp3"), "remote", null, AudioItem.TrackType.REMOTE));
		AudioService audio = host.service(AudioService.class);
		audio.setPlaylist(list);

		for (int index = 0; index < 2; index++) {
			Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class);
			play.putExtra(P + "extra.TRACK_INDEX", index);
			app.startService(play);
			host.deliver();
			assertTrue(audio.isPlaying());
			// Only the second, uncached track streams.
			assertEquals(index == 1, audio.isStreaming());
		}
		// The cached track plays from its file path, and the other plays from its URL.
		assertEquals(List.of(DataSource.toDataSource(cache.getCachedPath(uri)), DataSource.toDataSource(url("/other.mp3"))), sources);
	}
}
