package com.zenreVex.laguaremafc2018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer. It is started with the play, pause, stop, previous
 * and next actions and bound by the screens, which share its playlist instance; it reports through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing runs from prepareAsync until onPrepared. A pause in that time turns it into
	 * Paused, so the track is prepared but not started.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.zenreVex.laguaremafc2018.";

	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/**
	 * The running instance, which onPlaylistLoaded / onPlaylistExpanded hand lists to
	 * (main thread only).
	 */
	private static AudioService running;

	/** The index played when a play intent names none. */
	public int startPosition;

	/**
	 * The binding screen can hand in its own instance through setPlaylist, so index and
	 * playerState changes here show on that screen.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only from onPrepared of the current player until releasePlayer. Position, duration and
	 * seek use the player only while it holds.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean streaming;
	private int playerType;
	/**
	 * Whether a playlist that arrives through onPlaylistLoaded starts the pending play on its own.
	 */
	private boolean autoResume;
	/**
	 * Set while a PLAYLIST_LOAD_INTENT is out. It is cleared when a non-empty list with this id
	 * arrives, or when the send fails.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// handOver reaches this instance through the static field.
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action) || ACTION_START.equals(action)) {
			// Without the extra, the type from an earlier intent is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// On an empty list nothing changes; play would otherwise find no item and stop
			// playback.
			if (playlist != null && playlist.size() != 0) {
				playlist.moveToPrevious();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// MANUAL returns false only for an empty list, which leaves current playback as it is.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// Any intent, null included, ends here without other work; unknown actions are ignored.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points here, so another instance's onCreate isn't undone.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX (-1 counts as 0) of the playlist. A paused current track resumes. When
	 * PLAYLIST_ID names a playlist this service doesn't hold, its PLAYLIST_LOAD_INTENT is fired and
	 * the track plays once onPlaylistLoaded brings that list.
	 */
	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startPosition);
		if (index == -1) {
			index = 0;
		}
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// With no load intent given, the index plays in the list already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				// Lets takePlaylist start pendingIndex once the list arrives.
				autoResume = true;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null) {
					setNowPlayingText(title);
				}
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
					sendError(e.toString());
				}
				// Current playback is left untouched until takePlaylist brings the list.
				return;
			}
		}
		// Resumes only when the same row still holds the same item; anything else restarts from
		// the beginning.
		if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			if (prepared) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				// Not prepared yet: going back to Preparing lets onPrepared start it.
				setState(PlaybackState.Preparing);
			}
		} else {
			play(index);
		}
	}

	/** Starts the track at index of the playlist; with no track there, playback stops. */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// The old player is released first, so at most one MediaPlayer exists. Its late callbacks
		// fail the mp == player checks.
		releasePlayer();
		if (item == null) {
			currentItem = null;
			setNowPlayingText("");
			setState(PlaybackState.Stopped);
			return;
		}
		// Written into the shared list so the screen marks the playing row.
		playlist.setCurrentIndex(index);
		currentItem = item;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU running during playback with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(item);
			// Set before prepareAsync, because onPrepared starts the player only in Preparing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_unable_to_play, item.uri));
		}
	}

	/**
	 * An asset through its AssetFileDescriptor under the playlist's folder, otherwise the
	 * downloaded file when the cache holds one, or else the uri.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or "" folder uses
			// the uri alone.
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor fd = getAssets().openFd(path);
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				// Closed as soon as setDataSource returns; the player doesn't need the descriptor
				// left open.
				fd.close();
			}
		} else {
			String cached = AudioCacheService.findCachedFile(item.uri);
			player.setDataSource(cached != null ? cached : item.uri);
			// A cached copy plays as a local file even for a stream item.
			streaming = cached == null && item.isStream();
		}
	}

	/** Pauses a playing track; a track still preparing stays paused once prepared. */
	private void pause() {
		// In Paused or Stopped this does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// The player hasn't started, so there is nothing to pause. onPrepared then sees Paused
			// and leaves it unstarted.
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Stopping again sends no state broadcast.
		if (state != PlaybackState.Stopped) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so isPrepared and isStreaming turn false.
		prepared = false;
		streaming = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a released player are ignored.
		if (mp == player) {
			prepared = true;
			if (state == PlaybackState.Preparing) {
				mp.start();
				setState(PlaybackState.Playing);
			}
		}
	}

	/**
	 * Advances by the repeat and shuffle modes (the list's order of play); after the last track it
	 * stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// Under ONE_TRACK the same index comes back and plays again on a new player.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			// currentItem and the now playing text stay after the last track.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			AudioItem item = currentItem;
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_unable_to_play, item != null ? item.uri : ""));
		}
		// Returning true marks the error handled, so MediaPlayer won't also call onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the shared list, where the rows read it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' intent filters must include CATEGORY_DEFAULT, or these broadcasts won't
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Takes a list that the playlist manager loaded or expanded: the list of a pending play, which
	 * then plays, or a new copy of the playlist being played, which replaces it and keeps the
	 * playing track current. Anything else, or an empty list, is ignored.
	 */
	private void takePlaylist(Playlist list) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id)) {
			// An empty list leaves the request pending for a later delivery.
			if (list.size() != 0) {
				pendingPlaylistId = null;
				playlist = list;
				// With autoResume false the list is adopted without playing.
				if (autoResume) {
					autoResume = false;
					play(pendingIndex);
				}
			}
		} else if (list.size() != 0 && list.isSamePlaylist(playlist)) {
			// Modes carry over; playOrder doesn't, so a shuffle order is made anew at the next
			// move.
			list.shuffleMode = playlist.shuffleMode;
			list.repeatMode = playlist.repeatMode;
			// The playing track is found by uri. When it is gone, the new list keeps its own
			// index.
			int index = currentItem != null ? list.indexOfUri(currentItem.uri) : -1;
			if (index != -1) {
				list.setCurrentIndex(index);
			}
			list.playerState = state;
			playlist = list;
		}
	}

	private static void handOver(final Playlist list) {
		if (list != null) {
			// Posted to the main thread because callers run on worker threads and this service's
			// state is main-thread only.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Read when the task runs. If the service has ended by then, the list is
					// dropped.
					if (running != null) {
						running.takePlaylist(list);
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist managers (on their worker thread) with a list loaded from its file.
	 */
	static void onPlaylistLoaded(Playlist list) {
		handOver(list);
	}

	/** Called by the playlist managers (on their worker thread) with an expanded list. */
	static void onPlaylistExpanded(Playlist list) {
		handOver(list);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Adopts the caller's instance, so the service and the screen share one index and state. */
	public void setPlaylist(Playlist list) {
		playlist = list;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded, so its duration and position are valid. */
	public boolean isPrepared() {
		// Also requires Playing or Paused, the states in which a track is loaded.
		return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** Playing from the network rather than from a local file. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	/** Position in ms, -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			// ms is passed on as given, and only a prepared player seeks or broadcasts.
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
