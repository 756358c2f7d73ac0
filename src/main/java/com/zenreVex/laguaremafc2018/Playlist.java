package com.zenreVex.laguaremafc2018;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that advance it, and
 * the player state that the list rows show. The rows keep their order; SHUFFLE shuffles the order
 * of play only. The screen and AudioService share one instance while it plays.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current track has finished. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum PlaylistType { AUTOMATIC }

	/** The owner's id (the owning screen's class name); isSamePlaylist compares it. */
	public String id;
	/** The playlist's path, e.g. "Audio169866/playlist_...". */
	public String name;
	/** The asset folder the asset tracks are under (null or "" for none). */
	public String folder;
	public PlaylistType type;
	public String source;
	public String format;
	public String options;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private so build, fromJson and the expander can fill it directly.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; build and fromJson leave it at -1 only for an empty list.
	 */
	private int currentIndex = -1;
	/** The rows in the order of play under SHUFFLE; made by shuffle(), or at the first move. */
	private List<Integer> playOrder;

	public int size() {
		return items.size();
	}

	/** The same owner's playlist. */
	public boolean isSamePlaylist(Playlist other) {
		// Two lists with null ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same owner's playlist with the same tracks in the same order and current track. */
	public boolean contentEquals(Object other) {
		// A separate method rather than equals, so hashCode and collections are unaffected.
		return other instanceof Playlist && isSamePlaylist((Playlist) other) && matchesOrder((Playlist) other)
				&& currentIndex == ((Playlist) other).currentIndex;
	}

	/**
	 * The same instance, or the same tracks in the same order and, where both lists have made one,
	 * the same order of play.
	 */
	public boolean matchesOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		// A list that hasn't made an order of play yet matches any order.
		return playOrder == null || other.playOrder == null || playOrder.equals(other.playOrder);
	}

	/** Called before the service's playlist is compared with a new one; nothing to reset here. */
	public static void beginMerge() {
	}

	/**
	 * Makes a new order of play, leaving the rows in place: the current track first, then the
	 * others in random order, so a round under SHUFFLE plays each of them once.
	 */
	public void shuffle() {
		// Example: with 4 rows and current 2, the order is 2 first, then 0, 1 and 3 in random
		// order. With no valid current index every row is shuffled.
		playOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				playOrder.add(i);
			}
		}
		Collections.shuffle(playOrder);
		if (isValidIndex(currentIndex)) {
			playOrder.add(0, currentIndex);
		}
	}

	/** The place of a row in the order of play: the row itself unless under SHUFFLE. */
	private int placeOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		// Made on the first move under SHUFFLE and then kept until shuffle() is called again.
		if (playOrder == null) {
			shuffle();
		}
		// Gives -1 for a row outside the order, such as currentIndex -1.
		return playOrder.indexOf(index);
	}

	/** The row at a place in the order of play. */
	private int rowAt(int place) {
		// Under SHUFFLE this needs playOrder; callers run placeOf first, which makes it.
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(place) : place;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked. An out-of-range index makes getCurrentItem return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// With duplicate uris the first row wins; a null uri matches nothing.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The cache key of the item at index: its uri. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the previous track in the order of play; from the first, to the last when repeating
	 * all tracks.
	 */
	public void moveToPrevious() {
		if (items.isEmpty()) {
			return;
		}
		// With no current track the place is -1, which goes to the last row under ALL_TRACKS and
		// to the first otherwise.
		int place = placeOf(currentIndex);
		if (place > 0) {
			currentIndex = rowAt(place - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// Example: 5 rows, SEQUENTIAL, at row 0 with ALL_TRACKS moves to row 4.
			currentIndex = rowAt(items.size() - 1);
		} else {
			// Without ALL_TRACKS, previous from the first track stays on it.
			currentIndex = rowAt(0);
		}
	}

	/**
	 * Moves to the next track in the order of play and tells whether there is one to play. MANUAL
	 * always moves on, from the last track to the first. AUTOMATIC keeps the track under
	 * ONE_TRACK, wraps under ALL_TRACKS and stops after the last track under OFF (the index then
	 * stays on it).
	 */
	public boolean moveToNext(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only when a track finishes; a MANUAL move still goes on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int place = placeOf(currentIndex);
		if (place + 1 < items.size()) {
			// A place of -1 starts at the first track. Example: with 3 rows, place 1 moves to
			// place 2, and place 2 falls through to the wrap check.
			currentIndex = rowAt(place < 0 ? 0 : place + 1);
			return true;
		}
		if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = rowAt(0);
			return true;
		}
		// AUTOMATIC under OFF at the last track: the index stays on it.
		return false;
	}

	/** Whether a track in the arrays is a podcast feed, which the playlist manager must expand. */
	public static boolean hasExpandableTracks(Context context, int typesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		// Stops at the shorter of the two arrays.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/** The asset folder of a playlist path: its directory, or null when it has none. */
	static String folderOf(String path) {
		int slash = path != null ? path.lastIndexOf('/') : -1;
		// Example: "a/b/c" gives "a/b". "x" and "/x" give null, since a slash at 0 doesn't count.
		return slash > 0 ? path.substring(0, slash) : null;
	}

	/**
	 * Builds a playlist: from a screen's four string arrays (files, titles, descriptions, types),
	 * or empty, as the list that the playlist manager expands.
	 */
	public static class PlaylistBuilder {
		public String path;
		public PlaylistType type;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		/** The owner's id; the playlist's id. */
		public String clientName;

		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		/** Adds one track per index of the arrays: file (uri), title, description and type. */
		public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId,
				int typesId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			// Counts by files, so titles, descriptions and types need at least as many entries.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * The playlist: id from clientName, name from path, the asset folder from the path's
		 * directory, current index 0 (-1 when empty).
		 */
		public Playlist build() {
			Playlist list = new Playlist();
			list.id = clientName;
			list.name = path;
			list.folder = folderOf(path);
			list.type = type;
			if (shuffleMode != null) {
				list.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				list.repeatMode = repeatMode;
			}
			list.items.addAll(items);
			list.currentIndex = list.items.isEmpty() ? -1 : 0;
			return list;
		}
	}

	/**
	 * The playlist as a JSON file in app storage (Context.openFileInput/openFileOutput), with the
	 * file's last-modified time. A load reads the file; toPlaylist then makes the Playlist from it.
	 */
	public static class PlaylistFile {

		/** STARTED: load or save called; RUNNING: reading or writing the file. */
		public enum StoreState { NEW, STARTED, RUNNING, DONE, CANCELLED }

		/** Written from the main thread to cancel a load. */
		public volatile StoreState storeState = StoreState.NEW;
		/** Last-modified time of the loaded file, in epoch ms. */
		public long lastModified;
		private Playlist playlist;
		private Playlist loaded;
		private boolean error;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. Content that isn't a playlist
		 * sets hasError().
		 */
		public void load(Context context, String fileName) throws IOException {
			// A file already cancelled isn't read, and toPlaylist stays null.
			if (!setState(StoreState.STARTED)) {
				return;
			}
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
				// Read after the open succeeds, so a missing file throws before lastModified is
				// set.
				lastModified = context.getFileStreamPath(fileName).lastModified();
				setState(StoreState.RUNNING);
				char[] buffer = new char[4096];
				int n;
				// Cancel is checked between 4096-char reads.
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					text.append(buffer, 0, n);
				}
			}
			// A cancelled load parses nothing, so loaded stays null.
			if (!isCancelled()) {
				try {
					loaded = fromJson(new JSONObject(text.toString()));
				} catch (JSONException | IllegalArgumentException e) {
					error = true;
				}
			}
			// Once cancelled, setState refuses, so storeState stays CANCELLED. An IOException
			// skips this line.
			setState(StoreState.DONE);
		}

		/** Writes the playlist given to the constructor. */
		public void save(Context context, String fileName) throws IOException {
			// The result isn't checked, so the file is written even when cancelled.
			setState(StoreState.STARTED);
			String text;
			try {
				text = toJson(playlist).toString();
			} catch (JSONException e) {
				// Wrapped so callers handle only IOException.
				throw new IOException(e);
			}
			setState(StoreState.RUNNING);
			// MODE_PRIVATE replaces any existing file.
			try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
				out.write(text);
			} finally {
				setState(StoreState.DONE);
			}
		}

		/** The loaded playlist, or null when nothing usable was loaded. */
		public Playlist toPlaylist(Context context) {
			return loaded;
		}

		public boolean isCancelled() {
			return storeState == StoreState.CANCELLED;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isStarted() {
			return storeState == StoreState.STARTED;
		}

		public boolean isRunning() {
			return storeState == StoreState.RUNNING;
		}

		private static JSONObject toJson(Playlist list) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json drops a key put with a null value, so null fields are absent from the file.
			// optString(key, null) and has("type") read them back as null.
			json.put("id", list.id).put("name", list.name).put("folder", list.folder)
					.put("type", list.type != null ? list.type.name() : null).put("source", list.source)
					.put("format", list.format).put("options", list.options)
					.put("shuffleMode", list.shuffleMode.name()).put("repeatMode", list.repeatMode.name())
					.put("currentIndex", list.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : list.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("trackType", item.trackType.name())
						.put("album", item.album).put("artist", item.artist).put("year", item.year));
			}
			return json.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist list = new Playlist();
			list.id = json.optString("id", null);
			list.name = json.optString("name", null);
			list.folder = json.optString("folder", null);
			list.type = json.has("type") ? PlaylistType.valueOf(json.getString("type")) : null;
			list.source = json.optString("source", null);
			list.format = json.optString("format", null);
			list.options = json.optString("options", null);
			// Both modes are required; a missing one throws JSONException and sets hasError.
			list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				list.items.add(item);
			}
			// A missing value reads as 0. Example: 7 in a 3-item list falls back to 0.
			int index = json.optInt("currentIndex");
			list.currentIndex = list.isValidIndex(index) ? index : list.items.isEmpty() ? -1 : 0;
			return list;
		}

		/** Moves on unless cancelled; returns false when cancelled. */
		private synchronized boolean setState(StoreState state) {
			// Once CANCELLED, no later state replaces it.
			if (storeState == StoreState.CANCELLED) {
				return false;
			}
			storeState = state;
			return true;
		}
	}

	/**
	 * Builds a playlist from a screen's four arrays on the playlist manager's worker thread. A
	 * podcast feed entry is fetched over HTTP as RSS and each of its items with an enclosure
	 * becomes a remote file track (title, description, enclosure URL); the other entries become
	 * tracks as they are.
	 */
	public static class PlaylistExpander {

		public PlaylistType type;
		public String source;
		public String format;
		public String options;
		private final String id;
		private final String name;
		private Playlist playlist;
		/** started: expand was called; running: it hasn't returned yet. */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Set on the worker thread and read by cancel() on another, hence volatile.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Builds the playlist; getPlaylist() is null when a feed can't be fetched or read,
		 * or on cancel.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				List<AudioItem> items = new ArrayList<>();
				// Cancel is checked between entries.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType trackType = AudioItem.TrackType.parse(types[i]);
					if (trackType == AudioItem.TrackType.PODCAST) {
						// One failing feed fails the whole expansion: playlist stays null.
						items.addAll(fetchFeed(files[i]));
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
					}
				}
				if (!cancelled) {
					Playlist list = new Playlist();
					list.id = id;
					list.name = name;
					list.folder = folderOf(name);
					list.type = type;
					list.source = source;
					list.format = format;
					list.options = options;
					list.items.addAll(items);
					list.currentIndex = items.isEmpty() ? -1 : 0;
					playlist = list;
				}
			} catch (IOException | XmlPullParserException e) {
				// Failures caused by a cancel aren't printed.
				if (!cancelled) {
					e.printStackTrace();
				}
			} finally {
				running = false;
			}
			return this;
		}

		private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			// Published before the cancel check, so a concurrent cancel() either sees it and
			// disconnects, or this check sees cancelled.
			connection = http;
			try {
				if (cancelled) {
					throw new IOException("cancelled");
				}
				// Only 200 is accepted; any other status fails the expansion.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
				}
				try (InputStream in = http.getInputStream()) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					return readItems(parser);
				}
			} catch (RuntimeException e) {
				// HttpURLConnection may fail this way when cancel() disconnects it
				// from another thread.
				if (!cancelled) {
					throw e;
				}
				throw new IOException("cancelled", e);
			} finally {
				connection = null;
				http.disconnect();
			}
		}

		/** The items of an RSS document that have an enclosure, as remote file tracks. */
		private List<AudioItem> readItems(XmlPullParser parser) throws IOException, XmlPullParserException {
			List<AudioItem> items = new ArrayList<>();
			String title = null, description = null, enclosure = null;
			boolean inItem = false;
			// Cancel is checked at every parser event.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("item".equals(tag)) {
						inItem = true;
						// Reset for each item so one item's fields don't carry over to the next.
						// Titles outside an item are skipped since inItem is false.
						title = description = enclosure = null;
					} else if (inItem && "title".equals(tag)) {
						title = parser.nextText().trim();
					} else if (inItem && "description".equals(tag)) {
						description = parser.nextText().trim();
					} else if (inItem && "enclosure".equals(tag)) {
						// With several enclosures the last one wins. One without a url leaves
						// null, and the item is skipped.
						enclosure = parser.getAttributeValue(null, "url");
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					inItem = false;
					if (enclosure != null) {
						// title and description may be null.
						items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.REMOTE));
					}
				}
			}
			return items;
		}

		public Playlist getPlaylist() {
			return playlist;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops a running expansion: an open feed connection is closed. */
		public void cancel() {
			// Set before disconnect, so the failure the disconnect causes in fetchFeed is treated
			// as a cancel.
			cancelled = true;
			HttpURLConnection http = connection;
			if (http != null) {
				http.disconnect();
			}
		}
	}
}
