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

import org.apache.http.HttpEntity;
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

    private NotificationManager mNM;

    private String TAG = "com.mirino.windowsfilemanager." + BlueStacksSendToWindowsService.class.getSimpleName();

    public BlueStacksSendToWindowsService() {
        super("BlueStacksSendToWindowsService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Utils.logForTest(TAG, "ShareService, Action = " + intent.getAction());

        // Show a notification while the copy is running.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentInfo(getResources().getString(R.string.notification_text))
                        .setContentTitle(getResources().getString(R.string.notification_title));

        // deactivate the notification intent.
        PendingIntent emtPI = PendingIntent.getService(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(emtPI);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.notify(R.string.notification_id, mBuilder.build());

        try {
            if (intent.getAction().equals(getResources().getString(R.string.copy_multiple_files))) {

                Utils.logForTest(TAG, "Multiple");

                // process multiple files here.
                SendMultipleFilesToDesktop(intent);

            }
            else if (intent.getAction().equals(getResources().getString(R.string.copy_single_file))) {

                Utils.logForTest(TAG, "Single");

                // process single file here.
                SendFileToDesktop((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));

            }
            else {

                // explicitly cancel the notification.
                mNM.cancel(R.string.notification_id);
            }
        }
        catch (IOException | NullPointerException e) {
            Log.e(TAG, "" + e.getLocalizedMessage());

            mNM.cancel(R.string.notification_id);
        }
    }


    private void SendFileToDesktop(Uri FileUri) throws IOException
    {
        Uri CopyUri = SendToDesktop(FileUri);

        if (CopyUri != null) {
            String[] list = { GetFileNameFromUri(CopyUri) };
            SendRequest(list);
        }
    }

    private Uri SendToDesktop(Uri FileUri) throws IOException, NullPointerException
    {
        //Open the input file
        String GetInput = GetFileNameFromUri(FileUri);
        if (GetInput != null) {
            GetInput = new File(GetInput).getName();
        }

        Utils.logForTest(TAG, "File Input = " + GetInput);

        //Open the output file
        File FileOutput = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder) + GetInput);

        if(FileOutput.exists())
        {
            GetInput = GetNextAvailableFileName(GetInput);
            Utils.logForTest(TAG, "file already exists : " + GetInput);
            FileOutput = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.shared_folder)+ GetInput);
        }
        else
        {
            Utils.logForTest(TAG, "file does not exist: "+GetInput);
        }

        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[32768];
        int length;
        long count = 0;

        InputStream FileInput = getContentResolver().openInputStream(FileUri);

        if(FileInput != null) {
            OutputStream FileOutputStream = null;
            try {
                FileOutputStream = new BufferedOutputStream(new FileOutputStream(FileOutput));

                while ((length = FileInput.read(buffer)) > 0){
                    FileOutputStream.write(buffer, 0, length);
                    count += length;
                }
            } finally {
                //Close the streams
                if (FileOutputStream != null) {
                    FileOutputStream.close();
                }
                FileInput.close();
            }

            Utils.logForTest(TAG, "File Output new Size = " + FileOutput.getAbsolutePath() + " " + FileOutput.length() + ", count = " + count);

            //Return Uri
            return Uri.fromFile(FileOutput);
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

    private void SendMultipleFilesToDesktop(Intent get_files) throws IOException {

        ArrayList<Uri> uris = get_files.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        String[] list = new String[uris.size()];
        int i =0;

        for (Uri uri : uris) {


            Uri CopyUri = SendToDesktop(uri);

            // Not sure if we want to bail out when one copy fails or
            // to continue to copy other files. For the time being,
            // we want to proceed ahead with others in the list
            if (CopyUri != null) {
                list[i] = GetFileNameFromUri(CopyUri);
                i++;
            }
        }

        //send HTTP request
        SendRequest(list);
    }

    private String GetFileNameFromUri(Uri uri) {

        String result = null;
        if (uri != null) {

            result = "";
            String Scheme = uri.getScheme();

            if (Scheme == null || Scheme.equals("file")) {
                result = uri.getLastPathSegment();
            }
            else if (Scheme.equals("content")) {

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
    private void SendRequest(String[] FileNames) throws IOException {

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        try {
            asyncHttpClient.execute(FileNames).get();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public class AsyncHttpClient extends AsyncTask<String, Integer, String> {

        private HttpClient httpClient;
        private HttpPost httpPost;
        private HttpParams httpParams;
        private int mTimeout;
        private HttpResponse httpResponse;
        private String frontendPath;

        @Override
        protected String doInBackground(String... arg0) {


            try {

                Process object = Runtime.getRuntime().exec("getprop bst.windowsFrontend.addr");
                InputStream in = object.getInputStream();
                String result = "";
                byte[] bbuff = new byte[1024];
                while(true) {
                    int actuallyread = in.read(bbuff);
                    if (actuallyread<=0) break;
                    result += new String(bbuff, 0, actuallyread);
                }
                object.destroy();
                Utils.logForTest(TAG, result);
                frontendPath = "http://" + result.trim() + "/copyfiles";
            }
            catch (Exception e) {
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

                for (int i = 0; i < arg0.length; i++) {
                    nameValuePairs.add(new BasicNameValuePair("file" + (i + 1), arg0[i]));
                }

                httpParams = new BasicHttpParams();

                // Setting timeout in milliseconds for which thread will wait
                // for a connection
                mTimeout = 180000;
                HttpConnectionParams.setConnectionTimeout(httpParams, mTimeout);

                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParams, mTimeout);

                httpClient = new DefaultHttpClient(httpParams);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                httpResponse = httpClient.execute(httpPost);
                HttpEntity responseentity = httpResponse.getEntity();
                requestResponseStr = EntityUtils.toString(responseentity);

            } catch (ClientProtocolException e) {

                Log.e(TAG, "" + e.getLocalizedMessage());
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
