/*
 * Pauses LockService while the phone rings and starts it again once the call state returns to
 * idle, but only when the app_status switch is on. During an answered call (off-hook) nothing
 * changes, so the service stays stopped until the call ends.
 */
package com.yash.lockit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class IncomingCallBroadcast extends BroadcastReceiver {
	SharedPreferences app_pref;
	Boolean app_status=false;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Compared case-insensitively against the TelephonyManager state constants below.
		String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
		app_pref = PreferenceManager.getDefaultSharedPreferences(context);
		app_status = app_pref.getBoolean("app_status", false);
		
		if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
			if(app_status ==true){
				Intent lockservice = new Intent(context,
						LockService.class);
				context.stopService(lockservice);
			}
		} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
		} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
			if(app_status == true){
				Intent lockservice = new Intent(context,
						LockService.class);
				context.startService(lockservice);
			}
		}
	}
}
