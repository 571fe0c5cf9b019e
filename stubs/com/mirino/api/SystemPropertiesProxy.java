// Stand-in for the platform's API (com.mirino.api), which is not to be had here: reads an
// Android system property through android.os.SystemProperties.
package com.mirino.api;

import android.content.Context;
import android.os.SystemProperties;

public class SystemPropertiesProxy {

    /**
     * Returns the property as a boolean, or def when it is unset.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
