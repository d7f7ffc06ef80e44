package com.tencent.mm.opensdk.report;

import java.util.List;

/**
 * Sends one batch of events on a reporter's worker thread.
 */
final class ReportTask implements Runnable {
    private final List<ReportEvent> events;

    ReportTask(PayReporter reporter, List<ReportEvent> events) {
        this.events = events;
    }

    @Override
    public void run() {
        PayReporter.reportEvents(events);
    }
}
