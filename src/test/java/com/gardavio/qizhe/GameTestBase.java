package com.gardavio.qizhe;

import com.gardavio.qizhe.utils.AIManager;
import com.gardavio.qizhe.utils.DeviceUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.xqms.androidxqms.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Launches AppActivity before each test. The shadows below stand in for the C++ game (its native
 * callbacks), for the WeChat app (what sendReq receives) and listen to what reaches the licensed
 * engine; each records its call in {@link #calls}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    public static final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    protected AppActivity activity;

    @Before
    public void launch() {
        calls.clear();
        activity = Robolectric.setupActivity(AppActivity.class);
        // The engine executable's stand-in is in stubs/: the app's native library folder points
        // there, as the package installer would set it.
        activity.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    }

    static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    /** The arguments of the next recorded call of that name, waiting for it; other calls are skipped. */
    public static List<Object> next(String name) throws InterruptedException {
        for (List<Object> call; (call = calls.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (call.get(0).equals(name)) {
                return call.subList(1, call.size());
            }
        }
        throw new AssertionError("no call of " + name);
    }

    @Implements(DeviceUtil.class)
    public static class ShadowDeviceUtil {
        @Implementation
        protected static void onInitModelCB(int type, boolean success) {
            record("onInitModelCB", type, success);
        }

        @Implementation
        protected static void onSelectImg2FenCB(String fen, String message) {
            record("onSelectImg2FenCB", fen, message);
        }
    }

    @Implements(AIManager.class)
    public static class ShadowAIManager {
        @Implementation
        protected static void onPKFishReply(String reply) {
            record("onPKFishReply", reply);
        }
    }

    @Implements(WXSdk.class)
    public static class ShadowWXSdk {
        @Implementation
        protected static void onLoginCodeCB(int errCode, String code) {
            record("onLoginCodeCB", errCode, code);
        }

        @Implementation
        protected static void onPayCB(int errCode) {
            record("onPayCB", errCode);
        }
    }

    /** The WeChat app is never here: a request is recorded, and not sent. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    public static class ShadowWXApi {
        @Implementation
        protected boolean sendReq(BaseReq req) {
            record("sendReq", req);
            return false;
        }
    }

    @Implements(Utils.class)
    public static class ShadowEngineUtils {
        @Implementation
        protected static void EngineOpen() {
            record("Utils", "EngineOpen");
        }

        @Implementation
        protected static void EngineCmd(String cmd) {
            record("Utils", cmd);
        }

        @Implementation
        protected static void EngineClose() {
            record("Utils", "EngineClose");
        }
    }
}
