package com.mirino.windowsfilemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import frontend.WindowsFrontend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device as the app finds it: external storage mounted with free space, DCIM and the shared
 * folder present, and a Windows side that is started on demand.
 */
public abstract class DeviceTest {

    /**
     * A fresh folder per test. It holds the Windows folder and the files the tests drop or send.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected File storage;
    protected File shared;
    /**
     * DCIM/SharedFolder is not created in setup, so tests can use its absence to show that nothing
     * was moved there.
     */
    protected File dcimShared;
    protected File windows;
    /**
     * Null until startWindowsSide runs. Tests that never call it leave port 2861 unbound, and that
     * is how a Windows side that does not answer is tested.
     */
    private WindowsFrontend frontend;

    @Before
    public void setUpDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // 1,000,000 blocks of 4096 bytes is about 4 GB free. PickFromWindowsTest lowers this to
        // 1000 blocks to take the low-space path.
        setFreeBlocks(1000000);
        shared = new File(storage, "windows/BstSharedFolder");
        // mkdirs is used because neither windows nor BstSharedFolder exists under fresh storage.
        shared.mkdirs();
        new File(storage, "DCIM").mkdirs();
        dcimShared = new File(storage, "DCIM/SharedFolder");
        windows = temp.newFolder("windows");
    }

    @After
    public void stopWindowsSide() {
        if (frontend != null) {
            // This frees port 2861; without it, the next test's startWindowsSide could not bind.
            frontend.stop();
        }
    }

    protected void startWindowsSide() throws IOException {
        frontend = new WindowsFrontend(windows, shared);
    }

    /** Free space, in blocks of 4096 bytes. */
    protected void setFreeBlocks(int blocks) {
        // Total, free and available counts are all set to the same figure, so the app sees that
        // figure whichever count it reads.
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
    }

    protected static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The loop gives up after 10 seconds instead of throwing, so the caller's own assertion
        // reports the failure. Each round idles the main looper and sleeps 20 ms so other threads
        // can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
