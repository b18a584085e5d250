/*
 * Generic over the service type, so each service hands out a binder whose referent needs no cast.
 */
package com.velneto.chebbilal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service of this process hands to its clients. The reference is weak so a
 * client that keeps the binder does not keep a destroyed service; get() then gives null.
 */
class LocalBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
