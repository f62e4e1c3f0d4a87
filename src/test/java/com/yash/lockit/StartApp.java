/*
 * Keeps a list of the app's open screens and plays Android's side around them: each input goes
 * through tap(), and settle() then runs the main thread, prints new dialogs, toasts, locks and
 * wake locks, and turns the intents the app started into screens or a hosted service. Each dialog,
 * toast and wake lock prints only once, because the last one printed is remembered. An add-admin
 * request is kept together with the screen that asked, so a later allow or deny returns the result
 * to that screen. Real sleeps before each settle give timed and background work time to act.
 */
package com.yash.lockit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.TwoStatePreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test (plain test runs leave it out): Robolectric stands in for the phone. It
 * opens the app from its launcher, lets the splash hand on, and prints what each screen shows. Then
 * -Dtap=a,b,... acts in turn as a user: a settings key, a dialog button's text, "widget" (the
 * home-screen widget), "allow" or "deny" (Android's device-admin request), "cover" or "uncover" (the
 * proximity sensor, which the phone has with -Dsensor), "ring" or "idle" (a call), "home" or "app" (which
 * is in front), "land" or "port" (how the phone is held).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
	/**
	 * Open screens, newest last; taps and admin requests go to the last one.
	 */
	private final List<Activity> screens = new ArrayList<Activity>();
	/**
	 * The pending add-admin intent and the screen that started it, kept until an allow or deny
	 * answers them.
	 */
	private Intent adminRequest;
	private Activity adminAsker;
	/**
	 * At most one service runs at a time; settle() builds it on a start and destroys it on a stop.
	 */
	private ServiceController<LockService> service;
	private Sensor sensor;
	/**
	 * The last dialog, toast and wake lock already printed, compared by identity so each prints
	 * once.
	 */
	private Object dialog, toast, wakeLock;

	@Test
	public void start() throws Exception {
		// Both the sensor and the proximity feature are set, so feature checks and sensor
		// listeners agree.
		if (Boolean.getBoolean("sensor")) {
			sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
			shadowOf(sensor).setMaximumRange(5);
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
		}
		// Registers a launcher package as the answer to the home intent; the "home" input brings
		// this package to the front.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new android.content.pm.ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

		// Opens whatever activity the launcher intent names, as tapping the app's icon would.
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Waits past the splash's delay before settling, so its hand-off to settings is seen.
		Thread.sleep(1100);
		settle();
		// An unset -Dtap gives "", whose split yields one empty item; empty items, here and
		// between commas, are skipped.
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (!tap.isEmpty()) {
				System.out.println("\n> " + tap);
				tap(tap.trim());
				// Gives timed and background work 600 ms after each input before the next settle.
				Thread.sleep(600);
				settle();
			}
		}
		// Destroys a service still running at the end of the run.
		if (service != null) {
			service.destroy();
		}
	}

	private void tap(String tap) throws Exception {
		// Dialog buttons come before every other input: a word that matches the text of a showing
		// dialog's positive or negative button, ignoring case, clicks that button and does nothing
		// else.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			if (shown != null && shown.isShowing() && tap.equalsIgnoreCase(shown.getButton(which).getText().toString())) {
				shown.getButton(which).performClick();
				return;
			}
		}
		// Every other input acts on the newest screen; this throws if no screen is open.
		Activity screen = screens.get(screens.size() - 1);
		ListView list = screen.findViewById(android.R.id.list);
		if (tap.equals("widget")) {
			AppWidgetManager widgets = AppWidgetManager.getInstance(app);
			int id = shadowOf(widgets).createWidget(HomeWidgetProvider.class, R.layout.widget_lock);
			shadowOf(widgets).getViewFor(id).performClick();
		} else if (tap.equals("allow") || tap.equals("deny")) {
			// Allow also marks the admin active in the policy manager before returning RESULT_OK;
			// deny only returns RESULT_CANCELED. Both need a request that settle() has already
			// recorded.
			if (tap.equals("allow")) {
				shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
						.setActiveAdmin(new ComponentName(app, MyAdminReceiver.class));
			}
			shadowOf(adminAsker).receiveResult(adminRequest,
					tap.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else if (tap.equals("cover") || tap.equals("uncover")) {
			// Cover reads 0 and uncover the sensor's full range; without -Dsensor the sensor is
			// null and these inputs throw.
			float value = tap.equals("cover") ? 0 : sensor.getMaximumRange();
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value }).build());
		} else if (tap.equals("ring") || tap.equals("idle")) {
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
					TelephonyManager.EXTRA_STATE, tap.equals("ring") ? TelephonyManager.EXTRA_STATE_RINGING
							: TelephonyManager.EXTRA_STATE_IDLE));
		} else if (tap.equals("home") || tap.equals("app")) {
			// "app" puts this app's own package in front.
			front(tap.equals("home") ? "com.android.launcher" : app.getPackageName());
		} else if (tap.equals("land") || tap.equals("port")) {
			// The input word is itself the resource qualifier.
			RuntimeEnvironment.setQualifiers(tap);
		} else if (list != null) {
			// A settings key clicks every matching row in the newest screen's list and prints its
			// state after the click; unknown words do nothing.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof Preference && tap.equals(((Preference) item).getKey())) {
					list.performItemClick(null, i, i);
					System.out.println(line((Preference) item));
				}
			}
		}
	}

	/** Lets the main thread run, then prints what changed and plays Android's part in it. */
	private void settle() throws Exception {
		// Runs posted main-thread work first, so everything below sees the effects of the last
		// input.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Only a new dialog that is still showing is printed, and only its visible buttons are
		// listed.
		if (shown != null && shown != dialog && shown.isShowing()) {
			dialog = shown;
			System.out.println("[dialog] " + shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				if (shown.getButton(which).getVisibility() == View.VISIBLE) {
					System.out.println("  [" + shown.getButton(which).getText() + "]");
				}
			}
		}
		Toast latest = ShadowToast.getLatestToast();
		if (latest != null && latest != toast) {
			toast = latest;
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		Intent started;
		// Drains every recorded start; only a start with no service running builds one, and the
		// others are only printed.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("[service started] " + started.getComponent().getShortClassName());
			if (service == null) {
				service = Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
			}
		}
		// A stop destroys the running service and clears the field, so a later start builds a new
		// one.
		while ((started = shadowOf(app).getNextStoppedService()) != null) {
			System.out.println("[service stopped] " + started.getComponent().getShortClassName());
			if (service != null) {
				service.destroy();
				service = null;
			}
		}
		// The lock is printed and then undone at once, so a later lock can be seen again.
		if (keyguard.isKeyguardLocked()) {
			System.out.println("[screen locked]");
			shadowOf(keyguard).setKeyguardLocked(false);
		}
		PowerManager.WakeLock woken = ShadowPowerManager.getLatestWakeLock();
		if (woken != null && woken != wakeLock) {
			wakeLock = woken;
			System.out.println("[screen woken]");
		}
		// Iterates over a copy so that finished screens can be removed from the list during the
		// loop.
		for (Activity screen : new ArrayList<Activity>(screens)) {
			if (screen.isFinishing()) {
				System.out.println("[" + screen.getClass().getSimpleName() + " finished]");
				screens.remove(screen);
			}
		}
		// Starts aimed at this package become new screens, and open() settles again, so chains of
		// screens open in turn; all other starts are printed as Android's work.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			// An intent with no component, such as a chooser, counts as outside the app.
			if (app.getPackageName().equals(started.getComponent() == null ? null : started.getComponent().getPackageName())) {
				open(started);
			} else {
				System.out.println("[Android opens] " + started.toUri(0));
				// The newest screen is taken as the one that asked, and gets the result of a later
				// allow or deny.
				if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(started.getAction())) {
					adminRequest = started;
					adminAsker = screens.get(screens.size() - 1);
					System.out.println("  " + started.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION)
							+ " (tap allow or deny)");
				}
			}
		}
	}

	/** Android records each package moved to the front; the service reads what is in front there. */
	private void front(String packageName) {
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
				packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	private void open(Intent intent) throws Exception {
		System.out.println("\n== " + intent.getComponent().getShortClassName());
		// Loads the class named in the intent and runs it through its full start-up with that
		// intent.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		screens.add(screen);
		// Opening a screen also records this app as the one in front.
		front(app.getPackageName());
		ListView list = screen.findViewById(android.R.id.list);
		// Screens without a preference list are printed as their visible texts instead.
		if (list == null) {
			texts(screen.getWindow().getDecorView());
		} else {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// The cast needs every list item to be a Preference.
				System.out.println(line((Preference) list.getAdapter().getItem(i)));
			}
		}
		settle();
	}

	/**
	 * Categories print as headers; two-state items lead with [on] or [off], other items with
	 * blanks of the same width; a summary, when set, follows a colon.
	 */
	private static String line(Preference item) {
		if (item instanceof PreferenceCategory) {
			return "-- " + item.getTitle();
		}
		String state = item instanceof TwoStatePreference
				? (((TwoStatePreference) item).isChecked() ? "[on]  " : "[off] ") : "      ";
		return state + item.getTitle() + (item.getSummary() == null ? "" : ": " + item.getSummary());
	}

	private static void texts(View view) {
		// Walks the view tree depth first and prints the text of each shown TextView, buttons
		// included.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
