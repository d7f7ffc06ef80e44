package com.belvatro;

/**
 * Receives every line the engine prints, on the engine's reader thread.
 */
public interface BelvatroReplyHandler {
    void onReply(String line);
}
