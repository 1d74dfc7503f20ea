package com.ixvalia.art.com.Siri.Siri.Voice;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service of this app hands its clients, in the same process: it gives them the
 * service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
