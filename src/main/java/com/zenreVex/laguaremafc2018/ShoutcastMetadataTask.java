package com.zenreVex.laguaremafc2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast (v1) status page, scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * into a TrackInfo.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, TrackInfo> {

	/** The status page could not be fetched (no answer, or an HTTP error). */
	static final int ERROR_NO_PAGE = -1;
	/** Cancelled. */
	static final int ERROR_CANCELLED = -2;
	/** The server answered with something other than a 7.html status page. */
	static final int ERROR_NOT_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_PAGE_BYTES = 64 * 1024;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public interface ResultListener {
		void onResult(TrackInfo trackInfo);

		/** url is the stream URL given to execute(); code is one of the ERROR_ values. */
		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public ShoutcastMetadataTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is used.
		url = urls[0];
		String page;
		try {
			page = fetch(statusPage(url));
		} catch (IOException | IllegalArgumentException e) {
			// A failure after the task was cancelled is reported as cancelled, not as a missing
			// page.
			error = isCancelled() ? ERROR_CANCELLED : ERROR_NO_PAGE;
			return null;
		}
		Matcher body = BODY.matcher(page);
		// No body element, or a body TrackInfo.parse rejects, counts as not a status page.
		TrackInfo info = body.find() ? TrackInfo.parse(body.group(1).trim()) : null;
		if (info == null) {
			error = ERROR_NOT_STATUS_PAGE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			// The error goes first, then an empty result.
			listener.onError(url, error);
			// The screen's progress dialog is closed only by a result.
			info = TrackInfo.empty();
		}
		listener.onResult(info);
	}

	/** The status page on the stream's server: the stream URL with the path /7.html. */
	static URL statusPage(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	private static String fetch(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast v1 sends the stream itself, not the page, to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				// The size is checked before each read, so the page can exceed 64 KB by up to one
				// buffer: at most 65535 + 4096 = 69631 bytes.
				while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			}
			return new String(bytes.toByteArray(), charset(connection.getContentType()));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The charset parameter of the Content-Type, e.g. text/html; charset="UTF-8" gives UTF-8; a
	 * missing or unknown one gives ISO-8859-1.
	 */
	private static Charset charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
					try {
						// 8 is the length of "charset="; an unknown name throws an
						// IllegalArgumentException subclass and the next part is tried.
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (IllegalArgumentException ignored) {
					}
				}
			}
		}
		return StandardCharsets.ISO_8859_1;
	}
}
