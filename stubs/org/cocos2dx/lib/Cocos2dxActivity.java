/*
 * Stand-in for the Cocos2d-x engine's base activity (org.cocos2dx.lib.Cocos2dxActivity), which
 * can't be had here. It only keeps the running activity for the static getContext().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
