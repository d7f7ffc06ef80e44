/*
 * Holds app-wide static settings: a wakeup string, an environment value, a company type and a home
 * URL. Setters write them and other code reads them; WXSdk reads curEnv and companyType when
 * building mini-program shares. getClipBoard reads the first clipboard item as text.
 */
package com.gardavio.qizhe.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PlatformUtil {
    /**
     * Null until setWakeupStr is called.
     */
    public static String wakeupStr;
    /**
     * Stays 0 until setCurEnv is called.
     */
    public static int curEnv = 0;
    public static int companyType = 0;

    public static String homeUrl = "";

    /**
     * Returns "" when the clipboard is empty, has no items, or its first item has no text; only
     * the first item is read.
     */
    public static String getClipBoard() {
        ClipboardManager clipboard = (ClipboardManager) Cocos2dxActivity.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = clipboard.getPrimaryClip();
        if(clipData != null && clipData.getItemCount() > 0) {
            CharSequence text = clipData.getItemAt(0).getText();
            return text != null ? text.toString() : "";
        } else {
            return "";
        }
    }

    public static void setCurHomeURL(String homeURL) {
        homeUrl = homeURL;
    }

    public static void setWakeupStr(String wakeupStrIn) {
        wakeupStr = wakeupStrIn;
    }

    public static void setCurEnv(int curEnvIn) {
        curEnv = curEnvIn;
    }

    public static void setCompanyType(int companyTypeIn) {
        companyType = companyTypeIn;
    }

    public static String getWakeupStr() {
        return wakeupStr;
    }

}
