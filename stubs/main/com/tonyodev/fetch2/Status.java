package com.tonyodev.fetch2;

/** Stand-in for fetch2's download status (stubs/, see README). */
public enum Status {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
