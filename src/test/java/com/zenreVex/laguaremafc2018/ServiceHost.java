package com.zenreVex.laguaremafc2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's service manager under Robolectric, which only records started services and
 * hands binders that were registered before: creates each service once, passes it each started
 * intent (PendingIntents that the app sends land in the same queue) and gives binders the service's
 * own onBind.
 */
public final class ServiceHost {

	private final Application app;
	/**
	 * One instance per service class, created on first use by service() and reused for every later
	 * start or bind.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;
	/**
	 * Robolectric also records bindService intents as started:
	 * the plain ones bindable() registers are binds.
	 */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

	public ServiceHost(Application app) {
		this.app = app;
	}

	/**
	 * The running instance of the service, created as the system does on the first start or bind.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service service = running.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			running.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Lets bindService reach the service's real binder: for an intent with no action, and as the
	 * default for bind intents that carry an action (only one service may be the default).
	 */
	public ServiceHost bindable(Class<? extends Service> cls, boolean asDefault) {
		ComponentName name = new ComponentName(app, cls);
		Intent plain = new Intent(app, cls);
		bindIntents.add(new Intent.FilterComparison(plain));
		ShadowApplication shadow = shadowOf(app);
		// onBind runs here and again below, so a service that builds a new binder per call hands
		// out two different binders.
		shadow.setComponentNameAndServiceForBindServiceForIntent(plain, name, service(cls).onBind(plain));
		if (asDefault) {
			shadow.setComponentNameAndServiceForBindService(name, service(cls).onBind(plain));
		}
		return this;
	}

	/**
	 * Delivers the started intents, and the work they post, until none is left; returns how many.
	 */
	public int deliver() {
		ShadowApplication shadow = shadowOf(app);
		int count = 0;
		// Runs work already posted, so the starts it makes are queued before the loop reads the
		// queue.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadow.getNextStartedService()) != null;) {
			// Bind intents are skipped and not counted.
			if (bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			count++;
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				// startId counts across all services this host delivered to: the first intent gets
				// 1, the next 2.
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no such service: " + intent, e);
			}
			// Starts made by this intent's work join the same queue and are delivered in this
			// loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return count;
	}
}
