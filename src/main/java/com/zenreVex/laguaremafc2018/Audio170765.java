/*
 * Drives a screen that lists audio tracks and controls their playback through a bound playback
 * service and a bound cache service. The playlist is built at creation from resource arrays or,
 * when some tracks are expandable, loaded, expanded and saved by a playlist manager service whose
 * replies arrive as local broadcasts. onStart binds the services and registers the receivers, and
 * onServiceConnected aligns the screen's playlist with the service's. From then on, taps and row
 * menus send intents or calls to the services, while broadcasts update the seek bar, buttons,
 * title and rows; onStop saves, unbinds and unregisters. A background task keeps each row's cache
 * state in line with the stored files, and a chain of dialogs and permission requests, tracked in
 * pendingRequestCode and pendingRequestTrack, leads to setting a track as a system sound.
 */
package com.zenreVex.laguaremafc2018;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener. updatePlaylistAdapter passes this as the first three PlaylistAdapter
 * arguments, so row taps arrive in onContentElementSelected and row menus in onContentContextMenu,
 * whose group ids onContextItemSelected then decodes.
 */
public class Audio170765 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so every instance of the activity shares one helper; only isParentReachable consults
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color of the music controls row, taken from onToolbarSwatchReady when that
     * reports a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last status text passed to setStatusText. It is saved under StatusText and compared with the
     * no_track string to decide whether a new now-playing text may replace it.
     */
    private String trackTitle;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected only clears
     * audioServiceBound, so this keeps its value until onDestroy sets it to null. Code that needs
     * the service to be playing this screen's list calls isCurrentPlaylistActive instead of
     * testing this field alone.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and cleared in onStop; the null check in onStart
     * keeps a second registration from happening within one start cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set in the cache connection callback. The background PlaylistCacheTask, the context menu
     * download and delete entries and isCachedFilePresent all fall back to intents or skip work
     * while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered through it, so they only hear
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is started every time the cache service connects, and onStop cancels and drops
     * it.
     */
    private Audio170765.PlaylistCacheTask playlistCacheTask;
    /**
     * Inflated content of the track info dialog (id 2), created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState for its texts and scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog is up, reset
     * to 0 for newly fetched info, and applied in onPrepareDialog only when a description is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These track info fields survive recreation through the bundle, so onPrepareDialog can refill
     * dialog 2 without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to pick a task, and it is set back to null when the result arrives, when the fetch
     * is cancelled or when the asset cannot be opened.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI by isNewBadHtml; when the two are equal, the live-stream
     * task is skipped and an empty result is shown at once. It is restored from and saved to the
     * bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays contain expandable entries. The playlist then goes through the
     * playlist manager service (load, expand, save) instead of being built from the arrays in
     * onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready. onCreate sets it to
     * false, and onServiceConnected and updatePlaylistAdapter clear it after use.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is held only when needRefreshAction kept the item, and
     * it is null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is saved in the bundle, so a refresh running across a rotation keeps its spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to choose a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After connection it may be the very object the service holds,
     * adopted in onServiceConnected, so changes to its index or modes are then seen by both.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheListener;
    /**
     * These view references are looked up lazily. onStop sets seekBar and trackTitleView to null,
     * so they are fetched again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label resource id has not been looked up yet. onCreate fills it once, and
     * the share actions use it when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a sound request that is
     * waiting for a dialog, the system settings screen or a permission result. -1 in either field
     * means none, and each path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Initial colors until applyControlColors runs from onCreate. The primary color tints play,
     * pause, previous, next and the time and title texts; the secondary one tints shuffle and
     * repeat when they are off.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding is set once bindService has been called and is cleared only in onStop,
     * so onStart does not bind a second time while a connection is pending or live.
     * audioServiceBound is set when the connection arrives.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These switches decide which entries the row context menu offers and whether the selected
     * entries act. showShareAction decides whether the share item stays in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blink tick applies to the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * thread; results from the metadata tasks reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int screenRotation = -1;
    /**
     * Row to auto-play, from the AutoPlayTrack extra of the launching intent, or -1. It is used
     * once: either onServiceConnected or updatePlaylistAdapter handles it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service; it makes the service reference available and aligns the
     * two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the later null checks on
            // audioService guard against its get() result.
            Audio170765.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio170765.this.audioServiceBound = true;
            // Controls are refreshed before the playlists are aligned, so at first they reflect
            // whatever the service already plays.
            Audio170765.this.updatePlayerControls();
            // A paused session on this very list brings back the blinking time display.
            if (Audio170765.this.audioService != null && Audio170765.this.isCurrentPlaylistActive()
                    && Audio170765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio170765.this.startBlinking();
            }
            // Alignment rules: if the service holds a non-empty list that is the same playlist,
            // the activity adopts the service's object so index and state are shared. If the
            // service holds nothing, it gets this list. If it holds a different non-empty list,
            // both stay as they are and that other playback goes on.
            if (Audio170765.this.playlist != null && Audio170765.this.audioService != null) {
                Playlist servicePlaylist = Audio170765.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio170765.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio170765.this.playlist = servicePlaylist;
                        // Resets the service's start position to 0 and turns auto-resume off, the
                        // same pair of calls playTrack makes before it starts a track.
                        Audio170765.this.audioService.startPosition = 0;
                        Audio170765.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio170765.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio170765.this.audioService.setPlaylist(Audio170765.this.playlist);
                    Audio170765.this.audioService.startPosition = 0;
                    Audio170765.this.audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayFirstTrack, and both are cleared
                // afterwards so a later reconnection does not start playback again. Example:
                // AutoPlayTrack 2 plays row 2 and sets autoPlayTrack back to -1.
                if (Audio170765.this.autoPlayTrack >= 0) {
                    Audio170765.this.playTrack(Audio170765.this.autoPlayTrack);
                    Audio170765.this.autoPlayTrack = -1;
                    Audio170765.this.autoPlayFirstTrack = false;
                } else if (Audio170765.this.autoPlayFirstTrack) {
                    Audio170765.this.playTrack(0);
                    Audio170765.this.autoPlayFirstTrack = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the adopted list.
            Audio170765.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio170765.this.audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connection starts a new PlaylistCacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio170765.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio170765.this.cacheServiceBound = true;
            // Both calls run before the task below starts, so the task sees the cache service as
            // these calls leave it.
            Audio170765.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio170765.this.audioCacheService.mergeAndDelete("Audio170765_cache.dat");
            // With the cache service at hand, the rows' cache states are brought in line with it.
            Audio170765.this.playlistCacheTask = new PlaylistCacheTask();
            Audio170765.this.playlistCacheTask.activity = Audio170765.this;
            Audio170765.this.playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the listener are cleared; audioCacheService keeps its old
            // reference.
            Audio170765.this.cacheServiceBound = false;
            Audio170765.this.cacheListener = null;
        }
    };
    // Toggles the elapsed time view on and off while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick does something only once currentTimeView has been looked up; before that,
            // ticks change nothing.
            if (Audio170765.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio170765.this.blinkVisible) {
                    view = Audio170765.this.currentTimeView;
                    // INVISIBLE keeps the view's space, so the control row does not shift while it
                    // blinks.
                    visibility = View.VISIBLE;
                } else {
                    view = Audio170765.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Flipping the flag after each tick makes successive ticks alternate between
                // VISIBLE and INVISIBLE.
                Audio170765.this.blinkVisible = !Audio170765.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run posts itself again after 1000 ms
     * only if isPlaying() is still true, so the chain ends by itself on pause or stop;
     * updatePlayerControls is what starts it.
     */
    private Runnable updateSeekBarRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio170765.this.audioService != null) {
                if (Audio170765.this.seekBar != null) {
                    int position = Audio170765.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the time text then shows
                    // 0:00.
                    if (position != -1) {
                        Audio170765.this.seekBar.setProgress(position);
                        Audio170765.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio170765.this.seekBar.setProgress(position);
                        Audio170765.this.setCurrentTime("0:00");
                    }
                    if (Audio170765.this.audioService.isPlaying()) {
                        Audio170765.this.seekBar.postDelayed(Audio170765.this.updateSeekBarRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item. Example: title "Song", artist "A", year
     * "1999", no album, shareable, URL u gives "Song (A, 1999) u", wrapped in the listening_to
     * string. An item with no title shares only its URL, and a null item, or one with no title and
     * no URL, gives an empty string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // Details go in parentheses only when at least one of artist, album or year is
                // present. Examples: album B and year 2001 without an artist give "Song (B,
                // 2001)"; only year 1999 gives "Song (1999)"; none of them leaves "Song".
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    if (hasArtist != 0) {
                        String withArtist = details + artist;
                        details = hasAlbum != 0 ? withArtist + ", " + album : withArtist;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum == 0) {
                        if (hasYear != 0) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only stream items append their URI, after a space. A non-stream item keeps just
                // the title, for example "Song (A, 1999)".
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // With no text the result is empty, so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching the switch
     * below and onRequestPermissionsResult. The pending fields are stored first because the
     * rationale dialog and the permission result read them later instead of these parameters.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;
        // Without the grant, storage access still has to be asked for before the file can be
        // written.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog is shown first, and
            // only its OK button triggers the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            // Cancelling clears the pending request so that a later result does
                            // not act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio170765.this.pendingRequestCode = -1;
                                    Audio170765.this.pendingRequestTrack = -1;
                                    return;
                                }
                            // The request code comes from the field
                            // because the dialog can outlive the local parameters;
                            // onRequestPermissionsResult finishes the job.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio170765.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio170765.this.pendingRequestCode);
                                return;
                            // Any other button, such as a neutral one, also drops the request.
                            default:
                                {
                                    Audio170765.this.pendingRequestCode = -1;
                                    Audio170765.this.pendingRequestTrack = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside tap drops the request too.
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio170765.this.pendingRequestCode = -1;
                        Audio170765.this.pendingRequestTrack = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so the system dialog is shown directly and
            // onRequestPermissionsResult continues with the stored track.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Storage is already granted, so the sound is set right away. An unknown code sets
        // nothing, but the pending request is still cleared.
        int soundType;
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(trackIndex, soundType);
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                setAsSound(trackIndex, soundType);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in the
     * MAX_AGE_MILLISECS extra. Callers pass one day (86400000 ms = 24 × 60 × 60 × 1000) or 0. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.LOAD", null,
                this, Audio170765_PlaylistManager.class);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", "Audio170765_playlist.json");
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a fetched result. Example: item "Radio" with song title "Tune"
     * gives the title "Radio", a blank line, then "Tune"; an empty song title leaves just "Radio".
     * The stats text has five lines: online or offline, current listeners out of capacity, peak,
     * max and bitrate. Artist, album and year are blanked, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo data) {
        String info;
        // The identity check against TrackInfo.empty() treats the shared empty instance as "no
        // data".
        if (data != null && data != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + separator + separator + data.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(data.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(data.currentListeners), Integer.valueOf(data.listenerCapacity))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(data.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(data.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(data.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result callback for the metadata tasks. The task reference and the item are cleared at once,
     * and the dialog work is posted to the handler so that it runs on the main thread whatever
     * thread calls this.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo data) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, unlike a plain dismiss, discards the spinner, so a later
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch. The
                    // info dialog is shown only after the fields are filled, because its
                    // onPrepareDialog reads them.
                    Audio170765.this.removeDialog(3);
                    Audio170765.this.fillTrackInfo(item, data);
                    Audio170765.this.trackInfoScrollY = 0;
                    Audio170765.this.showingTrackInfo = true;
                    Audio170765.this.showDialog(2);
                    Audio170765.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and tints it with the control color. SEQUENTIAL and any
     * other value show the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, draws it and stores it. The
     * service list is reshuffled only if matchesOrder says its order differs from the local list,
     * or if there is no local list, so when both are the same object it is not shuffled twice. The
     * name is stored under PLAYLIST_MODE and read back by getShuffleMode with valueOf, so it has
     * to stay an enum constant name.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matchesOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast and
                // before any later menu preparation reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the control color. Any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local list, the indicator and the REPEAT_MODE
     * preference, which getRepeatMode reads back by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The separate
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only while playing from this activity's own playlist; if the service plays
     * another list, play is shown. Exactly one of the two buttons takes the slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk. This touches the file system, and its callers here run
     * inside the background cache task.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null string new, and a null argument is never new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the sound chain when the app may not yet change system settings. A confirm
     * dialog leads to the system's write-settings screen for this package, started with request
     * code 50. onActivityResult then calls requestSoundPermission, which asks for storage access
     * and finally calls setAsSound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio170765.this.pendingRequestCode = -1;
                            Audio170765.this.pendingRequestTrack = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zenreVex.laguaremafc2018"));
                            Audio170765.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio170765.this.pendingRequestCode = -1;
                            Audio170765.this.pendingRequestTrack = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Audio170765.this.pendingRequestCode = -1;
                Audio170765.this.pendingRequestTrack = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list.
    private void refreshPlaylistNoThumbnails(Playlist newPlaylist) {
        // Playlist.beginMerge runs before the comparisons. If the service's list already has the
        // same content as the local list, only the playback state is copied. Otherwise, a service
        // list that is not the same playlist as newPlaylist ends the method without touching the
        // service. For the same playlist, the current index is kept when it still points at the
        // playing item; if not, it is looked up in newPlaylist by item and then by URI. An index
        // that is not valid in newPlaylist is not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 still holds the playing item, so newPlaylist gets
                    // index 3. With index -1, the playing item is looked up in newPlaylist; if it
                    // is found at 5, then 5 is used. If neither lookup finds it, -1 is not a valid
                    // index and nothing is set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Every case that gets past the checks hands newPlaylist to the service, including a
            // service that had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so that quick taps replace the previous message instead of queueing up
     * several.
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
     * A color of -1 asks for the foreground color that suits the toolbar theme's background; when
     * the theme attribute is absent (id 0), controlColor keeps its earlier value. The secondary
     * color is then derived from that background and the control color, or equals the control
     * color without a theme. onCreate passes -1, and onToolbarSwatchReady later passes its text
     * color.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId),
                    controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in this order, each failing one ending with a toast: external storage mounted, a
     * playlist, an item at the index, not a live stream, and phone service when a ringtone is
     * asked for. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type; its result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        // Without mounted external storage there is nowhere to copy the file to.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The local current index moves even when nothing else happens. Playback starts only if the
     * adapter has an item at the index and the service reference exists. In that case the service
     * gets this list, a play intent carries the index, and the cached title view is dropped so
     * that setStatusText looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, and it is used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // If the service is not bound yet, binding is started here; updatePlayerControls
                // then runs from onServiceConnected.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is stored even when no view exists yet, so later checks against no_track and the
     * saved StatusText still see it.
     */
    private void setStatusText(String text) {
        trackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. The manager first receives,
     * through its static holder, an empty AUTOMATIC playlist with the path and the stored modes,
     * and then an EXPAND intent with the four array ids and the JSON file name. The spinner starts
     * here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio170765_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio170765/playlist_642968_417767_170765";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.clientName = getClass().getName();
        Audio170765_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio170765_track_files);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio170765_track_titles);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio170765_track_descriptions);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio170765_track_types);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", "Audio170765_playlist.json");
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row that saveListPosition stored under listIndex. Pending auto-play is handled both
     * here and in onServiceConnected, by whichever of the two runs first with both a list and a
     * service.
     */
    void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio170765));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 4 with the service stopped plays row 4, while a service that
            // is playing starts nothing. Either way the request is dropped, so it is tried only
            // once.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or when it is paused on a different
                // list. A running track or a paused session on this same list is left alone, so the
                // user's playback is not overridden.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A fixed file name, unlike getPreferences, which is keyed by activity. The shuffle and repeat
     * modes stored here are shared with any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zenreVex.laguaremafc2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The fallbacks to the list, then the service, then OFF
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus the
     * list's player state and current index, in the activity's own preferences. It runs on pause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for anything that shows or acts on the service's state: true only when the service
     * is known and holds the same playlist as this screen.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE rules
     * out ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is what shows the spinner. While the item does not
     * exist yet, the request is stored, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears the pending flag too, so a menu built later does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Copies the service's state into the controls. The seek bar is looked up on every call, and
     * without it nothing changes, not even the buttons. When the service plays this list, the bar
     * is enabled and, if the track is prepared, its range becomes the duration and the times are
     * filled. Otherwise everything returns to the idle look and the rows are redrawn.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when there is no view yet, or
                    // the title is unset or no_track, so a text set by a broadcast stays.
                    if (trackTitleView == null || trackTitle == null
                            || trackTitle.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second poll while the service is playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(updateSeekBarRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Each call sets a new listener, which replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's list; the time
                        // text follows the thumb in either case.
                        if (fromUser && Audio170765.this.audioService != null) {
                            if (Audio170765.this.isCurrentPlaylistActive()) {
                                Audio170765.this.audioService.seekTo(progress);
                            }
                            Audio170765.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager gets the list through its static holder rather than in the intent. Its
     * PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.action.SAVE", null,
                this, Audio170765_PlaylistManager.class);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", "Audio170765_playlist.json");
        Audio170765_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinker whose runnable toggles the elapsed time view.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops only when the time view is known, and leaves the view visible so that a stop between
     * ticks does not keep it hidden.
     */
    void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // A newly shown track info opens scrolled to the top.
    void updateTrackFields() {
        trackInfoScrollY = 0;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onContentElementSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's item id is the row position, and its group id names the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) for onContextItemSelected to
     * decode. Nothing is added for an invalid position, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public final void onContentContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio170765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from the write-settings screen started by requestWriteSettingsPermission. If
     * the right was granted and a request is still pending, the chain goes on to the storage step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestSoundPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control row taps. Play hands the local list to the service and plays its current index (0
     * without a list), even if the service was playing another list. Pause and stop send the
     * service's own actions. Previous and next drive the service only when it plays this list;
     * otherwise they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item ids are row positions, and -1 goes to the superclass. Groups 1 to 3 go through the
     * write-settings and storage checks before the sound is set, and group 4 shares. The adapter's
     * menu constants drive the player and the cache, and group 6 starts the info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track info entry; the others set sounds, share or drive the cache and player.
            if (groupId != 6) {
                // intent stays null unless a share intent is built; handled records whether
                // mark-as-listened changed anything.
                Intent intent = null;
                boolean handled = false;
                outer: switch (groupId) {
                    case 1:
                        if (allowRingtone) {
                            // With the write-settings right already held, the chain starts at the
                            // storage step; otherwise it starts one step earlier. Groups 2 and 3
                            // follow the same pattern.
                            if (canWriteSettings()) {
                                requestSoundPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                requestSoundPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                requestSoundPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Shares a single row, with text from buildShareText. A failed lookup shows a
                    // toast and then leaves through the outer break, which still returns true.
                    case 4:
                        if (allowShare) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    // buildShareText is empty for an item with no title and
                                    // no URL; the app name is shared then.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppNames.getLabel(this, appNameResId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            // After an inner case that ends with a plain break, the analytics
                            // calls run and true is returned. A break outer skips them and returns
                            // true at the end, and unknown groups go to the superclass.
                            switch (groupId) {
                                case PlaylistAdapter.STREAM_PLAY_MENU:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        // Only cacheable, non-live items are downloaded. The play
                                        // PendingIntent carries the row, the playlist id, the
                                        // manager's action prefix, the title when there is one,
                                        // and a second PendingIntent that wraps a load intent for
                                        // the JSON playlist.
                                        if (audioItem != null && audioItem.isCacheable()
                                                && !audioItem.trackType.isLive()) {
                                            int requestId = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.zenreVex.laguaremafc2018.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio170765_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio170765_PlaylistManager.createLoadIntent(this,
                                                    "Audio170765_playlist.json");
                                            playIntent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            // Flags 0 lets an existing PendingIntent with the same
                                            // request code and intent be reused; the fresh id from
                                            // IdGenerator keeps this one apart.
                                            PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                            if (service != null) {
                                                // With the cache service bound, the download starts
                                                // directly with the play PendingIntent; otherwise a
                                                // DOWNLOAD intent with AUTOPLAY true carries it to
                                                // the service.
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                                            service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Downloads without playing afterwards, either by a direct call or
                                // by a DOWNLOAD intent with AUTOPLAY false.
                                case PlaylistAdapter.STREAM_BUFFER_MENU:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isCacheable()
                                                && !audioItem.trackType.isLive()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Calls cancelDownload for the row's URI. This needs the cache
                                // service to be bound, and there is no intent fallback.
                                case PlaylistAdapter.STREAM_SAVE_MENU:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            audioCacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Play and replay both start the row through playTrack.
                                case PlaylistAdapter.PLAY_MENU:
                                case PlaylistAdapter.REPLAY_MENU:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only on the row that is the current track of
                                // this list while the service holds it; for any other row nothing
                                // is done.
                                case PlaylistAdapter.PAUSE_MENU:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(pauseIntent);
                                        return true;
                                    }
                                    break outer;
                                case PlaylistAdapter.STOP_MENU:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(stopIntent);
                                        return true;
                                    }
                                    break outer;
                                // Resets the row's stored progress to 0, and if the row is the one
                                // playing in the service, also rewinds it to 0. The rows are
                                // redrawn when something changed.
                                case PlaylistAdapter.MARK_AS_LISTENED_MENU:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoResume(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
                                            }
                                            handled = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
                                            handled = true;
                                        }
                                        if (handled) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Deletes the cached file directly or, without a bound cache
                                // service, through a DELETE intent.
                                case PlaylistAdapter.DELETE_CACHE_MENU:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(audioItem.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6 remembers the row and shows the progress dialog; its onPrepareDialog
                // picks the fetch and starts it.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isLive();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order: toolbar, controls stub, listeners, list view, restored state, then the
     * playlist, which is either built here from the resource arrays or requested from the playlist
     * manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio170765_activity_title);
        // The stub is replaced by the music_controls layout, and if inflation returns null the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the music_controls layout
            // defines, which onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // playTrack, updatePlayerControls and the receivers call getAdapter on recyclerView
        // without checking it, so they rely on this lookup.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNames.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog state. A fetch that was in flight (GettingTrackInfo present)
        // also counts as restoring track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackTitle = bundle.getString("StatusText");
            if (trackTitle != null) {
                setStatusText(trackTitle);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // While the manager is idle, an expandable list is loaded through it, accepting a file up
        // to one day old, or with age 0 when track info is shown or being restored. A list without
        // expandable tracks is built now from the four resource arrays and shown at once. While
        // the manager is busy, the list arrives by broadcast; a fresh start recomputes the flags,
        // and a running expansion shows the spinner.
        if (!Audio170765_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio170765_track_types,
                    R.array.Audio170765_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio170765/playlist_642968_417767_170765";
                Playlist.PlaylistBuilder resources = expander.addTracks(this, R.array.Audio170765_track_files,
                        R.array.Audio170765_track_titles,
                        R.array.Audio170765_track_descriptions,
                        R.array.Audio170765_track_types);
                resources.type = Playlist.PlaylistType.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.clientName = getClass().getName();
                playlist = resources.build();
                updatePlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio170765_track_types, R.array.Audio170765_track_files);
            }
            if (Audio170765_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // Theme-based colors are used until onToolbarSwatchReady supplies its own.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is a spinner shown while the info is fetched. Each is
     * created once and reused until removeDialog, and onPrepareDialog fills it on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio170765.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio170765.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the spinner cancels the running task, clears the item and
                    // discards the dialog so the next showing builds it afresh.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio170765.this.trackInfoTask != null) {
                                Audio170765.this.trackInfoTask.cancel(true);
                                Audio170765.this.trackInfoTask = null;
                                Audio170765.this.gettingTrackInfoItem = null;
                                Audio170765.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the bar. The refresh item is kept only when needRefreshAction is
     * set, and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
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

    /**
     * Cancels any running metadata task and clears the item and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Handled items return true; the shuffle entries and unknown ids also go to the
     * superclass, and the repeat entries act only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Share text prefers the service's now-playing text when the service is
                    // prepared, even if it plays another list. Example: now playing "Song - A" on
                    // a stream at URI u gives the listening_to text for "Song - A", then a space
                    // and u outside it. Otherwise the local current item goes through
                    // buildShareText, and an empty result falls back to the app name.
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isStream()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppNames.getLabel(this, appNameResId)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries leave handled false so the superclass also sees the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll row every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the saved fields, and each section is hidden (GONE) when its text
     * is empty. Preparing dialog 3 is what starts the track-info fetch, so reopening the spinner
     * fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog's layout, and it
                        // is applied only in this branch, when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio170765.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the fetch by item kind. Live streams use the live-stream task unless the URI
            // equals lastBadHtml, in which case an empty result is shown at once. Assets are
            // opened from the app's assets, under the playlist folder when one is set, and
            // anything else goes to StreamMetadataTask with its URI.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio170765_TrackInfoResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, TrackInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                DialogResultListener listener = new Audio170765_TrackDetailsListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and the spinner is
                        // replaced on the main thread by the info dialog with the item's own title
                        // and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio170765_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the spinner is removed again right away and a toast says so.
            if (handler != null) {
                handler.post(new Audio170765_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu is
     * shown; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage request from requestSoundPermission. The sound is set only when the
     * first result is a grant, so an empty result array, as from an interrupted request, sets
     * nothing. The pending fields are cleared for every code, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int soundType;
        switch (requestCode) {
            case 1:
                // The track comes from the pending field,
                // because the result can arrive after a recreation.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingRequestTrack;
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingRequestTrack;
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingRequestTrack;
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * When the user comes back to the screen, an expandable list is refreshed: a list last
     * expanded is expanded again, a saved one is reloaded if it is under a day old, and other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio170765_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state and the UI flags that onCreate reads back. The scroll offset is
     * taken from the live view and saved only while the dialog is showing; otherwise onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", trackTitle);
    }

    /**
     * Binds the playback service unless it is bound or already binding, binds the cache service on
     * every start, registers the three local receivers and draws the controls. Until the
     * connection arrives, the controls show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.zenreVex.laguaremafc2018.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Mirror of onStart. It saves an expandable list while the manager is idle, cancels the cache
     * task, unbinds both services, unregisters the receivers, drops the cached views and stops the
     * spinner. Unbinding while a bind is still pending also gives up that connection.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio170765_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // onStart binds the cache whenever it is not bound, so it is bound here, connected or not.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls row as it is. The text color is passed on, where -1
     * again means the color is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both swap in the manager's list
     * with the stored modes, align the service through refreshPlaylistNoThumbnails and redraw;
     * LOADED also saves the list and refreshes the controls and blinking, while EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is false when there is no service, or when the service plays a
                // different list, so that another playlist in progress is never replaced.
                if (Audio170765.this.audioService == null
                        || Audio170765.this.audioService.getPlaylist() != null
                        && !Audio170765.this.audioService.getPlaylist().isSamePlaylist(Audio170765.this.playlist)) {
                    updateService = false;
                }
                // updateService was decided against the list shown before the swap. The stored
                // modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = Audio170765.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio170765.this.getShuffleMode();
                Playlist loadedPlaylist = Audio170765_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio170765.this.playlist = loadedPlaylist;
                    Audio170765.this.playlist.repeatMode = repeatMode;
                    Audio170765.this.playlist.shuffleMode = shuffleMode;
                    Audio170765.this.refreshPlaylistNoThumbnails(Audio170765.this.playlist);
                    Audio170765.this.updatePlaylistAdapter();
                    Audio170765.this.updateModeIndicators();
                    Audio170765.this.savePlaylist();
                    if (updateService) {
                        Audio170765.this.audioService.setPlaylist(Audio170765.this.playlist);
                        Audio170765.this.audioService.startPosition = 0;
                    }
                    Audio170765.this.updatePlayerControls();
                    if (Audio170765.this.audioService != null && Audio170765.this.isCurrentPlaylistActive()
                            && Audio170765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio170765.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio170765.this.expandPlaylist();
                return;
            }
            if ("com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio170765.this.audioService == null
                        || Audio170765.this.audioService.getPlaylist() != null
                        && !Audio170765.this.audioService.getPlaylist().isSamePlaylist(Audio170765.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio170765.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio170765.this.getShuffleMode();
                Playlist loadedPlaylist = Audio170765_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio170765.this.playlist = loadedPlaylist;
                    Audio170765.this.playlist.repeatMode = repeatMode;
                    Audio170765.this.playlist.shuffleMode = shuffleMode;
                    Audio170765.this.refreshPlaylistNoThumbnails(Audio170765.this.playlist);
                    Audio170765.this.updatePlaylistAdapter();
                    Audio170765.this.updateModeIndicators();
                    if (updateService) {
                        Audio170765.this.audioService.setPlaylist(Audio170765.this.playlist);
                        Audio170765.this.audioService.startPosition = 0;
                    }
                }
                Audio170765.this.stopRefreshSpinner();
                return;
            }
            // SAVED needs nothing. For ERROR, the STATUS extra is parsed with valueOf, which
            // throws on an unknown name.
            if (!"com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenreVex.laguaremafc2018.Audio170765.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio170765.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's list; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio170765.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.STATE");
                intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws on a
                // null or unknown name. Preparing shows pause and resets the time; Stopped resets
                // and blanks the title unless it is no_track; Playing redraws through
                // updatePlayerControls, which restarts the poll; Paused shows play and blinks. The
                // rows are redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (Audio170765.this.audioService != null) {
                            Audio170765.this.setStatusText(Audio170765.this.audioService.getNowPlayingText());
                        }
                        Audio170765.this.updatePlayPauseButtons(true);
                        Audio170765.this.stopBlinking();
                        if (Audio170765.this.seekBar != null) {
                            Audio170765.this.seekBar.setProgress(0);
                        }
                        Audio170765.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio170765.this.resetSeekBar();
                        Audio170765.this.updatePlayPauseButtons(false);
                        Audio170765.this.stopBlinking();
                        if (Audio170765.this.trackTitle != null
                                && !Audio170765.this.trackTitle.equals(Audio170765.this.getString(R.string.no_track))) {
                            Audio170765.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Audio170765.this.updatePlayerControls();
                            Audio170765.this.updatePlayPauseButtons(true);
                            Audio170765.this.stopBlinking();
                            break;
                        }
                    case Paused:
                        Audio170765.this.updatePlayPauseButtons(false);
                        Audio170765.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio170765.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio170765.this.seekBar != null) {
                    int position = intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.SEEK_POSITION", 0);
                    Audio170765.this.seekBar.setProgress(position);
                    Audio170765.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text becomes no_track. A non-empty text is blanked while the service is
            // stopped and a title other than no_track is showing.
            if ("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio170765.this.audioService != null
                            && Audio170765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio170765.this.trackTitle != null
                            && !Audio170765.this.trackTitle.equals(Audio170765.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio170765.this.getString(R.string.no_track);
                }
                Audio170765.this.setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title view.
            if (!"com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenreVex.laguaremafc2018.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio170765.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the stored files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the activity's fields from its
         * background thread.
         */
        Audio170765 activity;

        /**
         * Fixes each row's cache entry and returns whether anything changed. With the service,
         * available entries lose availability when caching is off or the file is gone; unavailable
         * DOWNLOADED entries become available when the file exists, and NONE otherwise. Queued
         * cacheable, non-live entries are requested again when auto-download is on, PLAYING or
         * STREAMING on any other row becomes STOPPED, and the current row gets PLAYING, STREAMING
         * or PAUSED from the service. Without the service only the availability rules run, and
         * cancellation stops the loop between rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean readable = CacheSettings.isCacheEnabled();
                boolean writable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and isCurrent only counts together with active.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (!(readable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (writable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current row that is neither playing nor paused keeps its state.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (readable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after the background pass; the rows are redrawn only if an entry
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
