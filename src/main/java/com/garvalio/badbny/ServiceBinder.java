package com.garvalio.badbny;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, so that a bound client can call the service.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    /**
     * A client in the service's process receives this Binder in onServiceConnected and can cast
     * it.
     */
    public S getService() {
        return service;
    }
}
