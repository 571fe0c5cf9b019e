/*
 * Forwards every broadcast it receives to MediaRequestInitiatorService, copying all extras
 * unchanged onto an explicit service intent, without checking the action.
 */
package com.mirino.windowsfilemanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirino.windowsfilemanager.services.MediaRequestInitiatorService;

public class MediaScanBroadcastReceiver extends BroadcastReceiver
{
	public static final String TAG = "com.mirino.windowsfilemanager." + MediaScanBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent(context, MediaRequestInitiatorService.class);
		serviceIntent.putExtras(intent.getExtras());
		context.startService(serviceIntent);
		
	}
}
