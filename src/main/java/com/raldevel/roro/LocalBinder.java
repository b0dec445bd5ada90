package com.raldevel.roro;

import android.os.Binder;

/**
 * Binder handed to clients in the same process, so they can call the service directly.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        // Works only in the service's process. Across processes, the client gets a proxy, not this
        // class.
        return service;
    }
}
