/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while
 * onStartCommand acts on cancel requests as soon as they arrive. A load reads a playlist file,
 * checks its age, keeps the result in the static loadedPlaylist and broadcasts loaded, not loaded
 * or error. An expand builds a new playlist from loadedPlaylist plus four string-array resources,
 * replaces loadedPlaylist with it and can then save it. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static helpers can check progress from
 * any ContextWrapper.
 */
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
 * An IntentService subclass that loads, expands and saves playlists on a separate
 * handler thread, using {@link Playlist.PlaylistFile} and {@link Playlist.PlaylistExpander},
 * and reports the results through local broadcasts.
 */
public class Audio170766_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.";
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads; it holds
     * only the status key.
     */
    private static final String PREFERENCES_NAME = "com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These actions are public so receivers can build filters for them; every broadcast sent here
     * also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * 86,400,000 ms, used by onHandleIntent as the default maximum age when a load intent has no
     * age extra.
     */
    public static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * flag it cancelled on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and never cleared in this class, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the stored status; broadcastError and the not-loaded broadcast send this field's
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist outlives a single service instance; load, expand and
     * setLoadedPlaylist replace it, and save and expand read it.
     */
    private static Playlist loadedPlaylist;

    public Audio170766_PlaylistManager() {
        super("Audio170766_PlaylistManager");
    }

	/*======================================================================================
    =====================================  Helper Methods  ================================
	========================================================================================*/
    /**
     * Creates an intent that can be used to start a load operation without an age limit.
     *
     * @param context  The context that will be used to create the intent.
     * @param filename The playlist file name to load.
     * @return The new intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio170766_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
        // would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file and return it.
     *
     * @param filename     The name of the playlist file.
     * @param maxAgeMillis The maximum accepted age of the file; 0 or less means no limit.
     * @return The loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began, not from when reading ended.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load yields no playlist and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillis = nowMillis - loader.lastModified;
                    // Example: a file last modified two days ago gives an age of 172,800,000 ms,
                    // which exceeds a limit of 86,400,000, so the status becomes STALE and null is
                    // returned; a negative age, meaning a timestamp in the future, is also treated
                    // as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // It's too old!
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Returning here skips the setStatus below, so only the two caught exceptions
                // reach it.
                return playlist;
            } catch(FileNotFoundException fnfe) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it; that is how a missing file gets NOT_FOUND instead of
                // ERROR_LOADING.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            String statusString = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    private static final String PREFKEY_STATUS = "STATUS";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips straight to the error path, which sets
        // ERROR_SAVING and sends an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        // If filename is null, broadcastError leaves the filename extra out.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that a following broadcastError reports the new status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PREFKEY_STATUS, status.name());
                // commit writes synchronously, so readStatus called from elsewhere sees the new
                // value once this method returns.
                prefsEd.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling this, because the broadcast takes its status
        // from the field.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored preference, not the field, so code without a reference to
        // the service instance can query progress.
        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here; a loader in any other state is
        // marked cancelled if it has started or is running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isStarted()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // createLoadIntent always supplies 0, so the one-day default applies only to
                // intents built elsewhere.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    success = false;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist generatedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled loader is reported as a cancellation, not a failure.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        success = false;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null covers stale, not-found and I/O-error loads; the not-loaded
                        // broadcast carries the status so receivers can tell which one happened.
                        success = (generatedPlaylist != null);
                        if (success) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getLoadedPlaylist sees the new one.
                            loadedPlaylist = generatedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, generatedPlaylist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static loadedPlaylist, so a load or setLoadedPlaylist
                // must have supplied one earlier in this process.
                Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                // The four resource ids default to 0, so a caller must supply all of them for
                // getStringArray to find the arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty filename forces saving off; a null filename still reads the flag,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist playlist = null;
                if (cancelled) {
                    success = false;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        success = false;
                    } else {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                        if (expander == null) {
                            success = false;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copying these fields gives the expanded playlist the same type,
                            // source, format and options as the one it was built from.
                            expander.type = originalPlaylist.type;
                            expander.source = originalPlaylist.source;
                            expander.format = originalPlaylist.format;
                            expander.options = originalPlaylist.options;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            success = (playlist != null);
                        }
                    }
                }
                // Checked after expand returns, so a cancel that arrived mid-run is reported as
                // CANCELLED_EXPANDING instead of as a success or an error.
                if (expander != null && expander.isCancelled()) {
                    success = false;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (success) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which then replaces loadedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (success) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the original before the broadcast, so a
                        // later save or expand uses it.
                        loadedPlaylist = playlist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(expandIntent);
                    }
                }
                if (success) {
                    if (saveAfterExpanding) {
                        // Saving moves the status from EXPANDED through SAVING to SAVED, or to
                        // ERROR_SAVING with its own error broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when resources are null, when the expander could not be created, or
                    // when expand produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, savePlaylist ends in ERROR_SAVING and sends an error
                // broadcast.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as the intent arrives, so it can flag a load or
                // expand already running on the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; when the worker thread reaches it,
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
