/*
 * Carries one engine action to a worker thread. Mode 0 opens the Utils engine, then sends thread,
 * hash and depth commands in that order. Mode 1 closes the engine, mode 2 sends each argument as a
 * command in array order, and any other mode does nothing.
 */
package com.gardavio.qizhe.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.gardavio.qizhe.AppActivity;
import com.xqms.androidxqms.Utils;

// Runs an engine open (0), close (1) or command batch (2) on a worker thread
class EngineCommandTask implements Runnable {
    private int mode;
    private String[] args;

    public EngineCommandTask(int mode, String[] args){
        this.mode = mode;
        this.args = args;
    }

    @Override
    public void run() {
        if(mode == 0) {
            Utils.EngineOpen();
            // One core is left free, so 8 cores give "mt 7".
            int nThreads = Runtime.getRuntime().availableProcessors() - 1;
            ActivityManager activityManager = (ActivityManager) AppActivity.getAppActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            long availableMemory = info.availMem/1024/1024;
            // The hash size stays at 64 whatever the memory query above returns.
            int dwHashSize = 64;
            String cmdline1 = "mt "+nThreads;
            String cmdline2 = "hash "+dwHashSize;
            Utils.EngineCmd(cmdline1);
            Utils.EngineCmd(cmdline2);
            // Sent last, after the thread and hash settings.
            Utils.EngineCmd("setdepth 17 17 2");
        } else if(mode == 1) {
            Utils.EngineClose();
        } else if(mode == 2) {
            for(int i=0;i<args.length;i++){
                Utils.EngineCmd(args[i]); // 在子线程运行
            }
        }
    }
}
