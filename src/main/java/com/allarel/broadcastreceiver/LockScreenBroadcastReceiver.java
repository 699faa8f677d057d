/*
 * On each time-tick broadcast, searches the running services for PlayFileService and starts it
 * when it is not found. The flag is reset at every tick, so a match from the previous minute does
 * not carry over.
 */
package com.allarel.broadcastreceiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calberio.nassdk.service.play.PlayFileService;

public class LockScreenBroadcastReceiver extends BroadcastReceiver{
	boolean isServiceRunning = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// getAction() is used without a null check, so an intent without an action throws here.
		// Any other action is ignored.
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			// Restart the play service every minute if it is no longer running
			isServiceRunning = false;
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service, so none is left out of the search.
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (PlayFileService.class.getName().equals(service.service.getClassName())) {
					isServiceRunning = true;
				}
			}
			if (!isServiceRunning){
				Intent i = new Intent(context, PlayFileService.class);
				context.startService(i);
			}
		}
	}

}
