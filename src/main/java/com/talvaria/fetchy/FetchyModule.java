/*
 * Native React module exposed as "Fetchy" that queues HTTP downloads through one lazily built
 * Fetch instance and reports on them to JavaScript. Every entry point obtains that instance from
 * getInstance, which builds it on first use with an OkHttp client and OkHttpCustomDownloader;
 * close discards it so the next call builds a fresh one. Download events flow from FetchyListener
 * through the static emitEvent, which needs the context saved by the constructor. The cached
 * listener and the isListening flag keep listener registration and removal paired.
 */
package com.talvaria.fetchy;

import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class FetchyModule extends ReactContextBaseJavaModule {

    /**
     * React Class Name as called from JS
     */
    public static final String REACT_CLASS = "Fetchy";

    /**
     * Error code used when a request cannot be enqueued
     */
    private static final String error_request = "ERROR_SENDING_REQUEST";

    /**
     * Event names emitted by FetchyListener; JavaScript subscribes to these exact strings.
     */
    public static final String completed_log = "FetchyCompletedLogCallback";

    public static final String progress_log = "FetchyProgressLogCallback";

    public static final String added_log = "FetchyAddedLogCallback";

    public static final String error_log = "FetchyErrorLogCallback";

    /**
     * Context passed into the constructor.
     */
    private static ReactApplicationContext reactContext;

    /**
     * Fetch Instance
     */
    private Fetch fetch;

    /**
     * Fetch Listener Instance
     */
    private FetchListener fetchListener;

    /**
     * Is the Fetch Listener set?
     */
    private boolean isListening;

    public FetchyModule(ReactApplicationContext context) {
        super(context);
        // Stored statically so FetchyListener, which holds no module reference, can emit events.
        reactContext = context;
    }

    @ReactMethod
    public void makeRequest(final String url, final String location, final String headerStr, final Promise promise) {

        Request request = new Request(url, location);
        request.setPriority(Priority.HIGH);

        // headerStr is expected to be a flat JSON object whose keys and values are all quoted
        // strings, parsed by hand; strings of six characters or fewer, such as "{}", add no
        // headers.
        if (headerStr.length() > 6) {
            String headerWithOutBracket = headerStr.substring(1, headerStr.length() - 1);
            // Splits on quote-comma, then each pair on quote-colon-quote, so
            // {"Authorization":"abc","group_id":"3"} yields header Authorization=abc and group 3;
            // keys and values must not contain those sequences.
            String[] headers = headerWithOutBracket.split("\",");
            for (String header : headers) {
                String[] kv = header.split("\":\"");
                String key = kv[0].replaceAll("\"", "");
                String value = kv[1].replaceAll("\"", "");
                // group_id sets the Fetch group rather than a header; every other key, including
                // the disable_parallel and disable_range flags read by OkHttpCustomDownloader,
                // becomes a request header.
                if (key.equals("group_id")) {
                    request.setGroupId(Integer.parseInt(value));
                } else {
                    request.addHeader(key, value);
                }
            }
        }

        Fetch fetch = getInstance();

        // Resolves once Fetch accepts the request, not when the download finishes; completion
        // arrives later as an event.
        fetch.enqueue(request, updatedRequest -> {
            WritableMap params = Arguments.createMap();
            params.putString("status", "1");
            params.putInt("id", request.getId());
            params.putMap("headers", toMap(request.getHeaders()));
            promise.resolve(params);
        }, error -> promise.reject(error_request, error_request));

    }

    private static WritableMap toMap(Map<String, String> headers) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            map.putString(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @ReactMethod
    public void getDownloads(final Promise promise) {
        Fetch fetch = getInstance();
        fetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(List<Download> list) {
                WritableArray downloads = getDownloadsArray(list);
                promise.resolve(downloads);
            }
        });
    }

    /**
     * Byte counts, status and creation time are sent as strings, so large long values are not cut
     * to int as they are in the progress events; status is the download status enum in string
     * form.
     */
    public static WritableArray getDownloadsArray(List<Download> list) {

        WritableArray downloads = Arguments.createArray();

        for (Download download : list) {

            WritableMap downloadItem = Arguments.createMap();

            downloadItem.putInt("id", download.getId());
            downloadItem.putString("location", download.getFile());
            downloadItem.putString("status", "" + download.getStatus());
            downloadItem.putInt("progress", download.getProgress());
            downloadItem.putString("total", "" + download.getTotal());
            downloadItem.putString("downloaded", "" + download.getDownloaded());
            downloadItem.putInt("group", download.getRequest().getGroupId());
            downloadItem.putString("created", "" + download.getCreated());
            downloads.pushMap(downloadItem);
        }
        return downloads;
    }

    @ReactMethod
    public void addListener() {
        final FetchListener fetchListener = getListener();
        // The flag stops the same listener from being added twice; getListener returns one cached
        // instance, so removeListener detaches exactly what addListener attached.
        if (!isListening) {
            getInstance().addListener(fetchListener);
            isListening = true;
        }
    }

    @ReactMethod
    public void removeListener() {
        final FetchListener fetchListener = getListener();
        if (isListening) {
            getInstance().removeListener(fetchListener);
            isListening = false;
        }
    }

    @ReactMethod
    public void action(String action, int id) {
        Fetch fetch = getInstance();
        // Unknown action names do nothing; for the Group actions id is a group id, and deleteAll
        // and removeAll ignore it.
        switch (action) {
            case "pause":
                fetch.pause(id);
                break;
            case "resume":
                fetch.resume(id);
                break;
            case "cancel":
                fetch.cancel(id);
                break;
            case "retry":
                fetch.retry(id);
                break;
            case "delete":
                fetch.delete(id);
                break;
            case "remove":
                fetch.remove(id);
                break;
            case "deleteAll":
                fetch.deleteAll();
                break;
            case "removeAll":
                fetch.removeAll();
                break;
            case "pauseGroup":
                fetch.pauseGroup(id);
                break;
            case "resumeGroup":
                fetch.resumeGroup(id);
                break;
            case "cancelGroup":
                fetch.cancelGroup(id);
                break;
        }
    }

    @ReactMethod
    public void close() {
        if (fetch != null) {
            fetch.close();
            fetch = null;
            // Cleared so the next addListener registers on the new instance that getInstance will
            // build.
            isListening = false;
        }
    }

    @ReactMethod
    public void getPlatform(final Promise promise) {
        WritableArray abis = Arguments.createArray();
        // Build.SUPPORTED_ABIS lists the device's ABIs in order of preference.
        for (String abi : Build.SUPPORTED_ABIS) {
            abis.pushString(abi);
        }
        promise.resolve(abis);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public FetchListener getListener() {
        if (fetchListener != null) {
            return fetchListener;
        }
        fetchListener = new FetchyListener();
        return fetchListener;
    }

    public static void emitEvent(String eventName, WritableMap params) {
        // Events are dropped while no JavaScript runtime is attached.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    public Fetch getInstance() {

        if (fetch != null) {
            return fetch;
        }

        // 20-second read and connect timeouts; redirects are followed, including between HTTP and
        // HTTPS.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .cookieJar(OkHttpUtils.getDefaultCookieJar())
                .build();

        OkHttpCustomDownloader okHttpDownloader = new OkHttpCustomDownloader(okHttpClient);

        // Auto start is off, so downloads left queued from earlier sessions do not begin when the
        // instance is built; failed downloads retry at most once automatically and again when the
        // network returns, with up to 10 running at once.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(getReactApplicationContext())
                .setHttpDownloader(okHttpDownloader)
                .enableAutoStart(false)
                .enableRetryOnNetworkGain(true)
                .setAutoRetryMaxAttempts(1)
                .setDownloadConcurrentLimit(10)
                .build();

        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        return fetch;
    }
}
