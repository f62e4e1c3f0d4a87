/*
 * Drives the settings screen under Robolectric the way a user would: each test opens
 * HomeSettingsActivity, finds a preference by its key in the screen's list and clicks that row,
 * then checks what Android was asked to do. Results are read from Robolectric's records of started
 * and stopped services, activities started for a result, the latest dialog and the latest toast.
 * The admin state lives in the "adminval" shared-preferences file under a key of the same name, as
 * the text "true" or "false". Tests that need that state seed it before calling open(), so the
 * screen sees it when it is built.
 */
package com.yash.lockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePreferenceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The admin component that every add-admin request and every revoke is expected to name.
	 */
	private final ComponentName admin = new ComponentName(app, MyAdminReceiver.class);
	private Activity settings;

	/**
	 * Builds a fresh settings activity through its full start-up; calling it again, as the
	 * proximity test does, builds a new screen after system features have changed.
	 */
	private void open() {
		settings = Robolectric.buildActivity(HomeSettingsActivity.class).setup().get();
	}

	/** Taps the settings item with this key as a user does. */
	private Preference tap(String key) {
		ListView list = settings.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Clicking the list row goes through the same click path a finger would; the row's
				// position doubles as its id.
				list.performItemClick(null, i, i);
				// Clicks post work to the main looper, and idling it runs that work before the
				// caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) item;
			}
		}
		// A missing key fails the test here rather than returning null, so a renamed key shows up
		// at once.
		throw new AssertionError("no item " + key);
	}

	/**
	 * Reads the newest dialog of the run, so it must come after the click that shows the dialog
	 * under test.
	 */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives "" when no flag has been stored yet, which differs from both "true" and "false".
	 */
	private String adminFlag() {
		return app.getSharedPreferences("adminval", Context.MODE_PRIVATE).getString("adminval", "");
	}

	/**
	 * A request must carry the add-admin action, this app's receiver and some explanation text;
	 * the wording of the explanation is not checked.
	 */
	private void assertAdminRequested(Intent request) {
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertNotNull(request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
	}

	@Test
	public void lockSwitchWithAdminStartsAndStopsService() {
		// Seeding the flag first lets the switch act without the admin prompt.
		app.getSharedPreferences("adminval", Context.MODE_PRIVATE).edit().putString("adminval", "true").commit();
		open();
		// The first tap turns the switch on and must start LockService; the second turns it off
		// and must stop it.
		assertTrue(((TwoStatePreference) tap("app_status")).isChecked());
		assertEquals(LockService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(((TwoStatePreference) tap("app_status")).isChecked());
		assertEquals(LockService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void lockSwitchWithoutAdminAsksForIt() {
		open();
		// With no flag stored the switch stays off, nothing is started and the admin prompt shows
		// instead.
		assertFalse(((TwoStatePreference) tap("app_status")).isChecked());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Please Activate Admin Permission", message());
		// The positive button must lead to an add-admin request started for a result.
		press(AlertDialog.BUTTON_POSITIVE);
		assertAdminRequested(shadowOf(settings).getNextStartedActivityForResult().intent);

		// A second tap brings the prompt back; its negative button only closes it, with no request
		// made.
		tap("app_status");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
	}

	@Test
	public void adminRequestStoresItsAnswer() {
		open();
		tap("admin_add");
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertAdminRequested(request);
		// Feeding the same request back with RESULT_OK, and later RESULT_CANCELED, checks that
		// each answer is written to the flag as "true" or "false" and reported by a toast.
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("true", adminFlag());
		assertEquals("Registered As Admin", ShadowToast.getTextOfLatestToast());

		tap("admin_add");
		request = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("false", adminFlag());
		assertEquals("Failed to register as Admin", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void revokeAdminRemovesIt() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The policy manager and the stored flag both start active, so the revoke has something to
		// undo in each.
		shadowOf(dpm).setActiveAdmin(admin);
		app.getSharedPreferences("adminval", Context.MODE_PRIVATE).edit().putString("adminval", "true").commit();
		open();
		tap("admin_revoke");
		assertEquals("false", adminFlag());
		assertEquals("Unregistered Successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	public void proximityCheckAnswersOnlyWithSensor() {
		open();
		tap("check_prox");
		// Without the proximity feature the check shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The feature is set on the package manager and the screen is reopened before tapping
		// again.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
		open();
		tap("check_prox");
		assertEquals("Yes, this device has proximity sensor support.", message());
	}

	@Test
	public void widgetItemTellsHowToAddIt() {
		open();
		tap("app_widget");
		assertEquals("Lock Widget", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Long press on home screen to add lock widget", message());
	}

	@Test
	public void rateMoreAppsAndShareOpenTheirPages() {
		open();
		// Each of the three items must start one activity; the share item wraps its ACTION_SEND
		// intent in a chooser, so the inner intent is read from EXTRA_INTENT.
		tap("Rating");
		Intent rate = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.yash.lockit", rate.getDataString());
		tap("moreapps");
		Intent more = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().startsWith("market://search?q="));
		tap("Share");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Sharing Lock It Application", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.yash.lockit"));
	}

	@Test
	public void aboutShowsRenderedHtmlAndIcon() {
		open();
		tap("About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence body = shadowOf(about).getMessage();
		// The body must arrive as rendered HTML: no raw tags left and exactly one StyleSpan.
		assertFalse(body.toString().contains("<"));
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), StyleSpan.class).length);
		assertEquals(R.drawable.about_icon, shadowOf(about).getIconId());
	}
}
