/*
 * getService returns the instance given to the constructor; a client casts the IBinder it receives
 * to ServiceBinder to reach it.
 */
package com.lanvelin.laguminang;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
