/*
 * Drives an audio player screen that builds or loads a playlist from resource arrays, lists it in
 * a RecyclerView and forwards play, pause, stop, skip, shuffle and repeat choices to a bound
 * AudioService as action intents. Load, expand and save requests go to Audio170767_PlaylistManager
 * as started-service intents, and their results return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver mirrors player state into the seek bar, time
 * labels and title. A bound AudioCacheService holds downloaded tracks, and CacheSyncTask
 * reconciles cache entries with files on disk. Services and receivers are bound in onStart and
 * released in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * One instance is its own click listener for the transport buttons (onClick), its own row-tap
 * listener (onContentElementSelected) and its own row context-menu builder (onContentContextMenu);
 * refreshPlaylistView passes this activity to the adapter for all three roles, so the adapter
 * calls straight back into the methods below.
 */
public class Audio170767 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so service, ringtone and playlist broadcasts reach this screen only while it is
     * started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet set; onCreate replaces it with AppNames.getLabelId(this), and the share
     * paths pass it to AppNames.getLabel to build fallback text when a track yields no
     * description.
     */
    int appThemeColor = -1;

    /**
     * Intent extra read in onCreate; a value of 0 or more is a playlist index that is played once
     * the playlist and the service are both available, and -1 (the default) means no automatic
     * start.
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the per-activity preferences file from getPreferences; savePlaybackState writes all
     * three, and refreshPlaylistView reads back only the list position to scroll the list after
     * rebuilding it.
     */
    public static final String LAST_PLAYLIST_INDEX_KEY = "listIndex";
    public static final String LAST_PLAYER_STATE_KEY = "playerState";
    public static final String LAST_PLAYLIST_TRACK_KEY = "currentTrack";

    /**
     * Distinct bit values sent to SetRingtoneService as the RINGTONE_TYPE extra and mapped to
     * display names by getSoundTypeName; they differ from the codes 1, 2 and 3 that the context
     * menu groups and permission requests use for the same three sounds, which
     * saveTrackWithPermission and onRequestPermissionsResult translate into these values.
     */
    public static final int SOUND_TYPE_RINGTONE = 1;
    public static final int SOUND_TYPE_NOTIFICATION = 2;
    public static final int SOUND_TYPE_ALARM = 4;

    /**
     * Extra carrying the playlist index on every play intent sent to the audio service, from
     * playTrackAt, the play button and the download-then-play menu action.
     */
    public static final String TRACK_INDEX_PARAM = "com.zenreVex.laguaremafc2018.extra.TRACK_INDEX";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Toolbar swatch color
    private int toolbarColor;

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; preparing GETTING_TRACK_INFO_DIALOG starts the metadata fetch, and
     * showTrackInfo swaps it for TRACK_INFO_DIALOG when the result arrives.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical offset of the track info ScrollView; onSaveInstanceState captures it while the
     * dialog is showing, onCreate restores it, and onPrepareDialog scrolls back to it, while
     * showTrackInfo resets it to 0 for a freshly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog; they are saved in onSaveInstanceState and restored
     * in onCreate so a recreated activity can refill the dialog, and onPrepareDialog hides the
     * heading, divider and text of any section that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; it is non-null while the progress dialog is up, is
     * saved as a parcelable so onCreate can tell a fetch was pending, and is cleared by
     * showTrackInfo, a cancel, a failed asset open and onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream URI compared by hasNewTrackInfo; a live item whose uri equals it gets empty track
     * info without a network fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Async tasks
    private CacheSyncTask cacheTask;

    /**
     * True when the track resource arrays hold entries the playlist manager has to expand; the
     * playlist then arrives asynchronously through PlaylistManagerReceiver and is saved in onStop,
     * instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true the first track starts as soon as both playlist and service exist; onCreate sets
     * it to false and each path that acts on it clears it again.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh action whose action view serves as the spinner; null before the menu is
     * created or when onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner start is waiting for refreshMenuItem to exist; onCreateOptionsMenu
     * starts it then, and the flag survives recreation through the saved state.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;


    /**
     * True while the track info dialog is showing; its OK button and its cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist; onServiceConnected replaces it with the service's own instance when
     * both describe the same playlist, so both then share one current index and order.
     */
    private Playlist playlist;

    // --Bound service--
    private AudioService audioService;
    /**
     * Set only by the connection callback; serviceStarted records that bindService was already
     * called, so onStart does not bind twice while the callback is pending and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;

    // --Bound Cache service--
    private AudioCacheService audioCacheService;
    private CacheServiceHandle cacheBinding;

    // --Set Ringtone service--
    private SetRingtoneReceiver setRingtoneReceiver;

    // --Playlist manager--
    private PlaylistManagerReceiver playlistManagerReceiver;

    // --GUI controls--
    private SeekBar seekBar;
    /**
     * Views looked up lazily by the setters below and dropped in onStop or playTrackAt so the next
     * use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced by applyThemeColors from the toolbar theme or the swatch color; activeColor tints
     * the transport controls and indicators that are on, inactiveColor tints the shuffle and
     * repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // --Misc--
    private boolean cacheConnection;
    private boolean serviceStarted = false;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker runnable on each tick so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found;
     * refreshPlayerUi and the receivers compare it with the no_track string, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * metadata callbacks run on that thread.
     */
    private final Handler mainHandler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Index to start automatically, copied from the AUTO_PLAY_TRACK extra in onCreate; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * A pending ringtone, notification or alarm request (codes 1 to 3) and its track, held while a
     * permission dialog or the system write-settings screen is open; -1 means nothing pending, and
     * every exit path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    /**
     * Builds the share text. A titled item gives the title, then the present ones of artist, album
     * and year in parentheses joined by ", ", then the URI for streams. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the URI is
     * used, and "" is returned when the item is null or has neither, so callers can substitute the
     * app label.
     */
    private String getTrackDescription(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            text = item.title;

            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The opening parenthesis is added only when at least one part follows; the check
                // further down closes it under the same condition, so a title with no metadata has
                // no empty "()".
                if (hasArtist || hasAlbum || hasYear)
                    text += " (";

                if (hasArtist)
                {
                    text += artist;

                    if (hasAlbum)
                        text += (", " + album);

                    if (hasYear)
                        text += (", " + year);
                }
                else if (hasAlbum)
                {
                    text += album;

                    if (hasYear)
                        text += (", " + year);
                }
                else if (hasYear)
                    text += year;

                if (hasArtist || hasAlbum || hasYear)
                    text += ")";

                // Stream items append their URI after the closing parenthesis, separated by a
                // space, so the shared text names the station address.
                if (item.isStream())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }

            }
            else
            {
                // With no title there is no parenthesised metadata at all; the URI alone, when
                // non-empty, becomes the text.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        // The non-empty text is wrapped in the listening_to format string; an empty result stays
        // "" rather than a format with an empty argument.
        return (text != null && text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }


    /**
     * Makes sure storage write permission is held before setTrackAsSound runs. The request code
     * and track are stored first because the permission result arrives later in
     * onRequestPermissionsResult, which reads the track from pendingTrackIndex. With permission
     * already held, codes 1, 2 and 3 map directly to ringtone, notification and alarm, and the
     * pending fields are cleared.
     */
    private void saveTrackWithPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // When the platform asks for a rationale, this screen's own confirm dialog is shown
            // first; only its positive button goes on to the system permission request, using the
            // stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio170767.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    // default is placed before BUTTON_NEGATIVE so any button other
                                    // than positive falls into the same clearing code and abandons
                                    // the request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed: the system prompt is shown directly, and its result comes
                // back to onRequestPermissionsResult under the same requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission already held; an unknown code does nothing but still clears the pending
            // fields below.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist under the given maximum
     * age; the outcome returns as PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED,
     * which starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.action.LOAD",
                null, this, Audio170767_PlaylistManager.class);

        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", "Audio170767_playlist.json");
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }


    /**
     * Shows the result of a metadata fetch and may be called off the UI thread, so the dialog work
     * is posted to mainHandler. The task and pending item are cleared at once; the posted step
     * drops the progress dialog and fills the fields for TRACK_INFO_DIALOG. Example: item title
     * "Station" with song title "Tune" gives "Station", two line breaks, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so it is not restored if the activity is recreated after this point.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // No info, or the shared empty instance passed when a live fetch is skipped,
                    // shows only the item title and hides the server statistics section.
                    if (info == null || info == TrackInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();

                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = item.title + newline + newline + trackInfoTitle;
                        else
                            trackInfoTitle = item.title;

                        // A non-zero streamStatus reads as online; the listener counts, peak,
                        // maximum and bitrate follow, each on its own line, from the same info
                        // object.
                        String shoutcast = ((info.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));

                        shoutcast += (newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.listenerCapacity));

                        shoutcast += (newline + getString(R.string.metadata_peak_listeners,
                                info.peakListeners));

                        shoutcast += (newline + getString(R.string.metadata_max_listeners,
                                info.maxListeners));

                        shoutcast += (newline + getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = shoutcast;
                    }

                    // This path has no artist, album or year, so those are blanked to keep values
                    // from a previously shown track out of the new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewTrackInfo(item.uri);
                }

            });
        }
    }


    void updateTrackFields()
    {
        // Only the saved scroll offset is reset, so the next prepared info dialog starts at the
        // top.
        trackInfoScrollY = 0;
    }


    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * mode restore the plain shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            else if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * Applies the mode to the screen's playlist and the service's playlist, updates the indicator,
     * stores the name under PLAYLIST_MODE and shows the toast when one is given. Turning shuffle
     * on reshuffles the screen's list, and the service list is reshuffled too unless its order
     * already matches that list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no screen playlist there is nothing to compare against, so the service list
                // is always reshuffled.
                boolean reshuffle = (playlist != null) ?
                        !serviceList.matchesOrder(playlist) :
                        true;

                if (reshuffle)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored so getShuffleMode, which reads this key first, reports the new mode to
                // later calls such as the menu check marks and the shuffle button.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }


    /**
     * ONE_TRACK uses the repeat-one icon in the active color, ALL_TRACKS the plain icon in the
     * active color, and OFF or any other mode the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to the service first, then to the screen's playlist, redraws the indicator,
     * stores the name under REPEAT_MODE and shows the toast when one is given; onClick cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
             playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }


    /**
     * Both buttons report to okListener, which must tell them apart by its which argument; a back
     * press or outside touch goes only to cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when
     * isPlaying is true and the service holds this screen's playlist, so while another playlist
     * plays, this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean active = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean hasNewTrackInfo(String currentUrl)
    {
        return (currentUrl != null &&
                !currentUrl.equals(lastBadHtml));
    }

    
    /**
     * Shown when the app may not change system settings. The positive button opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request once access is granted; any other button or a cancel drops it.
     */
    private void requestWriteSettingsForTrack(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page scoped to this app
                                // instead of the general list.
                                settingsIntent.setData(Uri.parse("package:com.zenreVex.laguaremafc2018"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. Callers assign the playlist field before calling, so the content check compares the
     * service list with the new one. When the service holds a different playlist the method
     * returns early and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.beginMerge();

                if (!servicePlaylist.contentEquals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's stored index is trusted only if its item is still the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // by item and then by URI. Example: index 3 no longer matches, the playing
                    // item is found at 5, and the new list's current index becomes 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(serviceItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            currentTrack = -1;
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new list takes over the service's playback state so later UI derived from it
                // matches what the player is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 each time the service receives a list from this screen,
            // as in playTrackAt and the play button.
            audioService.startPosition = 0;
        }
    }


    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    /**
     * A baseColor of -1 means derive the active color from the toolbar theme, as a foreground
     * color for the theme's background; any other value is used as given. The inactive color is a
     * secondary color computed from that background and the active color, and stays equal to the
     * active one when the theme attribute is missing. onCreate passes -1 and onToolbarSwatchReady
     * passes the swatch's secondary color.
     */
    private void applyThemeColors(int baseColor)
    {
        if (baseColor == -1)
        {
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (resourceId != 0)
            {
                baseColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, resourceId));
                activeColor = baseColor;
            }
        }
        else
            activeColor = baseColor;

        inactiveColor = activeColor;
        int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (resourceId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getBackgroundColor(this, resourceId), activeColor);

        // These locals shadow the playButton and pauseButton fields; they are only tinted here,
        // and the fields stay untouched.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them once the service connects.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for ringtones only, that the device has telephony; each failure shows
     * its own toast. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the sound type, and its outcome arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (!item.trackType.isLive())
                    {
                        // hasTelephony returns true when no TelephonyManager is available, so only
                        // devices that report PHONE_TYPE_NONE are refused here.
                        if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    /**
     * Makes index current, takes the item from the adapter at that position, hands the whole
     * playlist to the service and sends the play action with the index. Nothing happens when the
     * adapter has no item there or the service is not connected. If the binding is not yet live it
     * is requested again, with serviceStarted set so onStart will not bind a second time;
     * otherwise the UI refreshes at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-resume is turned off before every explicit play from the list, as in the
                // other menu actions that restart or pause a track.
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_PARAM, index);
                startService(intent);

                // Dropping the cached view also makes refreshPlayerUi treat the title as unset, so
                // it replaces the title with the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, audioConnectionListener, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerUi();
            }
        }
    }


    /**
     * statusText is stored before the view lookup so the text survives when the title view is not
     * yet inflated and can be restored from saved state.
     */
    private void setTrackTitle(String text)
    {
        // save track title for later use
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    private static String getAnalyticsEventName()
    {
        // The literal is lower-cased at run time, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Accepts only the three SOUND_TYPE values and throws IllegalArgumentException for any other,
     * including the menu codes 1 to 3 other than 1.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Publishes an empty playlist descriptor with this screen's path, type, modes and client name,
     * then asks the playlist manager to fill it from the four resource arrays and save the result
     * as JSON. The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio170767_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio170767/playlist_642968_417767_170767";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.clientName = getClass().getName();

        // The descriptor travels through this shared slot rather than the intent, and it is set
        // before startService so it is in place when the request is handled.
        Audio170767_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio170767_track_files);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio170767_track_titles);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio170767_track_descriptions);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio170767_track_types);
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", "Audio170767_playlist.json");
        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved list position, then handles automatic start: an explicit autoPlayTrack wins over
     * autoPlayFirst, and either starts only when the service is stopped or is paused on a
     * different playlist.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio170767));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences opens a file private to this activity, separate from getPrefs, which
        // holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt(LAST_PLAYLIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused with another
                // playlist. Example: the service is paused on this same playlist, so nothing
                // starts and the paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Returning here skips the reset at the end, which has no effect since
                // autoPlayFirst is already false.
                if (!autoPlayFirst)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }

            autoPlayFirst = false;
        }
    }


    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any screen that opens the same
     * name reads the same values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zenreVex.laguaremafc2018.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Returns the stored mode, defaulting to OFF when none is stored; Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist and
     * service fallbacks run only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }


    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Stores the first fully visible row, the playlist's player state and current index in the
     * per-activity file; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list or a row taller than the
            // screen, so 0 is stored instead.
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LAST_PLAYLIST_INDEX_KEY, position);

                    if (playlist != null)
                    {
                        editor.putString(LAST_PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(LAST_PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is connected and holds the same playlist as this screen; it
        // says nothing about whether audio is actually playing, so callers still ask the service
        // for that.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * platforms need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }


    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Expanding the refresh item's action view shows the spinner; when the item is absent the
     * request is remembered in refreshAnimating, which is false again once the spinner is actually
     * running.
     */
    private void startRefreshSpinner()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            // the menu item is not created yet, start when it is
            pending = true;

        refreshAnimating = pending;
    }


    /**
     * Collapses the spinner when the item exists and always clears the pending flag so
     * onCreateOptionsMenu will not start it again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }


    /**
     * Looks up the seek bar again each call. When the service holds this screen's playlist, it
     * enables seeking, sets the range to the duration, shows position, duration and title,
     * attaches the seek listener and schedules progressUpdater while playing. Otherwise it resets
     * the bar and times to zero, shows no_track, stops blinking and rebinds the rows.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no text exists yet
                    // or the text is the no_track placeholder, so text set by the broadcast
                    // receivers is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    // -1 from the service means no position yet, shown as 0 and "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // progressUpdater reposts itself every second while the service keeps playing,
                    // so the chain started here ends when playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the player, and only while it still plays this
                        // playlist; the time label follows the thumb in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // The rows are rebound so they redraw against the service state now that this list is
            // not the one playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    /**
     * Publishes the current playlist in the manager's shared slot before asking it to write the
     * JSON file; the PLAYLIST_SAVED reply is received but not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.action.SAVE",
                null, this, Audio170767_PlaylistManager.class);

        intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME", "Audio170767_playlist.json");
        Audio170767_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    private void startTitleBlink()
    {
        if (blinker != null)
            blinker.start();
    }


    /**
     * The label is forced visible because the blinker may stop during its invisible phase; nothing
     * changes while currentTimeView has not been looked up.
     */
    void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * On connect it stores the service, refreshes the player UI, starts blinking when paused on
     * this playlist, and reconciles the lists: a non-empty service list that is the same playlist
     * replaces the screen's copy, an empty or missing one receives the screen's copy. Pending
     * automatic starts then run, autoPlayTrack before autoPlayFirst, and the indicators are
     * redrawn from the stored modes.
     */
    private ServiceConnection audioConnectionListener = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's reference and may be null, which the checks
            // below allow for.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Paused)
                        startTitleBlink();

                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // A non-empty service list for another playlist is left alone, and the screen
                    // keeps its own list, so its controls treat it as not playing.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * After connecting, the shared cache file is selected before this screen's own cache file is
     * merged into it, and only then does a new CacheSyncTask start checking the playlist's cache
     * entries in the background.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheConnection = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio170767_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio170767.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheConnection = false;
            cacheBinding = null;
        }
    };


    /**
     * Runs on each Blinker tick and toggles the current-time label between visible and invisible;
     * the timing lives in Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Pushes the player position into the seek bar and label once a second; it stops when the
     * service disconnects, the seek bar is dropped in onStop, or playback is no longer active.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int playerPosition = audioService.getCurrentPosition();

                if (playerPosition != -1)
                {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormat.format(playerPosition));
                }
                else
                {
                    // A -1 position is passed to the seek bar as is; SeekBar clamps a negative
                    // progress to 0, and the label shows "0:00".
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    @Override
    public void onContentElementSelected(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds the row's context menu. The group id says which action and the item id is the track
     * index, which lets onContextItemSelected recover both. A missing item gets the generic header
     * and no info entry. Ringtone needs telephony; each other entry needs its menu flag.
     */
    @Override
    public void onContentContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
            {
                contextMenu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                contextMenu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                contextMenu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                contextMenu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio170767_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the shared helper for the
        // "material" style.
        return activityHelper.isParentReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen;
        // Settings.System.canWrite is checked directly instead of trusting resultCode, and a
        // granted access resumes the stored request with the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Dispatches the control bar. Play hands the playlist and its current index to the service,
     * pause and stop send actions, and prev and next go to the service only when it holds this
     * playlist; otherwise they move this list's current index without starting playback. Shuffle
     * toggles SEQUENTIAL and SHUFFLE, and repeat cycles its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Before the service connects a play tap does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int currentIndex = 0;

                    // A playlist with no current track passes its -1 index unchanged; only a
                    // missing playlist falls back to 0.
                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_PARAM, currentIndex);
                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                   startService(new Intent(audioService.getPauseAction(),
                           null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
               if (audioService != null)
               {
                   startService(new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass()));
               }

            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    // With another playlist playing, the cursor moves in this list only and the
                    // rows are rebound to show the new current track.
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle is based on the stored mode, so any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * The item id carries the track index and the group id the action, as set by
     * onContentContextMenu and the adapter's own menus. An id of -1 and unknown groups go to the
     * base class, and every group handled here returns true even when nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean process = false;

        if (itemId != -1)
        {
            int groupId = menuItem.getGroupId();

            process = true;

            // menu groups 1-3 double as permission request codes
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is obtained first, through the settings screen
                        // when missing, and saveTrackWithPermission then handles the storage
                        // permission.
                        if (canWriteSettings())
                            saveTrackWithPermission(1, itemId);
                        else
                            requestWriteSettingsForTrack(1, itemId);
                    }

                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            saveTrackWithPermission(2, itemId);
                        else
                            requestWriteSettingsForTrack(2, itemId);
                    }

                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            saveTrackWithPermission(3, itemId);
                        else
                            requestWriteSettingsForTrack(3, itemId);
                    }

                    break;
                }
                case 4: // share
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null)
                            {
                                // The text comes from the selected row's item rather than the
                                // playing track, unlike the toolbar share action.
                                String trackDescription = getTrackDescription(item);

                                // getTrackDescription is empty for an item with no title and
                                // no URI; the app name is shared then.
                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to,
                                            AppNames.getLabel(this, appThemeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                }
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            item.trackType.isLive();

                            // Showing the progress dialog runs onPrepareDialog, which picks up
                            // this pending item and starts the metadata task.
                            pendingTrackInfoItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }
                case PlaylistAdapter.STREAM_BUFFER_MENU: // download
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // Only cacheable, non-live items are downloaded; without a connected
                            // cache service a DOWNLOAD intent with autoplay off is sent instead.
                            if (item.isCacheable() && !item.trackType.isLive())
                            {
                                if (audioCacheService != null)
                                    audioCacheService.download(item.uri);
                                else
                                {
                                    Intent intent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                case PlaylistAdapter.STREAM_SAVE_MENU: // cancel download
                {
                    // Cancelling needs the connected cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }

                    break;
                }
                case PlaylistAdapter.DELETE_CACHE_MENU:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // Deletion goes to the connected service directly, or through a DELETE
                            // intent when the service is not connected.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else
                            {
                                Intent intent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case PlaylistAdapter.MARK_AS_LISTENED_MENU: // restart
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean notify = false;

                        // For the service's current track the player seeks to 0 and the stored
                        // progress is reset; for any other track only the stored progress is
                        // reset, which needs the cache service. The rows are rebound only when
                        // something was reset.
                        if (samePlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getItemKey(itemId), 0);

                            notify = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getItemKey(itemId), 0);
                            notify = true;
                        }

                        if (notify)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case PlaylistAdapter.PAUSE_MENU:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Pause is sent only when the selected row is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        if (samePlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }

                    }

                    break;
                }
                case PlaylistAdapter.PLAY_MENU:
                    // fall through
                case PlaylistAdapter.REPLAY_MENU: // play or pause
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PlaylistAdapter.STOP_MENU:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Stop, like pause, applies only to the current track of the playlist the
                        // service holds.
                        if (samePlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }

                    }

                    break;
                }
                // Builds a play intent carrying the index, player type, playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist JSON, then wraps it
                // in a PendingIntent the cache fires once the download finishes. Each
                // PendingIntent gets a fresh IdGenerator request code, because flags of 0 would
                // otherwise return an earlier matching PendingIntent that keeps its old extras.
                case PlaylistAdapter.STREAM_PLAY_MENU: // download and play when cached
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            if (item.isCacheable() && !item.trackType.isLive())
                            {
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;

                                String currentTitle = item.title;
                                Intent intent = new Intent("com.zenreVex.laguaremafc2018.audio.action.PLAY", null, this, AudioService.class);

                                intent.putExtra(TRACK_INDEX_PARAM, itemId);
                                intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null)
                                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_ID", currentPlaylist.id);

                                intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio170767_PlaylistManager.getActionPrefix());

                                if (currentTitle != null && !currentTitle.isEmpty())
                                    intent.putExtra("com.zenreVex.laguaremafc2018.extra.TITLE", currentTitle);

                                Intent loadIntent = Audio170767_PlaylistManager.createLoadIntent(this, "Audio170767_playlist.json");
                                intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent onCacheIntent = PendingIntent.getService(this, requestId, intent, 0);

                                if (onCacheIntent != null)
                                {
                                    // The PendingIntent goes to the connected cache service
                                    // directly or, without one, inside a DOWNLOAD intent with
                                    // autoplay on.
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(item.uri, false, true, onCacheIntent);
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY_INTENT", onCacheIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }

                    }

                    break;
                }
                default:
                    process = false;
                    break;
            }
        }

        if (process)
            return true;
        else
            return super.onContextItemSelected(menuItem);
    }

    
    /**
     * Sets the title, inflates the control bar, wires the click listeners, prepares the list,
     * restores saved dialog and spinner state, then either builds the playlist at once or requests
     * it from the playlist manager. Theme colors are applied last, after every tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio170767_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the layout's own root id, which onToolbarSwatchReady
            // looks up as music_controls.
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();

            if (layout == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content, so item changes need no relayout of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; the value is later passed to AppNames.getLabel for the share fallback text.
        if (appThemeColor == -1)
            appThemeColor = AppNames.getLabelId(this);

        boolean gettingTrackInfo = false;

        // Restored values let onPrepareDialog refill the info dialog or restart a pending fetch,
        // and the saved title is shown before the service reconnects.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // The requested index waits until both the playlist and the service exist, and is used
            // by onServiceConnected or refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives through the receiver registered in onStart.
        if (!Audio170767_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Without expandable entries the whole playlist is built synchronously from the four
            // resource arrays and shown at once.
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio170767_track_types, R.array.Audio170767_track_files);

            if (!this.playlistExpandable)
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio170767/playlist_642968_417767_170767";
                builder = builder.addTracks(this, R.array.Audio170767_track_files,
                        R.array.Audio170767_track_titles,
                        R.array.Audio170767_track_descriptions,
                        R.array.Audio170767_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.clientName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
            else
            {
                needRefresh = true;
                // A zero max age forces a reload when the activity is being recreated with the
                // track info dialog showing or pending, so the playlist is present before that
                // dialog is rebuilt.
                long ttl = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(ttl);
            }

        }
        else
        {
            // A fresh start with the manager busy still needs to know whether the playlist is
            // expandable; a recreated activity already restored both flags from the bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio170767_track_types, R.array.Audio170767_track_files);
                needRefresh = this.playlistExpandable;
            }

            // The spinner is resumed when an expansion is still running, which keeps it in step
            // with the later PLAYLIST_EXPANDED broadcast.
            if (Audio170767_PlaylistManager.isExpanding(this))
                startRefreshSpinner();

        }

        // Set playback volume to media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad container.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // Rotation at creation time is recorded.
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady applies them again
        // when the swatch colors are known.
        applyThemeColors(-1);
    }


    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the running
     * task and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int type)
    {
        switch (type)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                                return;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                                return;
                            }
                        });
                return builder.create();
            }
            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(type);
    }


    /**
     * The share action is pinned to the toolbar with its icon when enabled and removed otherwise;
     * the refresh item is kept only while needRefresh is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else
            menu.removeItem(R.id.share);

        if (this.needRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshAnimating)
                this.startRefreshSpinner();

        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * The running fetch is cancelled and the pending item dropped so no result is shown for this
     * instance; the service binding was already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Handles the options menu. Shuffle items apply the mode but leave processed false, so the
     * base class also sees them; repeat items act only when a playlist exists. goto_current_track
     * only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean processed = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;
            }
            case R.id.share:
            {
                String trackDescription = "";

                // A prepared service supplies the text whatever playlist it holds, and the
                // no_track placeholder is excluded; without one, the screen's current item is
                // described by getTrackDescription, and the app label is the last fallback.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null)
                    {
                        if (item.isStream())
                        {
                            if (trackDescription.length() > 0)
                                trackDescription += " ";

                            trackDescription += item.uri;
                        }
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackDescription = getTrackDescription(playlist.getCurrentItem());

                if (trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to,
                            AppNames.getLabel(this, appThemeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
            {
               if (audioService != null)
               {
                   startService(new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass()));
               }

                processed = true;
                break;
            }
            
            default:
            {
                break;
            }
        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(menuItem))
                return true;
            else
                return false;
        }
        else
            return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are persisted on every pause, which is where
        // refreshPlaylistView reads the position back.
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title, using a
     * placeholder when empty, and shows each of artist, album, year, server statistics and
     * description only when non-empty. For the progress dialog it starts the fetch suited to the
     * pending item, or posts an error runnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout; before the content
                                // is measured ScrollView would clamp the offset to 0.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                // Live items with a new URL get the live metadata task; a live URL equal to
                // lastBadHtml shows empty info immediately without a network request.
                if (item.trackType.isLive())
                {
                    if (hasNewTrackInfo(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        ShoutcastMetadataTask.ResultListener callback = new Audio170767_TrackInfoResultListener(this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackInfo.empty());
                }
                else
                {
                    pendingTrackInfoItem = item;
                    DialogResultListener callback = new Audio170767_TrackDetailsListener(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder, for example folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            // AssetManager.openFd throws for a missing asset and for an asset
                            // stored compressed; either failure clears the pending state and posts
                            // the fallback runnable.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                                mainHandler.post(new Audio170767_TrackInfoRunnable(this, item));
                        }

                    }
                    else
                    {
                        // Items that are neither live nor assets are read from their URI by the
                        // stream metadata task.
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }

                }

            }
            else if (mainHandler != null)
                mainHandler.post(new Audio170767_TrackInfoErrorRunnable(this));

        }

    }


    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before each menu
     * display, so the marks follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem topMenuItem = menu.findItem(R.id.shuffle_mode);

        if (topMenuItem != null)
        {
            SubMenu submenu = topMenuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedItemId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    selectedItemId = R.id.shuffle_mode_off;
                else
                    selectedItemId = R.id.shuffle_mode_on;

                topMenuItem = submenu.findItem(selectedItemId);

                if (topMenuItem != null)
                    topMenuItem.setChecked(true);

            }

        }

        topMenuItem = menu.findItem(R.id.repeat_mode);

        if (topMenuItem != null)
        {
            SubMenu submenu = topMenuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                topMenuItem = submenu.findItem(selectedItemId);

                if (topMenuItem != null)
                    topMenuItem.setChecked(true);

            }

        }
        
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Codes 1 to 3 come from saveTrackWithPermission; the track is read from pendingTrackIndex,
     * and a denial only clears the pending fields. Those fields are cleared for every code,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status expands again, while a
        // SAVED status reloads only a file older than one day.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio170767_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }

        }


    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no key is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service unless a binding exists or is pending, binds the cache service
     * unless connected, registers each receiver that is missing and refreshes the player UI.
     * bindService hands the START intent to the service's onBind, not onStartCommand, so this only
     * creates and connects the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceStarted)
            {
                serviceStarted = true;
                Intent intent = new Intent("com.zenreVex.laguaremafc2018.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnectionListener, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheConnection)
            bindService(new Intent(this, AudioCacheService.class), cacheConnectionListener, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // registration and removal stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED");

            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenreVex.laguaremafc2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);

        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        }

        refreshPlayerUi();
    }


    /**
     * Raw AsyncTask whose doInBackground reads the activity's playlist and services on a worker
     * thread and returns a Boolean telling whether any cache entry changed; onPostExecute rebinds
     * the rows only when it did and the task was not cancelled. activity must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio170767 activity;



       @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast is safe; a cancelled task skips
            // the redraw.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }


        /**
         * With the audio service connected, each item's cache entry is checked against the cache
         * setting and its file, queued entries may start downloading, stale PLAYING or STREAMING
         * marks become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
         * player. Without the service only the availability checks run.
         */
        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            boolean reportChange = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String url;
                AudioItem currentTrack;
                boolean samePlaylist;
                boolean cacheOn = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist samePlaylist is false, so the
                    // per-item status update at the end of the loop is skipped whatever the empty
                    // item matches.
                    if (samePlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // cancel(true) from onStop is checked once per item, so a long playlist
                        // stops early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasCacheEntry(url))
                            {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);
                                boolean cacheEnabled = cacheOn;

                                if (entry.available)
                                {
                                    // An available entry stays available only while caching is
                                    // enabled and its file name is non-empty with the file
                                    // present; with caching disabled, for example, every available
                                    // entry is marked unavailable.
                                    cacheEnabled = cacheEnabled && (activity.audioCacheService != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(entry.fileName)).exists());

                                    if (!cacheEnabled)
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        reportChange = true;
                                    }

                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cacheEnabled = cacheEnabled && (activity.audioCacheService != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(entry.fileName)).exists());

                                    // A downloaded entry becomes available when its file exists
                                    // and caching is on; otherwise its status drops to NONE.
                                    // Either outcome is reported as a change.
                                    if (cacheEnabled)
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    reportChange = true;
                                }

                                CacheItem.CacheState state = entry.state;

                                // Queued entries start downloading only with auto-download on and
                                // only for cacheable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLive())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing from this list is reset to STOPPED.
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        reportChange = true;
                                    }
                                }

                            }

                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;

                                // Example: a current track playing from a stream becomes
                                // STREAMING, one playing locally becomes PLAYING, a paused one
                                // PAUSED, and a stopped player leaves the status as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                    continue;

                                cacheService.setStatus(url, newState);
                                reportChange = true;
                            }

                        }

                    }

                }
                else
                {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            url = item.uri;

                            if (activity.audioCacheService.hasCacheEntry(url))
                            {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);
                                boolean cacheEnabled = cacheOn;

                                if (entry.available)
                                {
                                    cacheEnabled = cacheEnabled && (activity.audioCacheService != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(entry.fileName)).exists());

                                    // In this pass entries that are still available, or neither
                                    // available nor downloaded, are skipped; only entries whose
                                    // availability or status changed report a change.
                                    if (!cacheEnabled)
                                        activity.audioCacheService.setAvailable(url, false);
                                    else
                                        continue;

                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cacheEnabled = cacheEnabled && (activity.audioCacheService != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(entry.fileName)).exists());

                                    if (cacheEnabled)
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;


                                reportChange = true;
                            }

                        }

                    }

                }

            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(reportChange);
        }

    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both bindings and all three receivers, drops cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio170767_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // serviceStarted also covers a bind whose callback has not arrived; unbindService on that
        // connection withdraws the pending bind as well.
        if (serviceBound || serviceStarted)
        {
            unbindService(audioConnectionListener);
            serviceBound = false;
            serviceStarted = false;
        }

        // onStart binds the cache whenever it is not bound, so it is bound here, connected or not.
        unbindService(cacheConnectionListener);
        cacheConnection = false;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next refresh, which also ends the progressUpdater
        // chain since it checks for a null seek bar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // -1 means no primary swatch color, so the control bar keeps its background; the secondary
        // color, or -1, goes to applyThemeColors either way.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControl = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControl != null)
                musicControl.setBackgroundColor(toolbarColor);

        }

        applyThemeColors(secondaryColor);
    }


     @Override
    protected void onUserLeaveHint()
    {

    }


    @Override
    protected void setContentView()
    {
        // The whole screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }


    /**
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes, sync it
     * into the service and refresh the list and indicators; LOADED also writes the list back and
     * refreshes the player and blink state, and EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying;

                if (audioService != null)
                {
                    // Worked out before the playlist field is replaced: true when the service has
                    // no list or holds the same playlist as the old one, in which case the new
                    // list is pushed to it below.
                    wasPlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                else
                    wasPlaying = false;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist savedPlaylist = Audio170767_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    // Modes stored in preferences override whatever the loaded file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (wasPlaying)
                    {
                        // wasPlaying is only true when audioService was non-null, so this call
                        // cannot hit a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();

                            if (state == AudioService.PlaybackState.Paused)
                                startTitleBlink();

                        }

                    }

                }

            }
            else if ("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying;

                if (audioService != null)
                {
                    wasPlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                else
                    wasPlaying = false;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist savedPlaylist = Audio170767_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                stopRefreshSpinner();
            }
            else if ("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zenreVex.laguaremafc2018.Audio170767.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that
                    // matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }

                }

            }

        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Every broadcast is ignored unless the service is connected and holds this screen's playlist.
     * STATE_CHANGED updates buttons, title, blinking and position per state and rebinds the rows;
     * POSITION_CHANGED moves the seek bar and label; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            AudioService.PlaybackState state;

            if ("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.STATE");
                intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing already shows the pause button and resets position and label,
                    // ahead of the Playing state.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        break;
                    case Playing:
                    {
                        // Playing runs the full refresh, which also restarts the once-a-second
                        // progressUpdater chain.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED".equals(action))
            {
                // After onStop the seek bar is null and position updates are dropped.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            }
            else if ("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; with the player stopped, any other
                // text is blanked unless the title already shows that placeholder.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zenreVex.laguaremafc2018.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitle(error);

            }
        }
    }


}
