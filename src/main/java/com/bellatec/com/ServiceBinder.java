package com.bellatec.com;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(T boundService)
    {
        service = boundService;
    }

    public T getService()
    {
        return service;
    }
}
