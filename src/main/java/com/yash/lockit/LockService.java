/*
 * Runs the proximity-based locking. The sensor callback writes every reading into the "proxval"
 * preference file. A background thread started from onCreate reads that value back on every poll,
 * together with the foreground package and the user's settings. A reading below the sensor's
 * maximum range counts as covered and triggers lockNow, either in any app or only on the home
 * launcher. Covered polls are also counted in last_times. With "unloc_screen" on, the first poll
 * reading exactly the maximum range after the fourth counted one acquires a three-second wake lock
 * that turns the screen on. onDestroy stops both the thread and the listener.
 */
package com.yash.lockit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

public class LockService extends Service implements SensorEventListener {
	DevicePolicyManager mDevicePolicyManager;
	SharedPreferences app_pref;
	/**
	 * Re-read from the default preferences on every poll, so changes made on the settings screen
	 * take effect within about 200 ms.
	 */
	Boolean lock_home, lock_all, unlock_screen;
	Sensor ProxSensor;
	SensorManager mSensorManager;
	Boolean orien = false;

	SharedPreferences proxpref;
	Editor proxeditor;

	ActivityManager mActivityManager;
	String currentHomePackage;

	float curr;

	/**
	 * Ring of five slots: runlock marks last_times[count] and advances count, wrapping to 0 once
	 * it reaches 5. Slot 3 is marked on the fourth covered poll after a reset; for example, count
	 * 0,1,2,3 marks slots 0–3. Only slot 3 and count are cleared again, by the wake-up branch.
	 */
	int count = 0, last_times[] = new int[5];

	/** Set by onDestroy; ends the polling thread. */
	volatile boolean destroyed = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartService = new Intent(getApplicationContext(), getClass());
		restartService.setPackage(getPackageName());
		// FLAG_ONE_SHOT with request code 1; the alarm fires one second later on the
		// elapsed-realtime clock, which does not wake a sleeping device.
		PendingIntent restartServicePI = PendingIntent.getService(
				getApplicationContext(), 1, restartService,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext()
				.getSystemService(ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000, restartServicePI);
	}

	@Override
	public void onCreate() {
		proxpref = getSharedPreferences("proxval", Context.MODE_WORLD_READABLE);
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Activity.DEVICE_POLICY_SERVICE);
		mActivityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		ProxSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager
				.registerListener(this, ProxSensor, SensorManager.SENSOR_DELAY_FASTEST);
		runservice();
	}

	private void runservice() {

		Thread backgroundThread = new Thread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {

				// Polls every 200 ms until the service is destroyed.
				while (!destroyed) {
					try {

						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						ResolveInfo resolveInfo = getPackageManager()
								.resolveActivity(intent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// Resolved anew on each poll so a change of default launcher is picked up.
						currentHomePackage = resolveInfo.activityInfo.packageName;

						String[] activePackages;
						if (Build.VERSION.SDK_INT > 21) {
							activePackages = getActivePackages();
						} else {
							activePackages = getActivePackagesCompat();
						}
						unlock_screen = PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean("unloc_screen", false);
						if (activePackages != null) {
							for (String activePackage : activePackages) {
								app_pref = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								lock_home = app_pref.getBoolean(
										"loc_home_screen", false);
								lock_all = app_pref.getBoolean("loc_all_app",
										false);
								orien = app_pref.getBoolean(
										"screen_orientation", false);

								// With "screen_orientation" on, locking only happens in portrait.
								int orientation = getResources().getConfiguration().orientation;
								curr = proxpref.getFloat("proxval", 200);
								if (orien == true) {
									if (orientation == Configuration.ORIENTATION_PORTRAIT) {
										runlock(activePackage);
									}
								} else {
									runlock(activePackage);
								}
							}
						}

						if (unlock_screen == true) {
							curr = proxpref.getFloat("proxval", 200);
							// Only a reading exactly equal to the maximum range counts as
							// uncovered for wake-up, unlike the < test runlock uses for covered.
							if (curr == ProxSensor.getMaximumRange()) {
								// Slot 3 marked means at least four covered polls happened since
								// the last wake-up; clearing it and count makes the next wake-up
								// need four more.
								if (last_times[3] != 0) {
									last_times[3] = 0;
									count = 0;
									PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
									PowerManager.WakeLock wakeLock = pm
											.newWakeLock(
													(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
															| PowerManager.ACQUIRE_CAUSES_WAKEUP),
													"TAG");
									// The timed acquire releases the lock by itself after 3000 ms,
									// so no release call is needed.
									wakeLock.acquire(3000);
								}
							}
						}

						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed poll (no proximity sensor, say) waits its 200 ms too.
						try {
							Thread.sleep(200);
						} catch (InterruptedException ignored) {
						}
					}
				}
			}

			// Called once per active package per poll with curr already loaded. "loc_all_app"
			// takes precedence over "loc_home_screen"; each covered poll in a locking mode marks a
			// slot and calls lockNow again, so a held cover keeps locking every 200 ms.
			private void runlock(String activePackage) {
				if (lock_all == true) {
					if (curr < ProxSensor.getMaximumRange()) {
						if (count == 5) {
							count = 0;
						}
						last_times[count] = 1;
						count++;
						mDevicePolicyManager.lockNow();
					}
				} else if (lock_home == true) {
					if (activePackage.equals(currentHomePackage)) {
						if (curr < ProxSensor.getMaximumRange()) {
							if (count == 5) {
								count = 0;
							}
							last_times[count] = 1;
							count++;
							mDevicePolicyManager.lockNow();
						}
					}
				} else if (lock_all == false && lock_home == false) {
					if (unlock_screen == true) {
						if (curr < ProxSensor.getMaximumRange()) {
							if (count == 5) {
								count = 0;
							}
							last_times[count] = 1;
							count++;
						}
					}
				}
			}
		});
		backgroundThread.start();
	}

	@SuppressWarnings("deprecation")
	public String[] getActivePackagesCompat() {
		// Used up to API level 21
		final List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager
				.getRunningTasks(1);
		// getRunningTasks(1) returns at most the top task; its top activity's package is taken as
		// the foreground app.
		final ComponentName componentName = taskInfo.get(0).topActivity;
		final String[] activePackages = new String[1];
		activePackages[0] = componentName.getPackageName();
		return activePackages;
	}

	public String[] getActivePackages() {
		// Used above API level 21, where the running processes are only this app's own: the package
		// last moved to the foreground in the usage events (usage access is granted in Settings).
		String activePackage = null;
		final long now = System.currentTimeMillis();
		final UsageEvents events = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE))
				.queryEvents(now - AlarmManager.INTERVAL_DAY, now);
		final UsageEvents.Event event = new UsageEvents.Event();
		while (events.getNextEvent(event)) {
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				activePackage = event.getPackageName();
			}
		}
		return activePackage == null ? new String[0] : new String[] { activePackage };
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each reading is committed synchronously so the polling thread, which gets readings only
		// from this preference file, sees it on its next read.
		proxeditor = proxpref.edit();
		proxeditor.putFloat("proxval", event.values[0]);
		proxeditor.commit();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		// Ends the polling thread too.
		destroyed = true;
		mSensorManager.unregisterListener(this);
	}
}
