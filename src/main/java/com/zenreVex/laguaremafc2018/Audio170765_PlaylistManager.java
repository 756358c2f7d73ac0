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
 * Runs the LOAD, EXPAND and SAVE actions one at a time on the IntentService worker thread. Every
 * status change is written to shared preferences, so the static queries such as isExpanding can
 * read it from another context.
 */
public class Audio170765_PlaylistManager extends IntentService
{
  /**
   * This is static, so it outlives each service instance. It is replaced after a successful load
   * or expand and read by SAVE and EXPAND.
   */
  private static Playlist loadedPlaylist;
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio170765_PlaylistManager()
  {
    super("Audio170765_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
    // onHandleIntent falls back to 86400000 ms, which is one day.
    Intent localIntent = new Intent("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.LOAD", null, paramContext, Audio170765_PlaylistManager.class);
    localIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the load is cancelled, failed, stale or missing, or on an I/O error. Each of
   * these except cancel/fail records its own status. The playlist is returned only after it is
   * read, marked FRESH, and handed to AudioService.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((this.loader.isCancelled()) || (this.loader.hasError()))
          return localPlaylist;
        // The age is measured from the start of open() back to the saved timestamp. For example, a
        // file saved 90000000 ms earlier with a max age of 86400000 is STALE.
        long l2 = l1 - this.loader.lastModified;
        // a positive maximum age rejects playlists saved too long ago or in the future
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename skips writing entirely and ends in ERROR_SAVING
    // with an error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", paramString);
        // PLAYLIST_SAVED is sent only after the write succeeds and the status is SAVED.
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The in-memory status and the persisted STATUS are kept in step. commit() writes synchronously
   * on the calling thread.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The error broadcast always carries the current status name. The filename and playlist id are
   * added only when they are non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is mid-read or mid-write is not cancelled while SAVING, so a save in progress
    // is allowed to finish when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isStarted()) || (this.loader.isRunning())))
      this.loader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.LOAD".equals(str1))
    {
      // The status is set to LOADING before validation, so readers see LOADING even if the request
      // then fails straight away.
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist1 = loadPlaylist(str2, l);
      // Cancellation wins over any result: even a playlist that loaded successfully is reported as
      // CANCELLED_LOADING.
      if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      if (localPlaylist1 != null)
      {
        if (localPlaylist1 != null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // loadedPlaylist is published before the broadcast, so receivers can call
          // getLoadedPlaylist().
          loadedPlaylist = localPlaylist1;
          localIntent4.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", str2);
          localIntent4.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
          this.broadcastManager.sendBroadcast(localIntent4);
        }
        return;
      }
      Intent localIntent3 = new Intent();
      localIntent3.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent3.addCategory("android.intent.category.DEFAULT");
      // The status sent here is whatever loadPlaylist left behind, such as STALE, NOT_FOUND or
      // ERROR_LOADING. After a loader cancel or fail it can still be LOADING.
      localIntent3.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS", this.status.name());
      localIntent3.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", str2);
      this.broadcastManager.sendBroadcast(localIntent3);
      return;
    }
    if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = loadedPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str6 = localPlaylist2.id;
      boolean bool = false;
      // The resource ids default to 0 when the extras are absent. getStringArray would then be
      // asked for resource 0.
      int i = paramIntent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str7 = paramIntent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME");
      // The save happens only if it is requested and the filename is not empty. A null filename
      // still sets bool, but savePlaylist then rejects it.
      if ((!"".equals(str7)) && (paramIntent.getBooleanExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        bool = true;
      Playlist localPlaylist3 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist2.id);
        return;
      }
      else if (localPlaylist2 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            // The type, source, format and options are copied from the loaded playlist.
            this.expander.type = localPlaylist2.type;
            this.expander.source = localPlaylist2.source;
            this.expander.format = localPlaylist2.format;
            this.expander.options = localPlaylist2.options;
            localPlaylist3 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).getPlaylist();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str6);
        return;
      }
      if (localPlaylist3 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified with the expanded playlist, which then becomes loadedPlaylist.
        AudioService.onPlaylistExpanded(localPlaylist3);
        if (localPlaylist3 != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          loadedPlaylist = localPlaylist3;
          localIntent2.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent2);
        }
        // The save runs after the EXPANDED broadcast, so listeners see the expansion first and
        // then either PLAYLIST_SAVED or an error.
        if (bool)
          savePlaylist(localPlaylist3, str7);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str6);
      }
      return;
    }
    if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.SAVE".equals(str1))
    {
      // savePlaylist sets SAVING again itself, except when its input is invalid.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.CANCEL".equals(str1);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // cancellation is handled here because onHandleIntent runs queued on the worker thread
    if ((paramIntent != null) && ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.storeState = Playlist.PlaylistFile.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // The intent is still passed to super, so it is queued for onHandleIntent.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
