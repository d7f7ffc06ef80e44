package com.belvatro;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Finds an engine executable shipped as lib&lt;name&gt;.so in the app's native library folder.
 */
public class BelvatroLauncher {

    public static BelvatroEngine launch(String name, BelvatroReplyHandler handler) {
        String libDir = Cocos2dxActivity.getContext().getApplicationInfo().nativeLibraryDir;
        return new BelvatroEngine(new File(libDir, "lib" + name + ".so"), handler);
    }
}
