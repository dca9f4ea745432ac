package com.tonyodev.fetch2core;

/** Stand-in for fetch2's callback type (stubs/, see README). */
public interface Func<T> {
    void call(T result);
}
