package com.zenreVex.laguaremafc2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, saving and expanding of playlists on a dedicated thread.
 */
public class Audio169866_PlaylistManager extends IntentService {

	// Playlist operations
	private final static String ACTION_PREFIX = "com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.";
	/**
	 * Actions are built on ACTION_PREFIX, whose trailing dot is stripped to form PREFERENCES_NAME.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	// Settings
	private final static String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private final static String PREFERENCES_KEY_STATUS = "STATUS";

	// Intent extras
	private final static String EXTRA_PREFIX = "com.zenreVex.laguaremafc2018.PlaylistManager.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	// Intent extras for broadcast intents
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while these are used on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/** Playlist kept in memory for Audio169866 to use */
	private static Playlist currentPlaylist;

	/**
	 * Constructor required by the framework.
	 */
	public Audio169866_PlaylistManager() {
		super("Audio169866_PlaylistManager");
	}

	/**
	 * Returns an intent ready to be used for loading a playlist.
	 * @param context 		Context
	 * @param filename 		Filename of playlist to load
	 * @return 				Intent ready to use
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio169866_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches the age check off; an intent without this extra gets one day (86400000 ms)
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load playlist from file.
	 * @param filename 		Filename to load
	 * @param maxAgeMillisecs If file modification time is older than this, load is abandoned
	 * @return 				Playlist or null if unable to load it
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistFile();
		Playlist list = null;

		if (null != playlistLoader) {

			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// A negative value means the file time is ahead of the clock, which is also
					// treated as stale when a maximum age is set.
					long elapsed = startTime - playlistLoader.lastModified;
					if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					list = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// send to service
					AudioService.onPlaylistLoaded(list);
				}
			// Ignore and leave playlist null
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Get status of last load, expand or save operation from settings.
	 * @param context 	Context to use
	 * @return 			Last load, expand or save status that was done, or PlaylistStatus.UNKNOWN it is unknown
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains(PREFERENCES_KEY_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The playlist operation prefix appends to actions as sent to intents.
	 * @return  String as described
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the internal (static) current playlist.
	 * @param list 	New playlist to set
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * Saves playlist to file.
	 * @param list 		Playlist to write to file
	 * @param filename 	File name to write
	 */
	private void savePlaylist(Playlist list, String filename) {
		// A null or empty list or filename skips writing and falls through to the error status and
		// broadcast.
		if (null != list && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(list);

			if (null != playlistLoader) {
				try {
					playlistLoader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
	
				// Ignore and broadcast unable to write playlist
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				// A synchronous commit, so static status checks from other components see the new
				// value right away.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the reason from the status set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the last playlist loaded (or null).
	 * @return  Playlist loaded or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the PlaylistManager performing an expand playlist operation?
	 * @param context 	Context to use
	 * @return  true if expanding, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the PlaylistManager performing a load or expand playlist operation?
	 * @param context 	Context to use
	 * @return  true if loading, else false
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the PlaylistManager performing a save or expand playlist operation?
	 * @param context 	Context to use
	 * @return  true if saving or expanding, else false
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a half-written file is not abandoned on
		// shutdown.
		if (status != PlaylistStatus.SAVING && null != playlistLoader
				&& (playlistLoader.isStarted() || playlistLoader.isRunning())) {
			playlistLoader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles loading, expanding and saving of a playlist depending which intent was received.
	 * After loading, the playlist is passed to AudioService.onPlaylistLoaded(Playlist).
	 * @param intent 	Operation to perform (load, expand or save) and all data needed
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if (null != filename && !"".equals(filename)) {
				Playlist list = loadPlaylist(filename, maxAgeMillisecs);		
				// Checked after the load because a cancel can arrive on the main thread while the
				// load is running.
				if (cancelled || null != playlistLoader && playlistLoader.isCancelled() || null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null != list) {
    				if (null != list) { // Always true
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = list;

    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
   				} else {
    				Intent notLoadedIntent = new Intent();
    				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(notLoadedIntent);
   				}
			} else {	
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist list = currentPlaylist;
			if (null == list) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = list.id;

			Playlist expandedList = null;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save flag is true only if a file name is not empty and saving is requested
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, list.id);
				return;

			} else if (null != list) {
				Resources res = getResources();

				if (null != res) {
					playlistExpander = new Playlist.PlaylistExpander(list.id, list.name);

					if (null != playlistExpander) {
						// Every resource id must be valid; the default of 0 makes getStringArray
						// throw.
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						// Copy values from the loaded playlist
						playlistExpander.type = list.type;
						playlistExpander.source = list.source;
						playlistExpander.format = list.format;
						playlistExpander.options = list.options;
						// Expand the playlist
						expandedList = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}

			if (null != playlistExpander && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else if (null != expandedList) {		
				setStatus(PlaylistStatus.EXPANDED);

				// send to service
				AudioService.onPlaylistExpanded(expandedList);

				if (null != expandedList) { // Always true
					Intent expandIntent = new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedList;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
					broadcastManager.sendBroadcast(expandIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedList, filename);
				}
			} else {		
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// Handled by onStartCommand below
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here, before the intent is queued, because onHandleIntent runs
				// one intent at a time and would only see it after the current work.
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to the superclass and queued, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
