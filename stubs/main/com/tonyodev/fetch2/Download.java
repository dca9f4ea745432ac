package com.tonyodev.fetch2;

/** Stand-in for fetch2's download (stubs/, see README): a request and the state that Fetch keeps of it. */
public class Download {

    private final Request request;
    private final long created = System.currentTimeMillis();
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;
    /** Counts starts and stops, under the download's lock: a worker writes only in its own run. */
    volatile int run;
    /** Bytes written in each slice; one slice for a sequential download. */
    long[] slices;
    int reportedProgress = -1;
    long startedAt;
    long startedFrom;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    public int getGroup() {
        return request.getGroupId();
    }

    public Request getRequest() {
        return request;
    }

    public Status getStatus() {
        return status;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    /** Percent of total, or -1 while total is unknown (-1). */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    public long getCreated() {
        return created;
    }
}
