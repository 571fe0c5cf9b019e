/*
 * Debug-only logging: messages reach Log.d only while isInDebugMode() is true, and the application
 * test ties that to a system property.
 */
package com.mirino.windowsfilemanager.utils;

import android.util.Log;

import com.mirino.windowsfilemanager.WindowsFileManagerApplication;

public class Utils {

    /**
     * Logs only while the application is in debug mode.
     */
    public static void logForTest(String tag, String msg) {
        if (WindowsFileManagerApplication.isInDebugMode()) {
            Log.d(tag, msg);
        }
    }
}
