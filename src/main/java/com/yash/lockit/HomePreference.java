/*
 * Builds the settings screen from main_settings and attaches a click handler to each entry. The
 * "app_status" switch is the central control: turning it on starts LockService only when the
 * "adminval" preference holds "true"; otherwise it flips itself back off and offers the system
 * device-admin screen. Turning it off stops the service. Both admin requests use request code
 * ADMIN_INTENT, and onActivityResult stores the outcome as "true" or "false" under "adminval",
 * which the revoke entry resets and HomeWidgetActivity reads. The remaining entries only show
 * dialogs, open the store or share text.
 */
package com.yash.lockit;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class HomePreference extends PreferenceFragment {
	/**
	 * Request code shared by both startActivityForResult calls; onActivityResult only acts on
	 * results carrying it.
	 */
	private static final int ADMIN_INTENT = 15;
	   /**
	    * Shown by the system on its device-admin activation screen through EXTRA_ADD_EXPLANATION.
	    */
	   private static final String description = "Lock It will help you to lock your phone without touch key or screen";
	   private ComponentName mComponentName;
	   private DevicePolicyManager mDevicePolicyManager;
	   /**
	    * Each click handler replaces this builder with a new one before showing a dialog, so no
	    * dialog setup carries over between clicks.
	    */
	   private Builder alert;

	   /**
	    * The "adminval" file holds a key of the same name as the string "true" or "false"; a
	    * missing key reads as the empty string, which the switch handler treats like "false".
	    */
	   SharedPreferences adminpref;
	   Editor admineditor;
	   String admin;
	   
	   SensorManager mSensorManager;
	   Sensor mSensor;
	   boolean prox;
	   
	   @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_settings);

		//to check whether device has proximity support or not
		mSensorManager=(SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		mSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Set from the declared system feature, not from mSensor; the check_prox entry reads this
        // flag.
        prox=getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        
        //to check whether admin access is active or not
        adminpref = getActivity().getSharedPreferences("adminval",
				Context.MODE_WORLD_READABLE);
        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Names MyAdminReceiver as the admin component both when asking for activation and when
        // revoking it.
        mComponentName = new ComponentName(getActivity(),MyAdminReceiver.class);
        
        //activating admin
        final SwitchPreference lock_screen=(SwitchPreference) findPreference("app_status");
        // The handler reads isChecked as the state the tap has just produced: checked means the
        // user is turning locking on.
        lock_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
		
				if(lock_screen.isChecked()){
				admin = adminpref.getString("adminval", "");
				// Only the exact string "true" starts the service; "false" and a never-written
				// value both lead to the permission dialog.
				if (admin.equals("true")) {
					Intent lockservice = new Intent(getActivity(),
							LockService.class);
					getActivity().startService(lockservice);
				} else {
					alert = new Builder(getActivity());
					alert.title("Lock It").titleColorRes(R.color.PrimaryDark)
					.content("Please Activate Admin Permission")
					.positiveText("Ok").positiveColorRes(R.color.Primary)
					.negativeText("Candel").negativeColorRes(R.color.Primary)
					.callback(new ButtonCallback() {
						public void onPositive(MaterialDialog dialog) {
							Intent intent = new Intent(
									DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							intent.putExtra(
									DevicePolicyManager.EXTRA_DEVICE_ADMIN,
									mComponentName);
							intent.putExtra(
									DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									description);
							// The result arrives in onActivityResult, which only records it; the
							// switch was already unchecked, so the user must turn it on again
							// after granting.
							startActivityForResult(intent, ADMIN_INTENT);
						}
						public void onNegative(MaterialDialog dialog) {
						}
					});
					// Undo the tap so the switch, and the app_status value that
					// IncomingCallBroadcast and HomeWidgetActivity read, stay off while admin
					// rights are missing.
					lock_screen.setChecked(false);
					alert.show();
				}
				}
				else{
					Intent lockservice = new Intent(getActivity(),
							LockService.class);
					// Stopping the service runs LockService.onDestroy, which ends its polling
					// thread and sensor listener.
					getActivity().stopService(lockservice);
				}
				return true;
				}

		});
        
        //Home widget
        Preference home_widget=findPreference("app_widget");
		home_widget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
						alert = new Builder(getActivity());
						alert.title("Lock Widget").titleColorRes(R.color.PrimaryDark)
						.content("Long press on home screen to add lock widget")
						.positiveText("Ok").positiveColorRes(R.color.Primary)
						.show();
				return true;
			}
		});
		
		//add admin
		Preference admin_add=findPreference("admin_add");
		admin_add.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(
					DevicePolicyManager.EXTRA_DEVICE_ADMIN,
					mComponentName);
			intent.putExtra(
					DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					description);
			// Same admin request as the switch dialog's positive button, so its result lands in
			// the same onActivityResult branch.
			startActivityForResult(intent, ADMIN_INTENT);
				return true;
			}
		});
		
		//revoke admin
		Preference admin_revoke=findPreference("admin_revoke");
		admin_revoke.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The stored flag is cleared first, so from the next tap the switch handler offers
				// the admin dialog again; removeActiveAdmin then drops the system-side grant for
				// MyAdminReceiver.
				admineditor = adminpref.edit();
				admineditor.putString("adminval", "false");
				admineditor.commit();

				Toast.makeText(getActivity(), "Unregistered Successfully",
								Toast.LENGTH_SHORT).show();
				mDevicePolicyManager.removeActiveAdmin(mComponentName);
				return true;
			}
		});
		
