/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, can reject it by
 * age, and publishes the result as the shared static loaded playlist. An expand rebuilds that
 * loaded playlist from four string-array resources and can then save it, and a save writes the
 * loaded playlist to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static query methods can read the state from any component. A CANCEL
 * request is handled in onStartCommand, which flags the running loader and expander.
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

public class Audio170765_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance. Load and expand set it, expand and save read
   * it, and other code can replace it through setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
   * while the worker thread uses them.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent in onStartCommand and read by the load and expand branches of
   * onHandleIntent.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast copy
   * its name into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio170765_PlaylistManager()
  {
    super("Audio170765_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a load started with this intent
   * accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.LOAD", null, context, Audio170765_PlaylistManager.class);
    intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, the loader reports an error, or the file is stale,
   * missing or unreadable. Only the stale, missing and I/O cases set a status here; on cancel or
   * loader error the status stays as the caller set it (LOADING). On success AudioService is
   * notified before onHandleIntent broadcasts the result.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist list = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
    {
      PlaylistStatus newStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasError()))
          return list;
        // Example: start 1,000,000 and lastModified 900,000 give an elapsed time of 100,000, which
        // passes a max age of 86,400,000. A lastModified of 1,200,000 gives -200,000, which is
        // stale.
        long elapsed = startTime - this.loader.lastModified;
        // a positive maximum age rejects playlists saved too long ago or in the future
        if ((maxAgeMillisecs > 0L) && ((elapsed < 0L) || (elapsed > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        list = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(list);
        return list;
      }
      catch (FileNotFoundException e)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return list;
  }

  /**
   * Reads the persisted value rather than the field, so it works without a service instance. A
   * missing key gives UNKNOWN. The stored string is always a name() written by setStatus, so
   * valueOf maps it back to its constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist list)
  {
    loadedPlaylist = list;
  }

  /**
   * A null list or a null or empty filename skips the save and ends with ERROR_SAVING and an error
   * broadcast. An IOException during the save does the same after its stack trace is printed. Only
   * a successful save broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist list, String filename)
  {
    if ((list != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(list);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated first and the preference second. commit() writes synchronously, so a
   * later getStatus call on this thread sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so callers set the error status first, as every caller
   * here does.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both checks read the persisted status once, so the two comparisons see the same value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every broadcast in onHandleIntent goes through
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only a loader that has started or is running gets
    // marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isStarted()) || (this.loader.isRunning())))
      this.loader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME");
      // When the extra is absent the default is 86,400,000 ms (24 hours). createLoadIntent always
      // passes 0, which turns the age check off.
      long maxAgeMillisecs = intent.getLongExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist list = loadPlaylist(filename, maxAgeMillisecs);
      // Checked after loadPlaylist returns, so a cancelled load reports CANCELLED_LOADING and
      // overrides whatever status loadPlaylist set.
      if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (list != null)
      {
        if (list != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is set before the broadcast goes out, so receivers that call
          // getLoadedPlaylist see the new list.
          loadedPlaylist = list;
          broadcastIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID", list.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or see
      // LOADING when the loader failed without setting a status.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist left by an earlier load or set through setLoadedPlaylist,
      // not on a file. Without one the request ends with ERROR_EXPANDING and no filename or id.
      Playlist list = loadedPlaylist;
      if (list == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Captured before expansion so the later error broadcasts can still name the playlist when
      // the expanded list is null.
      String playlistId = list.id;
      boolean saveAfterExpanding = false;
      // Each of the four resource ids defaults to 0 when its extra is missing.
      int filesResId = intent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME");
      // The save happens only if it is requested and the filename is not empty. A null filename
      // still sets saveAfterExpanding, but savePlaylist then rejects it.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedList = null;
      // Checked before any resources are read, so a CANCEL that arrived earlier stops the
      // expansion before it does any work.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, list.id);
        return;
      }
      else if (list != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          this.expander = new Playlist.PlaylistExpander(list.id, list.name);
          if (this.expander != null)
          {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // The type, source, format and options are copied from the loaded playlist.
            this.expander.type = list.type;
            this.expander.source = list.source;
            this.expander.format = list.format;
            this.expander.options = list.options;
            expandedList = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
          }
        }
      }
      // An expander cancellation takes priority over any result it produced.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedList != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified with the expanded playlist, which then becomes loadedPlaylist.
        AudioService.onPlaylistExpanded(expandedList);
        if (expandedList != null)
        {
          Intent expandIntent = new Intent();
          expandIntent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = expandedList;
          expandIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
          this.broadcastManager.sendBroadcast(expandIntent);
        }
        // The save runs after PLAYLIST_EXPANDED is sent, so listeners get the expanded broadcast
        // before PLAYLIST_SAVED or the save error.
        if (saveAfterExpanding)
          savePlaylist(expandedList, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever playlist is loaded now; if there is none, savePlaylist ends with
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancellation is handled here because onHandleIntent runs queued on the worker thread
    if ((intent != null) && ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service also runs onDestroy, which repeats the cancellation for a loader or
      // expander that is still started or running.
      stopSelf();
    }
    // The CANCEL intent still goes to super, which queues it for onHandleIntent; there it matches
    // no branch that does further work.
    return super.onStartCommand(intent, flags, startId);
  }
}
