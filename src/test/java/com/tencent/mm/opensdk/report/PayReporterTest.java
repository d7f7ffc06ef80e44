/*
 * Tests PayReporter's posting of events. One local HTTP server, started once per class, stores
 * each request's content type and body in a shared queue and answers with a settable status. A URL
 * handler sends https requests for the report host to that server, and any other https host fails.
 * Each test reads the queue to check what was posted: posting right away, holding reports until
 * flush with a cap on how many are kept, logging a server error, and skipping events with no JSON.
 */
package com.tencent.mm.opensdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardavio.qizhe.GameTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The reporter's endpoint is served by a local HTTP server: https requests for its host go there. */
public class PayReporterTest extends GameTestBase {
    /**
     * Filled on the server's thread and drained by the test thread; each entry is the content
     * type, a newline, then the body.
     */
    static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * The status code the server answers with. It is volatile because the test thread sets it and
     * the server thread reads it.
     */
    static volatile int status = 200;

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when requests are rerouted.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The JVM accepts this factory only once, so it is set in the once-per-class setup.
        // Returning null leaves every protocol but https on its normal handler.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals("log.wechatpay.cn")) {
                    throw new IOException("no network here: " + url);
                }
                // getFile keeps the path and query, so only the scheme, host and port change.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    /**
     * Makes events whose JSON is {"id": i} for i from `from` up to but not including `to`.
     */
    static List<ReportEvent> events(int from, int to) {
        List<ReportEvent> events = new ArrayList<>();
        for (int i = from; i < to; i++) {
            JSONObject json = new JSONObject(Collections.singletonMap("id", i));
            events.add(() -> json);
        }
        return events;
    }

    /** The ids of the next post's events. */
    static List<Integer> posted() throws Exception {
        String post = posts.poll(30, TimeUnit.SECONDS);
        String[] form = post.split("\n", 2);
        assertEquals("application/x-www-form-urlencoded", form[0]);
        assertTrue(form[1], form[1].startsWith("keyid=YOUR_REPORT_KEY_ID&events="));
        // The events field is URL-decoded and parsed as a JSON array of event objects.
        JSONArray events = new JSONArray(URLDecoder.decode(form[1].split("&events=")[1], "UTF-8"));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MicroMsg.SDK.PayReport").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void immediateReportPostsTheEvents() throws Exception {
        new PayReporter().report(events(0, 2), true);
        assertEquals(List.of(0, 1), posted());
    }

    @Test
    public void deferredReportsWaitForFlushAndKeepTheNewest200() throws Exception {
        PayReporter reporter = new PayReporter();
        reporter.report(events(0, 150), false);
        reporter.report(events(150, 230), false);
        // While nothing has been flushed, no post may arrive within 300 ms.
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
        reporter.flush();
        List<Integer> ids = posted();
        assertEquals(200, ids.size());
        // The two reports queue 230 events; keeping the newest 200 drops ids 0 to 29, so the post
        // runs from id 30 to id 229.
        assertEquals(List.of(30, 229), List.of(ids.get(0), ids.get(199)));
    }

    @Test
    public void eventsWithoutJsonSendNothingAndAServerErrorIsLogged() throws Exception {
        PayReporter reporter = new PayReporter();
        status = 500;
        reporter.report(events(0, 1), true);
        assertEquals(List.of(0), posted());
        // The log line is written some time after the post arrives, so it is checked every 10 ms
        // for up to about 5 seconds.
        for (int i = 0; i < 500 && !logged("report http code=500"); i++) {
            Thread.sleep(10);
        }
        assertTrue(logged("report http code=500"));

        status = 200;
        reporter.report(List.of(() -> null), true);
        reporter.report(events(1, 2), true);
        assertEquals(List.of(1), posted());
        // The report with a null-JSON event made no post: only id 1's post came, and no other
        // follows.
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
    }
}
