package com.gardavio.qizhe.utils;

/**
 * Results of the board recognition go back to the game through these native callbacks.
 */
public class DeviceUtil {
    /**
     * When true, the recognised top-down board shows in an overlay on AppActivity.
     */
    public static boolean isDebugMode = false;

    public native static void onInitModelCB(int type, boolean success);

    public native static void onSelectImg2FenCB(String fen, String message);
}
