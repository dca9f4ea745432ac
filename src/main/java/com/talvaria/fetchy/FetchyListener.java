/*
 * Receives download callbacks from the Fetch library and forwards four of them to JavaScript as
 * events: added, progress, completed and error. Each forwarded event is a bridge map carrying the
 * download id and group id, sent through FetchyModule.emitEvent under that module's event-name
 * constants; the other callbacks do nothing. FetchyModule.addListener registers it on the Fetch
 * instance.
 */
package com.talvaria.fetchy;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

public class FetchyListener implements FetchListener{

    @Override
    public void onWaitingNetwork(Download download) {

    }

    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> list, int i) {

    }

    @Override
    public void onResumed(Download download) {

    }

    @Override
    public void onRemoved(Download download) {

    }

    @Override
    public void onQueued(Download download, boolean b) {

    }

    /**
     * All long values are cast to int for the bridge map.
     */
    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {

        WritableMap params = Arguments.createMap();
        // The casts keep only the low 32 bits, so byte counts past Integer.MAX_VALUE (about 2 GiB)
        // arrive wrapped and can turn negative.
        params.putInt("progress", download.getProgress());
        params.putInt("downloaded", (int) download.getDownloaded());
        params.putInt("downloadSpeed", (int) downloadedBytesPerSecond);
        params.putInt("estimateTime", (int) etaInMilliSeconds);
        params.putInt("totalSize", (int) download.getTotal());
        params.putInt("id", download.getId());
        params.putInt("group_id", download.getGroup());
        FetchyModule.emitEvent(FetchyModule.progress_log, params);
    }

    @Override
    public void onPaused(Download download) {

    }

    @Override
    public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {
        WritableMap params = Arguments.createMap();
        // status is the string "0" for errors and "1" for added and completed, with type naming
        // the event; the Fetch error and throwable are not forwarded.
        params.putString("status", "0");
        params.putInt("id", download.getId());
        params.putString("type", "error");
        params.putInt("group_id", download.getGroup());
        FetchyModule.emitEvent(FetchyModule.error_log, params);
    }

    @Override
    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int i) {

    }

    @Override
    public void onDeleted(Download download) {

    }

    @Override
    public void onCompleted(Download download) {
        WritableMap params = Arguments.createMap();
        params.putString("status", "1");
        params.putInt("id", download.getId());
        params.putString("type", "completed");
        params.putInt("group_id", download.getGroup());
        // Total byte count is cast to int in the same way as the progress values.
        params.putInt("total", (int) download.getTotal());
        FetchyModule.emitEvent(FetchyModule.completed_log, params);
    }

    @Override
    public void onCancelled(Download download) {

    }

    @Override
    public void onAdded(Download download) {
        WritableMap params = Arguments.createMap();
        params.putString("status", "1");
        params.putInt("id", download.getId());
        params.putString("type", "added");
        params.putInt("group_id", download.getGroup());
        FetchyModule.emitEvent(FetchyModule.added_log, params);
    }
}
