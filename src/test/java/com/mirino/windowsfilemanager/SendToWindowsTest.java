/*
 * Tests sharing from other apps to Windows. An ACTION_SEND or ACTION_SEND_MULTIPLE sent to the
 * sharer activity must start the send service, which copies each stream into the shared folder.
 * The service then asks the Windows side, through /copyfiles, to copy the stream into the Windows
 * folder. Cases cover a name already taken, Uris with encoded or non-ASCII names, several streams,
 * an intent flagged "return" that starts nothing, and a Windows side that does not answer.
 */
package com.mirino.windowsfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mirino.windowsfilemanager.services.BlueStacksSendToWindowsService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendToWindowsTest extends DeviceTest {

    /** Shares as another app would, then runs the service that Android resolves for it. */
    private void share(Intent intent) throws Exception {
        // Only create() runs, so the activity must start the service from onCreate.
        Robolectric.buildActivity(BlueStacksFileSharerActivity.class, intent).create();
        Intent started = shadowOf(app).getNextStartedService();
        // Resolving through the package manager checks that the manifest maps the started intent
        // to the send service.
        ResolveInfo info = app.getPackageManager().resolveService(started, 0);
        assertEquals(BlueStacksSendToWindowsService.class.getName(), info.serviceInfo.name);
        BlueStacksSendToWindowsService service =
                Robolectric.buildService(BlueStacksSendToWindowsService.class, started).create().get();
        // onHandleIntent is called directly on the test thread, so the copy and the Windows
        // request have finished when it returns.
        service.onHandleIntent(started);
        // The request ends within its intent, which leaves the service to the next queued one.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may remain once a request ends, whether it succeeded or failed.
        assertEquals(0, shadowOf(nm).size());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    private Intent send(File file) {
        // Shares one file Uri typed text/plain, the shape most of these tests use.
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void sendCopiesTheFileToWindowsUnderAFreeName() throws Exception {
        startWindowsSide();
        share(send(write(temp.newFolder("one"), "a.txt", "first")));
        assertEquals("first", read(new File(shared, "a.txt")));
        assertEquals("first", read(new File(windows, "a.txt")));

        // The shared folder already holds a.txt, so the second copy is named a1.txt, with the
        // number placed before the extension. The first Windows copy stays as it was.
        share(send(write(temp.newFolder("two"), "a.txt", "second")));
        assertEquals("second", read(new File(shared, "a1.txt")));
        assertEquals("second", read(new File(windows, "a1.txt")));
        assertEquals("first", read(new File(windows, "a.txt")));
    }

    @Test
    public void sendKeepsTheFileNameWhole() throws Exception {
        startWindowsSide();
        File dir = temp.newFolder("Camera");
        write(dir, "b.txt", "b");
        // appendPath encodes "Camera/b.txt" as a single segment with an escaped slash, yet the
        // Windows file must still be named b.txt.
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(dir.getParentFile()).buildUpon().appendPath("Camera/b.txt").build()));
        assertEquals("b", read(new File(windows, "b.txt")));

        // Cyrillic letters, a space and # are all encoded in the Uri, and must decode back to the
        // same file name.
        share(send(write(dir, "файл #1.txt", "f")));
        assertEquals("f", read(new File(windows, "файл #1.txt")));
    }

    @Test
    public void sendMultipleCopiesEveryFileAndItsOwnReturnStartsNothing() throws Exception {
        startWindowsSide();
        File dir = temp.newFolder("out");
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(
                Uri.fromFile(write(dir, "b.txt", "b")), Uri.fromFile(write(dir, "c.txt", "c"))));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals("b", read(new File(windows, "b.txt")));
        assertEquals("c", read(new File(windows, "c.txt")));

        // An intent carrying the "return" extra must start no service, even though it has streams.
        Robolectric.buildActivity(BlueStacksFileSharerActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        .putExtra("return", true)).create();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void windowsSideNotAnsweringOrNoFileCancelsTheNotification() throws Exception {
        // No startWindowsSide call here, so port 2861 is closed. The file still reaches the shared
        // folder but not the Windows folder, and share still checks that the notification is gone.
        share(send(write(temp.newFolder("one"), "a.txt", "kept")));
        assertEquals("kept", read(new File(shared, "a.txt")));
        assertFalse(new File(windows, "a.txt").exists());

        // EXTRA_TEXT alone with no stream. share's own checks are the assertions: a service still
        // starts, and it leaves no notification.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "text"));
    }
}
