package com.gardavio.qizhe;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.opencv.android.OpenCVLoader;

/**
 * The launcher activity; the game's Java helpers reach the running instance through the static
 * getters.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity instance = null;

    public static AppActivity getInstance() {
        return instance;
    }

    public static AppActivity getAppActivity() {
        return instance;
    }

    /**
     * Loads OpenCV's native library; it must run before any Mat is made.
     */
    public static void prepare() {
        OpenCVLoader.initLocal();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepare();
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
