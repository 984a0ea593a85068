/*
 * Wraps a service in a weak reference and hands that same object to callers in this process, who
 * must handle null once the service has been collected.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for callers in this process: hands them the bound service itself.
 */
public class LocalBinder<T> extends Binder
{
    // Weak, so a binder a caller keeps does not keep a destroyed service alive
    private final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    /**
     * @return The bound service, or null once it is gone
     */
    public T getService() {
        return service.get();
    }
}
