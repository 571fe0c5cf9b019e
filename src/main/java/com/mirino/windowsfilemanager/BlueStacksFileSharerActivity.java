/*
 * onCreate dispatches on the launch intent's action. For fetches, it first calls ShowProgressBar
 * and then starts a BlueStacksFileReceiverClass with this activity as listener; each
 * onTaskCompleted overload dismisses that dialog. The callbacks build each path from
 * BlueStacksFileReceiverClass.fileMoved: a set flag means the file now sits in DCIM/SharedFolder,
 * otherwise it is addressed under mSharedFolder. mDirectLaunch decides whether those paths go to
 * the media scanner with a toast, or back to the caller as a result. The multi-file result is also
 * sent to this activity with a "return" extra, and onCreate finishes on seeing it.
 */
package com.mirino.windowsfilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Entry point for sharing files with the Windows side. SEND and SEND_MULTIPLE are handed to a
 * service whose action comes from resources. PICK, GET_CONTENT and VIEW fetch files from the
 * frontend and return them as the result. A launch with no action or with MAIN shows help
 * first, and the fetched files are then only broadcast to the media scanner.
 */
public class BlueStacksFileSharerActivity extends Activity implements
        OnTaskCompletedInterface {

    final String mFirstLaunch = "FirstLaunch";
    SharedPreferences mWelcomePref;
    Intent mReceivedIntent;
    /**
     * Set only for launches with no action or with MAIN; it sends callback paths to the media
     * scanner instead of returning them, and stops onBackPressed from setting a result.
     */
    boolean mDirectLaunch = false;
    ProgressDialog mProgressDialog;
    /**
     * External storage root plus the shared_folder resource; used as the location of files that
     * were not moved.
     */
    String mSharedFolder;

    private String TAG = "windowsfilemanager";

    @Override
    public void onTaskCompleted() {
        mProgressDialog.dismiss();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Asks the media scanner to index the file at the given URI; errors are only logged.
     */
    private void SendBroadcastMessage(Uri _fileUri) {
        try {
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, _fileUri));
        } catch (Exception e) {
            Log.e(TAG, "Error occured, Err: " + e.getLocalizedMessage());
        }
    }

    private void ShowToast() {
        String txt = getResources().getString(R.string.success_text);
        txt = txt.concat("\n" + getResources().getString(R.string.success_text_1));
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTaskCompleted(String filename) {
        mProgressDialog.dismiss();
        // The default path assumes the file stayed in the shared folder.
        String filePath = mSharedFolder + filename;
        String outPath = Environment.getExternalStorageDirectory() + "/DCIM/SharedFolder/";

        if (mDirectLaunch) {
            /**
             * Direct Launch of application
             */
            if (BlueStacksFileReceiverClass.fileMoved[0]) {
                // Broadcast message to provider to update path
                filePath = outPath + filename;
            }
            SendBroadcastMessage(Uri.fromFile(new File(filePath)));
            ShowToast();
        } else {
            if (BlueStacksFileReceiverClass.fileMoved[0]) {
                filePath = outPath + filename;
            }
            // The file URI is the intent's data, so the caller reads the chosen path from getData
            // of the result.
            Intent result = new Intent(Intent.ACTION_SEND,
                    Uri.fromFile(new File(filePath)));
            Log.d(TAG,
                    Uri.fromFile(new File(filePath)).toString());
            setResult(Activity.RESULT_OK, result);
        }
        finish();
    }

    @Override
    public void onTaskCompleted(String[] result) {
        mProgressDialog.dismiss();
        String outPath = Environment.getExternalStorageDirectory() + "/DCIM/SharedFolder/";
        
        if (mDirectLaunch) {
            /**
             * Direct launch of application
             */
            String filePath;
            int index = 0;
            for (String filename : result) {
                // index walks the names in reply order, matching the slots filled by the copy
                // loop.
                if (BlueStacksFileReceiverClass.fileMoved[index]) {
                    // Broadcast message to provider to update path
                    filePath = outPath + filename;
                } else {
                    filePath = mSharedFolder + filename;
                }
                SendBroadcastMessage(Uri.fromFile(new File(filePath)));
                index++;
            }
            ShowToast();
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            int index = 0;
            String filePath;
            for (String filename : result) {
                if (BlueStacksFileReceiverClass.fileMoved[index]) {
                    filePath = outPath + filename;
                } else {
                    filePath = mSharedFolder + filename;
                }
                index++;
                uris.add(Uri.fromFile(new File(filePath)));
                Log.d(TAG, "Uri = "
                        + Uri.fromFile(new File(filePath)).toString()
                        + ", filename = " + filePath);
            }
            // The URIs are set as this activity's result and also sent as a new SEND_MULTIPLE
            // aimed explicitly at this activity. The "return" extra makes that new instance finish
            // at once instead of starting the copy service.
            Intent resultIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            resultIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM, uris);
            resultIntent.setType("*/*");
            resultIntent.setComponent(new ComponentName(
                    "com.mirino.windowsfilemanager",
                    "com.mirino.windowsfilemanager.BlueStacksFileSharerActivity"));
            resultIntent.putExtra("return", true);
            setResult(Activity.RESULT_OK, resultIntent);
            startActivity(resultIntent);
        }
        finish();

    }

    public void ShowProgressBar() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getResources().getString(R.string.notification_title));
        mProgressDialog.setMessage(getResources().getString(R.string.copying));
        // Cancelling the dialog goes through onBackPressed, so it sets the same result that Back
        // would.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void onBackPressed() {
        /**
         * Set result only if the app is launched from a event happening from a
         * container
         */
        if (!mDirectLaunch) {
            // Only a launch from another app expects a result; a direct launch has no caller.
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    /**
     * Shown on direct launches. OK starts the same fetch as the PICK path, using the received
     * intent, and Cancel leaves as Back does.
     */
    private void ShowHelpDialog() {
        // launch helper dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_text)
                .setMessage(R.string.helper_dialog_text);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ShowProgressBar();
                        BlueStacksFileReceiverClass receiver = new BlueStacksFileReceiverClass(
                                BlueStacksFileSharerActivity.this);
                        // A MAIN launch intent carries no EXTRA_ALLOW_MULTIPLE, so the receiver
                        // asks for a single file.
                        receiver.SendHttpRequestFrontend(mReceivedIntent);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Launched");
        mReceivedIntent = getIntent();
        mSharedFolder = Environment.getExternalStorageDirectory() +
                getResources().getString(R.string.shared_folder);
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(mReceivedIntent
                    .getAction())) {
                // A SEND_MULTIPLE carrying "return" true is the one this activity sent to itself;
                // the flag is cleared and the activity finishes without starting a service.
                if (mReceivedIntent.getBooleanExtra("return", false)) {
                    mReceivedIntent.putExtra("return", false);
                } else {
                    // Other SEND_MULTIPLE intents go to the service whose action is the
                    // copy_multiple_files resource, restricted to this package and carrying all
                    // the original extras.
                    Intent serviceIntent = new Intent(
                            getResources().getString(R.string.copy_multiple_files));
                    serviceIntent.setPackage(getPackageName());
                    serviceIntent.putExtras(mReceivedIntent);
                    startService(serviceIntent);
                }
                finish();
            } else if (Intent.ACTION_SEND.equals(mReceivedIntent
                    .getAction())) {
                Intent serviceIntent = new Intent(
                        getResources().getString(R.string.copy_single_file));
                serviceIntent.setPackage(getPackageName());
                serviceIntent.putExtras(mReceivedIntent);
                startService(serviceIntent);
                finish();
            } else if (Intent.ACTION_PICK.equals(mReceivedIntent
                    .getAction())
                    || Intent.ACTION_GET_CONTENT.equals(mReceivedIntent
                            .getAction())
                    || Intent.ACTION_VIEW.equals(mReceivedIntent
                            .getAction())) {
                // The activity stays open while the fetch runs; one of the onTaskCompleted
                // callbacks finishes it.
                ShowProgressBar();
                BlueStacksFileReceiverClass receiver = new BlueStacksFileReceiverClass(
                        BlueStacksFileSharerActivity.this);
                receiver.SendHttpRequestFrontend(mReceivedIntent);
            } else {
                // Any other non-null action finishes at once; a null action or MAIN is treated as
                // a direct launch.
                if (mReceivedIntent != null
                        && mReceivedIntent.getAction() != null
                        && !Intent.ACTION_MAIN.equals(mReceivedIntent
                                .getAction())) {
                    // not interested in any other action
                    finish();
                } else {
                    mDirectLaunch = true;
                    ShowHelpDialog();
                }
            }
        } catch (Exception e) {
            // Exceptions here are only logged; the activity is not finished.
            Log.e(TAG, "Error occured, Err: " + e.getLocalizedMessage());
        }
        Log.d(TAG, "finished");
    }
}
