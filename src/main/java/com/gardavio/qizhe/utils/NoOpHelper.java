package com.gardavio.qizhe.utils;

/**
 * Helper class that performs no-op tasks
 */
public abstract class NoOpHelper {
    /**
     * Has no state or effects, so calling it repeatedly changes nothing.
     */
    public static void init() {
        return;
    }
}
