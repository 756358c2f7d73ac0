/*
 * Keeps a map of audio cache entries for one current cache file name. It runs downloads, saves and
 * loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services with intents. Four inner receivers take those services' local broadcasts, update the
 * map, and rebroadcast the results under AudioCache actions. The receivers share the service's
 * fields: cacheMap, currentFileName, savingFileName, loadingFileName, pendingFileName, the pending
 * URI set, the active download count and the change and save timestamps. A static registry hands
 * maps between components by file name. onCreate must run first because it sets up
 * broadcastManager, which every broadcast helper uses. The cache is saved when the active download
 * count falls to zero and again in onDestroy.
 */
package com.zenreVex.laguaremafc2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to cache audio files in the background.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {


    /// Various preference shared-preference keys
    private final static String PREF_NAME           = "AudioCacheService";
    /**
     * Prefix for per-file flags: markNotFound writes true under "notfound_" plus the file name,
     * and mergeAndDelete reads the same key so it stops asking the loader for a file already
     * merged or missing.
     */
    private static final String PREF_NOTFOUND       = "notfound_";

    /// Service-level audio cache map
    static private Map<String,AudioCacheMap> cacheMaps = null;
    
    /**
     * Set in onCreate and used by every broadcast helper and receiver, so none of them may run
     * before onCreate. The broadcasts are local, so only receivers in this process get them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the file whose map is in cacheMap; empty until setCurrentFile runs. startDownload
     * and cancelDownload put it in AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it
     * against that extra to decide whether an event is local.
     */
    private String currentFileName = "";




    // Waiting for saver
    private String pendingFileName = "";

    // Last save time
    private long lastSaveTime = 0;
    // Start time of the save in progress
    private long saveStartTime = 0;
    // Last change time
    private long lastChangeTime = 0;

    // Active downloads
    private int activeDownloads = 0;

    /// File name being saved
    private String savingFileName;

    /// File name being loaded
    private String loadingFileName;

    /**
     * Each receiver is created and registered once in onCreate, guarded by a null check so a
     * second onCreate cannot register it twice, and is unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Obtained from the system in onCreate; progress updates post through it with the same id that
     * startForeground uses, so they replace the foreground notification instead of adding a new
     * one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by buildNotification and reused afterwards, so values set by one caller stay in
     * place for the next; for example, startDownload resets only the content text and keeps the
     * last progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Set of pending download items
    private Set<String> pendingDownloads;



    /**
     * Attached to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast with key and path, or into an ERROR broadcast carrying the localized
     * "unable to delete" text formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key,String path,boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(key,path);
            else
                AudioCacheService.this.broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * Built with the delete listener when the service object is built. onCreate adds the status
     * listener, switchCacheFile and the merge-and-delete path replace the map, and onDestroy
     * detaches both listeners and sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change first stamps lastChangeTime, which makes hasChanged() true until a save
     * that started later finishes. It then broadcasts STATUS_CHANGE and forwards the change to
     * externalListener when that is set.
     */
    private CacheServiceHandle.StatusListener statusListener = new CacheServiceHandle.StatusListener() {
        @Override
        public final void onStatusChanged(String key,CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key,state);
            if (AudioCacheService.this.externalListener!=null)
                AudioCacheService.this.externalListener.onStatusChanged(key,state);
        }
    };
    
    /**
     * Receives every status change after the local broadcast, but only while it is non-null.
     */
    private StatusListener externalListener;


    /**
     * A null or empty name is ignored. The ConcurrentHashMap is created on first use, a null map
     * removes the name, and any other map replaces whatever was stored under it. Because the
     * registry is static, entries outlive any one service instance.
     */
    public static void registerCacheMap(String filename,AudioCacheMap map) {
        if ((filename==null) || (filename.length()<=0))
            return;
        
        if (cacheMaps==null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps==null)
            return;
        if (map!=null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name or before any map has been registered; otherwise it
     * returns whatever the registry holds for the name, which can also be null.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename!=null) && (filename.length()>0) && (cacheMaps!=null))
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * The downloaded file of the key in any registered map, when it is on storage; otherwise null.
     */
    public static String findCachedFile(String key) {
        // Scans the registered maps in the ConcurrentHashMap's iteration order and returns the
        // first match. An entry flagged as cached whose file has been removed from storage does
        // not count, so the scan moves on to the next map.
        if ((key!=null) && (cacheMaps!=null))
            for (AudioCacheMap map : cacheMaps.values())
                if (map.isCached(key) && (new File(map.getPath(key))).exists())
                    return map.getPath(key);
        return null;
    }

    /**
     * Saves the currently loaded cache file if it has changed since the last save.
     *
     * Only used internally.
     */
    private void saveIfChanged() {
        // If a save of the current file is already running, startSaving drops this request; the
        // change stays pending, and the next call saves it once savingFileName has been cleared.
        if (hasChanged()) {
            startSaving(this.currentFileName,this.cacheMap);
        }
    }

    /**
     * Writes with apply(), which stores the flag in memory at once and on disk later; a null or
     * empty name writes nothing.
     */
    private static void markNotFound(Context context,String filename) {
        if ((filename!=null) && (filename.length()>0)) {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (sp!=null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor!=null) {
                    editor.putBoolean(PREF_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Drops a request with no name, no map, or the name of a save already in progress.
     * savingFileName stays set until the saver receiver sees SAVED, CANCELLED or ERROR for that
     * name, so the same file is never written by two saves at once.
     */
    private void startSaving(String filename,AudioCacheMap map) {
        if (((filename==null) || (filename.length()<=0)) ||
                (map==null) || (filename.equals(this.savingFileName)))
            return;
        
        Intent saveService = new Intent(this,AudioCacheSaver.class);

        // Make the map available to the saver by its file name
        registerCacheMap(filename,map);
        
        // The saver gets only the file name; it finds the map through the registry entry made just
        // above, so the registration must come before the service starts.
        saveService.putExtra("com.example.app.extra.FILENAME",filename);
        
        this.savingFileName = filename;
        // Recorded before the saver starts so savedCache can count the save from this moment. Any
        // status change during the write gets a later timestamp and keeps hasChanged() true.
        this.saveStartTime = System.currentTimeMillis();
        
        // ContextCompat uses startForegroundService on API 26 and above and plain startService
        // below.
        ContextCompat.startForegroundService(this,saveService);
    }

    /**
     * filename must not be null, and an empty name does nothing. The same name as now also does
     * nothing. If another file is current, its map is registered under the old name and saved, and
     * the new map is taken without merging. If no file is current yet, the switch merges, so
     * entries collected before any file was chosen move into the new file's map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length()>0) {
            if (this.cacheMap!=null) {
                if (filename.equals(this.currentFileName))
                    return;
                if ((this.currentFileName!=null) && (this.currentFileName.length()>0)) {
                    registerCacheMap(this.currentFileName,this.cacheMap);
                    this.saveCache(this.currentFileName);
                    switchCacheFile(filename, false);
                } else
                    switchCacheFile(filename, true);
            } else
                switchCacheFile(filename, false);
        }
    }

    /**
     * With no map registered under the name, a fresh map with both listeners is registered and the
     * loader is started, so the name has an entry while loading runs. With a registered map, that
     * map is adopted; if preserveOld is set and it differs from the current map, the current
     * entries are first merged into it. currentFileName is updated on both paths.
     */
    private void switchCacheFile(String filename,boolean preserveOld) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map==null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCacheMap(filename,this.cacheMap);
            loadFile(filename);
        } else {
            // Callbacks could have been deleted in the meantime
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            if (preserveOld) {
                if ((this.cacheMap!=null) && (map!=this.cacheMap))
                    map.merge(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFileName = filename;
    }

    /**
     * Skips a null or empty name and a name already loading, so repeat requests start the loader
     * only once; loadingFileName is cleared by the loader receiver when that name finishes, is
     * cancelled, fails or is not found.
     */
    final void loadFile(String filename) {
        if ((filename!=null) && (filename.length()>0)  && !filename.equals(this.loadingFileName)) {
            Intent loadService = new Intent(this, AudioCacheLoader.class);

            loadService.putExtra("com.example.app.extra.FILENAME", filename);

            this.loadingFileName = filename;

            startService(loadService);

            // A pending load of this name has now started, so it is cleared to stop the saver
            // receiver from starting it a second time.
            if (filename.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }

    /**
     * Compares millisecond timestamps. Example: a change at 1000 and a save at 900 give true;
     * after a save that began at 1200 completes, lastSaveTime is 1200 and the result is false
     * until the next change. Both start at 0, so a new instance reports no change until a status
     * change or a load.
     */
    private boolean hasChanged() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /// Formats the notification
    private NotificationCompat.Builder buildNotification() {
        // The channel id "audio_cache" must match the channel created in onCreate. The
        // notification is ongoing and alerts only once, so the many progress updates posted with
        // it make no repeated sound.
        if (this.notificationBuilder==null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        // Callers set content text or progress on the shared builder and then build; each build
        // uses the builder's current values.
        return this.notificationBuilder;
    }


    /* Broadcast class for interfacing receivers */


    private void broadcastStatus(String filename,CacheItem.CacheState status) {
        // Sends the enum constant's name() so receivers can turn it back with valueOf. A null
        // status throws NullPointerException here.
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.STATUS", status.name());
        broadcast.putExtra("com.example.app.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both a cancelled save and a cancelled load, so a listener can tell them apart only
     * by the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a normal load and after a merge-and-delete load; FILENAME is the loaded file's
     * name in both cases.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * FROM_URI carries the cache key and TO_PATH the removed file, the same pair of extras as a
     * DOWNLOADED broadcast.
     */
    final void broadcastDeleted(String fromuri,String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromuri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent on the downloader's DOWNLOADED path and on the updater's SAVED path, so listeners may
     * get it from either source.
     */
    final void broadcastDownloaded(String fromuri,String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromuri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Puts the cache key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename,String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.app.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but has an empty FILE and no
     * ERROR_MESSAGE, so listeners must accept a missing message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /// Receiver for FileDownloader broadcast intents
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * An event counts as local when it was stamped with the current cache file name. A
         * non-local event still changes the current map when that map holds the URI. Events about
         * other maps are passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            boolean isLocal = false;

            // Grab the audio cache filename
            String audioFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current is local while "a" stays current;
            // after a switch to "b", its remaining events are no longer local.
            if ((audioFilename!=null) && (audioFilename.equals(AudioCacheService.this.currentFileName))) {
                isLocal = true;
            }

            // DOWNLOADING has no return, but the later action checks cannot match, so control
            // simply ends after this block.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final AudioCacheService cacheService = AudioCacheService.this;
                String fileUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUri!=null) && (fileUri.length()>0)) {
                    if (isLocal || cacheService.cacheMap.contains(fileUri)) {
                        String pathname = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        cacheService.cacheMap.setStatus(fileUri,CacheItem.CacheState.DOWNLOADING);
                        // startDownload already added the URI. The pending store is a set, so
                        // adding it again changes nothing, and downloads started elsewhere are
                        // also tracked from here.
                        cacheService.addPending(fileUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.app.extra.FROM_URI", fileUri);
                        broadcast.putExtra("com.example.app.extra.TO_PATH", pathname);
                        cacheService.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // Marks the entry cached and DOWNLOADED, runs the autoplay request, settles the
            // pending set and the count, then rebroadcasts. Non-local events also go to
            // AudioCacheUpdater so the file of the map that started them records the result.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final AudioCacheService cacheService = AudioCacheService.this;
                String fileUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUri!=null) && (fileUri.length()>0)) {
                    boolean updateCount = false;

                    if (isLocal || cacheService.cacheMap.contains(fileUri)) {
                        String pathname = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        cacheService.cacheMap.setCached(fileUri, true);
                        cacheService.cacheMap.setStatus(fileUri,CacheItem.CacheState.DOWNLOADED);

                        // A PendingIntent that has been cancelled makes send() throw
                        // CanceledException, which is ignored, so a stale autoplay request does
                        // not stop the handling.
                        boolean doAutoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ee) {
                                    // ignore;
                                }
                            }
                        }
                        // Must be checked before the removal below; once the URI is gone,
                        // isPending returns false and a non-local download would never lower the
                        // count.
                        if (isLocal || cacheService.isPending(fileUri))
                            updateCount = true;
                        // An emptied set is replaced by null and addPending creates a new one when
                        // needed, so every reader checks for null first.
                        if (cacheService.pendingDownloads!=null) {
                            cacheService.pendingDownloads.remove(fileUri);
                            if (cacheService.pendingDownloads.isEmpty())
                                cacheService.pendingDownloads = null;
                        }

                        cacheService.broadcastDownloaded(fileUri, pathname);

                        // When the last active download ends, the count is clamped at zero, the
                        // map is saved if it changed, and stopForeground(true) removes the
                        // notification. A non-local URI that the current map does not hold stays
                        // pending here and is counted down later by the updater receiver.
                        if (updateCount) {
                            cacheService.activeDownloads--;
                            if (cacheService.activeDownloads <=0) {
                                cacheService.activeDownloads = 0;
                                cacheService.saveIfChanged();
                                cacheService.stopForeground(true);
                            }
                        }
                    }
                    // Forwarded only when the cache file name, URI and path are all non-empty. All
                    // original extras are copied, autoplay ones included, and then file name, key
                    // and path are set under the updater's extra names.
                    if (!isLocal) {
                        String pathname = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if ((audioFilename!=null) && (!audioFilename.isEmpty()) && (fileUri != null) && (!fileUri.isEmpty()) && ((pathname != null) && (!pathname.isEmpty()))) {
                            Intent changeIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",null,cacheService.getApplicationContext(),AudioCacheUpdater.class);
                            if (intent != null) {
                                changeIntent.putExtras(intent.getExtras());
                            }
                            changeIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            changeIntent.putExtra("com.example.app.extra.KEY", fileUri);
                            changeIntent.putExtra("com.example.app.extra.PATH", pathname);

                            // ContextCompat picks startForegroundService or startService by API
                            // level, as in startSaving.
                            ContextCompat.startForegroundService(cacheService, changeIntent);
                        }
                    }
                }

                return;
            }

            // Updates the shared notification with the file name and byte progress. It does not
            // change the map or send a broadcast.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final AudioCacheService cacheService = AudioCacheService.this;
                final String fileUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUri!=null) && (fileUri.length()>0)) {
                    if (isLocal || cacheService.cacheMap.contains(fileUri)) {
                        long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES",0);
                        long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES",0);

                        // Shows the part of TO_PATH after the last '/', or after the last '\\'
                        // when there is no '/'. Example: "/files/audio/track.mp3" becomes
                        // "track.mp3". A missing path shows an empty text.
                        String fileName = "";
                        String pathname = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (pathname!=null) {
                            fileName = pathname;

                            int pos = fileName.lastIndexOf('/');
                            if (pos<0)
                                pos = fileName.lastIndexOf('\\');
                            if (pos>=0)
                                fileName = fileName.substring(pos+1);
                        }

                        // The casts keep the low 32 bits, so counts above 2147483647 come out
                        // wrapped. A missing TOTAL_BYTES defaults to 0, and setProgress(0, 0,
                        // false) hides the bar.
                        Notification notification = buildNotification()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes,(int)progressBytes,false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification.
                        cacheService.notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }

                return;
            }

            // Only a local URI or one in the current map gets the CANCELLED status. The pending
            // set and count are settled either way, so a cancelled download still lets the
            // notification go away.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final AudioCacheService cacheService = AudioCacheService.this;
                final String fileUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUri!=null) && (fileUri.length()>0)) {
                    boolean doRemove = false;
                    if (isLocal || cacheService.cacheMap.contains(fileUri)) {
                        cacheService.cacheMap.setStatus(fileUri,CacheItem.CacheState.CANCELLED);
                    }

                    // CANCELLED and ERROR lower the count only for local events or pending URIs,
                    // also when the download's map is no longer the current one.
                    if (isLocal || cacheService.isPending(fileUri))
                        doRemove = true;
                    // The URI is removed whether or not it was counted, so a later updater event
                    // for it finds nothing pending and does not count it a second time.
                    if (cacheService.pendingDownloads!=null) {
                        cacheService.pendingDownloads.remove(fileUri);
                        if (cacheService.pendingDownloads.isEmpty())
                            cacheService.pendingDownloads = null;
                    }
                    if (doRemove) {
                        cacheService.activeDownloads--;
                        if (cacheService.activeDownloads <= 0) {
                            cacheService.activeDownloads = 0;
                            cacheService.saveIfChanged();
                            cacheService.stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Sets ERROR status only for a local URI or one in the current map, and sends an
            // AudioCache ERROR broadcast only then; pending and count are settled for other URIs
            // as well.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final AudioCacheService cacheService = AudioCacheService.this;
                final String fileUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUri!=null) && (fileUri.length()>0)) {
                    boolean doRemove = false;

                    if (isLocal || cacheService.cacheMap.contains(fileUri)) {
                        cacheService.cacheMap.setStatus(fileUri,CacheItem.CacheState.ERROR);

                        // A non-empty message is passed on in the FILE extra of the rebroadcast,
                        // with no ERROR_MESSAGE extra; with no message, the generic broadcastError
                        // is sent.
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if ((errorMessage!=null) && (errorMessage.length()>0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.app.extra.FILE", errorMessage);
                            cacheService.broadcastManager.sendBroadcast(broadcast);
                        } else
                            cacheService.broadcastError();
                    }

                    if (isLocal || cacheService.isPending(fileUri))
                        doRemove = true;
                    if (cacheService.pendingDownloads!=null) {
                        cacheService.pendingDownloads.remove(fileUri);
                        if (cacheService.pendingDownloads.isEmpty())
                            cacheService.pendingDownloads = null;
                    }
                    // Same count rule as the other outcomes: decrement, clamp at zero, and on
                    // reaching zero save if changed and drop the foreground state.
                    if (doRemove) {
                        cacheService.activeDownloads--;
                        if (cacheService.activeDownloads <= 0) {
                            cacheService.activeDownloads = 0;
                            cacheService.saveIfChanged();
                            cacheService.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /// Receiver for AudioCacheSaver broadcast intents
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles only broadcasts whose FILENAME equals savingFileName, so results for other names
         * are ignored. Each outcome clears savingFileName and starts any load that was waiting on
         * it.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // A non-matching or missing name is ignored and savingFileName stays set, so
            // startSaving keeps refusing saves of that file until a matching result comes.
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName!=null) && fileName.equals(AudioCacheService.this.savingFileName)) {
                    savedCache(fileName);
                }
                return;
            }

            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName!=null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    cancelledSaving(fileName);
                }
                return;
            }

            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName!=null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    brokenSaving(fileName);
                }
            }
        }

        /**
         * Sets lastSaveTime, tells listeners, frees savingFileName and starts any pending load.
         * The order means a save requested from a SAVED listener is no longer blocked by the name
         * check.
         */
        private void savedCache(String filename) {
            // The save counts from its start, so a status change made while it was writing stays
            // newer and hasChanged() is true again.
            AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.AudioCache.broadcast.SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.app.extra.FILENAME", filename);
            // The SAVED broadcast is sent before savingFileName is cleared, so a listener that
            // starts a save of the same file at once is still refused by startSaving.
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);

            AudioCacheService.this.savingFileName = "";

            // Initiate loading of pending cache file if any
            if ((AudioCacheService.this.pendingFileName != null) &&
                    (AudioCacheService.this.pendingFileName.length() > 0)) {
                // loadFile already clears pendingFileName when it starts the load; the clear below
                // also covers the case where loadFile skipped the name because it was already
                // loading.
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                AudioCacheService.this.pendingFileName = "";
            }
        }

        /**
         * lastSaveTime is left unchanged, so hasChanged() stays true and the next trigger tries
         * the save again.
         */
        private void cancelledSaving(String filename) {
            AudioCacheService.this.broadcastCancelled(filename);

            AudioCacheService.this.savingFileName = "";

            // Initiate loading of pending cache file if any
            if ((AudioCacheService.this.pendingFileName!=null) && (AudioCacheService.this.pendingFileName.length()>0)) {
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                AudioCacheService.this.pendingFileName = "";
            }
        }

        /**
         * As with a cancel, the change stays marked unsaved. The generic error carries no file
         * name, so listeners cannot tell which save failed.
         */
        private void brokenSaving(String filename) {
            AudioCacheService.this.broadcastError();

            AudioCacheService.this.savingFileName = "";

            // Initiate loading of pending cache file if any
            if (AudioCacheService.this.pendingFileName!=null && AudioCacheService.this.pendingFileName.length()>0) {
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                AudioCacheService.this.pendingFileName = "";
            }
        }
    }

    /// Receiver for AudioCacheLoader broadcast intents
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * MERGE_AND_DELETE loads are handled apart from normal loads and do not touch
         * loadingFileName. A normal result is acted on only for the current file (LOADED) or the
         * file being loaded (the others).
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                // A LOADED broadcast without a file name is dropped before any check.
                if ((fileName==null) || (fileName.length()<=0))
                    return;

                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE",false)) {
                    // Loaded only for merging: the loaded map takes in the current one and is kept
                    // under the current file name, then the loaded file is deleted
                    boolean delete = false;
                    // Works only when the loaded name is not the current one and a map has been
                    // registered under it. If not, nothing changes and no LOADED broadcast is
                    // sent.
                    if ((fileName.length()>0) && !fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheMap map = getCacheMap(fileName);
                        if (map!=null) {
                            if (map!=null) {
                                // Listeners are attached before merging and adopting, so changes
                                // made by the merge reach this service's status and delete
                                // handling.
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = AudioCacheService.this.statusListener;
                                if ((map!=AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap!=null)) {
                                    map.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = map;
                                // The merged map now sits under the current file name. The entry
                                // under the loaded name is removed further down, so the registry
                                // keeps only the current name for this map.
                                registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // directory, so only a file stored there is deleted.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        // The result is not used
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Marked so mergeAndDelete will not ask the loader for this name
                            // again, even if the asynchronous deletion fails.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName.length() > 0) {
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                            }
                            delete = true;
                        }
                    }
                    // The change time is bumped so hasChanged() is true and the next save writes
                    // the merged map.
                    if (delete) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                    return;
                }

                // A LOADED for any other name is not applied to cacheMap here.
                if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    loadedCache(fileName);
                }

                return;
            }

            // For a merge load, a missing file is marked so later merge requests skip it. For a
            // normal load, the error is sent only when the name matches the load in progress.
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE",false)) {
                    // Loaded only for merging: remember not to load this file again
                    markNotFound(AudioCacheService.this,fileName);
                    return;
                }

                if ((fileName!=null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    fileNotFound(fileName);
                }

                return;
            }

            // Only the load in progress is handled; cancel results for other names are ignored.
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((fileName!=null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    cancelledLoading(fileName);
                }

                return;
            }

            // A failed merge load is not marked, unlike a missing file, so mergeAndDelete may try
            // that file again later.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE",false))
                    return;

                if ((fileName!=null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    brokenLoading(fileName);
                }
            }
        }

        /**
         * The name now has a registered map, so switchCacheFile adopts it and, when it differs
         * from the current map, merges the current entries into it. The change time is then bumped
         * so the merged result counts as unsaved.
         */
        private void loadedCache(String filename) {
            AudioCacheService.this.switchCacheFile(filename, true);

            if (filename.equals(AudioCacheService.this.pendingFileName))
                AudioCacheService.this.pendingFileName = "";

            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(filename);

            AudioCacheService.this.loadingFileName = "";
        }

        /**
         * Clears the load so the same name can be requested again; cacheMap keeps whatever map it
         * held.
         */
        private void cancelledLoading(String filename) {
            AudioCacheService.this.broadcastCancelled(filename);

            AudioCacheService.this.loadingFileName = "";
        }

        /**
         * Broadcasts the generic error, which has no file name, and frees loadingFileName so a
         * retry can start.
         */
        private void brokenLoading(String filename) {
            AudioCacheService.this.broadcastError();

            AudioCacheService.this.loadingFileName = "";
        }

        /**
         * Same as a failed load. The FILE_NOT_FOUND flag is written only on the merge path, not
         * here.
         */
        private void fileNotFound(String filename) {
            AudioCacheService.this.broadcastError();

            AudioCacheService.this.loadingFileName = "";
        }
    }

    /// Receiver for AudioCacheUpdater broadcast intents
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater's results for downloads forwarded from FileDownloaderReceiver.
         * Only URIs still pending change the count, which keeps each download from being counted
         * down twice.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.app.extra.KEY");

                if ((fileUri!=null) && (fileUri.length()>0)) {
                    String pathname = intent.getStringExtra("com.example.app.extra.PATH");

                    // The forwarded intent carries a copy of the downloader's extras, so the
                    // autoplay flag and PendingIntent come back here and are sent again.
                    boolean doAutoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ee) {
                                // ignore;
                            }
                        }
                    }
                    // A URI still pending means the DOWNLOADED handler did not settle it, because
                    // the current map did not hold it. Here it is removed from the pending set and
                    // the count is lowered.
                    if (AudioCacheService.this.isPending(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fileUri, pathname);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Not pending: the URI was already settled, for example by the DOWNLOADED
                        // handler, so listeners get the broadcast but the count stays unchanged.
                        AudioCacheService.this.broadcastDownloaded(fileUri, pathname);
                    }
                }

                return;
            }

            // Cancel and error results change only pending URIs and send no broadcast of their
            // own.
            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.app.extra.KEY");
                if ((fileUri!=null) && (fileUri.length()>0) && AudioCacheService.this.isPending(fileUri)) {
                    if (AudioCacheService.this.pendingDownloads!=null) {
                        AudioCacheService.this.pendingDownloads.remove(fileUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

                return;
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.app.extra.KEY");
                if ((fileUri!=null) && (fileUri.length()>0) && AudioCacheService.this.isPending(fileUri)) {
                    if (AudioCacheService.this.pendingDownloads!=null) {
                        AudioCacheService.this.pendingDownloads.remove(fileUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Always saves the current cacheMap. A name other than currentFileName writes the current map
     * under that name and registers it there.
     */
    private void saveCache(String filename) {
        this.startSaving(filename,this.cacheMap);
    }


    /**
     * broadcastManager is set first because the receivers and listeners set up below all send
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // We need to create a notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a new one, so the status listener is
        // never attached to the shared EMPTY instance.
        if ((this.cacheMap==null) || (this.cacheMap==AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts with no save in progress, so startSaving's duplicate check cannot block
                // the first save.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Starts with no load in progress, so loadFile's duplicate check cannot block the
                // first load.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients
        // reach the CacheServiceHandle methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a start intent with an action. A null intent or action throws
        // NullPointerException at the first equals, and START_NOT_STICKY means a killed service is
        // not restarted with a null intent.
        final String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Nothing to do at this moment, really
            return Service.START_NOT_STICKY;
        }

        // A missing or empty FILENAME falls back to the current file. If ONLY_IF_CHANGED is
        // missing or false, the save always runs; if both names are empty, startSaving drops the
        // request.
        if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // Save the local storage if necessary
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (((filename == null) || (filename.length()==0)) && (this.currentFileName!=null) && (this.currentFileName.length()>0))
                filename = this.currentFileName;
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                this.saveCache(filename);
            }
            return Service.START_NOT_STICKY;
        }

        // Uses the same name fallback as saving. A name already loading is skipped by loadFile.
        if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            // Load the local storage
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (((filename == null) || (filename.length()==0)) && (this.currentFileName!=null) && (this.currentFileName.length()>0))
                filename = this.currentFileName;
            this.loadFile(filename);

            return Service.START_NOT_STICKY;
        }

        // DOWNLOAD and DELETE use the package-prefixed action and extra names, unlike the other
        // actions, so senders must use exactly these strings.
        if (action.equals("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI");
            boolean isOverwrite = intent.getBooleanExtra("com.zenreVex.laguaremafc2018.extra.OVERWRITE",false);
            boolean isAutoplay = intent.getBooleanExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY_INTENT");

            this.startDownload(fileUri,isOverwrite,isAutoplay,autoplayIntent);

            return Service.START_NOT_STICKY;
        }

        // Runs deleteCachedFile with the given URI; a URI with no cached entry changes nothing.
        if (action.equals("com.zenreVex.laguaremafc2018.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI");
            this.deleteCachedFile(fileUri);

            return Service.START_NOT_STICKY;
        }

        // Known action that only returns START_NOT_STICKY; unknown actions end the same way below.
        if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the results of the save started below no longer
        // reach this instance.
        if (this.downloaderReceiver!=null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver!=null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver!=null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver!=null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Attempt to save cache file
        this.saveIfChanged();

        // Registered maps stay in the static registry after the service is gone, so their
        // listeners are detached; otherwise a map could still call back into a destroyed service.
        if (this.cacheMap!=null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The set is created lazily because the receivers replace an emptied set with null.
     */
    private void addPending(String fileUri) {
        if (this.pendingDownloads==null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fileUri);
    }

    /**
     * A null set or null URI counts as not pending.
     */
    final boolean isPending(String fileUri) {
        if ((this.pendingDownloads != null) && (fileUri != null))
            return this.pendingDownloads.contains(fileUri);
        else
            return false;
    }

    // Implementation of CacheServiceHandle
    public final boolean hasCacheEntry(String key) {
        // These handle methods read the current map. After onDestroy has set it to null, they
        // return false, CacheItem.empty() or an empty path instead of throwing.
        if (this.cacheMap!=null)
            return this.cacheMap.contains(key);
        else
            return false;
    }
    public final boolean isCached(String key) {
        if (this.cacheMap!=null)
            return this.cacheMap.isCached(key);
        else
            return false;
    }
    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap!=null)
            return this.cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }
    public final String getCachedPath(String key) {
        if (this.cacheMap!=null)
            return this.cacheMap.getPath(key);
        else
            return "";
    }
    /**
     * A plain download: keeps an existing cached file, no autoplay, and no PendingIntent.
     */
    public final boolean download(String key) {return this.startDownload(key,false,false,null);}

    /**
     * Returns true when the URI is already pending, already cached with its file present (after an
     * ALREADY_IN_CACHE broadcast), or newly queued. Returns false with no map, an empty URI or no
     * storage. The overwrite flag only skips the cache check; the downloader always gets OVERWRITE
     * false.
     */
    public final boolean startDownload(String fileUri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
        if (isPending(fileUri))
            return true;

        // Built before any check so it is ready for startForeground; on the early returns it is
        // never posted.
        Notification notification = buildNotification()
                .setContentText("")
                .build();

        if ((this.cacheMap!=null) && (fileUri != null) && (fileUri.length()>0)) {
            if (!overwrite && this.cacheMap.isCached(fileUri)) {
                // If it is downloaded and file exists
                String pathname = this.cacheMap.getPath(fileUri);
                // A cached flag whose file has been removed from storage falls through, and the
                // file is downloaded again.
                if ((new File(pathname)).exists()) {

                    // READY marks an entry whose file is already present; the broadcast gives the
                    // existing path in TO_PATH.
                    this.cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.app.extra.FROM_URI", fileUri);
                    broadcast.putExtra("com.example.app.extra.TO_PATH", pathname);
                    this.broadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }

            // With no storage nothing is queued and the method returns false.
            if (CacheSettings.isStorageAvailable()) {
                this.cacheMap.setStatus(fileUri,CacheItem.CacheState.QUEUED);

                (new File(this.cacheMap.getDirectory())).mkdirs();

                // Stores the new path in the entry before the intent is built, so TO_PATH and the
                // map name the same file.
                String pathname = this.cacheMap.createPath(fileUri);
                this.cacheMap.setPath(fileUri,pathname);

                Intent downloaderIntent = new Intent(this,FileDownloader.class);
                downloaderIntent.putExtra("com.example.app.extra.FROM_URI",fileUri);
                downloaderIntent.putExtra("com.example.app.extra.TO_PATH",this.cacheMap.getPath(fileUri));
                downloaderIntent.putExtra("com.example.app.extra.ACCEPT_HEADER","audio/*");
                downloaderIntent.putExtra("com.example.app.extra.AUTOPLAY",autoplay);
                // Stamped so downloader events can be matched to this cache file; events that come
                // back after a file switch count as non-local.
                downloaderIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME",this.currentFileName);
                downloaderIntent.putExtra("com.example.app.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent!=null)
                    downloaderIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT",autoplayIntent);
                downloaderIntent.putExtra("com.example.app.extra.OVERWRITE",false);
                ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMIMETypes);

                // The active count goes up only once a download starts, so the early returns above
                // leave no notification. Each decrement in the receivers clamps the count at zero.
                this.activeDownloads++;
                // The service goes into the foreground before the downloader starts, so the
                // notification already exists when the first PROGRESS event updates it.
                startForeground(R.id.audio_download_notification,notification);
                startService(downloaderIntent);

                // Marks the URI as in flight, so a repeat startDownload returns true at once and
                // the receivers count this download down just once.
                addPending(fileUri);

                return true;
            }
        }

        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; other states, a missing map or an empty
     * URI do nothing. The count and pending set change later, when the downloader's CANCELLED
     * broadcast comes in.
     */
    public final void cancelDownload(String fileUri) {
        if ((this.cacheMap==null) || (fileUri==null) || (fileUri.length()<=0))
            return;

        CacheItem.CacheState state = this.cacheMap.getStatus(fileUri);
        if ((state==CacheItem.CacheState.QUEUED) || (state==CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL",
                    null,this.getApplicationContext(),FileDownloader.class);
            intent.putExtra("com.example.app.extra.FROM_URI",fileUri);
            intent.putExtra("com.example.app.extra.TIMESTAMP",System.currentTimeMillis());
            intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME",this.currentFileName);

            startService(intent);
        }
    }
    /**
     * Returns true whenever the entry is flagged as cached and storage is available, even if the
     * file's deletion later fails. The result then reaches listeners only through the DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fileUri) {
        if ((this.cacheMap!=null) && (fileUri!=null) && (fileUri.length()>0)) {
            if (CacheSettings.isStorageAvailable()) {
                if (this.cacheMap.isCached(fileUri)) {
                    final String pathname = this.cacheMap.getPath(fileUri);
                    if ((pathname!=null) && (pathname.length()>0)) {
                        File file = new File(pathname);

                        if (file.exists()) {
                            // On success the cached flag is cleared and the status set to READY
                            // before DELETED is sent. On failure the entry is left as it was and
                            // the error carries the path.
                            AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        AudioCacheService cacheService = AudioCacheService.this;
                                        cacheService.cacheMap.setCached(fileUri, false);
                                        cacheService.cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                                        cacheService.broadcastDeleted(fileUri, pathname);
                                    } else
                                        AudioCacheService.this.broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, pathname));
                                }
                            });
                            deleter.execute(pathname);
                            return true;
                        }
                        // The file is already gone, so the flag is cleared at once and no DELETED
                        // broadcast is sent.
                        AudioCacheService cacheService = AudioCacheService.this;
                        cacheService.cacheMap.setCached(fileUri,false);
                        cacheService.cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                    }

                    // A cached entry with an empty path also returns true and keeps its flag
                    // unchanged.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * filename must not be null. Names flagged as not found and the current file are skipped. The
     * loader result comes back to AudioCacheLoaderReceiver with MERGE_AND_DELETE set, and that
     * code merges the maps and deletes the file.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length()>0) {
            boolean canLoad = true;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (sp!=null)
                    canLoad = !sp.getBoolean(PREF_NOTFOUND + filename, false);
            }
            if (canLoad) {
                if (!filename.equals(this.currentFileName)) {
                    Intent loadService = new Intent(this, AudioCacheLoader.class);

                    loadService.putExtra("com.example.app.extra.FILENAME",filename);
                    loadService.putExtra("com.example.app.extra.MERGE_AND_DELETE",true);

                    startService(loadService);
                }
            }
        }
    }

    /**
     * Does nothing once onDestroy has cleared cacheMap; otherwise the change goes to the current
     * map.
     */
    public final void setStatus(String key,CacheItem.CacheState status) {
        if (this.cacheMap!=null)
            this.cacheMap.setStatus(key,status);
    }
    /**
     * Sets the map's cached flag directly; the file on storage is not checked.
     */
    public final void setAvailable(String key,boolean isAvailable) {
        if (this.cacheMap!=null)
            this.cacheMap.setCached(key,isAvailable);
    }
    /**
     * Passes the value to the current map's entry; the notification progress is set only from
     * downloader PROGRESS events.
     */
    public final void updateProgress(String key,int progress) {
        if (this.cacheMap!=null)
            this.cacheMap.setProgress(key,progress);
    }

}
