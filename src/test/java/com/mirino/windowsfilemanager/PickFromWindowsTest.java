/*
 * Tests the activity's ways of fetching files from the Windows side. GET_CONTENT and PICK fetch
 * through the HTTP side and answer with Uris of the files moved into DCIM/SharedFolder. A direct
 * ACTION_MAIN launch shows a help dialog whose OK button fetches the files, broadcasts a media
 * scan and shows a toast; other actions finish at once. Further cases cover a cancelled result
 * when Windows has nothing or does not answer, refusal of names that leave the shared folder, and
 * a fallback to the shared-folder Uri when space is low or storage is gone. Every test waits for
 * the activity to finish before asserting.
 */
package com.mirino.windowsfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickFromWindowsTest extends DeviceTest {

    /**
     * setup() takes the activity through create, start and resume, so anything it begins in those
     * callbacks is already under way.
     */
    private BlueStacksFileSharerActivity launch(Intent intent) {
        return Robolectric.buildActivity(BlueStacksFileSharerActivity.class, intent).setup().get();
    }

    private static void finish(Activity activity) throws Exception {
        // The fetch runs off the main thread, so the looper is pumped until the activity finishes
        // or ten seconds pass. The assertion then fails instead of hanging.
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    private Uri moved(String name) {
        // Expected Uri of a fetched file: the file's name under DCIM/SharedFolder.
        return Uri.fromFile(new File(dcimShared, name));
    }

    @Test
    public void getContentForSeveralMovesThemAndReturnsTheirUris() throws Exception {
        // WindowsFrontend lists the Windows folder in name order and copies each file into the
        // shared folder, so x.txt precedes y.txt in the result list.
        write(windows, "x.txt", "x");
        write(windows, "y.txt", "y");
        startWindowsSide();
        BlueStacksFileSharerActivity activity = launch(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        finish(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, result.getAction());
        assertEquals(Arrays.asList(moved("x.txt"), moved("y.txt")),
                result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("y", read(new File(dcimShared, "y.txt")));
        // The shared copy is gone, so the app moved the file out of the shared folder rather than
        // copying it.
        assertFalse(new File(shared, "x.txt").exists());
    }

    @Test
    public void pickOfOneReturnsItsUri() throws Exception {
        write(windows, "x.txt", "x");
        startWindowsSide();
        // Without EXTRA_ALLOW_MULTIPLE, the one Uri comes back as the result intent's data.
        BlueStacksFileSharerActivity activity = launch(new Intent(Intent.ACTION_PICK).setType("*/*"));
        finish(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(moved("x.txt"), shadowOf(activity).getResultIntent().getData());
        assertEquals("x", read(new File(dcimShared, "x.txt")));
    }

    @Test
    public void pickIsCancelledWhenWindowsHasNothingOrDoesNotAnswer() throws Exception {
        // No startWindowsSide call yet, so nothing listens on port 2861 and the request gets no
        // answer.
        BlueStacksFileSharerActivity unanswered = launch(new Intent(Intent.ACTION_PICK).setType("*/*"));
        finish(unanswered);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unanswered).getResultCode());

        startWindowsSide();
        // Now the Windows side answers, but its folder is empty, so it replies "false" and the
        // pick is cancelled as well.
        BlueStacksFileSharerActivity empty = launch(new Intent(Intent.ACTION_PICK).setType("*/*"));
        finish(empty);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    @Test
    public void directLaunchShowsHelpAndOkFetchesScansAndToasts() throws Exception {
        write(windows, "x.txt", "x");
        startWindowsSide();
        BlueStacksFileSharerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The help dialog is the latest AlertDialog; pressing its positive button starts the
        // fetch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finish(activity);

        assertEquals("x", read(new File(dcimShared, "x.txt")));
        // This path asks for a scan through the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast with the
        // moved file's Uri, not through MediaRequestInitiatorService as a drop does.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(moved("x.txt"), scan.getData());
        // startsWith is used because the toast begins with success_text and may carry more text
        // after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.success_text)));
    }

    @Test
    public void directLaunchCancelAndOtherActionsFinishWithoutFetching() throws Exception {
        write(windows, "x.txt", "x");
        startWindowsSide();
        BlueStacksFileSharerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The negative button must end the activity without fetching, and ACTION_EDIT, which no
        // fetch path handles, must finish as well.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        finish(activity);

        finish(launch(new Intent(Intent.ACTION_EDIT)));
        // x.txt never reached the shared folder, so neither launch asked the Windows side for
        // files.
        assertFalse(new File(shared, "x.txt").exists());
        assertFalse(dcimShared.exists());
    }

    @Test
    public void receiverMovesOnlyNamesInsideTheSharedFolder() throws Exception {
        // The stand-in never names a file outside its folder, so this answer is the test's own.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 2861), 0);
        // This server binds the port the Windows side would use, and this test never starts that
        // side, so the app reads this fixed answer: a name that escapes the shared folder and a
        // valid one, separated by a tab.
        server.createContext("/getwindowsfiles", exchange -> {
            byte[] answer = "../x.txt\tgood.txt".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // x.txt sits in the folder above shared, exactly where "../x.txt" resolves. Moving it
            // would show as its disappearance.
            File outside = write(shared.getParentFile(), "x.txt", "outside");
            write(shared, "good.txt", "good");
            finish(launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")));

            assertEquals("good", read(new File(dcimShared, "good.txt")));
            assertTrue(outside.exists());
            // Nor may the escaping name land one level above DCIM/SharedFolder, where "../x.txt"
            // would resolve against it.
            assertFalse(new File(dcimShared.getParentFile(), "x.txt").exists());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails, because
            // the After hook stops only the WindowsFrontend.
            server.stop(0);
        }
    }

    @Test
    public void tooLittleFreeSpaceOrNoStorageMovesNothing() throws Exception {
        write(windows, "x.txt", "x");
        startWindowsSide();
        // 1000 blocks is 4,096,000 bytes. That is too little for the move into DCIM, so the file
        // stays in the shared folder and its Uri is returned instead.
        setFreeBlocks(1000);
        BlueStacksFileSharerActivity activity = launch(new Intent(Intent.ACTION_PICK).setType("*/*"));
        finish(activity);

        assertTrue(new File(shared, "x.txt").exists());
        assertFalse(new File(dcimShared, "x.txt").exists());
        assertEquals(Uri.fromFile(new File(shared, "x.txt")), shadowOf(activity).getResultIntent().getData());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // fileMoved is a static field, so it keeps the outcome of the launch above within this JVM
        // unless it is cleared here.
        BlueStacksFileReceiverClass.fileMoved = null; // as a new process has it
        BlueStacksFileSharerActivity unmounted = launch(new Intent(Intent.ACTION_PICK).setType("*/*"));
        finish(unmounted);
        // Even with storage unmounted, the answer is the file in the shared folder.
        assertEquals(Uri.fromFile(new File(shared, "x.txt")), shadowOf(unmounted).getResultIntent().getData());
    }
}
