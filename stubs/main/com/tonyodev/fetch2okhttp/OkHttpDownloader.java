package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Stand-in for fetch2's OkHttp downloader (stubs/, see README): every HTTP request of the engine goes through execute. */
public class OkHttpDownloader implements Downloader {

    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Integer getFileSlicingCount(ServerRequest request, long contentLength) {
        return null;
    }

    @Override
    public FileDownloaderType getRequestFileDownloaderType(ServerRequest request, Set<? extends FileDownloaderType> suggestedTypes) {
        return FileDownloaderType.SEQUENTIAL;
    }

    public Request onPreClientExecute(OkHttpClient client, ServerRequest request) {
        Request.Builder builder = new Request.Builder().url(request.getUrl()).method(request.getRequestMethod(), null);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    public Response execute(ServerRequest request) throws IOException {
        return client.newCall(onPreClientExecute(client, request)).execute();
    }
}
