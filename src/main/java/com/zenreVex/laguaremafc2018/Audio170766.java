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
import android.support.v4.view.MenuItemCompat;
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

public class Audio170766 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Configurable variables
	// Set to true if you want to allow the user to set the item as a ringtone
	private boolean ringtoneAllowed = true;
	// Set to true if you want to allow the user to set the item as a sound notification
	private boolean notificationAllowed = true;
	// Set to true if you want to allow the user to set the item as an alarm sound
	private boolean alarmAllowed = true;
	// Set to true if you want to allow the user to share a track
	private boolean shareAllowed = true;

	// Set to true if you want the share action always visible in the action bar
	private boolean shareMenuVisible = true;

	// Note: Ringtone, notification and alarm settings require WRITE permission for devices running
	//       API 23 (Marshmallow) or later.

	// Pending permission settings
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	// Data objects
	int themeIndex = -1;									// Theme index for the share text
	private Playlist playlist = null;						// Audio playlist
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;							// Toast object
	private int toolbarColor;
	private int activeColor = -536870913;					// Color for toolbar controls
	private int inactiveColor = -536870913;				// Color for inactive controls
	private boolean serviceBound = false;					// True if service is bound
	private boolean serviceStarted = false;				// True if service is started
	private AudioServiceReceiver audioServiceReceiver;		// Receiver for service broadcasts
	private AudioCacheService audioCacheService;			// Audio cache service
	private boolean cacheBound = false;
	private SetRingtoneReceiver setRingtoneReceiver;		// Receiver for set ringtone broadcasts
	private boolean blinkOn = false;						// True if blinking is on
	private final Handler handler = new Handler();			// Activity's handler
	private CacheSyncTask cacheTask;						// Cache synchronization task
	private int rotation = -1;								// Display rotation
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistReceiver;       // Playlist manager service receiver
	private LocalBroadcastManager broadcastManager;

	// Service variables
	private AudioService audioService;
	/**
	 * Runs when the player service binds. It adopts the service's playlist if it holds the same
	 * tracks, otherwise it hands our playlist to the service, and then performs any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Set the service variable to the bound service
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// Start blinking if service is in paused state
			if ((audioService != null) && isPlayingPlaylist() &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			// Complete initializing audio service
			if (playlist != null && audioService != null)
			{
				// Check if playlist is loaded into the service
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Check if service playlist matches our playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the service's playlist
						playlist = servicePlaylist;
						// The error count and retry flag are reset every time the service is given
						// or adopts a playlist, so earlier failures do not carry over to the new
						// list.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update adapter
						final PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Share our playlist with the audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent takes priority over the generic
				// auto-play of track 0. Both flags are cleared so playback starts only once per
				// launch.
				if (autoPlayTrack >= 0)
				{
					// Start playing the indicated track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start playing the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Service variables
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Set the service variable to the bound service
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio170766_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio170766.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A cache request queued for the bound service is dropped once the connection is lost.
			pendingTask = null;
		}
	};

	// UI controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private Blinker blinkHelper = new Blinker(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);
	/**
	 * Updates the seek bar and elapsed time, then reschedules itself every 1000 ms only while the
	 * service is playing. Pausing or stopping ends the loop until refreshPlayerUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				final int position = audioService.getCurrentPosition();
				// A position of -1 means the service has no position yet, and the time text shows
				// "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	// Menu
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private MenuItem refreshItem;
	private boolean progressRunning;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private CacheServiceHandle pendingTask;

	// List view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Activity helper
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private static boolean defaultFlag = true;

	// Creates a short description of a track
	private String describeTrack(AudioItem item)
	{
		String works = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean foundAlbum = (album != null && album.length() > 0);
				boolean foundArtist = (artist != null && artist.length() > 0);
				boolean foundYear = (year != null && year.length() > 0);
				if (foundAlbum || foundArtist || foundYear)
				{
					title += " (";
					if (foundAlbum)
					{
						title += album;
						if (foundArtist)
						{
							title += ", ";
							title += artist;
						}
						if (foundYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (foundArtist)
					{
						title += artist;
						if (foundYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (foundYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isStream())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				works = title;
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					works = item.uri;
				}
			}
		}
		return (works.length() > 0) ? getString(R.string.listening_to, works) : "";
	}

	// Sets the selected track as a sound
	private void setWithPermission(int type, int trackIndex)
	{
		// Check for write permission
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:

								// Request permission from the user
								ActivityCompat.requestPermissions(Audio170766.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

								// Cancel
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;

							default:

								// Cancel
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancel
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Request permission from the user
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	// Loads the playlist asynchronously using the playlist manager
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load the playlist
		final Intent intent = new Intent(
			"com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.action.LOAD", null,
			this, Audio170766_PlaylistManager.class);
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME",
			"Audio170766_playlist.json");
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	// Show track info dialog
	void showTrackInfo(AudioItem item, TrackInfo trackData)
	{
		pendingItem = null;
		trackInfoTask = null;

		// Show the dialog from the UI thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Show dialog
					Audio170766.this.removeDialog(3);
					final String br = System.getProperty("line.separator");
					// This is a reference comparison with the shared empty instance. Only real
					// metadata builds the online status, listener counts and bitrate block.
					if (trackData != null && trackData != TrackInfo.empty())
					{
						// Set info
						trackInfoTitle = (trackData.getSongTitle().length() > 0) ?
							item.title + br + br + trackData.getSongTitle() : item.title;

						// Basic info
						String info = getString(
							(trackData.streamStatus) != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							br;
						info += getString(R.string.metadata_current_listeners, trackData.currentListeners,
							trackData.listenerCapacity) + br;
						info += getString(R.string.metadata_peak_listeners, trackData.peakListeners) + br;
						info += getString(R.string.metadata_max_listeners, trackData.maxListeners) + br;
						info += getString(R.string.metadata_bitrate, trackData.bitrate);
						trackInfoShoutcast = info;
					}
					else
					{
						// Set default info
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackFields();
					showingTrackInfo = true;
					showDialog(2);

					// Check for bad html
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Show confirmation dialog
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).create().show();
	}

	// Shows/hides the play and pause buttons
	private void updatePlayButtons(boolean isPlaying)
	{
		// Show either the pause or the play button depending on the state of the play flag
		final boolean playing = (isPlaying && isPlayingPlaylist());
		if ((playButton == null) &&
			((playButton = (ImageButton)findViewById(R.id.play)) != null))
		{
		}
		if (playButton != null)
		{
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}
		if ((pauseButton == null) &&
			((pauseButton = (ImageButton)findViewById(R.id.pause)) != null))
		{
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Checks for new html
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	// Requests the user start the system request for permission to write settings
	private void requestSettingsPermission(int requestType, int trackIndex)
	{
		// Start the permission activity
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:

						final Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
							"package:com.zenreVex.laguaremafc2018"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:

						// Cancel
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;

					default:

						// Cancel
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Matches the current track of the given playlist to the service's track and shares the
	// playlist with the audio service
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Comparison state is reset before contentEquals() is called.
				Playlist.beginMerge();
				if (!servicePlaylist.contentEquals(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// Update the current track index
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when it still points at the item the
					// service is playing. Otherwise the item is looked up in our playlist.
					if (trackIndex == -1 ||
						(!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
						audioService.getCurrentItem())))
					{
						final AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if (servicePlaylistItem != null)
						{
							trackIndex = playlist.indexOf(servicePlaylistItem);
							if (trackIndex == -1)
							{
								trackIndex = playlist.indexOfUri(servicePlaylistItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex))
					{
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.playerState = audioService.getPlaybackState();
			}

			// Share the playlist with the audio service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	// Resets the track info scroll position for newly shown track info
	void updateTrackFields()
	{
		trackInfoScrollY = 0;
	}

	// Shows a toast message
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if ((toast == null) &&
				((toast = Toast.makeText(this, "",
				Toast.LENGTH_SHORT)) != null))
			{
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Sets the total time text
	private void setTotalTimeText(String text)
	{
		if ((totalTimeView == null) &&
			((totalTimeView = (TextView)findViewById(R.id.time_total)) != null))
		{
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	// Applies a color to the toolbar controls
	private void applyToolbarTheme(int color)
	{
		// Sets the active control and inactive control colors
		if (color == -1)
		{
			final int tcResId =
				ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tcResId != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, tcResId));
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		final int tcResId =
			ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (tcResId != 0)
		{
			inactiveColor =
				ThemeUtils.getSecondaryColor(ThemeUtils.getBackgroundColor(this, tcResId), activeColor);
		}

		// Theme controls based on active and inactive colors
		ImageView imageView;
		if ((imageView = (ImageView)findViewById(R.id.play)) != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)findViewById(R.id.pause)) != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		if ((textView = (TextView)findViewById(R.id.track_title)) != null)
		{
			textView.setTextColor(activeColor);
		}
		if ((textView = (TextView)findViewById(R.id.time_current)) != null)
		{
			textView.setTextColor(activeColor);
		}
		if ((imageView = (ImageView)findViewById(R.id.prev)) != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)findViewById(R.id.next)) != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)findViewById(R.id.indicator_shuffle)) != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)findViewById(R.id.indicator_repeat)) != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		if ((textView = (TextView)findViewById(R.id.time_total)) != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	// Sets the track at the given index as a specific type of sound
	private void setAsSound(int index, int soundType)
	{
		// Check for external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Get selected playlist item
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					// Check if live stream
					if (audioItem.trackType.isLive())
					{
						// Unable to set live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Check for telephony
					if (!hasTelephony())
					{
						// Non-telephony devices cannot set ringtones
						if (soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
							return;
						}
					}

					// Start the service
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_ITEM",
						audioItem);
					intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_TYPE",
						soundType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			// External storage is unavailable
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	// Sets the current time text
	private void setCurrentTimeText(String text)
	{
		if ((currentTimeView == null) &&
			((currentTimeView = (TextView)findViewById(R.id.time_current)) != null))
		{
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Plays the selected audio item
	private void playTrack(int index)
	{
		// Set the current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Verify track is in playlist
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ?
			(AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			// Share our playlist with the audio service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start playback
			final Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;

			// Bind to the service
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	// Returns the activity's event name for analytics
	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Returns the activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio170766_activity_title);
	}

	// Returns the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	// Returns the name of the sound type
	private String getSoundTypeName(int soundType)
	{
		String type = null;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:

			type = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:

			type = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:

			type = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return type;
	}

	// Returns whether this activity handles a custom window color
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Returns a list of parent class names
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Returns true if this is a detail activity
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// Returns true if parent activity is reachable
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this,
			"material");
	}

	// Returns true if this activity uses the toolbar
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Sets the track title text
	private void setTrackTitle(String title)
	{
		statusText = title;
		if ((titleView == null) &&
			((titleView = (TextView)findViewById(R.id.track_title)) != null))
		{
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	// Expands the playlist
	private void expandPlaylist()
	{
		// Expand the playlist
		final Intent intent = new Intent(
			"com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio170766_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistExpander
			= new Playlist.PlaylistBuilder(this);
		playlistExpander.path = "Audio170766/playlist_642968_417767_170766";
		playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.clientName = getClass().getName();
		final Playlist playlist = playlistExpander.build();
		Audio170766_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio170766_track_files);
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio170766_track_titles);
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio170766_track_descriptions);
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio170766_track_types);
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME",
			"Audio170766_playlist.json");
		intent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		startRefreshAnimation();
	}

	// Updates the list view
	void refreshPlaylistView()
	{
		// Update playlist view including play position
		if (recyclerView == null)
		{
			return;
		}

		// Set the data adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio170766));
		}
		else
		{
			final PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Process scroll position save state
		final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			// Scroll to last list position
			final int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Handle automatic playback
		if (playlist != null && audioService != null)
		{
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts this playlist's own session. The flags are cleared
			// even when playback is not started.
			if (autoPlayTrack >= 0)
			{
				final boolean isServicePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && (!isServicePlaylist)))
				{
					// Start playing the indicated track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				final boolean isServicePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && (!isServicePlaylist)))
				{
					// Start playing the first track
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Returns the SharedPreferences for this app
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.zenreVex.laguaremafc2018.AudioActivity", Context.MODE_PRIVATE);
	}

	// Returns the current repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// Use the repeat mode in the preferences or the current playlist
		Playlist.RepeatMode mode = null;
		final SharedPreferences pref = getAppPreferences();
		if (pref != null)
		{
			mode = Playlist.RepeatMode.valueOf(pref.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	// Returns the current shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use the shuffle mode in the preferences or the current playlist
		Playlist.ShuffleMode mode = null;
		final SharedPreferences pref = getAppPreferences();
		if (pref != null)
		{
			mode = Playlist.ShuffleMode.valueOf(pref.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	// Updates the shuffle indicator for the given mode
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			final int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the shuffle mode, saves it and optionally shows a message
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update the service's playlist unless it is already shuffled as ours
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.matchesOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences pref = getAppPreferences();
		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	// Updates the repeat indicator for the given mode
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			final int color;
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the repeat mode, saves it and optionally shows a message
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences pref = getAppPreferences();
		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	// Saves the state of the last track to play
	private void savePlaybackState()
	{
		// Record scroll position and last played track
		if (layoutManager != null)
		{
			// Save state
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				final SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					// Save list index
					editor.putInt("listIndex", listIndex);

					// Save player state and current track
					if (playlist != null)
					{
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

	// Returns true if playing the current playlist
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Returns true if can write settings
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Only use in Android 6+
			return Settings.System.canWrite(this);
		}
		else
		{
			// Permission is always granted on old devices
			return true;
		}
	}

	// Returns true if phone has telephony
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only a manager that reports PHONE_TYPE_NONE counts as having no telephony. A null
		// manager counts as having telephony.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	// Starts the refresh action
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}

	// Stops refreshing action
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	// Refreshes the player UI
	private void refreshPlayerUi()
	{
		// Get service state
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet, or when the
					// placeholder is shown, so a title already set by a broadcast is kept.
					if ((titleView == null) ||
						(statusText == null || statusText.equals(
						getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getCurrentPosition();
					String text;
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					final int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ?
						TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist. The time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Seek to new position
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Show either the pause or the play button depending on the state of the play flag
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);

				// Reset track duration text
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Reset title text
				setTrackTitle(getString(R.string.no_track));

				// Stops blinking
				stopTitleBlink();

				// Update playlist view to display correct track number icon
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Saves the playlist
	private void savePlaylist()
	{
		// Save the playlist
		final Intent saveIntent = new Intent(
			"com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.action.SAVE",
			null, this,
			Audio170766_PlaylistManager.class);
		saveIntent.putExtra("com.zenreVex.laguaremafc2018.PlaylistManager.extra.FILENAME",
			"Audio170766_playlist.json");
		Audio170766_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// Stops blinking
	void stopTitleBlink()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Called when a playlist item is selected
	@Override
	public final void onContentElementSelected(int index)
	{
		// Play the selected track
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Called when the context (pop-up) menu is created
	@Override
	public final void onContentContextMenu(ContextMenu menu, int index)
	{
		// Verify the item is in the playlist
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// Set title
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Display options for sounds
			if (ringtoneAllowed)
			{
				if (hasTelephony())
				{
					menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			// Display option for share
			if (shareAllowed)
			{
				menu.add(4, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	// Handles the result of the write settings request
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestSettingsPermission. Calling setWithPermission next may still
		// ask for the storage permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					setWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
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

	// Handles clicks on the player controls
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			// Play always sends our playlist and its current index, or 0 if there is no playlist.
			// Prev and next drive the service only when it plays this playlist; otherwise they
			// just move the selection locally.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Share our playlist with the audio service and start playback
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Select the previous track
					playlist.moveToPrevious();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Select the next track
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle through the repeat modes
				switch (getRepeatMode())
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
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	// Called when an item in the context (pop-up) menu is selected
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items without an id fall through to the parent handler.
		if (item.getItemId() != -1)
		{
			switch (item.getGroupId())
			{
			case 1:

				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						// Permission is granted
						setWithPermission(1, item.getItemId());
					}
					else
					{
						// Request permission
						requestSettingsPermission(1, item.getItemId());
					}
					return true;
				}
				break;

			case 2:

				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						// Permission is granted
						setWithPermission(2, item.getItemId());
					}
					else
					{
						// Request permission
						requestSettingsPermission(2, item.getItemId());
					}
					return true;
				}
				break;

			case 3:

				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						// Permission is granted
						setWithPermission(3, item.getItemId());
					}
					else
					{
						// Request permission
						requestSettingsPermission(3, item.getItemId());
					}
					return true;
				}
				break;

			case 4:

				// Issue share command
				if (shareAllowed)
				{
					Intent intent = null;

					// Check if playlist exists
					if (this.playlist != null)
					{
						// Get the selected item
						final AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null)
						{
							String extText = describeTrack(audioItem);
							if (extText.length() == 0)
							{
								extText = getString(R.string.listening_to,
									AppNames.getLabel(this,
									themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
								extText);
						}
						else
						{
							// Selected item is invalid
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Playlist is absent
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6:

				// Show the track info
				if (playlist != null)
				{
					// Get the selected item
					AudioItem audioItem = playlist.getItem(item.getItemId());
					if (audioItem != null)
					{
						audioItem.trackType.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case PlaylistAdapter.STREAM_PLAY_MENU:

				// Play offline file
				if (playlist != null)
				{
					// Get the selected item
					AudioItem audioItem = playlist.getItem(item.getItemId());
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive())
					{
						// Play the downloaded file
						int id = IdGenerator.next();
						int trackIndex = item.getItemId();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.zenreVex.laguaremafc2018.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("com.zenreVex.laguaremafc2018.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_ID",
								playlist.id);
						}
						intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_MANAGER_PREFIX",
							Audio170766_PlaylistManager.getActionPrefix());
						if (title != null && (!title.isEmpty()))
						{
							intent.putExtra("com.zenreVex.laguaremafc2018.extra.TITLE", title);
						}
						Intent loadIntent = Audio170766_PlaylistManager.createLoadIntent(
							this, "Audio170766_playlist.json");
						intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Play the file once it is downloaded
						PendingIntent pendingIntent = PendingIntent.getService(this, id,
							intent, 0);
						if (pendingIntent != null)
						{
							// When the cache service is not bound, the same request is sent as a
							// DOWNLOAD intent, which also starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true,
									pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			case PlaylistAdapter.STREAM_BUFFER_MENU:

				// Issue offline file download command
				if (playlist != null)
				{
					// Get the selected item
					AudioItem audioItem = playlist.getItem(item.getItemId());
					if (audioItem != null)
					{
						// Download the file
						if (audioItem.isCacheable() && (!audioItem.trackType.isLive()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
								return true;
							}
							else
							{
								Intent intent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zenreVex.laguaremafc2018.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
				}
				break;

			case PlaylistAdapter.STREAM_SAVE_MENU:

				// Cancel the offline file download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(item.getItemId());
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case PlaylistAdapter.PLAY_MENU:
			case PlaylistAdapter.REPLAY_MENU:

				// Play the selected track
				playTrack(item.getItemId());
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case PlaylistAdapter.PAUSE_MENU:

				// Check if playlists are the same
				if (audioService != null && playlist != null &&
					isPlayingPlaylist() && playlist.isCurrentIndex(item.getItemId()))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Pause the track
					final Intent serviceIntent1 = new Intent(audioService.getPauseAction(), null,
						Audio170766.this, audioService.getClass());
					startService(serviceIntent1);
					return true;
				}
				break;

			case PlaylistAdapter.STOP_MENU:

				// Check if playlists are the same
				if (audioService != null && playlist != null &&
					isPlayingPlaylist() && playlist.isCurrentIndex(item.getItemId()))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Stop the track
					final Intent serviceIntent1 = new Intent(audioService.getStopAction(), null,
						Audio170766.this, audioService.getClass());
					startService(serviceIntent1);
					return true;
				}
				break;

			case PlaylistAdapter.MARK_AS_LISTENED_MENU:

				// Reset the track to the beginning
				boolean completed = false;
				// Restarting seeks to 0 only for the current track of the playing playlist.
				// Otherwise only the saved cache progress is reset.
				if (audioService != null && playlist != null)
				{
					boolean serviceLoaded =
						playlist.isSamePlaylist(audioService.getPlaylist());
					if (serviceLoaded && playlist.isCurrentIndex(item.getItemId()))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getItemKey(
								item.getItemId()), 0);
						}
						completed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getItemKey(
							item.getItemId()), 0);
						completed = true;
					}
					if (completed)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case PlaylistAdapter.DELETE_CACHE_MENU:

				// Issue delete command
				if (playlist != null)
				{
					// Get the selected item
					AudioItem audioItem = playlist.getItem(item.getItemId());
					if (audioItem != null)
					{
						// Delete the downloaded file
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						else
						{
							Intent intent = new Intent("com.zenreVex.laguaremafc2018.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenreVex.laguaremafc2018.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Called when the activity is starting
	@Override
	public void onCreate(Bundle bundle)
	{
		// Initialize the parent class
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the controls
		setToolbarTitle(R.string.Audio170766_activity_title);
		// The music controls are inflated into the stub. View.NO_ID keeps the layout's
		// own ids, so R.id.play and the others resolve.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Set the music-specific layout
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null &&
			(playButton = (ImageButton)findViewById(R.id.play)) != null)
		{
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null &&
			(pauseButton = (ImageButton)findViewById(R.id.pause)) != null)
		{
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton;
		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
		{
			themeIndex = AppNames.getLabelId(this);
		}

		// Get saved state
		boolean gettingTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState.
		if (bundle != null)
		{
			// Get saved values
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// Get intent extras
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Initialize playlist
		autoPlayPending = false;
		// While the playlist manager is still loading or expanding, no new request is made and the
		// result arrives through PlaylistManagerReceiver. Only the menu state is initialized, and
		// for a fresh start only.
		if (!Audio170766_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether the playlist must be expanded by the playlist manager
			playlistExpandable = Playlist.hasExpandableTracks(this,
				R.array.Audio170766_track_types, R.array.Audio170766_track_files);
			if (playlistExpandable)
			{
				// Service must load or save the playlist
				needRefresh = true;
				// A restore with track info showing or pending uses a max age of 0. Otherwise the
				// saved playlist may be up to 86400000 ms (24 hours) old.
				long maxAgeMillis = (!showingTrackInfo && (!gettingTrackInfo)) ?
					86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
				playlistExpander.path = "Audio170766/playlist_642968_417767_170766";
				playlistExpander = playlistExpander.addTracks(
					this,
					R.array.Audio170766_track_files,
					R.array.Audio170766_track_titles,
					R.array.Audio170766_track_descriptions,
					R.array.Audio170766_track_types
				);
				playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.clientName = getClass().getName();
				playlist = playlistExpander.build();

				// Update list view
				refreshPlaylistView();
			}
		}
		else
		{
			if (bundle == null)
			{
				// Set the playlist to expandable for the correct menu display during activity
				// start
				playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audio170766_track_types, R.array.Audio170766_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio170766_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set the desired volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set the initial rotation
		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Apply theme
		applyToolbarTheme(-1);
	}

	// Returns the Dialog (message box) for the requested ID
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 3:

			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
				getString(
				R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				}
			);
			dialog = progressDialog;
			break;

		// Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog
		// can fill it and onSaveInstanceState can read its scroll position.
		case 2:

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).
				create();

		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	// Called to create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu from an XML resource
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Modify the share link
		if (shareMenuVisible)
		{
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Initialize update action state
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Include the inherited super options menu
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Called when the activity is being destroyed
	@Override
	protected void onDestroy()
	{
		// Cancel the info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// Release the service
		audioService = null;

		// Destroy the parent activity
		super.onDestroy();
	}

	// Called when an options menu item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Handle menu item selection
		boolean processedItem = false;
		switch (menuItem.getItemId())
		{
		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processedItem = true;
			break;

		case R.id.stop:

			if (audioService != null)
			{
				// Stop playback
				final Intent intent = new Intent(audioService.getStopAction(), null,
					Audio170766.this, audioService.getClass());
				startService(intent);
			}
			processedItem = true;
			break;

		case R.id.repeat_mode_off:

			if (playlist != null)
			{
				// Set repeat to off
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processedItem = true;
			}
			break;

		case R.id.repeat_mode_all:

			if (playlist != null)
			{
				// Repeat all tracks
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processedItem = true;
			}
			break;

		case R.id.repeat_mode_single:

			if (playlist != null)
			{
				// Repeat the current track
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK, null);
				processedItem = true;
			}
			break;

		// Shuffle items return false, so the parent class also sees them.
		case R.id.shuffle_mode_off:

				// Set shuffle to off
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
			processedItem = false;
			break;

		case R.id.shuffle_mode_on:

				// Set shuffle to on
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, null);
			processedItem = false;
			break;

		case R.id.refresh:

			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processedItem = true;
			break;

		case R.id.share:
			{
				String extText = "";
				// Prefers the service's now-playing text and stream uri, then the selected track's
				// description, then the generic app share name.
				if (audioService != null && audioService.isPrepared())
				{
					// Get the currently playing track
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						(!trackTitle.equals(getString(R.string.no_track))))
					{
						extText =
							getString(R.string.listening_to, trackTitle);
					}

					// Get the currently playing stream
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream())
					{
						// Append the stream address to the text
						if (extText.length() > 0)
						{
							extText += " ";
						}
						extText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Use the selected track
					extText = describeTrack(playlist.getCurrentItem());
				}

				// Share the message with other apps
				if (extText.length() == 0)
				{
					extText = getString(R.string.listening_to, AppNames.getLabel(this,
						themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extText);
				startActivity(intent);
				processedItem = true;
			}
			break;

		default:
			break;
		}
		if (!processedItem)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	// Called when the app is being paused
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	// Sets up a dialog before it is displayed
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Include base class behavior
		super.onPrepareDialog(dialogId, dialog);

		// Set up dialogs
		TextView mainTitleText;
		View view;
		View view1;
		switch (dialogId)
		{
		// Nothing is filled in unless showingTrackInfo is set, which showTrackInfo does just
		// before it calls showDialog(2).
		case 2:

			// Set basic track info
			if (!showingTrackInfo || (trackInfoView == null))
			{
				break;
			}

			// Set title text
			if (((mainTitleText = (TextView)trackInfoView.
				findViewById(R.id.title_text)) != null))
			{
				mainTitleText.setText(
					(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title)
				);
			}

			// Set the artist line
			view = trackInfoView.findViewById(R.id.artist_heading);
			view1 = trackInfoView.findViewById(R.id.artist_line);
			mainTitleText = (TextView)trackInfoView.
				findViewById(R.id.artist_text);
			if ((trackInfoArtist == null) || trackInfoArtist.length() <= 0)
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.GONE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.VISIBLE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setText(trackInfoArtist);
					mainTitleText.setVisibility(View.VISIBLE);
				}
			}

			// Set the album line
			view = trackInfoView.findViewById(R.id.album_heading);
			view1 = trackInfoView.findViewById(R.id.album_line);
			mainTitleText = (TextView)trackInfoView.
				findViewById(R.id.album_text);
			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.GONE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.VISIBLE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setText(trackInfoAlbum);
					mainTitleText.setVisibility(View.VISIBLE);
				}
			}

			// Set the year line
			view = trackInfoView.findViewById(R.id.year_heading);
			view1 = trackInfoView.findViewById(R.id.year_line);
			mainTitleText = (TextView)trackInfoView.
				findViewById(R.id.year_text);
			if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.GONE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.VISIBLE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setText(trackInfoYear);
					mainTitleText.setVisibility(View.VISIBLE);
				}
			}

			// Set the shoutcast line
			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			view1 = trackInfoView.findViewById(R.id.shoutcast_line);
			mainTitleText = (TextView)trackInfoView.
				findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast == null) ||
				(trackInfoShoutcast.length() <= 0))
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.GONE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.VISIBLE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setText(trackInfoShoutcast);
					mainTitleText.setVisibility(View.VISIBLE);
				}
			}

			// Set the description line
			view = trackInfoView.findViewById(R.id.description_heading);
			view1 = trackInfoView.findViewById(R.id.description_line);
			mainTitleText = (TextView)trackInfoView.
				findViewById(R.id.description_text);
			if ((trackInfoDescription == null) ||
				(trackInfoDescription.length() <= 0))
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.GONE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (view1 != null)
				{
					view1.setVisibility(View.VISIBLE);
				}
				if (mainTitleText != null)
				{
					mainTitleText.setText(trackInfoDescription);
					mainTitleText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			break;

		// Preparing dialog 3 starts the metadata lookup for pendingItem. The task is picked by
		// item type: live streams use ShoutcastMetadataTask, bundled assets use AssetMetadataTask,
		// and anything else uses StreamMetadataTask. Each listener closes this dialog.
		case 3:
			{
				// Start the task that gets the track info
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.trackType.isLive())
					{
						// Get the stream metadata
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							final Audio170766_TrackInfoResultListener listener = new Audio170766_TrackInfoResultListener(this, item);
							final ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
						}
						else
						{
							// Show basic track info
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						final Audio170766_TrackDetailsListener listener = new Audio170766_TrackDetailsListener(this, item);
						if (item.isAsset())
						{
							// Get the metadata for a bundled file
							final AssetMetadataTask localTask = new AssetMetadataTask(listener);
							trackInfoTask = localTask;
							try
							{
								final String uri = item.uri;
								final String folder = (playlist != null) ? playlist.folder : null;
								// Asset paths are resolved against the playlist folder when one is
								// set. For example, folder "audio" and uri "a.mp3" give
								// "audio/a.mp3"; a null or empty folder leaves the uri unchanged.
								final String path = (folder != null && !"".equals(folder)) ?
									folder + "/" + uri : uri;
								localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the task and pending item are
								// cleared, and the dialog still opens with the basic info.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio170766_TrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Get the metadata for a remote file
							final StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// Close the wait dialog
						handler.post(new Audio170766_TrackInfoErrorRunnable(this));
					}
				}
			}
			break;

		default:
			break;
		}
	}

	// Called when a menu is prepared
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Adjust menu based on context
		final MenuItem shuffleMenuItem =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Get shuffle mode
				final Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				MenuItem item;
				if ((item = shuffleMenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null)
				{
					item.setChecked(true);
				}
			}
		}
		final MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			final SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// Get repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Set the menu item ID
				int id;
				switch (repeatMode)
				{
				case ONE_TRACK:

					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:

					id = R.id.repeat_mode_all;
					break;

				default:
				case OFF:

					id = R.id.repeat_mode_off;
					break;
				}

				// Set the item as selected
				MenuItem item;
				if ((item = repeatMenu.findItem(id)) != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Receives permission request results
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results)
	{
		// Handle the results
		final int action;
		// The request code is the sound type set in setWithPermission. Unknown codes go to the
		// parent class, and the pending state is always cleared at the end.
		switch (requestCode)
		{
		case 1:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				action = 1;
			}
			else
			{
				action = -1;
			}
			break;

		case 2:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				action = 2;
			}
			else
			{
				action = -1;
			}
			break;

		case 3:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				action = 3;
			}
			else
			{
				action = -1;
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, perms, results);
			action = -1;
			break;
		}
		switch (action)
		{
		case 1:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	// Called when the app is restarting
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When returning to the activity, an expanded playlist is rebuilt and a saved one is
		// reloaded if it is no more than 24 hours old.
		if (playlistExpandable)
		{
			AdHelper.reset();
			final PlaylistStatus status = Audio170766_PlaylistManager.readStatus(
				this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

	// Flags that the instance is retained across a configuration change
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saves the state of the activity instance
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save custom values into the bundle
		super.onSaveInstanceState(savedInstanceState);
		// The keys here must match those read in onCreate. The scroll position is saved only while
		// the info dialog is showing.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	// Called when the activity is starting
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound)
		{
			if (!serviceStarted)
			{
				serviceStarted = true;
				final Intent intent = new Intent("com.zenreVex.laguaremafc2018.audio.action.START",
					null, this, AudioService.class);
				intent.putExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register the service broadcast receiver
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter =
				new IntentFilter("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED");
			filter.addAction("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenreVex.laguaremafc2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager
					.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the set ringtone broadcast receiver
		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter =
				new IntentFilter("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager
					.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the playlist manager broadcast receiver
		if (playlistReceiver == null)
		{
			final IntentFilter filter =
				new IntentFilter("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager
					.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update service state
		refreshPlayerUi();
	}

	// Called when the app is stopping
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist file
		if (playlistExpandable &&
			(!Audio170766_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		// Stop synchronize cache task
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Detach app from service
		if (serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// onStart binds the cache whenever it is not bound, so it is bound here, connected or not.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		// Unregister the broadcast receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear UI thread objects
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// Called when the activity toolbar is ready
	@Override
	protected void onToolbarSwatchReady(int color, int defaultColor)
	{
		// -1 means no swatch color was found, and the controls keep their background.
		if (color != -1)
		{
			toolbarColor = color;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Update the toolbar colors
		applyToolbarTheme(defaultColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Sets the content view of the activity
	@Override
	protected void setContentView()
	{
		// Set the content view to the main layout
		setContentView(R.layout.audio_main);
	}

	// Receives broadcasts from the set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.zenreVex.laguaremafc2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zenreVex.laguaremafc2018.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Receives playlist manager broadcasts on the main thread
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// Processes broadcasts from the service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Check whether the service uses our playlist
				final boolean serviceLoaded = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(Audio170766.this.playlist)));

				// Get the current settings
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist
				final Playlist playlist = Audio170766_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio170766.this.playlist = playlist;

					// Update the playlist settings
					Audio170766.this.playlist.repeatMode = repeatMode;
					Audio170766.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio170766.this.playlist);

					// Update list view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update playlist file
					savePlaylist();
					if (serviceLoaded)
					{
						audioService.setPlaylist(Audio170766.this.playlist);
						audioService.startPosition = 0;
					}

					// Update service state
					refreshPlayerUi();

					// Start blinking if service is in paused state
					if ((audioService != null) && isPlayingPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// The playlist must be expanded
				expandPlaylist();
			}
			else if ("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Check whether the service uses our playlist
				final boolean serviceLoaded = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(Audio170766.this.playlist)));

				// Get the current settings
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the expanded playlist
				final Playlist playlist = Audio170766_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio170766.this.playlist = playlist;

					// Update the playlist settings
					Audio170766.this.playlist.repeatMode = repeatMode;
					Audio170766.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio170766.this.playlist);

					// Update list view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceLoaded)
					{
						audioService.setPlaylist(Audio170766.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.zenreVex.laguaremafc2018.Audio170766.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// Handle playlist-related error
				final String statusName = intent.getStringExtra(
					"com.zenreVex.laguaremafc2018.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws if the status name is unknown. Only an expansion error stops
					// the refresh animation.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

	// Receives audio cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Gets audio service state changes
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Processes broadcasts from the service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore events unless the service plays our playlist
			final String action = intent.getAction();
			// Broadcasts about other playlists are ignored, so this screen shows only its own
			// session.
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.zenreVex.laguaremafc2018.broadcast.STATE_CHANGED".equals(action))
			{
				// Update controls for the new state
				final String state = intent.getStringExtra("com.zenreVex.laguaremafc2018.extra.STATE");
				intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
				case Paused:

					// Start blinking
					updatePlayButtons(false);
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
					break;

				case Playing:

					// Stop blinking
					refreshPlayerUi();
					updatePlayButtons(true);
					stopTitleBlink();
					break;

				case Stopped:

					// Reset track progress and title
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopTitleBlink();
					if ((statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;

				case Preparing:

					// Update controls while audio loads
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopTitleBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}

				// Update list view
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zenreVex.laguaremafc2018.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update controls
				if (seekBar != null)
				{
					final int seekPosition =
						intent.getIntExtra("com.zenreVex.laguaremafc2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.zenreVex.laguaremafc2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update controls
				String nowPlayingText = intent.getStringExtra(
					"com.zenreVex.laguaremafc2018.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// When the service is stopped and a real title is shown, a text change clears
					// the title instead of showing stale text.
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.zenreVex.laguaremafc2018.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zenreVex.laguaremafc2018.broadcast.ERROR".equals(action))
			{
				// Display the error message text
				final String errorText = intent.getStringExtra(
					"com.zenreVex.laguaremafc2018.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Synchronizes the cache entries of the playlist's tracks with the files and the player state;
	// it can be canceled when the activity stops
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio170766 activity;

		@Override
		protected final void onCancelled()
		{
		}

		// Update UI based on background thread results
		@Override
		protected final void onPostExecute(Boolean results)
		{
			// Update the list view if playlist changed
			if (!isCancelled() && results && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Updates the cache entries of the playlist's tracks
		@Override
		protected final Boolean doInBackground(Void[] voids)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Check storage and download conditions
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Get the current item
					final boolean controlling =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem serviceItem = controlling ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check all tracks
					final int playlistCount = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < playlistCount; ++i)
					{
						// Get the item
						final AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							// Get the download state
							final String itemUri = listItem.uri;
							final boolean isCurrentItem = listItem.isSameTrack(serviceItem);
							if (activity.audioCacheService.hasCacheEntry(itemUri))
							{
								// Get the service cache item state
								final CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemUri);
								// An entry marked available whose file is gone is marked
								// unavailable. A DOWNLOADED entry is marked available again or
								// reset to NONE, depending on whether its file exists. A file
								// counts as existing only when isCacheAvailable is true and a
								// filename is recorded.
								if (cacheItem.available)
								{
									// Check if file exists
									boolean exists = false;
									if ((cacheEnabled && (activity.audioCacheService != null)) &&
										((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)))
									{
										final String filename =
											activity.audioCacheService.getCachedPath(cacheItem.fileName);
										if ((new File(filename)).exists())
										{
											exists = true;
										}
									}
									if (!exists)
									{
										// File does not exist
										activity.audioCacheService.setAvailable(itemUri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Check if file exists
										boolean exists = false;
										if ((cacheEnabled && (activity.audioCacheService != null)) &&
											((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)))
										{
											final String filename =
												activity.audioCacheService.getCachedPath(cacheItem.fileName);
											if ((new File(filename)).exists())
											{
												exists = true;
											}
										}
										if (exists)
										{
											// File is still available
											activity.audioCacheService.setAvailable(itemUri, true);
										}
										else
										{
											// File no longer exists
											activity.audioCacheService.setStatus(itemUri,
												CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// Check if download required for the service cache item
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded only when downloads are allowed,
								// and never for live streams or non-downloadable items.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Download the item
									if ((listItem.isCacheable()) && (!listItem.trackType.isLive()))
									{
										activity.audioCacheService.download(listItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING))
								{
									// Reset play state for old entries
									if ((!controlling) || (!isCurrentItem))
									{
										// Stop playback
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update status only if this is the current service track
							if (controlling && isCurrentItem)
							{
								// Playlist and service track match
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										// Refresh state for service cache entry
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.STREAMING);
									}
									else
									{
										// Refresh state for service cache entry
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									// Refresh state for service cache entry
									activity.audioCacheService.setStatus(itemUri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Check all tracks
					final int playlistCount = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < playlistCount; ++i)
					{
						// Get the item
						final AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							// Get the download state
							final String itemUri = listItem.uri;
							if (activity.audioCacheService.hasCacheEntry(itemUri))
							{
								// Get the service cache item state
								final CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.available)
								{
									// Check if file exists
									boolean exists = false;
									if ((cacheEnabled && (activity.audioCacheService != null)) &&
										((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)))
									{
										final String filename =
											activity.audioCacheService.getCachedPath(cacheItem.fileName);
										if ((new File(filename)).exists())
										{
											exists = true;
										}
									}
									if (!exists)
									{
										// File does not exist
										activity.audioCacheService.setAvailable(itemUri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Check if file exists
										boolean exists = false;
										if ((cacheEnabled && (activity.audioCacheService != null)) &&
											((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)))
										{
											final String filename =
												activity.audioCacheService.getCachedPath(cacheItem.fileName);
											if ((new File(filename)).exists())
											{
												exists = true;
											}
										}
										if (exists)
										{
											// File is still available
											activity.audioCacheService.setAvailable(itemUri, true);
										}
										else
										{
											// File no longer exists
											activity.audioCacheService.setStatus(itemUri,
												CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}
	}
}
