/*
 * Clients cast the bound IBinder to this type and call serviceReference.get(), which yields null
 * once the service object has been collected.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients; it holds the service weakly so a client cannot
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
