/*
 * Wraps a service in a weak reference for clients that bind to it.
 */
package com.mivorio.dev710696.app786578;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive; get() may then give null.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // Set once; callers must check serviceRef.get() for null.
        serviceRef = new WeakReference<S>(service);
    }
}
