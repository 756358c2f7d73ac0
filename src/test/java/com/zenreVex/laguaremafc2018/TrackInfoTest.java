/*
 * Tests the two metadata tasks through Recorder, which implements both result listeners and
 * appends each callback to one list, and await, which idles the main looper until the list reaches
 * a count. serve runs a JDK web server on a loopback ephemeral port returning one fixed page for
 * every path. A Shoutcast-style status page must be split into six numbers and a title; an
 * ordinary page must give an error for the URL, then the shared empty TrackInfo. For assets,
 * metadata registered with Robolectric's ShadowMediaMetadataRetriever must come back as
 * TrackDetails, a descriptor without it as null, and both descriptors must end up closed.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/** Records what a Shoutcast lookup reports, in order. */
	static final class Recorder implements ShoutcastMetadataTask.ResultListener, DialogResultListener {
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onResult(TrackInfo trackInfo) {
			calls.add(trackInfo);
		}

		@Override
		public void onError(String url, int code) {
			// Errors are recorded as the URL, a space and the code, such as the page URL followed
			// by " -3".
			calls.add(url + " " + code);
		}

		@Override
		public void onResult(TrackDetails details) {
			// A null result is stored as a marker string, so it shows in calls.toString() and can
			// be compared with assertEquals.
			calls.add(details == null ? "no details" : details);
		}
	}

	/** Runs the main looper until the task has reported (AsyncTask works on a real thread here). */
	static void await(List<Object> calls, int count) throws InterruptedException {
		// Polls every 10 ms for up to 20 seconds, then fails with the recorded calls if the count
		// was not reached.
		long end = System.currentTimeMillis() + 20000;
		while (calls.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(calls.toString(), count, calls.size());
	}

	/** A loopback web server that answers every path with the given page. */
	private static HttpServer serve(String html) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress().getPort();
		// backlog 0 means the system default.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			byte[] page = html.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// The length is the UTF-8 byte count, which is what the body write sends.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		return web;
	}

	@Test
	public void eachFieldOfAStatusPageIsRead() throws Exception {
		HttpServer web = serve("<html><body>5,1,9,50,4,96,Artist - Song, live</body></html>");
		try {
			Recorder recorder = new Recorder();
			// The address ends in "/;", which the "/" context still answers.
			new ShoutcastMetadataTask(recorder).execute("http://127.0.0.1:" + web.getAddress().getPort() + "/;");
			await(recorder.calls, 1);
			TrackInfo info = (TrackInfo) recorder.calls.get(0);
			// The page body "5,1,9,50,4,96,Artist - Song, live" maps in order to current
			// listeners, status, peak, maximum, capacity and bitrate; everything after the sixth
			// comma, its own comma included, is the title.
			assertEquals(5, info.currentListeners);
			assertEquals(1, info.streamStatus);
			assertEquals(9, info.peakListeners);
			assertEquals(50, info.maxListeners);
			assertEquals(4, info.listenerCapacity);
			assertEquals(96, info.bitrate);
			assertEquals("Artist - Song, live", info.getSongTitle());
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void anOrdinaryPageIsAnErrorForTheStreamUrlThenAnEmptyResult() throws Exception {
		HttpServer web = serve("<html><body><h1>Welcome, visitor</h1></body></html>");
		try {
			String page = "http://127.0.0.1:" + web.getAddress().getPort() + "/;";
			Recorder recorder = new Recorder();
			new ShoutcastMetadataTask(recorder).execute(page);
			await(recorder.calls, 2);
			// The error comes first with the exact requested URL and code -3, then a result that
			// must be the same object as TrackInfo.empty().
			assertEquals(page + " -3", recorder.calls.get(0));
			assertSame(TrackInfo.empty(), recorder.calls.get(1));
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void assetDetailsAreReadOrNullWithoutTags() throws Exception {
		File file = File.createTempFile("track", ".wav");
		// The file holds only the bytes "RIFF"; the tags come from the metadata registered below,
		// not from the file.
		java.nio.file.Files.write(file.toPath(), "RIFF".getBytes(StandardCharsets.US_ASCII));
		AssetFileDescriptor tagged = open(file);
		// The shadow retriever looks metadata up by this source: the tagged descriptor, offset 0
		// and the whole file length.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		// A second descriptor on the same file, for which no metadata is added.
		AssetFileDescriptor untagged = open(file);

		Recorder recorder = new Recorder();
		new AssetMetadataTask(recorder).execute(tagged);
		await(recorder.calls, 1);
		// Started only after the first task has reported, so the order of the calls is fixed.
		new AssetMetadataTask(recorder).execute(untagged);
		await(recorder.calls, 2);

		TrackDetails details = (TrackDetails) recorder.calls.get(0);
		assertEquals("The Band", details.artist);
		assertEquals("First", details.album);
		assertEquals("2018", details.year);
		assertEquals("no details", recorder.calls.get(1));
		// Each task is required to close the descriptor it was given.
		assertTrue(!tagged.getFileDescriptor().valid() && !untagged.getFileDescriptor().valid());
	}

	private static AssetFileDescriptor open(File file) throws Exception {
		// Read-only, and the AssetFileDescriptor covers the whole file from offset 0.
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		assertNotNull(fd);
		return new AssetFileDescriptor(fd, 0, file.length());
	}
}
