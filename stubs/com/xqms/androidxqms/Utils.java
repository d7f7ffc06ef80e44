/*
 * Stand-in for the licensed native engine (com.xqms.androidxqms.Utils), which can't be had here.
 * Its licence check refuses every key, so the engine stays locked: it issues no key, opens
 * nothing, ignores commands and has nothing to reply.
 */
package com.xqms.androidxqms;

public class Utils {

    public static String EnginePreInit(String sn) {
        return "";
    }

    public static boolean EngineInit(String key) {
        return false;
    }

    public static void EngineOpen() {
    }

    public static void EngineCmd(String cmd) {
    }

    public static String EngineReply() {
        return "";
    }

    public static void EngineClose() {
    }
}
