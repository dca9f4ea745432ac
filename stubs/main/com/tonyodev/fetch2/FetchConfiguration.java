package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

/**
 * Stand-in for fetch2's configuration (stubs/, see README). The engine keeps its downloads in
 * memory and watches no network, so enableAutoStart and enableRetryOnNetworkGain change nothing.
 */
public class FetchConfiguration {

    OkHttpDownloader httpDownloader;
    int downloadConcurrentLimit = 1;
    int autoRetryMaxAttempts;

    public static class Builder {

        private final FetchConfiguration configuration = new FetchConfiguration();

        public Builder(Context context) {
        }

        public Builder setHttpDownloader(OkHttpDownloader httpDownloader) {
            configuration.httpDownloader = httpDownloader;
            return this;
        }

        public Builder enableAutoStart(boolean enabled) {
            return this;
        }

        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int autoRetryMaxAttempts) {
            configuration.autoRetryMaxAttempts = autoRetryMaxAttempts;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            configuration.downloadConcurrentLimit = downloadConcurrentLimit;
            return this;
        }

        public FetchConfiguration build() {
            return configuration;
        }
    }
}
