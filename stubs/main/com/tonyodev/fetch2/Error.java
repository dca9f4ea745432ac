package com.tonyodev.fetch2;

/** Stand-in for fetch2's error kinds (stubs/, see README). */
public enum Error {
    REQUEST_ALREADY_EXISTS, DOWNLOAD_FAILED
}
