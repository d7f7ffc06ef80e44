package com.tencent.mm.opensdk.report;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes a reporter's worker threads: named, and daemons so that they never keep the app alive.
 */
final class ReportThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    ReportThreadFactory(PayReporter reporter) {
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "MicroMsg.SDK.PayReport-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
