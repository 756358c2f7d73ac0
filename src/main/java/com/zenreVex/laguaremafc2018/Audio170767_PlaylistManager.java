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
 * IntentService that loads, expands and saves the playlist in the background.
 * The status of the current or last task is persisted in SharedPreferences
 * and results are announced through local broadcasts.
 */
public class Audio170767_PlaylistManager extends IntentService {

    /**
     * Common prefix of the actions and broadcasts handled by this service.
     */
    public static String getActionPrefix() { return "com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager."; }

    /*
     * Actions of the Intents handled by this service and of the broadcasts it sends.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /*
     * Constants used as keys to extras passed via Intents.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS";

    /**
     * The PlaylistStatus of the current or last executed task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;

    public Audio170767_PlaylistManager() {
        super("Audio170767_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load the given playlist file.
     * @param context
     * @param filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio170767_PlaylistManager.ACTION_LOAD,
                null, // no data URI
                context,
                Audio170767_PlaylistManager.class);
        intent.putExtra(Audio170767_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept the file whatever its saved time.
        intent.putExtra(Audio170767_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the current playlist from a file. Returns the Playlist object if successful.
     * The maximum age of the list in milliseconds is used to determine if it's fresh enough to load.
     * 
     * @param filename
     * @param maxAge
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newList = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load() starts, so the time spent loading is not counted
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load sets no status, so it stays LOADING and the caller
                // gets a null playlist.
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long diff = now - playlistFile.lastModified;
                    // A maxAge of zero or less accepts a file of any age. Otherwise the file must
                    // be 0..maxAge ms old, and a saved time in the future (negative diff) counts
                    // as stale. Example: maxAge 86400000, saved 90000000 ms ago, gives STALE.
                    if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                        newList = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newList);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newList;
    }

    /**
     * Get the current status of the PlaylistManager from the SharedPreferences, where it is persisted.
     * 
     * @param context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name and the "STATUS" key must match setStatus.
        SharedPreferences sp = context.getSharedPreferences("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The Playlist model object that is currently being played or is about to be played.
     */
    private static Playlist currentPlaylist;

    /**
     * Get the Playlist model object that is currently being played or is about to be played.
     * @return
     */
    static Playlist getCurrentPlaylist() {
        return Audio170767_PlaylistManager.currentPlaylist;
    }

    /**
     * Set the Playlist model object that is currently being played or is about to be played.
     * @param playList
     */
    static void setCurrentPlaylist(Playlist playList) {
        Audio170767_PlaylistManager.currentPlaylist = playList;
    }

    /**
     * Check if the PlaylistManager is currently being used to expand the built-in playlist with additional files.
     * @param context
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from SharedPreferences, so it stays EXPANDING after the process dies
        // mid-task until the next setStatus.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is currently being used to load or expand the built-in playlist.
     * @param context
     * @return boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is currently being used to save or expand a playlist.
     * @param context
     * @return boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** 
     * Called when the service is first created. 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** 
     * Called before a service is destroyed.  
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel an unfinished load, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isStarted() || playlistFile.isRunning()) {
                    playlistFile.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called via IntentService when the service is requested to do some work as a background task.
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day (24*60*60*1000 = 86400000 ms). createLoadIntent
                // passes 0L, which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load the playlist.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is dropped and CANCELLED_LOADING is broadcast instead.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers already see
                        // the loaded playlist.
                        Audio170767_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason the playlist was not loaded, such as STALE, NOT_FOUND,
                    // ERROR_LOADING or a still-LOADING status after a failed load.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist list = Audio170767_PlaylistManager.currentPlaylist; 
                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the cancel and error broadcasts below can still name the
                // source playlist.
                final String playlistId = list.id;
                Playlist expandedList = null;
                // Zero is not a valid resource id. getStringArray throws
                // Resources.NotFoundException for a missing extra.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, list.id);
                    return;
                } else if (list != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(list.id, list.name);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] types = res.getStringArray(typesResId);
                            this.expander.type = list.type;
                            this.expander.source = list.source;
                            this.expander.format = list.format;
                            this.expander.options = list.options;
                            // The new playlist keeps the id and name of the loaded list and copies its
                            // type, source, format and options.
                            expandedList = this.expander.expand(files, titles, descriptions, types).getPlaylist();
                        }
                    }
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about expandedList, the expanded playlist.
                    // currentPlaylist is replaced with it just below.
                    AudioService.onPlaylistExpanded(expandedList);
                    if (expandedList != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list becomes current before listeners are told, so a
                        // receiver calling getCurrentPlaylist sees expandedList.
                        Audio170767_PlaylistManager.currentPlaylist = expandedList;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens in the same task, so the status moves from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedList, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null here ends in ERROR_SAVING.
                final Playlist playlist = Audio170767_PlaylistManager.currentPlaylist; 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * This action is currently handled by the onStartCommand method below.  
                 */
            }
        }
    }

    /**
     * Saves the playlist to persistent storage.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile means a later CANCEL or onDestroy acts on this save loader, not
        // the earlier load loader.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current status of the PlaylistManager and persists it to SharedPreferences. 
     * This enables AudioService or its activities to check the status and take appropriate action.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the PlaylistManager's status so the AudioService and/or its activities can check it.
        SharedPreferences sp = getSharedPreferences("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so another process reading with readStatus sees
                // the new status before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an internal Intent to inform listeners of errors such as after a cancellation.
     * @param filename (optional)
     * @param playlistId (optional)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        // Every failure and cancellation goes out under the same action. Receivers tell them apart
        // by EXTRA_STATUS.
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before this method for the broadcast to
        // carry the right status.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /** 
     * Called by the system every time a client explicitly starts the service by
     * calling {@link android.content.Context#startService}, providing the
     * arguments it supplied and a unique integer token representing the start request.
     * We override this method instead of onHandleIntent to handle the CANCEL action.
     * 
     * @param intent
     * @param flags
     * @param startId
     * @return One of the START_ constants defined in {@link android.app.Service}
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before stopSelf() so the running onHandleIntent sees it at its next check.
                // The flag is never reset, so every later LOAD or EXPAND handled by this instance
                // reports cancellation.
                cancelled = true;
                if (playlistFile != null) {
                    // Only the state field is set. A load already past its checkpoints still
                    // finishes, but loadPlaylist's isCancelled() check then skips reading the
                    // playlist.
                    playlistFile.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                /*
                 * Stop processing. Force onHandleIntent() to exit early since 
                 * it only checks the cancelled flag at defined points.
                 */
                stopSelf();
            }
        }
        // CANCEL must still be passed on, because IntentService queues every start here. The
        // queued CANCEL later reaches onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
