/*
 * Drives the download module against a local HttpServer that serves 100000 fixed bytes, recording
 * each request's headers and every event the module emits. Tests start downloads with makeRequest
 * and poll getDownloads until a status or the first bytes appear. They then check statuses, file
 * contents and which Range headers reached the server. start brings the server up before the
 * module is built, and stop detaches the listener and closes the module before stopping the
 * server.
 */
package com.talvaria.fetchy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import example.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FetchyModuleTest {

    private static final byte[] CONTENT = new byte[100_000];

    static {
        // A fixed seed makes the same 100000 bytes on every run, so failures reproduce.
        new Random(7).nextBytes(CONTENT);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write lists, because server threads and event callbacks add to them while the test
     * thread reads.
     */
    private final List<Headers> requests = new CopyOnWriteArrayList<>();
    private final List<String> names = new CopyOnWriteArrayList<>();
    private final List<Object> payloads = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private FetchyModule module;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        module = module();
    }

    private FetchyModule module() {
        return (FetchyModule) new FetchyPackage().createNativeModules(
                ExampleHost.context((name, payload) -> {
                    names.add(name);
                    payloads.add(payload);
                })).get(0);
    }

    @After
    public void stop() {
        module.removeListener();
        module.close();
        server.stop(0);
    }

    /** Serves CONTENT and honours Range; /missing answers 404, and /slow sends 1000 bytes every 20 ms. */
    private void serve(HttpExchange exchange) throws IOException {
        Headers headers = new Headers();
        headers.putAll(exchange.getRequestHeaders());
        // The method is stored as a pseudo header so that sent and the tests can tell HEAD from
        // GET in one list; Headers normalises keys to an uppercase first letter and a lowercase
        // rest, which is why lookups elsewhere use forms like "Group_id".
        headers.add("Method", exchange.getRequestMethod());
        requests.add(headers);
        String path = exchange.getRequestURI().getPath();
        String range = headers.getFirst("Range");
        // substring(6) drops "bytes=" and the limit -1 keeps a trailing empty part, so
        // "bytes=500-" gives ["500", ""], an open end.
        String[] bounds = range == null ? new String[]{"0", ""} : range.substring(6).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        // An open end means the last byte, 99999.
        int to = bounds[1].isEmpty() ? CONTENT.length - 1 : Integer.parseInt(bounds[1]);
        boolean head = headers.getFirst("Method").equals("HEAD");
        exchange.getResponseHeaders().set("Content-Length", "" + (to - from + 1));
        // A 206 is sent only when a Range came in; for HEAD the length -1 tells the server no body
        // follows, while Content-Length still reports the span.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : range == null ? 200 : 206, head ? -1 : to - from + 1);
        try (OutputStream body = exchange.getResponseBody()) {
            for (int at = from; !head && at <= to; at += 1000) {
                body.write(CONTENT, at, Math.min(1000, to + 1 - at));
                // On /slow the 100 chunks of a full body take about two seconds, long enough to
                // pause, cancel or close mid-transfer; other paths do not wait.
                LockSupport.parkNanos(path.equals("/slow") ? 20_000_000 : 0);
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String file(String name) {
        // Files go into an x subfolder that the fresh temporary folder lacks, so each download
        // must also create its parent directory.
        return new File(folder.getRoot(), "x/" + name).getPath();
    }

    private Object[] request(String path, String name, String headers) throws Exception {
        // The headers argument is a JSON object string whose keys either switch options or become
        // HTTP headers.
        return ExampleHost.settle(promise -> module.makeRequest(url(path), file(name), headers, promise));
    }

    private int start(String path, String name, String headers) throws Exception {
        // A resolved request carries a map whose id every later call uses.
        return ((ReadableMap) request(path, name, headers)[1]).getInt("id");
    }

    private ReadableMap download(int id) throws Exception {
        ReadableArray downloads = (ReadableArray) ExampleHost.settle(module::getDownloads)[1];
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.getMap(i).getInt("id") == id) {
                return downloads.getMap(i);
            }
        }
        // Null means getDownloads no longer lists the id, as after remove.
        return null;
    }

    private String status(int id) throws Exception {
        return download(id).getString("status");
    }

    /** Waits for the status, or for the first bytes when status is null. */
    private void await(int id, String status) throws Exception {
        // Polls every 10 ms for up to 1000 tries, about ten seconds, and returns quietly on
        // timeout so that the next assertion reports the failure; downloaded is compared as the
        // string "0".
        for (int i = 0; i < 1000 && !(status == null ? !download(id).getString("downloaded").equals("0")
                : status.equals(status(id))); i++) {
            Thread.sleep(10);
        }
    }

    private List<String> sent(String header) {
        // One entry per recorded request in arrival order, null where the header was absent.
        return requests.stream().map(headers -> headers.getFirst(header)).collect(Collectors.toList());
    }

    private void assertDownloaded(String name) throws IOException {
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(file(name)).toPath()));
    }

    @Test
    public void makeRequestDownloadsTheUrlToTheFile() throws Exception {
        int id = start("/a.bin", "a.bin", "{}");
        await(id, "COMPLETED");

        assertDownloaded("a.bin");
    }

    @Test
    public void eventsReachJsAfterAddListenerAndNoneAfterRemoveListener() throws Exception {
        module.addListener();
        int id = start("/a.bin", "a.bin", "{}");
        await(id, "COMPLETED");

        // The first event must be the added one and the last the completed one, whose payload
        // carries the same id.
        assertEquals(Arrays.asList(FetchyModule.added_log, FetchyModule.completed_log), Arrays.asList(names.get(0), names.get(names.size() - 1)));
        assertTrue(names.contains(FetchyModule.progress_log));
        assertEquals(id, ((ReadableMap) payloads.get(names.size() - 1)).getInt("id"));
        module.removeListener();
        names.clear();
        // After removeListener a second full download must emit nothing.
        await(start("/a.bin", "b.bin", "{}"), "COMPLETED");
        assertEquals(List.of(), names);
    }

    @Test
    public void getDownloadsListsEachDownload() throws Exception {
        int id = start("/a.bin", "a.bin", "{}");
        await(id, "COMPLETED");

        ReadableMap download = download(id);
        // Sizes are reported as strings.
        assertEquals(Arrays.asList(file("a.bin"), "100000", "100000"), Arrays.asList(download.getString("location"),
                download.getString("total"), download.getString("downloaded")));
    }

    @Test
    public void actionPausesResumesCancelsRetriesRemovesAndDeletes() throws Exception {
        // disable_parallel gives a single body stream, so the resumed transfer shows up as one
        // Range header.
        int id = start("/slow", "a.bin", "{\"disable_parallel\":\"1\"}");
        await(id, null);
        module.action("pause", id);
        Thread.sleep(100);
        String written = download(id).getString("downloaded");
        Thread.sleep(100);
        // Two samples taken 100 ms apart must match, so no bytes may be written once the download
        // is paused.
        assertEquals(Arrays.asList("PAUSED", written), Arrays.asList(status(id), download(id).getString("downloaded")));
        module.action("resume", id);
        module.action("cancel", id);
        // Cancel must take effect before action returns, since the status is read without waiting.
        assertEquals("CANCELLED", status(id));
        module.action("retry", id);
        await(id, "COMPLETED");
        // The retry must continue from the bytes kept at pause, asking for bytes=written- instead
        // of the whole file.
        assertTrue(sent("Range").contains("bytes=" + written + "-"));
        assertDownloaded("a.bin");

        module.action("remove", id);
        assertNull(download(id));
        // remove drops the record but keeps the file, whereas delete on a fresh download removes
        // its file.
        assertTrue(new File(file("a.bin")).exists());
        module.action("delete", start("/a.bin", "b.bin", "{}"));
        assertFalse(new File(file("b.bin")).exists());
    }

    @Test
    public void groupActionsChangeOnlyTheirGroup() throws Exception {
        int first = start("/slow", "a.bin", "{\"group_id\":\"5\",\"disable_parallel\":\"1\"}");
        int other = start("/slow", "b.bin", "{\"group_id\":\"6\",\"disable_parallel\":\"1\"}");
        // Only the second download is awaited; the first may still be queued or downloading, and
        // pauseGroup must pause it either way.
        await(other, null);

        module.action("pauseGroup", 5);
        assertEquals(Arrays.asList("PAUSED", "DOWNLOADING"), Arrays.asList(status(first), status(other)));
        module.action("resumeGroup", 5);
        module.action("cancelGroup", 5);
        assertEquals(Arrays.asList("CANCELLED", "DOWNLOADING"), Arrays.asList(status(first), status(other)));
        // deleteAll is passed 0 and must clear the downloads of both groups.
        module.action("deleteAll", 0);
        assertEquals(0, ((ReadableArray) ExampleHost.settle(module::getDownloads)[1]).size());
    }

    @Test
    public void aModuleMadeAfterAReloadGetsEvents() throws Exception {
        module.addListener();
        // The old module is replaced without being closed, as after a reload; the new one must
        // still receive events once it adds its listener.
        module = module();
        module.addListener();
        await(start("/a.bin", "a.bin", "{}"), "COMPLETED");

        assertTrue(names.contains(FetchyModule.completed_log));
    }

    @Test
    public void closeStopsTheDownloadsAndCallsAfterItStartAgain() throws Exception {
        module.addListener();
        await(start("/slow", "a.bin", "{\"disable_parallel\":\"1\"}"), null);

        module.close();
        // 300 ms is far short of the two seconds /slow needs, so a completed event or a full file
        // would mean close did not stop the transfer.
        Thread.sleep(300);
        assertFalse(names.contains(FetchyModule.completed_log));
        assertTrue(new File(file("a.bin")).length() < CONTENT.length);
        // The same module object must accept a listener and a new download after close.
        module.addListener();
        await(start("/a.bin", "b.bin", "{}"), "COMPLETED");
        assertTrue(names.contains(FetchyModule.completed_log));
    }

    @Test
    public void getPlatformGivesTheDeviceAbis() throws Exception {
        ReadableArray abis = (ReadableArray) ExampleHost.settle(module::getPlatform)[1];

        // Compared, in order, with whatever Build.SUPPORTED_ABIS holds under Robolectric.
        assertEquals(Arrays.asList((Object[]) Build.SUPPORTED_ABIS), abis.toArrayList());
    }

    @Test
    public void headerStringSetsTheGroupAndSendsTheOtherKeys() throws Exception {
        ReadableMap result = (ReadableMap) request("/a.bin", "a.bin", "{\"group_id\":\"3\",\"X-Token\":\"abc\"}")[1];
        await(result.getInt("id"), "COMPLETED");

        // group_id is consumed as the group, so only X-Token is echoed back and sent.
        assertEquals("{X-Token=abc}", result.getMap("headers").toString());
        assertEquals(3, download(result.getInt("id")).getInt("group"));
        // Index 1 skips the HEAD request that comes first by default, and the lookup uses the
        // normalised key Group_id.
        assertEquals(Arrays.asList("abc", null), Arrays.asList(sent("X-Token").get(1), sent("Group_id").get(1)));
    }

    @Test
    public void switchesChooseSixteenRangesOneBodyOrNoRange() throws Exception {
        await(start("/a.bin", "a.bin", "{}"), "COMPLETED");
        List<String> ranges = sent("Range");
        assertEquals(Arrays.asList("HEAD", null), Arrays.asList(requests.get(0).getFirst("Method"), ranges.get(0)));
        // One HEAD plus 16 ranged GETs: 100000 / 16 = 6250 bytes each, so the first slice is 0 to
        // 6249 and the last starts at 100000 * 15 / 16 = 93750.
        assertEquals(17, ranges.size());
        assertTrue(ranges.contains("bytes=0-6249") && ranges.contains("bytes=93750-99999"));

        requests.clear();
        await(start("/a.bin", "b.bin", "{\"disable_parallel\":\"1\"}"), "COMPLETED");
        // With disable_parallel there is no HEAD, only a single GET without Range.
        assertEquals(Arrays.asList((String) null), sent("Range"));

        requests.clear();
        await(start("/a.bin", "c.bin", "{\"disable_range\":\"1\"}"), "COMPLETED");
        // disable_range keeps the 17 requests but sends none with Range, so each GET receives a
        // 200 with the whole body and the file must still match; the option itself is not
        // forwarded as a header.
        assertEquals(17, requests.size());
        assertTrue(sent("Range").stream().allMatch(value -> value == null));
        assertTrue(sent("Disable_range").stream().allMatch(value -> value == null));
        for (String name : Arrays.asList("a.bin", "b.bin", "c.bin")) {
            assertDownloaded(name);
        }
    }

    @Test
    public void repeatedRequestIsRejected() throws Exception {
        start("/a.bin", "a.bin", "{}");

        // The same URL and file a second time must reject, and the settled array must hold exactly
        // the kind and the code ERROR_SENDING_REQUEST.
        assertEquals(Arrays.asList("reject", "ERROR_SENDING_REQUEST"), Arrays.asList(request("/a.bin", "a.bin", "{}")));
    }

    @Test
    public void httpErrorGivesTheErrorEventAfterOneRetry() throws Exception {
        module.addListener();
        int id = start("/missing", "a.bin", "{}");
        await(id, "FAILED");

        // Two requests in total: the first attempt and one retry, each failing on its 404.
        assertEquals(2, requests.size());
        // Only the added and error events arrive, with no progress between them.
        assertEquals(Arrays.asList(FetchyModule.added_log, FetchyModule.error_log), names);
        assertEquals(id, ((ReadableMap) payloads.get(1)).getInt("id"));
    }
}
