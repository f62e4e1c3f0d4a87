/*
 * Shows a splash screen with asset fonts, warns when the device lacks the proximity feature, then
 * after one second opens HomeSettingsActivity with a fade and finishes itself. The wait runs on
 * its own thread so the UI thread stays free, and the activity start is posted back with
 * runOnUiThread.
 */
package com.yash.lockit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog.Builder;

public class WelcomeActivity extends Activity {

	TextView welcome,texts;
	private Builder alert;

	 @SuppressWarnings("all")

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		//Heading font settings
		welcome=findViewById(R.id.welcome_title);	
		Typeface tf=Typeface.createFromAsset(getAssets(),"fonts/Roboto-Bold.ttf");
		welcome.setTypeface(tf);	
		
		//texts font settings
		texts=findViewById(R.id.welcome_texts);
		Typeface tf2=Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		texts.setTypeface(tf2);
	
		//check for proximity sensor support
		boolean prox=getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
		// The warning dialog does not stop the timer, so the splash still moves on after a second.
		if(prox==false)
		{
			alert = new Builder(this);
			alert.title("App Support").titleColorRes(R.color.PrimaryDark)
					.content("This device has no proximity sensor support.")
					.positiveText("Dismiss").positiveColorRes(R.color.Primary)
					.show();
		}
		
		//time for splash screen
		Thread timer = new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Not when the splash was left with back or is recreated on rotation.
					if (!isFinishing() && !isChangingConfigurations()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(WelcomeActivity.this,
										HomeSettingsActivity.class));
								overridePendingTransition(android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
						});
					}
					// In finally, so the splash closes after the wait even when the sleep is
					// interrupted or the next screen is not started.
					finish();
				}
			}
		};
		timer.start();
	}
}
