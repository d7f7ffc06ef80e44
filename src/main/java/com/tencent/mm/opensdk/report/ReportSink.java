package com.tencent.mm.opensdk.report;

import java.util.List;

/**
 * Takes report events: sends them now, or queues them until flush.
 */
public interface ReportSink {
    void report(List<ReportEvent> events, boolean immediate);

    void flush();
}
