/*
 * Copies files shared from other apps into a shared folder on external storage, then posts their
 * names over HTTP to a desktop frontend. onHandleIntent shows a progress notification and picks
 * the single-file or multiple-file path by action. Each URI is copied by SendToDesktop, which
 * picks a free name, and the name actually written is read back with GetFileNameFromUri. The names
 * are then sent in one request by SendRequest, which blocks on an AsyncHttpClient task. The
 * notification is cancelled when that task ends, on an unknown action, or on error; its builder,
 * pending intent and manager fields are set per intent and read by the inner task.
 */
package com.mirino.windowsfilemanager;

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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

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

    private String TAG = "windowsfilemanager";
    private NotificationCompat.Builder notiBuilder;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;

    public BlueStacksSendToWindowsService() {
        super("BlueStacksSendToWindowsService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(TAG, "ShareService, Action = " + intent.getAction());

        notiBuilder = new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.ic_launcher)
          .setContentInfo(getResources().getString(R.string.notification_text))
          .setContentTitle(getResources().getString(R.string.notification_title));
        pendingIntent = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notiBuilder.setContentIntent(pendingIntent);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The resource id R.string.notification_id doubles as the notification id, so every cancel
        // below must pass the same value.
        notificationManager.notify(R.string.notification_id, notiBuilder.build());

        try {
            // A null action throws NullPointerException here, which the catch below turns into a
            // logged error and a cancelled notification.
            if(intent.getAction().equals(getResources().getString(R.string.copy_multiple_files))) {
                Log.d(TAG, "Multiple");
                SendMultipleFilesToDesktop(intent);
            } else if(intent.getAction().equals(getResources().getString(R.string.copy_single_file))) {
                Log.d(TAG, "Single");
                // A missing EXTRA_STREAM gives a null Uri, and the getScheme call inside then
                // throws NullPointerException, handled the same way.
                SendFileToDesktop(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                notificationManager.cancel(R.string.notification_id);
            }
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "" + e.getLocalizedMessage());
            notificationManager.cancel(R.string.notification_id);
        }
    }

    private void SendFileToDesktop(Uri fileUri) throws IOException {
        // The copy's URI is a file URI, so its last path segment is the name actually written,
        // including any number added on collision.
        String[] outputUri = {GetFileNameFromUri(SendToDesktop(fileUri))};
        SendRequest(outputUri);
    }

    private Uri SendToDesktop(Uri fileUri) throws IOException {
        // For content URIs this is the provider's display name; getName keeps only the last
        // component, so "a/b/photo.jpg" becomes "photo.jpg".
        String inputFile = GetFileNameFromUri(fileUri);
        if (inputFile != null)
            inputFile = new File(inputFile).getName();
        Log.d(TAG, "File Input = " + inputFile);

        // The path is plain concatenation, so the shared_folder string must supply the separators
        // between the storage root and the name.
        File outputFile = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder) + inputFile);
        if (outputFile.exists()) {
            inputFile = GetNextAvailableFileName(inputFile);
            Log.d(TAG, "file already exists : " + inputFile);
            outputFile = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder) + inputFile);
        } else {
            Log.d(TAG, "file does not exist: " + inputFile);
        }

        long count = 0;
        int n = 0;
        byte buffer[] = new byte[32768];

        InputStream in = getContentResolver().openInputStream(fileUri);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            while((n=in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
                count+=n;
            }
        } finally {
            if (out != null)
                out.close();
            in.close();
        }
        Log.d(TAG, "File Output new Size = " + outputFile.getAbsolutePath() + " " + outputFile.length() + ", count = " + count);
        return Uri.fromFile(outputFile);
    }

    /**
     * Inserts a counter before the last dot, trying 1 upward: "photo.jpg" gives "photo1.jpg", then
     * "photo2.jpg"; "README" gives "README1"; ".bashrc" gives "1.bashrc". Returns null if suffixes
     * 1 through 65535 all exist.
     */
    private String GetNextAvailableFileName(String inputFile) {
        // Names without an extension get the number appended at the end
        int dot = inputFile.lastIndexOf('.');
        if (dot < 0)
            dot = inputFile.length();
        for(int i = 1; i < 65536; i++) {
            File f = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder) + inputFile.substring(0, dot) + Integer.toString(i) + inputFile.substring(dot, inputFile.length()));
            if (! f.exists())
                return (inputFile.substring(0, dot) + Integer.toString(i) + inputFile.substring(dot, inputFile.length()));
        }
        return null;
    }

    private void SendMultipleFilesToDesktop(Intent intent) throws IOException {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // When the extra is missing, nothing is copied and no request is sent.
        String[] outputUri = new String[uris != null ? uris.size() : 0];
        int i = 0;
        if (uris != null) {
            for (Uri uri : uris) {
                // An IOException from one copy leaves the loop, so files already copied are not
                // reported.
                outputUri[i] = GetFileNameFromUri(SendToDesktop(uri));
                i++;
            }
            SendRequest(outputUri);
        }
    }

    /**
     * Returns an empty string for schemes other than file and content, or when the query yields no
     * row.
     */
    private String GetFileNameFromUri(Uri fileUri) {
        String filename = "";
        String scheme = fileUri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            filename = fileUri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                filename = cursor.getString(i);
            }
            if (cursor != null)
                cursor.close();
        }
        return filename;
    }

    // Waits for the request, so that the next queued intent starts after this one has ended.
    private void SendRequest(String[] files) throws IOException {
        // Any failure, including an exception thrown inside the task, reaches onHandleIntent as an
        // IOException so the notification gets cancelled.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        try {
            httpClient.execute(files).get();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Non-static inner class, so it reads the service's TAG, resources and notificationManager.
     */
    public class AsyncHttpClient extends AsyncTask<String, Integer, String> {

        private int mTimeout;
        private HttpParams httpParams;
        private HttpClient httpClient;
        private HttpPost httpPost ;
        private HttpResponse httpResponse = null;
        private String frontendPath;

        /**
         * Each param is one copied file name; the result is the response body, or the unable_copy
         * string on a handled error.
         */
        protected String doInBackground(String... params) {
            try {
            // The frontend's host:port is read from a system property by running getprop and
            // collecting its output, which is trimmed below.
            Process proc = Runtime.getRuntime().exec("getprop bst.windowsFrontend.addr");
            InputStream ins = proc.getInputStream();
            String addr = "";
            byte buff[] = new byte[1024];
            int r;
            while ((r = ins.read(buff)) > 0) {
                addr += new String(buff, 0, r);
            }
            proc.destroy();
                Log.d(TAG, addr);
            frontendPath = "http://" + addr.trim() + "/copyfiles";
        } catch (Exception e) {
                // On failure frontendPath keeps its previous value, which is null on a fresh task,
                // so the HttpPost constructor below throws and the fallback is used.
                Log.e(TAG, e.getLocalizedMessage());
            }

            String response;

            try {
                Log.d(TAG, frontendPath);
                try {
                    httpPost = new HttpPost(frontendPath);
                } catch (Exception agentEx) {
                    Log.e(TAG, agentEx.getLocalizedMessage());
                    // The frontend_path resource is used when the built address is rejected as a
                    // URI.
                    frontendPath = getResources().getString(R.string.frontend_path);
                    httpPost = new HttpPost(frontendPath);
                }
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for(int i = 0; i < params.length; i++) {
                    // Fields are numbered from 1: two files post "file1=a.jpg&file2=b.png", UTF-8
                    // form-encoded.
                    nameValuePairs.add(new BasicNameValuePair("file" + (i + 1), params[i]));
                }

                httpParams = new BasicHttpParams();

                mTimeout = 3 * 60 * 1000; // 3 minutes
                // The same three minutes bound both connecting and each socket read.
                HttpConnectionParams.setConnectionTimeout(httpParams, mTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, mTimeout);

                httpClient = new DefaultHttpClient(httpParams);

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                httpResponse = httpClient.execute(httpPost);
                response = EntityUtils.toString(httpResponse.getEntity());
            }
            catch (ClientProtocolException e) {
                Log.e(TAG, "" + e.getLocalizedMessage());
                response = getResources().getString(R.string.unable_copy);
            }
            catch (IOException e) {
                Log.e(TAG, e.getMessage() + "");
                response = getResources().getString(R.string.unable_copy);
            }

            // Runs on the background thread whether or not the post succeeded, so the notification
            // ends with the request.
            notificationManager.cancel(R.string.notification_id);
            return response;
        }

        /**
         * Runs after doInBackground returns and only logs; SendRequest does not use the value
         * returned by get().
         */
        protected void onPostExecute(String result) {
            Log.d(TAG, "post response = " + result);
        }
    }

}
