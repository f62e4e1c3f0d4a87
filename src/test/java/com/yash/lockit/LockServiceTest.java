/*
 * Runs LockService under Robolectric with a proximity sensor, a home screen and usage events set
 * up in the test, and checks when it locks the screen, wakes it, restarts and pauses. Each test
 * turns on the preference keys it needs, starts the service, then feeds sensor readings, the app
 * in front, the screen orientation or call states. Locking shows as the keyguard becoming locked;
 * because the service works on a thread of its own, locks() and wakeLock() wait up to a second
 * rather than checking once. stop() destroys any started service after each test, so a running one
 * does not carry into the next.
 */
package com.yash.lockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
	/**
	 * Two package names, one for the launcher and one for an ordinary app; which one is in front
	 * decides whether home-only locking applies.
	 */
	private static final String HOME = "com.example.home", MAIL = "com.example.mail";
	private final Application app = RuntimeEnvironment.getApplication();
	private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	private ServiceController<LockService> service;

	@Before
	public void phone() {
		// With a range of 5, a reading of 0 is used as covered and the full range as uncovered.
		shadowOf(sensor).setMaximumRange(5);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		// Registers HOME as the answer to the home intent, so putting HOME in front means the
		// launcher is showing.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = HOME;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		// Every test starts with the ordinary app in front.
		inFront(MAIL);
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
	}

	private void set(String... keys) {
		for (String key : keys) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
		}
	}

	private void start() {
		// Runs onCreate, then onStartCommand with no flags and start id 1, as a first start would.
		service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
	}

	/** As on a phone, the app sees only its own processes; what is in front shows in usage events. */
	private void inFront(String app) {
		shadowOf((UsageStatsManager) this.app.getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(app, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	private void sense(float distance) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { distance }).build());
	}

	/** Waits up to a second for the polling thread to lock, then unlocks again. */
	private boolean locks() throws InterruptedException {
		// Ten tries of 100 ms each, so about one second at most.
		for (int i = 0; i < 10 && !keyguard.isKeyguardLocked(); i++) {
			Thread.sleep(100);
		}
		boolean locked = keyguard.isKeyguardLocked();
		// Unlocking afterwards lets the next call see a fresh lock rather than the old one.
		shadowOf(keyguard).setKeyguardLocked(false);
		return locked;
	}

	private PowerManager.WakeLock wakeLock() throws InterruptedException {
		// The same one-second wait, for the first wake lock the service takes; null when none
		// appears.
		for (int i = 0; i < 10 && ShadowPowerManager.getLatestWakeLock() == null; i++) {
			Thread.sleep(100);
		}
		return ShadowPowerManager.getLatestWakeLock();
	}

	private void call(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		// The broadcast is delivered on the main looper, so idling it runs the receiver before the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lockAllLocksAnyAppWhileCovered() throws Exception {
		set("loc_all_app");
		start();
		// Uncovered at start gives no lock, covered (0) gives a lock, and back at full range gives
		// no further lock.
		assertFalse(locks());
		sense(0);
		assertTrue(locks());
		sense(sensor.getMaximumRange());
		assertFalse(locks());
	}

	@Test
	public void lockHomeLocksOnlyOnHomeScreen() throws Exception {
		set("loc_home_screen");
		start();
		sense(0);
		// Covered while MAIL is in front gives no lock; the same cover locks once HOME is moved to
		// the front, with no new reading.
		assertFalse(locks());
		inFront(HOME);
		assertTrue(locks());
	}

	@Test
	public void portraitOnlySkipsLandscape() throws Exception {
		set("loc_all_app", "screen_orientation");
		// Landscape with the portrait option on blocks locking; switching to portrait while still
		// covered lets the service lock.
		RuntimeEnvironment.setQualifiers("land");
		start();
		sense(0);
		assertFalse(locks());
		RuntimeEnvironment.setQualifiers("port");
		assertTrue(locks());
	}

	@Test
	public void wakesWhenUncoveredAfterFourCovers() throws Exception {
		set("unloc_screen");
		start();
		// A cover of about 250 ms must not wake the screen; a cover held for about 1 s and then
		// released must.
		sense(0);
		Thread.sleep(250);
		sense(sensor.getMaximumRange());
		assertNull(wakeLock());

		sense(0);
		Thread.sleep(1000);
		sense(sensor.getMaximumRange());
		PowerManager.WakeLock wake = wakeLock();
		assertNotNull(wake);
		// Requires a screen-bright lock that also turns the screen on.
		assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				(int) ReflectionHelpers.getField(wake, "mFlags"));
		assertTrue(wake.isHeld());
		// The lock is held before and released after 3001 ms of main-looper time, so its release
		// is posted with a delay of at most 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
		assertFalse(wake.isHeld());
		// Clearing Robolectric's record and then finding no new lock shows the service does not
		// wake the screen again by itself.
		ShadowPowerManager.clearWakeLocks();
		assertNull(wakeLock());
	}

	@Test
	public void removedFromRecentsRestartsInOneSecond() {
		start();
		// A null task is enough here; the alarm must use elapsed realtime, fire 1000 ms from now
		// and start LockService through a service PendingIntent.
		service.get().onTaskRemoved(null);
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(LockService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void ringingPausesLockingUntilIdle() throws Exception {
		set("app_status", "loc_all_app");
		start();
		sense(0);
		assertTrue(locks());
		// Ringing must stop the service; the test then destroys it itself, waits 400 ms, clears
		// the lock and checks that no new lock comes while still covered.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(LockService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		Thread.sleep(400);
		shadowOf(keyguard).setKeyguardLocked(false);
		assertFalse(locks());

		// Off-hook starts nothing; only idle starts the service again.
		call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertNull(shadowOf(app).getNextStartedService());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(LockService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void callsAreIgnoredWithSwitchOff() {
		// With the switch never on, neither ringing nor idle stops or starts anything.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertNull(shadowOf(app).getNextStoppedService());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
