/*
 * Handles a file-drop broadcast by taking a file path from a JSON extra and moving that file into
 * DCIM/SharedFolder on external storage, as long as enough free space remains afterwards. It then
 * starts a service in another package, broadcasts a media-scan request carrying the new path and
 * MIME type, and opens a share chooser for the moved file. copyFile does the byte copy, and
 * onReceive deletes the source only when that copy reports success, so a failed copy leaves the
 * original where it was.
 */
package com.mirino.windowsfilemanager.receivers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.mirino.api.HCC;
import com.mirino.windowsfilemanager.utils.MimeTypes;
import com.mirino.windowsfilemanager.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDroppedBroadcastReceiver extends BroadcastReceiver
{
	public static final String TAG = "com.mirino.windowsfilemanager." + FileDroppedBroadcastReceiver.class.getSimpleName();

	/**
	 * Copies in 4096-byte chunks and returns true only when the whole read/write loop finishes
	 * without an IOException. On failure a partly written dest file may be left behind. Errors
	 * while closing are only printed and do not change the result.
	 */
	private static boolean copyFile(File source, File dest)
	{
	    boolean result = false;
		InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new FileInputStream(source);
	      out = new FileOutputStream(dest);

	      byte[] buffer = new byte[4096];
	      int length;
	      // copy the file content in bytes
	      while ((length = in.read(buffer)) > 0){
	      	out.write(buffer, 0, length);
	      }
	      result = true;
	      
	    } catch (IOException e) {
	     // copy failed, result stays false
	    } finally {
	      try {
	          if(in!=null)
	          in.close();
	      if(out!=null)
	        out.close();
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }
	    }
	    return result;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the file-drop action is handled; any other action falls through and does nothing.
		if (intent.getAction().equals(HCC.ACTION_FILE_DROP)) {
			
			Utils.logForTest(TAG, "File drop action called");
			Bundle bundle = intent.getExtras();
			
			if (null == bundle) {
				Utils.logForTest(TAG, "Not extra data found, returning");
				return;
			}
		
			// The extra must be a JSON array string, and only the first element's filepath is
			// used. For example, [{"filepath":"/x/a.png"},{...}] yields /x/a.png.
			String extData = (String) bundle.get("data");
			Utils.logForTest(TAG, "File drop data " + extData);
			
			String filePath = null;
			try
			{
				JSONArray extJson = new JSONArray(extData);
				JSONObject jsonObject = extJson.getJSONObject(0);
				filePath = jsonObject.getString("filepath");
			}  catch (JSONException e) {
				Log.e(TAG, "Error while processing data for file drop", e);
				// Malformed JSON, an empty array or a missing filepath key all end here, and
				// nothing is copied.
				return;
			}
			
			File srcFile = new File(filePath);
			if ((!srcFile.exists()) || (!srcFile.isFile())) {
				Log.w(TAG, filePath + " does not exist or is not a file");
				return;
			}
			
	        String state = Environment.getExternalStorageState();
	        String outPath = null;
	        File outFile = null;
	        Utils.logForTest(TAG, "External storage status: " + state);
	        // When storage is not in one of these mounted states, outFile stays null and the share
	        // steps below are skipped.
	        if(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
	        	
	            File storagePath = Environment.getExternalStorageDirectory();
	            StatFs stat = new StatFs(storagePath.getPath());
	            long blockSize = stat.getBlockSizeLong();
	            long availableBlocks = stat.getAvailableBlocksLong();
	            outPath = Environment.getExternalStorageDirectory() + "/DCIM/SharedFolder/";
	            File outDirectory = new File(outPath);
	            if (!outDirectory.exists()) {
	                outDirectory.mkdir();
	            }

	            outFile =  new File(outDirectory + "/" + srcFile.getName());
                // Free bytes are available blocks times block size. For example, 100000 blocks of
                // 4096 bytes is 409,600,000 bytes; subtracting a 200,000,000-byte file leaves
                // 209,600,000, which is below 262,144,000 (250 MiB), so the method returns without
                // copying.
                long sizeFree =  availableBlocks * blockSize ;
                if((sizeFree - srcFile.length()) < (250 * 1024 * 1024)){
                    Utils.logForTest(TAG, "size free is less than 250MB" + sizeFree);
                    return;
                }

	            // Deleting the source only after a successful copy turns the copy into a move. On
	            // failure outFile is cleared, so no service start, scan or share follows.
	            if (copyFile(srcFile, outFile)) {
	            	srcFile.delete();
	            } else {
	            	outFile = null;
	            }
	        }

			
	        if (outFile != null) {
	            Intent startIntent = new Intent("com.mirino.home.svc");
	            startIntent.setPackage("com.mirino.home");
	            context.startService(startIntent);
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            
				MimeTypes mime = MimeTypes.newInstance(context);
	            // When no MimeTypes instance is available the share intent has no type, and
	            // shareIntent.getType() then supplies null for the scan's mimetype field.
	            if (mime != null) {
	            	String mimeType = mime.getMimeType(outFile.getName());
	            	shareIntent.setType(mimeType);
	            }
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, outFile.getName());
	            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));
	            Utils.logForTest(TAG, outPath + " " + mime);

	            // The scan request's data extra is a JSON object with the copied file's absolute
	            // path and its MIME type.
	            Intent mediaScan = new Intent();
	            mediaScan.setAction("com.mirino.MEDIA_SCAN");
	            JSONObject jsonObj = new JSONObject();
				try
				{
					jsonObj.put("path", outFile.getAbsolutePath());
					jsonObj.put("mimetype", shareIntent.getType());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	            mediaScan.putExtra("data", jsonObj.toString());
	            context.sendBroadcast(mediaScan);

	            try {
	                Intent chooserIntent = Intent.createChooser(shareIntent, "Send: " + outFile.getName());
	                // NEW_TASK is needed because a receiver's context is not an activity.
	                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(chooserIntent);
	            }
	            catch (ActivityNotFoundException ex) {
	                // If no app can take the share, the user only sees a toast; the file has
	                // already been moved.
	                Toast.makeText(context, "Send not availabe for " + outFile.getName(), Toast.LENGTH_SHORT).show();
	            }
	        }
		}
	}
}
