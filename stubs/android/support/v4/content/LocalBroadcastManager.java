// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager:
// an in-process registry of receivers, matched by IntentFilter,
// with delivery posted to the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		boolean dead;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Registration> registrations = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/** One manager per application. */
	public static LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		synchronized (LocalBroadcastManager.class) {
			// A different application context replaces the manager and drops earlier
			// registrations; the support library creates its instance once and keeps it for the
			// whole process.
			if (instance == null || instance.appContext != app)
				instance = new LocalBroadcastManager(app);
			return instance;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration r = registrations.get(i);
				if (r.receiver == receiver) {
					r.dead = true;
					registrations.remove(i);
				}
			}
		}
	}

	/**
	 * Queues the intent for every receiver whose filter matches it; they get it on the main thread.
	 * Returns whether any receiver matched.
	 */
	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<Registration> targets = new ArrayList<>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0)
					targets.add(r);
			}
		}
		if (targets.isEmpty())
			return false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Registration r : targets) {
					boolean dead;
					synchronized (registrations) {
						dead = r.dead;
					}
					if (!dead)
						r.receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
