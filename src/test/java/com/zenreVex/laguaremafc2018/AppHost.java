package com.zenreVex.laguaremafc2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

/**
 * The program's start, with Robolectric as its host: starts the station stand-in, sets the device's
 * stand-ins (mounted storage, media playback and tags), plays the system's service manager,
 * launches the named screen as the launcher does, lets it settle, writes target/&lt;screen&gt;.png
 * and prints what the screen shows.
 * <p>
 * Run: {@code mvn -q -B test -Dtest=AppHost -Dscreen=Audio169866}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowManagedDialogs.class)
public class AppHost {

	/** Length of every track as the media player stand-in plays it. */
	static final int TRACK_MS = 30000;

	/**
	 * Tags of the station's files (title, artist, album, year),
	 * as the metadata stand-in reads them.
	 */
	private static final String[][] TAGS = {
			{ "track1.wav", "Morning Show", "The Station", "Mornings", "2018" },
			{ "episode1.wav", "Episode 1", "The Station", "Podcast", "2018" },
			{ "episode2.wav", "Episode 2", "The Station", "Podcast", "2018" } };

	StationServer station;
	ServiceHost services;
	Application app;
	ActivityController<? extends Activity> controller;

	@Test
	public void main() throws Exception {
		String screen = System.getProperty("screen", "Audio169866");
		Activity activity = start().launch(screen, new Intent());
		advance(2000);
		System.out.println("Screenshot: " + snapshot(activity, screen).getPath());
		System.out.println(describe(activity));
	}

	/**
	 * Starts the station (waiting while another run holds its port), media stand-ins and services.
	 */
	AppHost start() throws IOException, InterruptedException {
		startStation();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a length of TRACK_MS and no preparation delay, so a play request
		// prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// Tags are registered under both spellings of the loopback host, so a url in either form
		// finds them.
		for (String host : new String[] { "127.0.0.1", "localhost" }) {
			for (String[] tags : TAGS) {
				String url = "http://" + host + ":" + station.getPort() + "/" + tags[0];
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, tags[1]);
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[2]);
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[3]);
				ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[4]);
			}
		}
		app = RuntimeEnvironment.getApplication();
		// A fresh device: no download cache kept in memory from an earlier run in this JVM.
		AudioCacheService.registerCacheMap(PlaylistAdapter.CACHE_FILE_NAME, null);
		services = new ServiceHost(app).bindable(AudioService.class, true).bindable(AudioCacheService.class, false);
		return this;
	}

	void startStation() throws IOException, InterruptedException {
		station = new StationServer();
		// Retries every 100 ms while the port is taken. After 601 failed attempts, about a minute,
		// the BindException propagates.
		for (int tries = 0;; tries++) {
			try {
				station.start();
				return;
			} catch (BindException e) {
				if (tries == 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stop() {
		if (station != null) {
			station.stop();
		}
	}

	/** Launches the screen as the launcher does, with the given extras, and lets it settle. */
	Activity launch(String screen, Intent extras) throws Exception {
		// The screen is a simple class name in this package, which is the app's package. The
		// intent and flags match a launcher start.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, getClass().getPackage().getName() + "." + screen)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.putExtras(extras);
		// setup() takes the activity through create, start and resume before settling.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
		settle();
		return controller.get();
	}

	/** Delivers service work and posted work, and waits for background work, until all is quiet. */
	void settle() throws InterruptedException {
		int quiet = 0;
		// Ends after 15 quiet rounds in a row (about 300 ms of 20 ms sleeps) or after 15 s,
		// whichever comes first. A timeout does not throw.
		for (long end = System.currentTimeMillis() + 15000; quiet < 15 && System.currentTimeMillis() < end;) {
			// A round is busy if a service got work or the main looper had pending tasks before it
			// was idled.
			boolean busy = services.deliver() > 0 | !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to finish and post their results.
			Thread.sleep(20);
			quiet = busy ? 0 : quiet + 1;
		}
		// Lays out the views to the display size, so snapshot() and describe() see real sizes.
		layout(controller.get());
	}

	/** Settles until the background work shows its result (at most 20 s). */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Returns silently when time runs out, so the caller checks the condition itself.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			settle();
		}
	}

	/** Lets playback time pass (the device clock), delivering what it brings. */
	void advance(long ms) throws InterruptedException {
		// Moves the main looper's clock forward, which runs delayed tasks such as position updates
		// and track completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
	}

	static File snapshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Uses the sizes from layout(); a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory is expected to exist already, as it does under Maven.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The rows as the list shows them (ListView inside the RecyclerView stand-in). */
	static ListView rows(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** Title, rows (with the current-track mark and download state) and status line. */
	static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("Title: ").append(activity.getTitle()).append('\n');
		ListView list = rows(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The activated row is the current track and is marked with " > ".
			text.append(row.isActivated() ? " > " : "   ")
					.append(((TextView) row.findViewById(R.id.row_title)).getText());
			CharSequence status = ((TextView) row.findViewById(R.id.row_status)).getText();
			// An empty status is left out.
			text.append(status.length() > 0 ? "  [" + status + "]" : "").append('\n');
		}
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		text.append("Rows: ").append(recycler.getAdapter().getItemCount()).append('\n');
		text.append("Status: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
				.append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
				.append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText());
		return text.toString();
	}
}
