/*
 * Drives the file-drop broadcast end to end. A drop names files in a JSON array of {"filepath"}
 * objects. The app must move each file into DCIM/SharedFolder, start a service with action
 * com.mirino.home.svc, open a send chooser typed by the file's extension, and queue
 * MediaRequestInitiatorService to scan the moved file. The second test shows that a missing extra,
 * unparsable JSON or a path to a missing file starts nothing and moves nothing.
 */
package com.mirino.windowsfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mirino.api.HCC;
import com.mirino.windowsfilemanager.services.MediaRequestInitiatorService;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class FileDropTest extends DeviceTest {

    /**
     * Idling the main looper delivers the broadcast to the registered receiver, so the assertions
     * after drop see its effects.
     */
    private void drop(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent dropOf(String data) {
        return new Intent(HCC.ACTION_FILE_DROP).putExtra("data", data);
    }

    @Test
    public void droppedFileIsMovedScannedAndOfferedToSend() throws Exception {
        // The source lies outside storage, so the move must work across folders. The source is
        // gone afterwards, which proves a move rather than a copy.
        File photo = write(temp.newFolder("dropped"), "photo.jpg", "jpeg");
        drop(dropOf("[{\"filepath\": \"" + photo.getAbsolutePath() + "\"}]"));

        File moved = new File(dcimShared, "photo.jpg");
        assertEquals("jpeg", read(moved));
        assertFalse(photo.exists());
        // Started services are dequeued in order, so this one must come before the scan request
        // read further down.
        assertEquals("com.mirino.home.svc", shadowOf(app).getNextStartedService().getAction());

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send: photo.jpg", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the ACTION_SEND intent. Its type, image/jpeg, comes from the .jpg
        // extension, and its stream is a file Uri of the moved copy.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(moved), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(MediaRequestInitiatorService.class.getName(), scan.getComponent().getClassName());
        // Robolectric only records startService, so the test builds the service and calls
        // onHandleIntent itself with the same intent. ShadowMediaScannerConnection then records
        // the path and type passed to scanFile.
        Robolectric.buildService(MediaRequestInitiatorService.class, scan).create().get().onHandleIntent(scan);
        assertEquals(Collections.singleton(moved.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(Collections.singleton("image/jpeg"), ShadowMediaScannerConnection.getSavedMimeTypes());
    }

    @Test
    public void dropWithoutExtrasBadJsonOrMissingFileDoesNothing() throws Exception {
        // Three bad drops in a row. None may leave a started service or activity queued, and
        // DCIM/SharedFolder must never be created.
        drop(new Intent(HCC.ACTION_FILE_DROP));
        drop(dropOf("not json"));
        drop(dropOf("[{\"filepath\": \"" + new File(temp.getRoot(), "gone.jpg") + "\"}]"));

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(dcimShared.exists());
    }
}
