/*
 * Shows a list of audio tracks, drives playback through a bound audio service and keeps per-track
 * cache state in step with a bound cache service. The playlist is either built at once from
 * resource arrays or, when some tracks are expandable, loaded from a saved file or expanded by a
 * playlist manager service, whose results come back as local broadcasts. onStart binds both
 * services and registers three broadcast receivers, and onStop undoes all of it. When the player
 * connects, the activity's playlist and the service's playlist are reconciled so both refer to the
 * same list. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * playlists and to the toolbar icons.
 */
package com.zenreVex.laguaremafc2018;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player controls and as the playlist adapter's item-click
 * and context-menu listener, so a row tap arrives in onContentElementSelected and a long press in
 * onContentContextMenu.
 */
public class Audio169866 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Playlist description
    private static final String BASE_PATH = "Audio169866";
    /**
     * Set as the path on both playlist builders (the static one in onCreate and the one in
     * expandPlaylist), so both build playlists under the same path.
     */
    private static final String PLAYLIST_PATH = "Audio169866/playlist_642968_417767_169866";
    /**
     * The single file name that every load, expand and save request sends to the playlist manager,
     * so a saved playlist is read back from the same file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio169866_playlist.json";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, so 24 hours. It is sent as the maximum age of the
     * saved playlist file by onCreate and onRestart, and onCreate sends 0 instead while the
     * track-info dialog is showing or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Analytics
    private static final String ANALYTICS_ACTIVITY = "Audio";

    private static boolean enabled = true;

    // Parent class checker
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Runtime permission checked and requested before a track is copied out as a ringtone,
     * notification or alarm sound.
     */
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Shown in both time views whenever nothing from this playlist is playing or the service
     * reports a position or duration of -1.
     */
    private static final String DEFAULT_TIME_TEXT = "0:00";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate. Renaming a key only
     * loses that piece of state across the next recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Despite its name, this key holds lastBadHtml, the URI that isNewHtml compares against.
     */
    private static final String RETAINED_TRACK_INFO_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Saved so a refresh animation that was running before recreation is restarted once the
     * options menu exists again.
     */
    private static final String REFRESH_ANIMATING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Actions sent to the playlist manager service. Its answers arrive through the
     * PlaylistManagerReceiver broadcasts registered in onStart.
     */
    private static final String PLAYLIST_MANAGER_LOAD_INTENT = "com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND_INTENT = "com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE_INTENT = "com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.action.SAVE";

    /**
     * Named preference file for the shuffle and repeat modes. The list scroll position is kept
     * separately, in the activity-private file from getPreferences.
     */
    private static final String APP_PREFERENCES = "com.zenreVex.laguaremafc2018.AudioActivity";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    /**
     * Read in refreshList and written in savePosition, both through getPreferences rather than the
     * named file above.
     */
    private static final String CURRENT_LIST_INDEX_PREFERENCE = "listIndex";

    /**
     * Made the cache service's current file as soon as it connects, before the older file is
     * merged into it.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    private static final String SHARE_INTENT_TYPE = "text/plain";
    private static final String SHARE_EXTRA_TEXT = Intent.EXTRA_TEXT;

    /**
     * Dialog ids used with showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills it in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Codes 1 to 3 serve both as permission request codes and as the pending action kept in
     * pendingRequestCode. 50 identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Context-menu group ids. Each item added in onContentContextMenu carries one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int STREAM_PLAY_MENU = 11;
    private static final int STREAM_BUFFER_MENU = 12;
    private static final int STREAM_SAVE_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int REPLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int MARK_AS_LISTENED_MENU = 18;
    private static final int DELETE_CACHE_MENU = 19;

    private int toolbarColor;

    /**
     * Last text written to the track title view. It is saved across recreation and compared with
     * the no_track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;

    /**
     * Set from the binder when the player connects and cleared in onDestroy. Nearly every use
     * checks it for null first, because the connection is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its loop checks
     * isCancelled, so cancelling ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is zeroed for new track info, saved across
     * recreation and re-applied after the description is laid out.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * treats the fetch as unfinished and prepares the progress dialog again.
     */
    AudioItem pendingItem;

    // Used for stream track info
    TrackInfoTask metadataTask;

    /**
     * URI compared by isNewHtml. When a live item's URI equals it, the Shoutcast fetch is skipped
     * and empty track info is shown. Being volatile, a write to it is seen by reads on other
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays contain expandable tracks. It decides whether the playlist
     * comes through the manager service and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu has been created, and also when needRefresh is false and the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is wanted before the menu item exists. onCreateOptionsMenu then
     * starts it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the menu keeps its refresh item. It is set from playlistExpandable in onCreate and
     * survives recreation through the Bundle.
     */
    private boolean needRefresh;

    /**
     * True from the moment showTrackInfo opens the dialog until OK or cancel is pressed. It is
     * saved so the dialog contents are restored after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After connection or a manager broadcast it may be the very instance
     * the audio service holds.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheSession;

    /**
     * The seek bar and the text views are looked up lazily. onStop nulls seekBar and
     * trackTitleView so the next refresh finds them in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Populated in onCreate
    private ImageButton playButton;
    /**
     * Fetched on first need in onCreate or updatePlayPauseButtons and kept afterwards.
     */
    private ImageButton pauseButton;

    /**
     * -1 means the app label id has not been looked up yet. onCreate fills it, and the share
     * fallback text uses it.
     */
    int deviceLabelId = -1;

    /**
     * Ringtone, notification or alarm action waiting on a permission, with its track index. Both
     * stay -1 when nothing is pending, and they survive the dialogs, the settings screen and the
     * permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the controls. applyTheme overwrites both, and the icon updaters use primary for an
     * active mode and secondary for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true when the player connects. serviceStarting is true from a
     * bindService call until onStop, so onStart and playTrack do not bind twice while a connection
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Flags that gate which context-menu items are added and whether the selected ones act, plus
     * whether the share action shows as an icon.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Visibility to apply on the next blinker tick. It alternates on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * track-info updates, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is played once both the
     * playlist and the service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection. On connect it reconciles the two playlists and then runs any pending
     * auto-play. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder must be a ServiceBinder wrapping an AudioService. get() may yield null,
            // which is why every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs once audioService is set, so the seek bar, times and buttons show the service's
            // real state.
            refreshPlaybackState();

            // A track paused before the activity came back starts the time display blinking right
            // away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty list for the same playlist, the
                // activity adopts the service's instance, so both share one current index and
                // player state. Otherwise the service is given the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Points the adapter at the adopted instance, so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track index takes priority over the generic auto-play of track 0,
                // and both requests are cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    // Use track index argument
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Auto-play first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons follow the stored preferences, not whatever modes the service's playlist
            // carries.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it sets the current cache file, folds in the older file and
     * starts a CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(AUDIO_CACHE_FILE_NAME);

            cacheService.mergeAndDelete(BASE_PATH + "_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio169866.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so repeated ticks make
     * it blink while paused. stopBlinking restores VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time text, then reposts itself one
     * second later only while the service is playing, so the updates stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // SeekBar clamps the -1 to its minimum, so an unknown position shows as
                        // empty progress with "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText(DEFAULT_TIME_TEXT);
                    }

                    if (audioService.isPlaying()) {
                        // Update every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With album, artist and year present, this gives "Title
     * (Album, Artist, Year)". With only a year, it gives "Title (Year)". Stream items also get
     * their URI appended. An item with no title falls back to its URI alone. A null item, or one
     * with no title and no URI, yields an empty string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined in the order album, artist, year. For example, title "Song"
                // with artist "Band" and year "1999" but no album gives "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = itemTitle + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    itemTitle = details + ")";
                }

                // For a stream, "Song (Band, 1999)" becomes "Song (Band, 1999) " followed by the
                // stream URI.
                if (item.isStream()) {
                    // Also add URI for stream tracks
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // Whatever text was built is wrapped in the listening_to format string. Callers test for
        // an empty result to choose their own fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Stores the action and index first, so the permission callback and the rationale dialog can
     * still find them. With the permission already granted it runs setAsSound at once and clears
     * both. Otherwise it shows a rationale dialog or asks directly, and the answer reaches
     * onRequestPermissionsResult under the same request code.
     */
    private void runWithStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request codes map to RingtoneManager types. Any other code does nothing but still
            // clears the pending state.
            switch (requestCode) {
            case RINGTONE_REQUEST:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Writing external storage permission is not yet granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE)) {

                // The system advises a rationale, so the request is made only if the user presses
                // OK. Cancel, back or any other button clears the pending action.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pending code as it is when OK is pressed, which is the code
                            // stored when the dialog was built.
                            ActivityCompat.requestPermissions(Audio169866.this,
                                    new String[] { WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showActionDialog(message, listener, cancelListener);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[] { WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only within
     * staleTime milliseconds of age. The outcome comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from the resources instead.
     */
    private void loadPlaylistFile(long staleTime) {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_LOAD_INTENT, null,
                this, Audio169866_PlaylistManager.class);
        loadIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleTime);

        startService(loadIntent);
    }

    /**
     * Sets the track info fields and then shows track info dialog.
     * 
     * @param trackInfo
     *            The track info to display
     */
    void showTrackInfo(final AudioItem item,
            final TrackInfo trackInfo) {
        // Clearing both first means a recreation from now on neither restores the progress dialog
        // nor refetches.
        metadataTask = null;
        pendingItem = null;

        // The UI work is posted to the handler's thread, so this may be called from a metadata
        // task's callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Has dialog possibly been dismissed?
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcastInfo;
                    String trackTitle;

                    // TrackInfo.empty() is compared by identity. It is the value passed when a
                    // live item's cached result should be shown, and it takes the same path as
                    // null: item title only, no stream block.
                    if (trackInfo != null
                            && trackInfo != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line. For
                        // example, "Radio" with song "Tune" becomes "Radio", two line separators,
                        // then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep
                                    + lineSep + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Builds five lines: online or offline status, current listeners out of
                        // capacity, peak listeners, max listeners and bitrate. Each line comes
                        // from a format string resource.
                        shoutcastInfo = new StringBuilder()
                                .append(getString(trackInfo.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.listenerCapacity))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate))
                                .toString();
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Audio169866.this.trackTitle = trackTitle;
                    Audio169866.this.trackShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for any track shown through this method.
                    Audio169866.this.trackArtist = "";
                    Audio169866.this.trackAlbum = "";
                    Audio169866.this.trackYear = "";
                    Audio169866.this.trackDescription = item.description;

                    // New info starts the dialog at the top, instead of at a scroll position left
                    // over from an earlier track.
                    updateTrackFields();

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's. The service's list is
     * shuffled only when its order does not already match the activity playlist's order. Then the
     * mode is stored, the icon updated and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
            String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !servicePlaylist.matchesOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon follows the requested mode even when neither playlist exists yet.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. getShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant breaks reading older stored values.
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary color. SHUFFLE keeps the current
     * drawable and switches it to the primary color. Any other mode falls back to the
     * secondary-colored default.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;

                break;
            case SHUFFLE:
                color = primaryColor;

                break;
            default:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the secondary color. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending with the primary color filter applied
     * last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color;
            switch (mode) {
            case OFF:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;

                break;
            case ONE_TRACK:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;

                break;
            case ALL_TRACKS:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(ThemeUtils.getAttributeColor(this,
                        R.attr.colorPrimary));

                color = primaryColor;

                break;
            default:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, then to the activity playlist, the icon and the stored
     * preference. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name for getRepeatMode's valueOf, like the shuffle mode.
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showActionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * A playing service counts only when it plays this playlist. If it is playing another list,
     * the play button stays visible and pause stays hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Is the cached file still on external storage?
    private boolean isCachedFileAvailable(String fileName) {
        // A cached file counts only while the cache service is bound, a name is given and the file
        // exists at the path the service reports. CacheSyncTask relies on this to downgrade stale
        // entries.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /** New track info starts the dialog at the top. */
    void updateTrackFields() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URI other than lastBadHtml. For example, with lastBadHtml null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the pending action, then explains the need. OK opens the system write-settings screen
     * for this app's package under request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.zenreVex.laguaremafc2018"));
                    startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showActionDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Reconciliation happens only when the service already has a playlist. Otherwise
                // newPlaylist is handed over as it is below.
                Playlist.beginMerge();
                // Index matching is skipped when the service's list has the same content as the
                // activity playlist, which at both call sites is already newPlaylist.
                if (!audioServicePlaylist.contentEquals(playlist)) {
                    // A list for a different playlist leaves the service untouched, so one
                    // activity cannot replace what another is playing.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is actually on. Otherwise the item is looked up in the new list,
                    // first as an object and then by URI. For example, a track playing at index 3
                    // whose URI moved to index 5 gives 5.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an out-of-range result leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state, so rows in the new list show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created on first use with an empty text and
     * then only has its text changed.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colorHint of -1 means no color was supplied, so the primary color is taken from the
     * foreground of the toolbar theme's background. If there is no toolbar theme it keeps its
     * previous value. The secondary color is derived from that background and the primary, and all
     * controls are then tinted.
     */
    private void applyTheme(int colorHint) {
        if (colorHint == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorHint = ThemeUtils.getForegroundColor(
                        ThemeUtils.getBackgroundColor(this, toolbarTheme));
                primaryColor = colorHint;
            }
        } else {
            primaryColor = colorHint;
        }

        // Starts as the primary color, so without a toolbar theme the mode icons use the same
        // color as the other controls.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getBackgroundColor(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for a ringtone, the device has a phone. Each failure shows its own
     * toast. On success the item, its folder and the sound type go to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices whose telephony manager reports no phone
                    // type. Notification and alarm sounds are allowed there.
                    if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up lazily, so calls made before the controls exist do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then plays only if the adapter has an item at that index
     * and the service is known. The service receives the whole playlist, then a play intent with
     * the index. A null item or service leaves just the index moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.zenreVex.laguaremafc2018.extra.TRACK_INDEX",
                    index);
            startService(serviceIntent);

            // Dropping the cached view makes the next refreshPlaybackState treat the title as
            // unset and fill in the service's now-playing text.
            trackTitleView = null;

            // startService alone does not connect the activity, so a missing connection is bound
            // here and serviceStarting set. onServiceConnected then refreshes the controls. With a
            // connection in place they are refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;

                bindService(serviceIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_ACTIVITY.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws, and only
     * those three are passed from setAsSound.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text even when the view does not exist yet, so it can be saved and compared
     * later.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist with the current modes, makes it the manager's current playlist,
     * and asks the manager to fill it from the four resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(PLAYLIST_MANAGER_EXPAND_INTENT, null,
                getApplicationContext(), Audio169866_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.type = Playlist.PlaylistType.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        String clientId = getClass().getName();
        builder.clientName = clientId;

        // Set before the service is started, so the manager already holds this playlist when it
        // handles the intent.
        Audio169866_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent
                .putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio169866_track_files);
        expandIntent
                .putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio169866_track_titles);
        expandIntent
                .putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio169866_track_descriptions);
        expandIntent
                .putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio169866_track_types);
        expandIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        expandIntent.putExtra(
                "com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist. It scrolls to
     * the saved position, then runs any auto-play request. Auto-play happens only when the service
     * is stopped, or paused on another playlist, so it never interrupts this playlist or one that
     * is playing.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio169866));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity-private preferences, where savePosition
        // writes it. It defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(CURRENT_LIST_INDEX_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Use track index argument
                boolean playingCurrent = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // An active or paused session of this same playlist is left alone. The explicit
                // index is still discarded, so it is never applied later.
                if (audioService.isStopped() || (audioService
                            .isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (pendingAutoPlay) {
                    // Auto-play first track
                    boolean playingCurrent = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService
                                .isPaused() && !playingCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so pendingAutoPlay is left as it is.
                    return;
                }
            }

            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, defaulting to OFF. The playlist, service and OFF fallbacks run
     * only when no preferences object is returned. A stored name with no matching constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same precedence as getRepeatMode with SEQUENTIAL as the default: stored preference, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE_PREFERENCE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current track index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_LIST_INDEX_PREFERENCE, index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Requires both objects and a service playlist that isSamePlaylist recognises. Most controls
     * and broadcasts are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it is treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having a phone. Only an explicit PHONE_TYPE_NONE
     * disables the ringtone actions.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a menu item yet, refreshAnimating stays true so onCreateOptionsMenu starts the
     * animation once the item exists. With the item, the flag is cleared straight away.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshAnimating = false;
        }
    }

    /**
     * Clears the flag even without a menu item, so a pending start is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop nulls it. The controls are live
     * only when the service plays this playlist. Otherwise everything is reset to "0:00", no_track
     * and a disabled bar.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player. Before that the bar
                // stays at 0 with its previous maximum.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when the view is not cached, no
                    // text is stored or the stored text is no_track, so an error message already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    String currentText = DEFAULT_TIME_TEXT;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentText);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormat
                            .format(totalTime) : DEFAULT_TIME_TEXT);

                    // Update seek bar
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater loop, which ends by itself once the
                        // service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, and only within this playlist. Programmatic
                        // setProgress calls also reach this listener with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String currentText = TimeFormat
                                    .format(progress);
                            setCurrentTimeText(currentText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText(DEFAULT_TIME_TEXT);
                setTotalTimeText(DEFAULT_TIME_TEXT);
                setStatusText(getString(R.string.no_track));

                stopBlinking();

                // Rows are refreshed so they drop any playing or paused marks for this playlist.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes the activity's playlist the manager's current one before asking it to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_INTENT, null, this,
                Audio169866_PlaylistManager.class);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);

        Audio169866_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs the time view to be known. Once stopped, the view is forced visible, because the last
     * tick may have hidden it.
     */
    void stopBlinking() {
        if (blinker != null) {
            if (this.currentTimeView != null) {
                blinker.stop();

                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onContentElementSelected(int index) {
        // Play track if not downloading
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public void onContentContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu. Each added item carries the action as its group and the
        // track index as its item id.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_MENU, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with a phone, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(RINGTONE_MENU, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio169866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // On return from the write-settings screen the pending action continues to the
        // storage-permission step, if settings may now be written. Otherwise it is dropped. The
        // result code is not consulted.
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runWithStoragePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index of the activity playlist, after handing that playlist to the
     * service. Prev and next go to the service when it is playing this playlist. Otherwise they
     * only move the local cursor and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // With no playlist the service is asked for index 0.
                serviceIntent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items this activity adds carry a track index as their id. -1 marks items from elsewhere,
        // which go to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            // Call superclass and return whatever result it provides
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
        case TRACK_INFO_MENU:
            // Records the item and opens the progress dialog. onPrepareDialog then starts the
            // metadata fetch for pendingItem.
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(index);
                if (trackInfoItem != null) {
                    trackInfoItem.trackType.isLive();

                    pendingItem = trackInfoItem;

                    showDialog(PROGRESS_DIALOG);
                }
            }
            break;
        case RINGTONE_MENU:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    runWithStoragePermission(RINGTONE_REQUEST, index);
                } else {
                    requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                }
            }
            break;
        case NOTIFICATION_MENU:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    runWithStoragePermission(NOTIFICATION_REQUEST, index);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_REQUEST,
                            index);
                }
            }
            break;
        case ALARM_MENU:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    runWithStoragePermission(ALARM_REQUEST, index);
                } else {
                    requestWriteSettingsPermission(ALARM_REQUEST, index);
                }
            }
            break;
        case SHARE_MENU:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        String message = describeTrack(currentItem);
                        // describeTrack gives an empty text for an item with no title and no
                        // URI; the app label is shared then.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppNames.getLabel(this, deviceLabelId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(SHARE_INTENT_TYPE);
                        intent.putExtra(SHARE_EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case STREAM_PLAY_MENU:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Only cacheable, non-live tracks can be downloaded and then played. The play
                // intent is wrapped in a PendingIntent that the cache side fires when the download
                // finishes, and it carries a PendingIntent for reloading the playlist file.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.zenreVex.laguaremafc2018.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio169866_PlaylistManager.getActionPrefix());
                    // Set title for notification
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio169866_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILE_NAME);
                    playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent onCacheIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                    if (onCacheIntent != null) {
                        // A bound cache service is called directly. Otherwise the download request
                        // goes out as an intent with autoplay on and the PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, onCacheIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY_INTENT",
                                    onCacheIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        case STREAM_BUFFER_MENU:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                    // Downloads without playing afterwards, through the bound service or else
                    // through a DOWNLOAD intent with autoplay false.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                        return true;
                    }

                    Intent cacheIntent = new Intent(
                            "com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra(
                            "com.zenreVex.laguaremafc2018.extra.FROM_URI",
                            audioItem.uri);
                    cacheIntent.putExtra(
                            "com.zenreVex.laguaremafc2018.extra.AUTOPLAY", false);
                    startService(cacheIntent);

                    return true;
                }
            }
            break;
        case STREAM_SAVE_MENU:
            // Acts only with the cache service bound, and then cancels any download of the item's
            // URI.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        case PLAY_MENU:
        case REPLAY_MENU:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case PAUSE_MENU:
            // Pause and stop act only when the index is the current track of this playlist in the
            // service. Other rows fall through and the menu event still counts as handled.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            break;
        case STOP_MENU:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            break;
        case MARK_AS_LISTENED_MENU:
            // Resets the stored progress for the item's key to 0. For the track currently playing
            // here it also seeks the player to 0. Rows are redrawn only if something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemKey(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getItemKey(index), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case DELETE_CACHE_MENU:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes through the bound service, or else through a DELETE intent that
                    // starts the cache service.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }

                    Intent cacheIntent = new Intent(
                            "com.zenreVex.laguaremafc2018.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra(
                            "com.zenreVex.laguaremafc2018.extra.FROM_URI",
                            audioItem.uri);
                    startService(cacheIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, including cases where nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio169866_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID as the inflated id keeps the ids from the inflated layout, so R.id.play and
            // the other controls can be found afterwards.
            musicControlsStub.setInflatedId(View.NO_ID);
            // Inflation can only happen once. A second inflate would throw, because the stub is
            // replaced in the view tree.
            View layout = musicControlsStub.inflate();
            if (layout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIconButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIconButton != null) {
            shuffleIconButton.setOnClickListener(this);
        }

        ImageButton repeatIconButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIconButton != null) {
            repeatIconButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Needs R.id.recycler in the layout, because the result is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (deviceLabelId == -1) {
            deviceLabelId = AppNames.getLabelId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // Restore track dialog
            restoringTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);
            // The dialog is treated as being restored if it was showing, or if a fetch was in
            // progress when the activity was destroyed.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString(RETAINED_TRACK_INFO_KEY);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState
                    .getBoolean(REFRESH_ANIMATING_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);

            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Avoids a second load while the manager is still loading, for example for an earlier
        // instance. Its result still reaches this activity through the broadcast receiver
        // registered in onStart.
        if (!Audio169866_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio169866_track_types,
                    R.array.Audio169866_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A cached file up to 24 hours old is accepted normally. 0 is sent instead while
                // track info is showing or being restored.
                long staleDuration = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS
                        : 0L;
                loadPlaylistFile(staleDuration);
            } else {
                // Playlist is static
                // Create playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.path = PLAYLIST_PATH;

                builder = builder.addTracks(this,
                        R.array.Audio169866_track_files,
                        R.array.Audio169866_track_titles,
                        R.array.Audio169866_track_descriptions,
                        R.array.Audio169866_track_types);

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                String clientId = getClass().getName();
                builder.clientName = clientId;
                this.playlist = builder.build();

                refreshList();
            }
        } else {
            // On recreation these flags were already restored from the Bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio169866_track_types,
                        R.array.Audio169866_track_files);

                needRefresh = playlistExpandable;
            }

            if (Audio169866_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Reset volume controls to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Preserve last rotation
        Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Keeps the rotation the activity was created in.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive colors from the toolbar theme. onToolbarSwatchReady may
        // apply better colors later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its children. Both OK and cancel clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case PROGRESS_DIALOG: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog stops the running fetch and forgets the item.
                    // Without a running task the cancel does nothing more.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar as an icon, or removed entirely when the icon
        // is disabled.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Keeping a reference lets start
        // and stop of the refresh animation expand or collapse it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would call back into a destroyed activity, so it is cancelled and
        // references are dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;
            break;
        case R.id.refresh: {
            // The scroll position is stored before the playlist is rebuilt, so refreshList can
            // scroll back to it.
            savePosition();

            expandPlaylist();

            getEventName();

            getActivityTitleForAnalytics();

            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String message = "";

            // With a prepared player the service's now-playing text is shared, and streams also
            // get their URI. Otherwise the current playlist item is described. An empty result
            // falls back to the app label.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.isStream()) {
                    // Also add URI for stream tracks
                    if (message.length() > 0) {
                        message = message + " ";
                    }

                    message = message + serviceItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // describeTrack already wraps its text in the listening_to format, so this branch
                // needs no further formatting.
                message = describeTrack(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppNames.getLabel(this, deviceLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(SHARE_INTENT_TYPE);
            intent.putExtra(SHARE_EXTRA_TEXT, message);

            startActivity(intent);

            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Stop counts as handled even when no service is connected.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved whenever the activity leaves the foreground, so a later
        // refreshList returns to it.
        savePosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog boxedDialog) {
        super.onPrepareDialog(dialog, boxedDialog);

        switch (dialog) {
        case TRACK_INFO_DIALOG:
            // Fills the dialog from the track fields. Each of artist, album, year, stream info and
            // description hides its heading, divider and text when empty. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistTitle = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumTitle = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearTitle = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitle = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionTitle = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView trackInfoScrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (trackInfoScrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling before that would be clamped to the old content height.
                            trackInfoScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoScrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            break;
        case PROGRESS_DIALOG:
            final AudioItem item = pendingItem;

            if (item != null) {
                // A live track fetches stream metadata unless its URI equals lastBadHtml, in which
                // case empty info is shown at once. A file track reads its metadata from the
                // bundled asset or from its URI.
                if (item.trackType.isLive()) {
                    // Track is stream
                    if (isNewHtml(item.uri)) {
                        // Start loading track info
                        pendingItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new TrackInfoResultListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        // Use cached data
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Track is file
                    pendingItem = item;
                    TrackDetailsListener listener = new TrackDetailsListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(
                                listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            // An asset in folder "music" with URI "a.mp3" opens "music/a.mp3".
                            // Without a folder the URI alone is used.
                            String path = assetDir != null && !"".equals(assetDir)
                                    ? assetDir + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // A missing or unreadable asset clears the fetch state and posts
                            // TrackInfoRunnable for the item instead.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(
                                listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No pending item, for example after a cancel, posts the error runnable instead of
                // fetching.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;

                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;

                    break;
                default:
                    break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST:
            // Only the first result is checked, because exactly one permission is requested. The
            // pending index is used, so the track chosen before the dialog is the one set.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared whatever the outcome, even for request codes this activity did
        // not issue.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist re-expands it when the manager reports EXPANDED,
        // or reloads the file, within 24 hours of age, when it reports SAVED.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio169866_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when the system asks to retain state for a configuration change, and
        // onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restore track dialog
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(RETAINED_TRACK_INFO_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value, if any, is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(REFRESH_ANIMATING_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);

        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service and bind to it
        if (!serviceBound && !serviceStarting) {
            // Marked before binding, so a second onStart or a playTrack before the connection
            // completes does not bind again.
            serviceStarting = true;

            Intent serviceIntent = new Intent(
                    "com.zenreVex.laguaremafc2018.audio.action.START",
                    null, this, AudioService.class);
            // The player connection is bound with a START action and player type 0, and
            // BIND_AUTO_CREATE creates the service if needed.
            serviceIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent. onStop unregisters them and sets them back to
        // null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Construct our filter
            IntentFilter filter = new IntentFilter(
                    "com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Construct our filter
            IntentFilter filter = new IntentFilter(
                    "com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Construct our filter
            IntentFilter filter = new IntentFilter(
                    "com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state right away. onServiceConnected refreshes again once the player
        // is actually bound.
        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back when the activity stops, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio169866_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling stops the task's loop, and onPostExecute will then skip the row refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is unbound in onStop to match the bind in onStart, also while the bind is
        // still pending or the service was disconnected. The flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart binds the cache whenever it is not bound, so it is bound here, connected or not.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart, so references from this layout are not
        // kept.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view, so it is not left expanded while stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int popupColorFromIcon,
            int vibrantRgbFromIcon) {
        // -1 means no color could be taken from the icon. In that case the control background is
        // left alone, and applyTheme gets -1 for the vibrant color only when the source gave it.
        if (popupColorFromIcon != -1) {
            toolbarColor = popupColorFromIcon;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(vibrantRgbFromIcon);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the activity's, keeps the stored modes, is merged into
            // the service, redrawn and saved. The service gets it outright if it had no playlist
            // or the same playlist. Blinking restarts when that playlist is paused.
            if ("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced, because afterwards isSamePlaylist would
                // compare against the new instance.
                boolean broadcastForCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio169866_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes from preferences override those carried by the loaded file.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (broadcastForCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, but no save is requested here because the expand intent
                // already asked the manager to save. The refresh animation is stopped whether or
                // not a playlist came back.
                boolean broadcastForCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio169866_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (broadcastForCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.zenreVex.laguaremafc2018.Audio169866.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusAsString = intent
                        .getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by stopping the refresh animation started by expandPlaylist.
                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusAsString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();

                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Audio broadcast received for non-current playlist. Ignoring
                // broadcast.
                return;
            }
            // The STATE extra must name a PlaybackState constant for valueOf. Each case sets the
            // buttons, blinking and progress, and the rows are redrawn afterwards.
            if ("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent
                        .getStringExtra("com.zenreVex.laguaremafc2018.extra.STATE");
                intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateAsString);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(DEFAULT_TIME_TEXT);
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(DEFAULT_TIME_TEXT);

                    updatePlayPauseButtons(false);

                    stopBlinking();

                    // A stop clears a real track title but leaves no_track in place.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    refreshPlaybackState();

                    updatePlayPauseButtons(true);

                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zenreVex.laguaremafc2018.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);

                    String currentText = TimeFormat
                            .format(position);
                    setCurrentTimeText(currentText);
                }
            } else if ("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update status text
                String text = intent
                        .getStringExtra("com.zenreVex.laguaremafc2018.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A real text arriving while the player is stopped
                // and a title is showing becomes empty, so a stale title is not brought back.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
            } else if ("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zenreVex.laguaremafc2018.broadcast.ERROR".equals(action)) {
                String text = intent
                        .getStringExtra("com.zenreVex.laguaremafc2018.extra.ERROR_MESSAGE");
                // Error messages from the service replace the title text.
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile the cache service's entries with the playlist and the
     * files on disk. It returns whether any row's state changed, and onPostExecute then redraws
     * the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio169866 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateDisplay = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, a placeholder item is used. Its value does
                    // not matter, because every use of isCurrentItem is paired with
                    // playingCurrent.
                    AudioItem currentItem = playingCurrent ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasCacheEntry(audioUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(audioUri);
                                // An entry marked available becomes unavailable if caching is off
                                // or its file is gone. A DOWNLOADED entry not yet available
                                // becomes available if the file exists, and otherwise drops back
                                // to NONE.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(
                                                audioUri, false);

                                        updateDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService
                                                .setAvailable(audioUri, true);
                                    } else {
                                        activity.cacheService
                                                .setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    updateDisplay = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks are
                                // handed to the downloader. Entries still marked playing or
                                // streaming that are not the track playing here become STOPPED.
                                if (autoDownload
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        // Add to cache download queue
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrentItem)) {
                                    activity.cacheService
                                            .setStatus(audioUri, CacheItem.CacheState.STOPPED);

                                    updateDisplay = true;
                                }
                            }
                            // The track playing here is marked STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped player leaves its entry as it is.
                            if (playingCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateDisplay = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setStatus(audioUri, CacheItem.CacheState.PAUSED);

                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player connected only the availability rules run, and no entry is
                    // marked playing, paused or stopped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.cacheService.hasCacheEntry(audioUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(audioUri);
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(
                                                audioUri, false);

                                        updateDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService
                                                .setAvailable(audioUri, true);
                                    } else {
                                        activity.cacheService
                                                .setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updateDisplay);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateDisplay = (Boolean) result;
            // A task cancelled after its pass finished does not redraw. A redraw also needs at
            // least one change and an existing list view.
            if (!isCancelled() && updateDisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
