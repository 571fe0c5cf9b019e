/*
 * Reads a debug flag from a system property once when the process starts, and keeps it in a static
 * field that isInDebugMode reports to the rest of the app.
 */
package com.mirino.windowsfilemanager;

import android.app.Application;

import com.mirino.api.SystemPropertiesProxy;

public class WindowsFileManagerApplication extends Application {

    // True if debugging is on false otherwise;
    private static boolean isDebuggingOn = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // True is passed to the proxy as the default value. Until onCreate runs, the field keeps
        // its initial false.
        isDebuggingOn = SystemPropertiesProxy.getBoolean(getApplicationContext(), "bst.debug.windowsfilemanager", true);
    }

    /**
     * This examines the debug mode of this application
     *
     * @return True if in debug mode false otherwise
     */
    public static boolean isInDebugMode() {
        return isDebuggingOn;
    }

}
