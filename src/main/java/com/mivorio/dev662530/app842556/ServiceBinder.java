package com.mivorio.dev662530.app842556;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself (same process). */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
