package com.zenreVex.laguaremafc2018;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind; clients reach the service
 * through serviceReference.
 */
public class ServiceBinder<T extends Service> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Weak, so a client holding the binder doesn't keep a destroyed service; get() can return
		// null.
		serviceReference = new WeakReference<>(service);
	}
}
