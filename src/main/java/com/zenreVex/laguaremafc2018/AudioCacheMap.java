package com.zenreVex.laguaremafc2018;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: each track's uri (the key) to its CacheItem. Screens' background
 * tasks and the helper services use it from other threads, so every access holds its lock;
 * listeners are called outside it.
 *
 * Index file (UTF-8 JSON):
 * {"entries":[{"key":uri,"path":full path of the file,"available":boolean,
 *   "state":CacheState name,"progress":int},...]}
 */
public class AudioCacheMap {

	/** Told when the map removes an entry's file. */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** A shared empty map; no listener is ever attached to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Listeners are volatile because they are set from other threads. Each is read once into a
	 * local, so a listener cleared concurrently is never called as null.
	 */
	public volatile CacheServiceHandle.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	/**
	 * Guarded by this. The LinkedHashMap keeps insertion order, so the index file lists entries in
	 * the order they were added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The caller must hold the lock. A missing key gets a new CacheItem.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Sets the state, adding the entry if it is missing; a change is told to the status listener.
	 */
	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			// Presence is checked before entry() adds the key, so a new key always counts as a
			// change, even with the default state.
			changed = !items.containsKey(key) || entry(key).state != state;
			entry(key).state = state;
		}
		CacheServiceHandle.StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, state);
	}

	public synchronized void setCached(String key, boolean available) {
		entry(key).available = available;
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	/** A copy of the entry, or CacheItem.empty() for a key the map doesn't hold. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A copy is returned so callers cannot change an entry outside the lock. A missing key is
		// not added.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * The full path of the entry's file, or "" when there is none. Screens may also pass an entry's
	 * fileName (that same path), which is answered as it is.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item != null)
			return item.fileName;
		// The fallback scans every entry. For example, getPath("/c/a.mp3") returns "/c/a.mp3" when
		// some entry's fileName is that path.
		if (key != null && key.length() > 0)
			for (CacheItem other : items.values())
				if (key.equals(other.fileName))
					return key;
		return "";
	}

	/** Sets the entry's file; a former file of the entry that is still on storage is deleted. */
	public void setPath(String key, String path) {
		String old;
		synchronized (this) {
			CacheItem item = entry(key);
			old = item.fileName;
			item.fileName = path;
		}
		// The old file is deleted only if it is non-empty, differs from the new path and still
		// exists. The delete and the listener call run outside the lock.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			boolean deleted = new File(old).delete();
			DeleteListener listener = deleteListener;
			if (listener != null)
				listener.onDeleted(key, old, deleted);
		}
	}

	/**
	 * A path in the cache folder for the key's download, named after the uri's last segment, that
	 * no file and no other entry uses.
	 */
	public synchronized String createPath(String key) {
		int end = key.length();
		for (char c : new char[] {'?', '#'})
			if (key.indexOf(c) >= 0)
				end = Math.min(end, key.indexOf(c));
		// With no '/' before end, lastIndexOf gives -1, so the name starts at 0. Characters
		// outside A-Za-z0-9._- become '_', so "my song.mp3" gives "my_song.mp3".
		String name = key.substring(key.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty or dot-leading name is prefixed, so "" gives "track" and ".mp3" gives
		// "track.mp3".
		if (name.length() == 0 || name.startsWith("."))
			name = "track" + name;
		// The extension is the part from the last dot, so "a.b.mp3" gives stem "a.b" and ext
		// ".mp3".
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Tries name, then stem-1.ext, stem-2.ext and so on. A path the same key already uses is
		// allowed. No file is created here.
		for (int i = 1; file.exists() || isUsedByOther(key, file.getPath()); i++)
			file = new File(getDirectory(), stem + "-" + i + ext);
		return file.getPath();
	}

	/**
	 * The caller must hold the lock.
	 */
	private boolean isUsedByOther(String key, String path) {
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			if (!e.getKey().equals(key) && path.equals(e.getValue().fileName))
				return true;
		return false;
	}

	public String getDirectory() {
		// Read on every call, so the path follows the current settings.
		return CacheSettings.getDirectory().getPath();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		// A missing key gives NONE and is not added.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Sets the entry's listened position. */
	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** Takes in the other map's entries; on a key both hold, the other's entry wins. */
	public void merge(AudioCacheMap other) {
		// Only one lock is held at a time, so a.merge(b) and b.merge(a) running together cannot
		// deadlock.
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
				copy.put(e.getKey(), new CacheItem(e.getValue()));
		}
		synchronized (this) {
			// A key already present keeps its place in the order but takes the other's values. New
			// keys are appended.
			items.putAll(copy);
		}
	}

	/**
	 * Writes the index file, through a temporary file, so a failed write leaves the former index.
	 */
	void writeTo(File file) throws IOException {
		JSONArray entries = new JSONArray();
		try {
			// Entries are gathered under the lock; the file is written outside it, so other
			// threads are not held up by I/O.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					entries.put(new JSONObject().put("key", e.getKey()).put("path", item.fileName)
							.put("available", item.available).put("state", item.state.name()).put("progress", item.progress));
				}
			}
			File tmp = new File(file.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(tmp)) {
				out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
			}
			// A failed rename is reported as an IOException.
			if (!tmp.renameTo(file))
				throw new IOException("Could not replace " + file);
		} catch (JSONException e) {
			// JSONException is wrapped, so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	/** Reads an index file into a new map with no listeners. */
	static AudioCacheMap readFrom(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			// Reads until the end of the stream.
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			// A missing "entries" array throws JSONException and is reported as a bad index.
			JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject e = entries.getJSONObject(i);
				// "key" is required. A duplicate key overwrites the same CacheItem, so the later
				// entry wins.
				CacheItem item = map.entry(e.getString("key"));
				// Missing fields default to path "", available false, state NONE and progress 0.
				item.fileName = e.optString("path", "");
				item.available = e.optBoolean("available");
				// An unknown state name throws IllegalArgumentException, which rejects the whole
				// file.
				item.state = CacheItem.CacheState.valueOf(e.optString("state", "NONE"));
				item.progress = e.optInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad cache index " + file, e);
		}
		return map;
	}
}
