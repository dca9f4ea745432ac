/*
 * OkHttp-based Fetch downloader that lets per-request headers steer a download: a disable_parallel
 * header forces a sequential download, disable_range stops the Range header from being sent, and
 * neither control header reaches the server. Parallel downloads are split into a fixed number of
 * slices.
 */
package com.talvaria.fetchy;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpCustomDownloader extends OkHttpDownloader {

    public OkHttpCustomDownloader(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }

    @Override
    public Integer getFileSlicingCount(Downloader.ServerRequest serverRequest, long contentLength) {
        // Always 16 slices, whatever contentLength is.
        return 16;
    }

    @Override
    public Downloader.FileDownloaderType getRequestFileDownloaderType(Downloader.ServerRequest request, Set<? extends Downloader.FileDownloaderType> defaultSuggestedTypes) {
        // Only the presence of the disable_parallel key matters, not its value.
        return request.getHeaders().keySet().contains("disable_parallel") ? Downloader.FileDownloaderType.SEQUENTIAL : Downloader.FileDownloaderType.PARALLEL;
    }

    @Override
    public Request onPreClientExecute(OkHttpClient client, Downloader.ServerRequest serverRequest) {
        // Uses the server request's method with no body; only the headers kept by the filter below
        // are copied.
        Request.Builder builder = new Request.Builder()
                .url(serverRequest.getUrl())
                .method(serverRequest.getRequestMethod(), null);

        // Control headers are not sent; "Range" is dropped when "disable_range" is present
        for (Map.Entry<String, String> headerEntry : serverRequest.getHeaders().entrySet()) {
            Set<String> headerKeys = serverRequest.getHeaders().keySet();
            String key = headerEntry.getKey();

            if (!key.equals("disable_parallel") && !key.equals("disable_range") && (!key.equals("Range") || !headerKeys.contains("disable_range"))) {
                builder.addHeader(key, headerEntry.getValue());
            }
        }

        return builder.build();
    }

}
