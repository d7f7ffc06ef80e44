/*
 * Collects report events and posts them as a URL-encoded form to a fixed HTTPS endpoint. With
 * immediate reporting, report hands a copy of the batch to a two-thread pool; otherwise events are
 * queued in pendingEvents, capped at the newest 200, until flushPending drains them. reportEvents
 * chains three stages (build a JSON array, encode the form body, POST), and any stage that fails
 * stops the chain. Failures are logged and swallowed, and a failed batch is not retried.
 */
package com.tencent.mm.opensdk.report;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayReporter implements ReportSink {

    private static final String TAG = "MicroMsg.SDK.PayReport";
    private static final String KEY_ID = "YOUR_REPORT_KEY_ID";
    private static final String ENDPOINT = "https://log.wechatpay.cn/mmpayendpointreport/opensdkreport";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int MAX_PENDING_EVENTS = 200;

    /**
     * Every access to this list in the shown code holds its monitor, because report callers and
     * flushPending run on different threads.
     */
    final List<ReportEvent> pendingEvents = new ArrayList<ReportEvent>();

    private final ExecutorService executor =
            Executors.newFixedThreadPool(2, new ReportThreadFactory(this));

    // Sends and clears the events queued for a later flush.
    static void flushPending(PayReporter reporter) {
        List<ReportEvent> events;
        // The list is copied and cleared under the lock, and the upload runs after the lock is
        // released, so report callers are not blocked during network I/O.
        synchronized (reporter.pendingEvents) {
            if (reporter.pendingEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<ReportEvent>(reporter.pendingEvents);
            reporter.pendingEvents.clear();
        }
        reportEvents(events);
    }

    /**
     * Null events and events whose toJson returns null are skipped. If none remain, for example
     * three events that all yield null, the method returns null and nothing is sent; any exception
     * also yields null.
     */
    private static String buildEventsJson(List<ReportEvent> events) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                ReportEvent e = events.get(i);
                if (e != null) {
                    JSONObject obj = e.toJson();
                    if (obj != null) {
                        arr.put(obj);
                    }
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            return arr.toString();
        } catch (Throwable e) {
            Log.w(TAG, "buildEventsJson fail: " + e.getMessage());
            return null;
        }
    }

    private static String buildBody(String eventsJson) {
        try {
            // Both values are URL-encoded, so a '&' or '=' inside the JSON cannot split the form
            // into extra fields.
            return "keyid=" + URLEncoder.encode(KEY_ID, "UTF-8")
                    + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
        } catch (Throwable e) {
            Log.w(TAG, "buildBody fail: " + e.getMessage());
            return null;
        }
    }

    private static boolean postReport(String body) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            URL url = new URL(ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] payload = body.getBytes("UTF-8");
            // Content-Length uses the UTF-8 byte count, which is larger than the character count
            // when a character needs several bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));

            out = conn.getOutputStream();
            out.write(payload);
            out.flush();

            int code = conn.getResponseCode();
            // Only 2xx codes count as success: 204 passes, while 302 or 500 returns false.
            boolean ok = (code >= 200 && code < 300);

            // The response body is read fully and closed on both paths. The error stream can be
            // null, which drainAndClose accepts.
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            drainAndClose(in);

            if (!ok) {
                Log.w(TAG, "report http code=" + code);
            }
            return ok;
        } catch (IOException ioEx) {
            Log.w(TAG, "report io ex: " + ioEx.getMessage());
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "report ex: " + t.getMessage());
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private static void drainAndClose(InputStream in) {
        if (in == null) return;
        try {
            byte[] buf = new byte[512];
            while (in.read(buf) != -1) {
                // ignore
            }
        } catch (Throwable ignored) {
            // ignore
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    static void reportEvents(List<ReportEvent> es) {
        String eventsJson = buildEventsJson(es);
        if (eventsJson == null) {
            return;
        }
        String body = buildBody(eventsJson);
        if (body == null) {
            return;
        }
        // The boolean result of postReport is ignored, so a failed batch is lost.
        postReport(body);
    }

    @Override
    public final void report(List<ReportEvent> events, boolean immediate) {
        try {
            if (events == null || events.isEmpty()) {
                return;
            }
            if (immediate) {
                // Copying the batch stops the caller's later changes to its list from reaching the
                // queued task.
                List<ReportEvent> copy = new ArrayList<ReportEvent>(events);
                executor.execute(new ReportTask(this, copy));
            } else {
                synchronized (pendingEvents) {
                    pendingEvents.addAll(events);
                    // keep only the newest events
                    while (pendingEvents.size() > MAX_PENDING_EVENTS) {
                        pendingEvents.remove(0);
                    }
                }
            }
        } catch (Throwable e) {
            // An executor that rejects the task, for example by throwing
            // RejectedExecutionException, ends up here, and the batch is dropped.
            Log.w(TAG, "report drop: " + e.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            // flush only schedules FlushTask on the pool and returns without waiting; a scheduling
            // error is logged and dropped.
            executor.execute(new FlushTask(this));
        } catch (Throwable e) {
            Log.w(TAG, "flush drop: " + e.getMessage());
        }
    }
}
