package com.jalrizo.bngjtdgjjdnme;

import android.os.Binder;

import java.lang.ref.SoftReference;

/**
 * The binder that a local service hands to its clients. It holds the service only softly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 *
 * @param <T> The type the clients see the service as
 */
public class ServiceBinder<T> extends Binder {
    /** The service; clients call serviceRef.get() in onServiceConnected. */
    public final SoftReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new SoftReference<T>(service);
    }
}
