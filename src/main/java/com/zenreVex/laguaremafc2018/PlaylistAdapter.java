/*
 * Shows a Playlist's AudioItems as RecyclerView rows. Each row is bound from its item and from the
 * cache map entry for the item's uri. Row clicks and context-menu creation pass the row's current
 * adapter position to the two listeners given at construction. createContextMenu builds the row's
 * actions from that cache entry and from the playlist's playerState for the current row. The
 * constructor registers a CacheReceiver that redraws every row on any of seven cache broadcasts,
 * so a row's download status follows the cache without a reload.
 */
package com.zenreVex.laguaremafc2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The playlist rows of a player screen: title, description, the current track's background and
 * the track's download state. A row click and a row's context menu go to the screen; the menu first
 * holds the cache and playback actions (groups 11-19, which the screens handle) that apply to the
 * row. Row layouts hold the ids row_title, row_description and row_status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Gets the row's position as read when the click happens.
	 */
	public interface ItemClickListener {
		void onContentElementSelected(int index);
	}

	/**
	 * Called after the row's own actions are added, so the screen can append to the same menu.
	 */
	public interface ContextMenuListener {
		void onContentContextMenu(ContextMenu menu, int index);
	}

	/** The menu groups, numbered as the screens handle them. */
	static final int STREAM_PLAY_MENU = 11;
	static final int STREAM_BUFFER_MENU = 12;
	static final int STREAM_SAVE_MENU = 13;
	static final int PLAY_MENU = 14;
	static final int REPLAY_MENU = 15;
	static final int PAUSE_MENU = 16;
	static final int STOP_MENU = 17;
	static final int MARK_AS_LISTENED_MENU = 18;
	static final int DELETE_CACHE_MENU = 19;

	/** The cache file every screen's cache service works on. */
	static final String CACHE_FILE_NAME = "audio_cache.dat";

	/**
	 * CacheReceiver.register appends each action name to this prefix to build the filter's
	 * actions.
	 */
	private static final String CACHE_BROADCAST = "com.example.app.AudioCache.broadcast.";

	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null. Then getItemCount returns 0 and getItem returns null.
	 */
	private Playlist playlist;

	/**
	 * The context is used only to reach the LocalBroadcastManager. Each new adapter registers one
	 * more receiver.
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
		// That receiver stays registered until the first cache broadcast that arrives after this
		// adapter has been garbage-collected.
		CacheReceiver.register(context, this);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may have changed, so every row is rebound; a null playlist empties the
		// list.
		notifyDataSetChanged();
	}

	/** The item of a row, or null when there is no such row. */
	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext())
				.inflate(rowLayoutId, parent, false));
		// The listeners are set once per holder and read getAdapterPosition when fired, so a
		// recycled holder reports the row it shows now.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onContentElementSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				createContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The cast requires every playlist item to be an AudioItem. Null means no playlist, and
		// the row is left as it was.
		AudioItem item = (AudioItem) getItem(position);
		if (item == null) {
			return;
		}
		// An empty or null title falls back to the uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a row without a description collapses.
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);

		// Both the activated state and the background are set in either case, because a recycled
		// holder may keep the previous row's look.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.itemView.setBackgroundColor(current ? 0x1F3F51B5 : Color.TRANSPARENT);

		// A zero status means no string. An available item shows downloaded even when its state is
		// ERROR, because that test comes first.
		int status = 0;
		CacheItem cached = getCacheItem(item);
		if (cached.available || cached.state == CacheItem.CacheState.DOWNLOADED) {
			status = R.string.row_status_downloaded;
		} else if (cached.state == CacheItem.CacheState.QUEUED) {
			status = R.string.row_status_queued;
		} else if (cached.state == CacheItem.CacheState.DOWNLOADING) {
			status = R.string.row_status_downloading;
		} else if (cached.state == CacheItem.CacheState.ERROR) {
			status = R.string.row_status_error;
		}
		if (status != 0) {
			holder.status.setText(status);
		} else {
			// Clearing the text matters for recycled holders that still show an older row's
			// status.
			holder.status.setText("");
		}
	}

	/** The row's cache and playback actions, then the screen's own. */
	void createContextMenu(ContextMenu menu, int index) {
		// With no item (no playlist or no such row), only the screen's listener adds entries.
		AudioItem item = (AudioItem) getItem(index);
		if (item != null) {
			CacheItem cached = getCacheItem(item);
			// Queued counts as downloading, so such a row offers Save but not Stream play or
			// Buffer.
			boolean downloading = cached.state == CacheItem.CacheState.QUEUED
					|| cached.state == CacheItem.CacheState.DOWNLOADING;
			boolean downloaded = cached.available || cached.state == CacheItem.CacheState.DOWNLOADED;
			// Streaming choices appear only for a cacheable, non-live track that is neither cached
			// nor being fetched.
			if (item.isCacheable() && !item.trackType.isLive() && !downloaded && !downloading) {
				// The group is the action and the item id is the row index, so a handler reads
				// both from the MenuItem. Order 0 keeps insertion order.
				menu.add(STREAM_PLAY_MENU, index, 0, R.string.audio_context_menu_stream_play);
				menu.add(STREAM_BUFFER_MENU, index, 0, R.string.audio_context_menu_stream_buffer);
			}
			if (downloading) {
				menu.add(STREAM_SAVE_MENU, index, 0, R.string.audio_context_menu_stream_save);
			}
			// Only the current row uses playerState; every other row counts as Stopped and gets
			// Play. Example: a paused current row gets Replay and Stop, but no Pause.
			AudioService.PlaybackState state = playlist.isCurrentIndex(index) ? playlist.playerState
					: AudioService.PlaybackState.Stopped;
			if (state == AudioService.PlaybackState.Stopped) {
				menu.add(PLAY_MENU, index, 0, R.string.audio_context_menu_play);
			} else {
				menu.add(REPLAY_MENU, index, 0, R.string.audio_context_menu_replay);
				if (state != AudioService.PlaybackState.Paused) {
					menu.add(PAUSE_MENU, index, 0, R.string.audio_context_menu_pause);
				}
				menu.add(STOP_MENU, index, 0, R.string.audio_context_menu_stop);
			}
			// Live tracks can't be marked as listened.
			if (!item.trackType.isLive()) {
				menu.add(MARK_AS_LISTENED_MENU, index, 0, R.string.audio_context_menu_mark_as_listened);
			}
			if (downloaded) {
				menu.add(DELETE_CACHE_MENU, index, 0, R.string.audio_context_menu_delete_cache);
			}
		}
		// Runs even when the item is null, so the screen always gets to fill the menu.
		menuListener.onContentContextMenu(menu, index);
	}

	/**
	 * Looks up the item's uri in the map of the shared cache file. When the map isn't loaded or
	 * the uri is null, it returns CacheItem.empty(), and callers read its fields directly.
	 */
	private static CacheItem getCacheItem(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
		return map != null && item.uri != null ? map.getItem(item.uri) : CacheItem.empty();
	}

	/**
	 * Finds the three TextViews once, at inflation, so binding doesn't search the row again.
	 */
	public static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (TextView) row.findViewById(R.id.row_status);
		}
	}

	/** Redraws the rows when the cache changes; lets go once the adapter is gone. */
	private static final class CacheReceiver extends BroadcastReceiver {
		/**
		 * Weak, so the receiver held by the manager doesn't keep the adapter, and through it the
		 * screen, alive.
		 */
		private final WeakReference<PlaylistAdapter> adapter;
		/**
		 * Kept so the receiver can unregister itself.
		 */
		private final LocalBroadcastManager manager;

		private CacheReceiver(LocalBroadcastManager manager, PlaylistAdapter adapter) {
			this.manager = manager;
			this.adapter = new WeakReference<>(adapter);
		}

		static void register(Context context, PlaylistAdapter adapter) {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
			IntentFilter filter = new IntentFilter();
			// An intent with no categories still matches; this category lets intents that carry it
			// match too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "CANCELLED",
					"DELETED", "LOADED", "ERROR" }) {
				filter.addAction(CACHE_BROADCAST + action);
			}
			manager.registerReceiver(new CacheReceiver(manager, adapter), filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null adapter was collected. The receiver then removes itself, so it ends on the
			// first broadcast after that.
			PlaylistAdapter rows = adapter.get();
			if (rows != null) {
				// Any of the seven actions redraws every row, and rebinding reads each row's cache
				// state again.
				rows.notifyDataSetChanged();
			} else {
				manager.unregisterReceiver(this);
			}
		}
	}
}
