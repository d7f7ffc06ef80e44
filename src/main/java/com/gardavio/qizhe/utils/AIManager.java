/*
 * Exposes static entry points for two engines. The Utils-backed engine is driven by
 * EngineCommandTask on a new thread per call, and InitEngineKey starts it only after Utils accepts
 * the key. The Belvatro engine is launched once by InitPKFish, then fed commands directly on the
 * caller's thread. Both command entry points split a multi-command string on "&&".
 */
package com.gardavio.qizhe.utils;

import android.util.Log;

import com.belvatro.BelvatroEngine;
import com.belvatro.BelvatroLauncher;
import com.xqms.androidxqms.Utils;

import java.io.File;

import handler.PikafishReplyHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Static entry points for two engines: one through Utils, and Belvatro.
 */
public class AIManager {

    /**
     * Each call starts its own thread, so a start followed quickly by EngineCMD can run at the
     * same time with no ordering between them.
     */
    public static void StartEngine(){
        Runnable cmdrun = new EngineCommandTask(0, new String[0]);
        Thread cmdthr = new Thread(cmdrun);
        cmdthr.start();
    }

    public static void EndEngine(){
        Runnable cmdrun = new EngineCommandTask(1, new String[0]);
        Thread cmdthr = new Thread(cmdrun);
        cmdthr.start();
    }

    public static void EngineCMD(String cmdstr){
        // "a&&b" becomes ["a","b"], and both are sent in that order on one worker thread.
        String[] cmds = cmdstr.split("&&");
        Runnable cmdrun = new EngineCommandTask(2, cmds);
        Thread cmdthr = new Thread(cmdrun);
        cmdthr.start();
    }

    public static String GetEngineInfo(){
        return Utils.EngineReply();
    }

    public static String GetEngineKey(String sn){
        return Utils.EnginePreInit(sn);
    }

    public static boolean InitEngineKey(String key){
        // The engine is started only when key initialisation succeeds.
        if(Utils.EngineInit(key)){
            StartEngine();
            return true;
        }
        return false;
    }

    /////////////pk fish engine/////////////
    static BelvatroEngine pkFishEngine;
    public static void InitPKFish(){
        // Later calls do nothing while the engine exists.
        if(pkFishEngine == null){
            pkFishEngine = BelvatroLauncher.launch("belvatro",new PikafishReplyHandler());
            pkFishEngine.start();
            String cacheDir = Cocos2dxActivity.getContext().getCacheDir().getAbsolutePath() + File.separator;
            File file = new File(Cocos2dxActivity.getContext().getFilesDir(), "belvatro");

            File nnueFile = new File(file,"belvatro.nnue");
            Log.d("belvatro","nnue path:" + nnueFile.getAbsolutePath());
            // The network file is expected at filesDir/belvatro/belvatro.nnue.
            pkFishEngine.sendCommand("setoption name EvalFile value " + nnueFile);
            pkFishEngine.sendCommand("setoption name Hash value 256");
            // Leaves one core for the app, so 8 cores give "Threads value 7".
            int coreNum = Runtime.getRuntime().availableProcessors() - 1;
            pkFishEngine.sendCommand("setoption name Threads value " + coreNum);
        }
    }

    public native static void onPKFishReply(String reply);

    /**
     * InitPKFish must have run first, because pkFishEngine is only set there. Commands go out
     * synchronously in split order.
     */
    public static void EngineCMDPKFish(String cmdstr){
        String[] cmds = cmdstr.split("&&");
        for(int i=0;i<cmds.length;i++){
            pkFishEngine.sendCommand(cmds[i]);
        }
    }

    /**
     * Counts every core, unlike the thread settings, which subtract one.
     */
    public static int getCoreNum(){
        return Runtime.getRuntime().availableProcessors();
    }
}
