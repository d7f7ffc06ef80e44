package com.tencent.mm.opensdk.report;

/**
 * Sends a reporter's queued events on its worker thread.
 */
final class FlushTask implements Runnable {
    private final PayReporter reporter;

    FlushTask(PayReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        PayReporter.flushPending(reporter);
    }
}
