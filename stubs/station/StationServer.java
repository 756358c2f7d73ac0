/*
 * Stands in for the station's Shoutcast (v1) server, which can't be had here: a small HTTP server
 * on the loopback interface that streams audio on its stream path, answers the Shoutcast status
 * page /7.html from its own live state, and serves a folder of files (the remote tracks and the
 * podcast feed).
 *
 * Settings (constructor or system properties): port (station.port, default 8765; 0 picks a free
 * one), folder (station.folder, default stubs/station/files), max listeners
 * (station.maxListeners, default 32), bitrate in kbit/s (station.bitrate, default 128) and the
 * song title (station.songTitle).
 *
 * Start it: mvn -q -B compile && java -cp target/classes station.StationServer [port] [folder]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

	/** The path that streams audio. */
	public static final String STREAM_PATH = "/stream";

	/** The generated tone: 8 kHz, 16 bit, mono PCM in a WAV container that never ends. */
	private static final int SAMPLE_RATE = 8000;
	private static final int CHUNK_MS = 100;

	private final int requestedPort;
	private final File folder;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	/** Remote addresses of the open stream connections, one entry per connection. */
	private final Map<Object, InetAddress> listeners = new HashMap<>();
	private int peakListeners;

	private HttpServer server;
	private ExecutorService executor;

	public StationServer() {
		this(Integer.getInteger("station.port", 8765),
				new File(System.getProperty("station.folder", "stubs/station/files")));
	}

	public StationServer(int port, File folder) {
		this.requestedPort = port;
		this.folder = folder;
		this.maxListeners = Integer.getInteger("station.maxListeners", 32);
		this.bitrate = Integer.getInteger("station.bitrate", 128);
		this.songTitle = System.getProperty("station.songTitle", "Station stand-in - Test tone");
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The bound port (the chosen one when started with port 0). */
	public int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	/**
	 * The 7.html body:
	 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
	 */
	public synchronized String statusLine() {
		int current = listeners.size();
		int unique = new HashSet<>(listeners.values()).size();
		// STREAMSTATUS is always 1 here, while a real Shoutcast server reports 0 when no source is
		// connected.
		return current + ",1," + peakListeners + "," + maxListeners + "," + unique + "," + bitrate + "," + songTitle;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				send(exchange, 405, "text/plain", "method not allowed");
			} else if (STREAM_PATH.equals(path) || "/;".equals(path)) {
				stream(exchange);
			} else if ("/7.html".equals(path)) {
				send(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
			} else {
				file(exchange, path);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		File base = folder.getCanonicalFile();
		File file = new File(base, path).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
			send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	static String contentType(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".ogg")) return "audio/ogg";
		if (lower.endsWith(".m4a")) return "audio/mp4";
		if (lower.endsWith(".rss")) return "application/rss+xml";
		if (lower.endsWith(".xml")) return "text/xml";
		if (lower.endsWith(".json")) return "application/json";
		if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
		return "application/octet-stream";
	}

	/** Sends a WAV header and then a 440 Hz tone at playback pace until the client goes away. */
	private void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// An Icy-MetaData request header is ignored, so unlike Shoutcast no icy-metaint header or
		// in-stream titles are sent.
		exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
		exchange.getResponseHeaders().set("icy-name", "Station stand-in");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		// MAXLISTENERS is only reported, never enforced, whereas a real Shoutcast server turns
		// away listeners once it is full.
		Object key = new Object();
		synchronized (this) {
			listeners.put(key, exchange.getRemoteAddress().getAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			int samples = SAMPLE_RATE * CHUNK_MS / 1000;
			byte[] chunk = new byte[samples * 2];
			long n = 0;
			while (!Thread.currentThread().isInterrupted()) {
				for (int i = 0; i < samples; i++, n++) {
					short s = (short) (Math.sin(2 * Math.PI * 440 * n / SAMPLE_RATE) * 8000);
					chunk[2 * i] = (byte) s;
					chunk[2 * i + 1] = (byte) (s >> 8);
				}
				out.write(chunk);
				out.flush();
				Thread.sleep(CHUNK_MS);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener disconnected, or the server stopped
		} finally {
			synchronized (this) {
				listeners.remove(key);
			}
		}
	}

	private static byte[] wavHeader() {
		byte[] h = new byte[44];
		int dataSize = 0x7ffff000; // "endless"
		put(h, 0, "RIFF");
		le(h, 4, dataSize + 36, 4);
		put(h, 8, "WAVE");
		put(h, 12, "fmt ");
		le(h, 16, 16, 4);
		le(h, 20, 1, 2); // PCM
		le(h, 22, 1, 2); // mono
		le(h, 24, SAMPLE_RATE, 4);
		le(h, 28, SAMPLE_RATE * 2, 4);
		le(h, 32, 2, 2);
		le(h, 34, 16, 2);
		put(h, 36, "data");
		le(h, 40, dataSize, 4);
		return h;
	}

	private static void put(byte[] b, int at, String s) {
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, 4);
	}

	private static void le(byte[] b, int at, int v, int n) {
		for (int i = 0; i < n; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.port", 8765);
		File folder = new File(args.length > 1 ? args[1] : System.getProperty("station.folder", "stubs/station/files"));
		StationServer station = new StationServer(port, folder);
		station.start();
		System.out.println("Station stand-in on http://localhost:" + station.getPort() + STREAM_PATH
				+ " (status /7.html, files from " + folder.getAbsolutePath() + ")");
	}
}
