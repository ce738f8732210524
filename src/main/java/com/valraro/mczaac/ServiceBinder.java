/*
 * Holds a fixed reference to a service so that a caller that binds can get the object itself
 * through getService.
 */
package com.valraro.mczaac;

import android.os.Binder;

/**
 * The binder a bound caller gets from onBind: it hands over the service itself.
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
