package net.mivorio.dev605967.app689120;

import android.os.Binder;

/**
 * A local binder that hands the bound service to its clients.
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
