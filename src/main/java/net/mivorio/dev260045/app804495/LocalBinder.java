package net.mivorio.dev260045.app804495;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's in-process services return from onBind. It holds the service weakly, so
 * the reference may yield null once the service is gone.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
