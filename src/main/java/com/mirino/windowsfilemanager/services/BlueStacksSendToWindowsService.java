/*
 * Handles queued share intents on an IntentService worker thread. For a single-file or
 * multiple-file action it posts a notification, copies each shared stream into a shared folder on
 * external storage under a name that does not overwrite an existing file, then POSTs the copied
 * names as form fields to a frontend HTTP endpoint and waits for the reply. onHandleIntent chooses
 * the path, SendToDesktop performs each copy, GetNextAvailableFileName picks a free name, and
 * SendRequest blocks on an AsyncHttpClient task. That task cancels the notification through mNM,
 * which onHandleIntent must set before any request runs.
 */
package com.mirino.windowsfilemanager.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mirino.windowsfilemanager.R;
import com.mirino.windowsfilemanager.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BlueStacksSendToWindowsService extends IntentService {

    /**
     * Set on every handled intent and read by the inner task to cancel the notification.
     */
    private NotificationManager mNM;

    private String TAG = "com.mirino.windowsfilemanager." + BlueStacksSendToWindowsService.class.getSimpleName();

    public BlueStacksSendToWindowsService() {
        super("BlueStacksSendToWindowsService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Utils.logForTest(TAG, "ShareService, Action = " + intent.getAction());

        // Show a notification while the copy is running.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentInfo(getResources().getString(R.string.notification_text))
                        .setContentTitle(getResources().getString(R.string.notification_title));

        // deactivate the notification intent.
        PendingIntent emptyPendingIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification fires a PendingIntent for an empty Intent, so it opens nothing.
        builder.setContentIntent(emptyPendingIntent);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The string resource id doubles as the notification id, and every cancel call uses the
        // same id.
        mNM.notify(R.string.notification_id, builder.build());

        try {
            // Actions are compared against string resources; any other action just removes the
            // notification posted above.
            if (intent.getAction().equals(getResources().getString(R.string.copy_multiple_files))) {

                Utils.logForTest(TAG, "Multiple");

                // process multiple files here.
                SendMultipleFilesToDesktop(intent);

            }
            else if (intent.getAction().equals(getResources().getString(R.string.copy_single_file))) {

                Utils.logForTest(TAG, "Single");

                // process single file here.
                SendFileToDesktop(intent.getParcelableExtra(Intent.EXTRA_STREAM));

            }
            else {

                // explicitly cancel the notification.
                mNM.cancel(R.string.notification_id);
            }
        }
        catch (IOException | NullPointerException e) {
            // A missing stream list in the multiple-file path surfaces here as a
            // NullPointerException and also removes the notification.
            Log.e(TAG, "" + e.getLocalizedMessage());

            mNM.cancel(R.string.notification_id);
        }
    }


    private void SendFileToDesktop(Uri fileUri) throws IOException
    {
        // A null result means the provider gave no stream, in which case no request is sent.
        Uri copyUri = SendToDesktop(fileUri);

        if (copyUri != null) {
            // The name comes from the copy's file URI, so it is the possibly renumbered name
            // actually written, not the source's display name.
            String[] list = { GetFileNameFromUri(copyUri) };
            SendRequest(list);
        }
    }

    /**
     * Copies the content behind fileUri into the shared folder in 32 KiB chunks and returns a file
     * URI for the copy, or null when no input stream is available.
     */
    private Uri SendToDesktop(Uri fileUri) throws IOException, NullPointerException
    {
        //Open the input file
        String inputFileName = GetFileNameFromUri(fileUri);
        if (inputFileName != null) {
            // Only the last path component is kept, so the copy is written directly into the
            // shared folder.
            inputFileName = new File(inputFileName).getName();
        }

        Utils.logForTest(TAG, "File Input = " + inputFileName);

        //Open the output file
        File outputFile = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder) + inputFileName);

        // An existing file with the same name is never overwritten; a numbered name is used
        // instead.
        if(outputFile.exists())
        {
            inputFileName = GetNextAvailableFileName(inputFileName);
            Utils.logForTest(TAG, "file already exists : " + inputFileName);
            outputFile = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder)+ inputFileName);
        }
        else
        {
            Utils.logForTest(TAG, "file does not exist: "+inputFileName);
        }

        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[32768];
        int length;
        long count = 0;

        InputStream inputStream = getContentResolver().openInputStream(fileUri);

        if(inputStream != null) {
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

                while ((length = inputStream.read(buffer)) > 0){
                    outputStream.write(buffer, 0, length);
                    count += length;
                }
            } finally {
                //Close the streams
                if (outputStream != null) {
                    // Both closes are in finally, so the input is closed even when writing fails.
                    outputStream.close();
                }
                inputStream.close();
            }

            Utils.logForTest(TAG, "File Output new Size = " + outputFile.getAbsolutePath() + " " + outputFile.length() + ", count = " + count);

            //Return Uri
            return Uri.fromFile(outputFile);
        }
        else {
            return null;
        }
    }

    //check if destination file exists otherwise return unique name
    private String GetNextAvailableFileName(String fileName)
    {
        // names without an extension get the number appended at the end
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            dot = fileName.length();
        }

        // The counter goes before the last dot: "photo.jpg" tries photo1.jpg, photo2.jpg and so
        // on, while "notes" tries notes1, notes2. The first name with no existing file is
        // returned, and null after 65535 tries.
        for (int i = 1; i < 65536; i++)
        {
            File file = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder)+ fileName.substring(0, dot) + i + fileName.substring(dot, fileName.length()));
            if (!file.exists())
            {
                return fileName.substring(0, dot)+i+fileName.substring(dot, fileName.length());
            }
        }
        return null;
    }

    private void SendMultipleFilesToDesktop(Intent intent) throws IOException {

        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        // The array is sized for every URI, so slots for copies that returned null remain null at
        // the end and are still sent.
        String[] list = new String[uris.size()];
        int i =0;

        for (Uri uri : uris) {


            Uri copyUri = SendToDesktop(uri);

            // Not sure if we want to bail out when one copy fails or
            // to continue to copy other files. For the time being,
            // we want to proceed ahead with others in the list
            if (copyUri != null) {
                list[i] = GetFileNameFromUri(copyUri);
                i++;
            }
        }

        //send HTTP request
        SendRequest(list);
    }

    /**
     * Returns null for a null URI and an empty string for other schemes or an empty cursor. A file
     * or schemeless URI gives its last path segment, and a content URI gives the DISPLAY_NAME of
     * the first row.
     */
    private String GetFileNameFromUri(Uri uri) {

        String result = null;
        if (uri != null) {

            result = "";
            String scheme = uri.getScheme();

            if (scheme == null || scheme.equals("file")) {
                result = uri.getLastPathSegment();
            }
            else if (scheme.equals("content")) {

                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                try {

                    if (cursor != null && cursor.getCount() != 0) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.moveToFirst();
                        result = cursor.getString(columnIndex);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return result;
    }

    // Waits for the request, so that the next queued intent starts after this one has ended.
    private void SendRequest(String[] fileNames) throws IOException {

        // A new task is made per call because an AsyncTask runs only once. Any failure of get(),
        // including interruption, is rethrown as an IOException so onHandleIntent removes the
        // notification.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        try {
            asyncHttpClient.execute(fileNames).get();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Non-static inner class, so it uses the service's TAG, mNM and resources.
     */
    public class AsyncHttpClient extends AsyncTask<String, Integer, String> {

        private HttpClient httpClient;
        private HttpPost httpPost;
        private HttpParams httpParams;
        private int mTimeout;
        private HttpResponse httpResponse;
        private String frontendPath;

        @Override
        protected String doInBackground(String... fileNames) {


            try {

                Process process = Runtime.getRuntime().exec("getprop bst.windowsFrontend.addr");
                InputStream in = process.getInputStream();
                String result = "";
                byte[] buffer = new byte[1024];
                while(true) {
                    int readBytes = in.read(buffer);
                    if (readBytes<=0) break;
                    result += new String(buffer, 0, readBytes);
                }
                process.destroy();
                Utils.logForTest(TAG, result);
                frontendPath = "http://" + result.trim() + "/copyfiles";
            }
            catch (Exception e) {
                // If getprop fails, frontendPath stays null; the HttpPost constructor below then
                // throws and the configured resource path is used instead.
                Log.e(TAG, e.getLocalizedMessage());
            }

            String requestResponseStr = "";
            try {

                Utils.logForTest(TAG, frontendPath);
                try {
                    httpPost = new HttpPost(frontendPath);
                }
                catch (Exception agentEx)
                {	//Fall back to the configured frontend path
                    Log.e(TAG, agentEx.getLocalizedMessage());
                    frontendPath = getResources().getString(R.string.frontend_path);
                    httpPost = new HttpPost(frontendPath);
                }
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (int i = 0; i < fileNames.length; i++) {
                    // Fields are named file1 through fileN in list order.
                    nameValuePairs.add(new BasicNameValuePair("file" + (i + 1), fileNames[i]));
                }

                httpParams = new BasicHttpParams();

                // Setting timeout in milliseconds for which thread will wait
                // for a connection
                mTimeout = 180000;
                // 180000 ms, three minutes, is used for both the connect timeout and the read
                // timeout.
                HttpConnectionParams.setConnectionTimeout(httpParams, mTimeout);

                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParams, mTimeout);

                httpClient = new DefaultHttpClient(httpParams);
                // Names are form-encoded as UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                httpResponse = httpClient.execute(httpPost);
                requestResponseStr = EntityUtils.toString(httpResponse.getEntity());

            } catch (ClientProtocolException e) {

                Log.e(TAG, "" + e.getLocalizedMessage());
                // Protocol and I/O failures are turned into a message instead of being thrown, so
                // get() in SendRequest succeeds and the failure is only logged. The notification
                // is cancelled in every one of these outcomes.
                requestResponseStr = getResources().getString(R.string.unable_copy);

            } catch (IOException e) {

                Log.e(TAG, "" + e.getMessage());
                requestResponseStr = getResources().getString(R.string.unable_copy);
            }

            //cancel notification
            mNM.cancel(R.string.notification_id);
            return requestResponseStr;
        }

        // Runs on the UI thread after the request finishes and logs the response.
        @Override
        protected void onPostExecute(String result) {

            Utils.logForTest(TAG, "post response = " + result);
        }

    }
}
