package com.tonyodev.fetch2;

/** Stand-in for fetch2's request priority (stubs/, see README); the engine serves requests in order. */
public enum Priority {
    HIGH
}
