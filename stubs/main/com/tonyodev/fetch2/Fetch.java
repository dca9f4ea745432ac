/*
 * Downloads exist only in this object, so a new instance starts empty, unlike fetch2, which stores
 * them in a database and finds them again. Progress here goes out on every change of the whole
 * percent, while fetch2 reports it on a timed interval set in its configuration.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import okhttp3.Response;

/**
 * Stand-in for fetch2's download engine (stubs/, see README): downloads kept in memory, at most
 * the configured number at once, each HTTP request sent through the configured OkHttpDownloader.
 * Listeners are called on the engine's threads.
 */
public class Fetch {

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    private static final Set<Status> ACTIVE = EnumSet.of(Status.QUEUED, Status.DOWNLOADING);
    private static final Set<Status> UNFINISHED = EnumSet.of(Status.QUEUED, Status.DOWNLOADING, Status.PAUSED);
    private static final Set<Status> ALL = EnumSet.allOf(Status.class);

    private final FetchConfiguration configuration;
    private final ExecutorService queue;
    private final ExecutorService slicePool = Executors.newCachedThreadPool();
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        queue = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit);
    }

    public synchronized void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        if (downloads.containsKey(request.getId())) {
            func2.call(Error.REQUEST_ALREADY_EXISTS);
            return;
        }
        Download download = new Download(request);
        downloads.put(request.getId(), download);
        func.call(request);
        for (FetchListener listener : listeners) {
            listener.onAdded(download);
        }
        start(download);
    }

    public synchronized void getDownloads(Func<List<Download>> func) {
        func.call(new ArrayList<>(downloads.values()));
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    public void pause(int id) {
        change(byId(id), ACTIVE, Status.PAUSED, FetchListener::onPaused);
    }

    public void pauseGroup(int group) {
        change(inGroup(group), ACTIVE, Status.PAUSED, FetchListener::onPaused);
    }

    public void resume(int id) {
        change(byId(id), EnumSet.of(Status.PAUSED), Status.QUEUED, FetchListener::onResumed);
    }

    public void resumeGroup(int group) {
        change(inGroup(group), EnumSet.of(Status.PAUSED), Status.QUEUED, FetchListener::onResumed);
    }

    public void cancel(int id) {
        change(byId(id), UNFINISHED, Status.CANCELLED, FetchListener::onCancelled);
    }

    public void cancelGroup(int group) {
        change(inGroup(group), UNFINISHED, Status.CANCELLED, FetchListener::onCancelled);
    }

    public void retry(int id) {
        change(byId(id), EnumSet.of(Status.FAILED, Status.CANCELLED), Status.QUEUED,
                (listener, download) -> listener.onQueued(download, false));
    }

    public void delete(int id) {
        change(byId(id), ALL, Status.DELETED, FetchListener::onDeleted);
    }

    public void deleteAll() {
        change(download -> true, ALL, Status.DELETED, FetchListener::onDeleted);
    }

    public void remove(int id) {
        change(byId(id), ALL, Status.REMOVED, FetchListener::onRemoved);
    }

    public void removeAll() {
        change(download -> true, ALL, Status.REMOVED, FetchListener::onRemoved);
    }

    private static Predicate<Download> byId(int id) {
        return download -> download.getId() == id;
    }

    private static Predicate<Download> inGroup(int group) {
        return download -> download.getGroup() == group;
    }

    public synchronized void close() {
        for (Download download : downloads.values()) {
            nextRun(download);
        }
        queue.shutdownNow();
        slicePool.shutdownNow();
    }

    private synchronized void change(Predicate<Download> which, Set<Status> from, Status to,
                                     BiConsumer<FetchListener, Download> callback) {
        for (Download download : new ArrayList<>(downloads.values())) {
            if (!which.test(download) || !from.contains(download.status)) {
                continue;
            }
            nextRun(download);
            download.status = to;
            if (to == Status.REMOVED || to == Status.DELETED) {
                downloads.remove(download.getId());
            }
            if (to == Status.DELETED) {
                new File(download.getFile()).delete();
            }
            if (to == Status.QUEUED) {
                start(download);
            }
            for (FetchListener listener : listeners) {
                callback.accept(listener, download);
            }
        }
    }

    private static int nextRun(Download download) {
        synchronized (download) {
            return ++download.run;
        }
    }

    private void start(Download download) {
        int run = nextRun(download);
        download.status = Status.QUEUED;
        queue.execute(() -> run(download, run));
    }

    /** Moves the download to status unless it was stopped since run began. */
    private synchronized boolean moveTo(Download download, int run, Status status) {
        if (download.run != run) {
            return false;
        }
        download.status = status;
        return true;
    }

    private void run(Download download, int run) {
        for (int attempt = 0; moveTo(download, run, Status.DOWNLOADING); attempt++) {
            try {
                download.startedAt = System.currentTimeMillis();
                download.startedFrom = download.downloaded;
                transfer(download, run);
                if (moveTo(download, run, Status.COMPLETED)) {
                    for (FetchListener listener : listeners) {
                        listener.onCompleted(download);
                    }
                }
                return;
            } catch (IOException | RuntimeException e) {
                if (attempt < configuration.autoRetryMaxAttempts) {
                    continue;
                }
                if (moveTo(download, run, Status.FAILED)) {
                    for (FetchListener listener : listeners) {
                        listener.onError(download, Error.DOWNLOAD_FAILED, e);
                    }
                }
                return;
            }
        }
    }

    /** PARALLEL with a known length: the downloader's number of ranges at once; else one body. */
    private void transfer(Download download, int run) throws IOException {
        OkHttpDownloader downloader = configuration.httpDownloader;
        Request request = download.getRequest();
        Downloader.ServerRequest get = new Downloader.ServerRequest(request.getUrl(), request.getHeaders(), "GET");
        new File(request.getFile()).getAbsoluteFile().getParentFile().mkdirs();
        if (downloader.getRequestFileDownloaderType(get, EnumSet.allOf(Downloader.FileDownloaderType.class))
                == Downloader.FileDownloaderType.PARALLEL) {
            long total;
            try (Response head = send(request, request.getHeaders(), "HEAD")) {
                total = Long.parseLong(head.header("Content-Length", "-1"));
            }
            if (total > 0) {
                Integer count = downloader.getFileSlicingCount(get, total);
                int slices = (int) Math.min(count == null ? 1 : count, total);
                download.total = total;
                prepare(download, slices);
                List<Future<Void>> parts = new ArrayList<>();
                for (int i = 0; i < slices; i++) {
                    int slice = i;
                    parts.add(slicePool.submit(() -> receive(download, run, slice, total * slice / slices,
                            total * (slice + 1) / slices - 1)));
                }
                for (Future<Void> part : parts) {
                    try {
                        part.get();
                    } catch (ExecutionException | InterruptedException e) {
                        throw new IOException(e instanceof ExecutionException ? e.getCause() : e);
                    }
                }
                return;
            }
        }
        prepare(download, 1);
        receive(download, run, 0, 0, -1);
    }

    private synchronized void prepare(Download download, int slices) {
        if (download.slices == null || download.slices.length != slices) {
            download.slices = new long[slices];
        }
    }

    /**
     * Writes bytes start to end (to the body's end when end is -1) at their offset, from the part
     * already written. An answer that is not 206 carries the whole body, written from offset 0.
     */
    private Void receive(Download download, int run, int slice, long start, long end) throws IOException {
        long from = start + download.slices[slice];
        if (end >= 0 && from > end) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<>(download.getRequest().getHeaders());
        if (end >= 0 || from > 0) {
            headers.put("Range", "bytes=" + from + "-" + (end >= 0 ? end : ""));
        }
        try (Response response = send(download.getRequest(), headers, "GET");
             RandomAccessFile file = new RandomAccessFile(download.getFile(), "rw")) {
            synchronized (download) {
                if (download.run != run) {
                    return null;
                }
                if (response.code() != 206) {
                    from = 0;
                    download.slices[slice] = 0;
                }
                if (end < 0) {
                    long length = response.body().contentLength();
                    download.total = length < 0 ? -1 : from + length;
                    file.setLength(from);
                }
            }
            file.seek(from);
            InputStream body = response.body().byteStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = body.read(buffer)) != -1) {
                synchronized (download) {
                    if (download.run != run) {
                        return null;
                    }
                    file.write(buffer, 0, read);
                    progress(download, slice, read);
                }
            }
        }
        return null;
    }

    private Response send(Request request, Map<String, String> headers, String method) throws IOException {
        Response response = configuration.httpDownloader.execute(
                new Downloader.ServerRequest(request.getUrl(), headers, method));
        if (response.code() >= 400) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + request.getUrl());
        }
        return response;
    }

    /** Reports progress each time the percent changes; called under the download's lock. */
    private void progress(Download download, int slice, int read) {
        download.slices[slice] += read;
        long written = 0;
        for (long bytes : download.slices) {
            written += bytes;
        }
        download.downloaded = download.total > 0 ? Math.min(written, download.total) : written;
        if (download.getProgress() == download.reportedProgress) {
            return;
        }
        download.reportedProgress = download.getProgress();
        long elapsed = Math.max(1, System.currentTimeMillis() - download.startedAt);
        long speed = (download.downloaded - download.startedFrom) * 1000 / elapsed;
        long eta = speed > 0 && download.total > 0 ? (download.total - download.downloaded) * 1000 / speed : -1;
        for (FetchListener listener : listeners) {
            listener.onProgress(download, eta, speed);
        }
    }
}
