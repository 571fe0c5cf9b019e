/*
 * Checks that test logging follows the bst.debug.windowsfilemanager property. With the property
 * unset, the application runs in debug mode and logForTest logs. After the property is overridden
 * to "false" and onCreate runs again, it logs nothing.
 */
package com.mirino.windowsfilemanager;

import static org.junit.Assert.assertEquals;

import com.mirino.windowsfilemanager.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class WindowsFileManagerApplicationTest {

    @Test
    public void debugPropertyTurnsTestLoggingOnByDefaultAndOffWhenFalse() {
        WindowsFileManagerApplication app =
                (WindowsFileManagerApplication) RuntimeEnvironment.getApplication();
        Utils.logForTest("tag", "on");
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());

        ShadowSystemProperties.override("bst.debug.windowsfilemanager", "false");
        // Re-running onCreate after the override is what applies the new value in this test.
        app.onCreate();
        Utils.logForTest("tag", "off");
        // The count is still 1 and the one entry is "on", so the second message was dropped.
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
        assertEquals("on", ShadowLog.getLogsForTag("tag").get(0).msg);
    }
}