//To check whether device has proximity support or not		
		Preference prox_check=findPreference("check_prox");
		prox_check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				alert = new Builder(getActivity());
				if (prox == true) {
					alert.title("Proximity Sensor Support")
							.titleColorRes(R.color.PrimaryDark)
							.content("Yes, this device has proximity sensor support.")
							.positiveText("Ok")
							.positiveColorRes(R.color.Primary).show();
				}
				return true;
			}
		});
		
		//Rating App
		Preference ratepref=findPreference("Rating");
		ratepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens this app's own listing through the store's market scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.yash.lockit")));
		
				return false;
			}
		});
		
		//Share App
		Preference sharepref=findPreference("Share");
		sharepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			// Plain-text share whose body carries the store page address; createChooser makes the
			// system show an app picker every time rather than a remembered default.
			Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT,"Sharing Lock It Application");
            i.putExtra(Intent.EXTRA_TEXT,"Now lock you screen without touch using https://play.google.com/store/apps/details?id=com.yash.lockit");
            startActivity(Intent.createChooser(i, "Share with"));
				return false;
			}
		});
		
		//More Apps
		Preference morepref=findPreference("moreapps");
		morepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens a store search results page.
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=Sample%20Developer")));
				return false;
			}
		});
		
		//About App
		Preference aboutpref=findPreference("About");
		aboutpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				alert = new Builder(getActivity());
				// The body comes from the about_body string resource rendered as HTML, so its
				// markup shows as formatting; line spacing is widened to 1.6.
				alert.title("Lock It")
						.iconRes(R.drawable.about_icon)
						.titleColorRes(R.color.PrimaryDark)
						.content(
								Html.fromHtml(getString(R.string.about_body)))
						.contentLineSpacing(1.6f).positiveText("Dismiss")
						.positiveColorRes(R.color.Primary).show();
				return false;
			}
		});
	}
	   	   

//	   storing whether admin access was granted or not	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only ADMIN_INTENT results are handled; other request codes fall through the switch
		// untouched.
		switch (requestCode) {
		case ADMIN_INTENT: {
			// RESULT_OK means the user activated the admin; any other code, including backing out
			// of the system screen, stores "false".
			if (resultCode == getActivity().RESULT_OK) {
				admineditor = adminpref.edit();
				admineditor.putString("adminval", "true");
				admineditor.commit();

				Toast.makeText(getActivity(), "Registered As Admin",
						Toast.LENGTH_SHORT).show();
			} else {
				admineditor = adminpref.edit();
				admineditor.putString("adminval", "false");
				admineditor.commit();
				Toast.makeText(getActivity(), "Failed to register as Admin",
						Toast.LENGTH_SHORT).show();
			}
			return;

		}
		}
	}
	
}
