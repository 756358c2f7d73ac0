package com.zenreVex.laguaremafc2018;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that advance it, and the
 * player state that the list rows show. The screen and AudioService share one instance while it plays.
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

	final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	/** The same owner's playlist. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same owner's playlist with the same tracks in the same order. */
	public boolean contentEquals(Object other) {
		return other instanceof Playlist && isSamePlaylist((Playlist) other) && matchesOrder((Playlist) other);
	}

	/** The same instance, or the same tracks in the same order. */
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
		return true;
	}

	/** Called before the service's playlist is compared with a new one; nothing to reset here. */
	public static void beginMerge() {
	}

	/**
	 * Randomises the order. The current item stays current: it moves to the front and the others follow
	 * in random order, so a shuffled round plays each of them after it.
	 */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		if (current != null) {
			items.remove(currentIndex);
		}
		Collections.shuffle(items);
		if (current != null) {
			items.add(0, current);
			currentIndex = 0;
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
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

	/** Moves to the previous track; from the first, to the last when repeating all tracks. */
	public void moveToPrevious() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track and tells whether there is one to play. MANUAL always moves on, from the
	 * last track to the first. AUTOMATIC keeps the track under ONE_TRACK, wraps under ALL_TRACKS and
	 * stops after the last track under OFF (the index then stays on it).
	 */
	public boolean moveToNext(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex = currentIndex < 0 ? 0 : currentIndex + 1;
			return true;
		}
		if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Whether a track in the arrays is a podcast feed, which the playlist manager must expand. */
	public static boolean hasExpandableTracks(Context context, int typesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist: from a screen's four string arrays (files, titles, descriptions, types), or
	 * empty, as the list that the playlist manager expands.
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
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * The playlist: id from clientName, name from path, the asset folder from the path's directory,
		 * current index 0 (-1 when empty); shuffled when the shuffle mode says so.
		 */
		public Playlist build() {
			Playlist list = new Playlist();
			list.id = clientName;
			list.name = path;
			int slash = path != null ? path.lastIndexOf('/') : -1;
			list.folder = slash > 0 ? path.substring(0, slash) : null;
			list.type = type;
			if (shuffleMode != null) {
				list.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				list.repeatMode = repeatMode;
			}
			list.items.addAll(items);
			if (list.shuffleMode == ShuffleMode.SHUFFLE) {
				Collections.shuffle(list.items);
			}
			list.currentIndex = list.items.isEmpty() ? -1 : 0;
			return list;
		}
	}

	// Playlist.PlaylistFile and Playlist.PlaylistExpander (the playlist managers' part) go below.
}
