/*
 * Runs on the IntentService worker thread: it parses the JSON in the "data" extra and hands its
 * path, with the optional MIME type, to MediaScannerConnection.scanFile. JSON that is malformed or
 * has no "path" key is only logged, so no scan happens.
 */
package com.mirino.windowsfilemanager.services;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the media scanner scan the file named by the "data" extra, {"path", "mimetype"}.
 */
public class MediaRequestInitiatorService extends IntentService {

    private String TAG = "com.mirino.windowsfilemanager." + MediaRequestInitiatorService.class.getSimpleName();

    public MediaRequestInitiatorService() {
        super("MediaRequestInitiatorService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            JSONObject data = new JSONObject(intent.getStringExtra("data"));
            // optString with a null fallback leaves the type null when "mimetype" is absent, so
            // the scanner infers it from the extension. No callback is passed, so the outcome of
            // the scan is never observed.
            MediaScannerConnection.scanFile(this, new String[] { data.getString("path") },
                    new String[] { data.optString("mimetype", null) }, null);
        } catch (JSONException e) {
            Log.e(TAG, "Error while reading the media scan request", e);
        }
    }
}
