package com.mivorio.dev722938.app820717;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
