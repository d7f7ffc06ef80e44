package com.tencent.mm.opensdk.report;

import org.json.JSONObject;

/**
 * One report event; an event whose JSON is null is not sent.
 */
public interface ReportEvent {
    JSONObject toJson();
}
