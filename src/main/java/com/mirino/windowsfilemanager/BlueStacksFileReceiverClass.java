/*
 * Fetches files from a host-side frontend and moves them from a shared folder into
 * DCIM/SharedFolder on external storage. SendHttpRequestFrontend records the requested count and
 * MIME type, then starts AsyncHttpClient. In the background, that task looks up the frontend
 * address with getprop, posts the request and splits the tab-separated reply into file names. Each
 * name is copied with copyFile, and its source is deleted once the matching slot in the static
 * fileMoved array is set; the activity reads that array afterwards. onPostExecute then reports
 * failure, one name or a list of names to the OnTaskCompletedInterface listener.
 */
package com.mirino.windowsfilemanager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BlueStacksFileReceiverClass {
    
    private String TAG = "windowsfilemanager";
    private String filesNo;
    
    /**
     * Static so the activity can read per-file copy results after the task ends; slot i matches
     * the i-th name in the reply, and each new task replaces the array.
     */
    public static boolean[] fileMoved;
    /**
     * Position in fileMoved of the name being processed; it is advanced for skipped names too, so
     * later slots stay aligned with the reply order.
     */
    private int indexFileMoved;
    private String mimeType;
    private String inputPath;
    /**
     * Receives the outcome on the main thread; the background task also casts it to
     * BlueStacksFileSharerActivity to read resources, so it must be that activity.
     */
    private OnTaskCompletedInterface listener;
    
    public BlueStacksFileReceiverClass(OnTaskCompletedInterface _listener){
        listener = _listener;
    }
    
    /**
     * Requests the files from the frontend on a background task
     * */
    public void SendHttpRequestFrontend(Intent intent) {      
        mimeType = intent.getType();
        // Decides the "filesNo" form value: an intent with an action and EXTRA_ALLOW_MULTIPLE true
        // asks for "multiple", any other intent with an action asks for "single", and an intent
        // without an action asks for "multiple".
        if(intent != null && intent.getAction() != null
                && intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE)
                && ((Boolean)intent.getExtras().get(Intent.EXTRA_ALLOW_MULTIPLE))){
            filesNo = "multiple";
        } else if (intent != null && intent.getAction() != null){
            filesNo = "single";
        } else {
            filesNo = "multiple";
        }
        // A fresh task is built on each call, since an AsyncTask instance can be executed only
        // once.
        AsyncHttpClient frontendhttpclient = new AsyncHttpClient();
        frontendhttpclient.execute();
    }
    
    /**
     * Returns true only when file resolves strictly below folder. Canonical paths resolve ".." and
     * links before comparing. A separator is appended before the prefix test so a folder /x/share
     * does not claim /x/shared/a.txt. Failure to resolve counts as outside.
     */
    private boolean isWithinFolder(File folder, File file){
        try{
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator)
                    ? folderPath : folderPath + File.separator);
        } catch (IOException e){
            Log.d(TAG, "Exception resolving path");
            return false;
        }
    }
    
    /**
     * Copies the whole content with one channel transfer; a missing input leaves the flag false,
     * and errors are logged, not thrown.
     */
    private void copyFile(File inputFile, File outputFile, int index){
        try{
            if(inputFile.exists()){
                if(!outputFile.exists()){
                    outputFile.createNewFile();
                }
                FileChannel src = new FileInputStream(inputFile).getChannel();
                FileChannel dst = new FileOutputStream(outputFile).getChannel();
                if(dst != null && src != null){
                    dst.transferFrom(src, 0, src.size());
                }
                if(src != null){
                    src.close();
                }
                if(dst != null){
                    dst.close();
                }
                // Reached only after both channels are closed, so a true flag means the copy
                // finished and the caller may delete the source.
                fileMoved[index] = true;
            }
        } catch (Exception e){
            Log.d(TAG, "Exception in copyfile");
            e.printStackTrace();
        }
    }
    
    public class AsyncHttpClient extends AsyncTask<String, Integer, String> {

        private HttpParams httpParams;
        private int mTimeout;
        private HttpClient httpClient;
        private HttpPost httpPost;
        private HttpResponse httpResponse;
        private String frontendPath;
        private String[] files;
        
        @Override
        protected String doInBackground(String... params){
            String result = "";
            // Names from the reply are looked up in this folder and copied to outPath.
            String inputPath = Environment.getExternalStorageDirectory() + "/windows/BstSharedFolder/";
            String outPath = Environment.getExternalStorageDirectory() + "/DCIM/SharedFolder/";
            try {
                // Reads the frontend address from a system property by running getprop and
                // concatenating its output in 1 KB chunks; the trim below drops the trailing
                // newline.
                Process process = Runtime.getRuntime().exec("getprop bst.windowsFrontend.addr");
                InputStream is = process.getInputStream();
                String propVal = "";
                byte[] buffer = new byte[1024];
                int readBytes = 0;
                while ((readBytes = is.read(buffer)) > 0) 
                {
                    propVal = propVal + new String(buffer, 0, readBytes);
                }
                process.destroy();
                Log.d(TAG, propVal);
                frontendPath = "http://" + propVal.trim() + "/getwindowsfiles";
            } catch (Exception e){
                Log.e(TAG, e.getLocalizedMessage());
            }
            try {
            	Log.d(TAG, frontendPath);
            	// create Http Post request to frontend
            	try{
                    httpPost = new HttpPost(frontendPath);
                } catch (Exception agentEx){
                    Log.e(TAG, agentEx.getLocalizedMessage());
                    frontendPath = ((BlueStacksFileSharerActivity) listener).getResources().getString(R.string.frontend_path);
                    httpPost = new HttpPost(frontendPath);
                }
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("filesNo", filesNo));
                nameValuePairs.add(new BasicNameValuePair("mimeType", mimeType));
                
                // create Http Client and execute request
                httpParams = new BasicHttpParams();
                // 3*60*1000 = 180,000 ms, applied to both the connect and the read timeout.
                mTimeout = 3*60*1000; //3 mins
                HttpConnectionParams.setConnectionTimeout(httpParams, mTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, mTimeout);
                httpClient = new DefaultHttpClient(httpParams);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpResponse = httpClient.execute(httpPost);
                // The body is either a tab-separated list of names or a single name; any failure
                // replaces it with an "Error : " text that onPostExecute checks for.
                result = EntityUtils.toString(httpResponse.getEntity());
            } catch (Exception e) {
            	Log.e(TAG, "" + e.getLocalizedMessage());
            	result = "Error : " + ((BlueStacksFileSharerActivity) listener).getResources().getString(R.string.unable_copy);
            }
            // The flags are replaced even when storage is not mounted and nothing is moved.
            files = result.split("\\t");
            fileMoved = new boolean[files.length];
            String state = Environment.getExternalStorageState();

            Log.d(TAG, "External storage status: " + state);
            if (Environment.MEDIA_MOUNTED.equals(state)
            		|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            	File path = Environment.getExternalStorageDirectory();
            	StatFs stat = new StatFs(path.getPath());
            	// Free space is read once, before the loop, and is not refreshed after each copy.
            	long blockSize = stat.getBlockSize();
            	long totalBlocks = stat.getBlockCount();
            	long availableBlocks = stat.getAvailableBlocks();
            	
            	File outputPath = new File(outPath);
                if(!outputPath.exists()){
                    outputPath.mkdir();
                }
            	indexFileMoved = 0;
            	for(String fileName : files){
                    File inputFile = new File(inputPath + fileName);
                    File outputFile = new File(outputPath + "/" +fileName);
            		// Stops when free space minus this file's size would fall below 250*1024*1000
            		// = 256,000,000 bytes. For example, 300,000,000 free with a 60,000,000-byte
            		// file leaves 240,000,000, so the task returns the full reply early and this
            		// and later flags stay false.
            		if((availableBlocks*blockSize) - inputFile.length() < (250*1024*1000)){ //keep at least 250MB free
            			Log.d(TAG, "size free is less than 250MB" + (availableBlocks*blockSize));
            			return result;
            		}
            		// A name such as "../x" can resolve outside either folder; such names are
            		// skipped with their flag left false, and the index still advances.
            		if(!isWithinFolder(new File(inputPath), inputFile)
            		        || !isWithinFolder(outputPath, outputFile)){
            		    Log.d(TAG, "Skipping file outside shared folders");
            		    indexFileMoved++;
            		    continue;
            		}
            		copyFile(inputFile, outputFile, indexFileMoved);
            		// The source is deleted only after a completed copy, so a failed copy leaves
            		// the file in the shared folder.
            		if(fileMoved[indexFileMoved]){
            		    inputFile.delete();
            		}
            		indexFileMoved++;
            	}
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "post response = " + result);
            // The "Error : " marker or a literal "false" reply in any letter case counts as
            // failure and calls the no-argument callback.
            if(result.contains("Error : ") || result.compareToIgnoreCase("false") == 0){
                // Failure report to listener
            	listener.onTaskCompleted();
            } else if (result.contains("\t")){
            	// Uses the same tab separator as the copy loop, so the names arrive in the order
            	// of fileMoved.
            	// Success Report to listener for multiple files
            	listener.onTaskCompleted(result.split("\t"));
            } else {
            	// Report to listener and give file name
            	listener.onTaskCompleted(result);
            }
        }
    }
}
