package com.obmeren.badshahheartless;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. It holds its service weakly: get() may yield null once
 * the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
