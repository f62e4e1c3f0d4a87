/*
 * Locks the screen immediately and closes itself when the app_status switch is on and the admin
 * flag allows it. If the switch is off, or the "adminval" preference reads exactly "false", it
 * instead shows a dialog that back and outside touches cannot dismiss. Either button finishes the
 * activity, and the positive one also opens HomeSettingsActivity. Any other admin value, including
 * a missing one, goes straight to lockNow.
 */
package com.yash.lockit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;

@SuppressLint("NewApi")
public class HomeWidgetActivity extends Activity {

	String app_status;
	DevicePolicyManager mDevicePolicyManager;

	SharedPreferences adminpref;
	String admin;

	MaterialDialog.Builder alert;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The boolean is turned into "true" or "false" so the string comparison below can test it.
		app_status=String.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_status", false));

		if (app_status.equals("false")) {
			// Content is set only on the dialog paths; the lock path below never shows a layout.
			setContentView(R.layout.activity_translucent);

			alert = new Builder(this);
			alert.cancelable(false);
			alert.title("Lock It").titleColorRes(R.color.PrimaryDark)
					.content("Please turn on the switch first").positiveText("Ok")
					.positiveColorRes(R.color.Primary).negativeText("Candel")
					.negativeColorRes(R.color.Primary)
					.callback(new ButtonCallback() {
						public void onPositive(MaterialDialog dialog) {
							// finish runs before startActivity so this activity is not left behind
							// the settings screen.
							finish();
							Intent intent = new Intent(HomeWidgetActivity.this,
									HomeSettingsActivity.class);
							startActivity(intent);

						}

						public void onNegative(MaterialDialog dialog) {
							finish();
						}
					});
			alert.show();
		} else {
			adminpref = getSharedPreferences("adminval",
					Context.MODE_WORLD_READABLE);
			admin = adminpref.getString("adminval", "");
			if (admin.equals("false")) {
				alert = new Builder(this);
				alert.cancelable(false);
				alert.title("Lock It").titleColorRes(R.color.PrimaryDark)
						.content("Please Activate Admin Permission")
						.positiveText("Ok").positiveColorRes(R.color.Primary)
						.negativeText("Candel").negativeColorRes(R.color.Primary)
						.callback(new ButtonCallback() {
							public void onPositive(MaterialDialog dialog) {
								finish();
								Intent intent = new Intent(HomeWidgetActivity.this,
										HomeSettingsActivity.class);
								startActivity(intent);
							}

							public void onNegative(MaterialDialog dialog) {
								finish();
							}
						});
				alert.show();
			} else {
				mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				mDevicePolicyManager.lockNow();
				// Finished right after locking so nothing of the activity remains on screen.
				finish();
			}
		}
	}
}
