/*
 * Checks what follows a tap on the home-screen widget for each mix of the lock switch and the
 * admin flag. Each test stores the two settings, has Robolectric host a real widget from
 * HomeWidgetProvider, clicks it, and builds the activity that the click asked for. When the switch
 * or the admin is off, a dialog offers to open settings; when both are on, the screen locks at
 * once and no dialog shows.
 */
package com.yash.lockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void store(boolean switchOn, String adminFlag) {
		// The switch lives in the default preferences under "app_status", the admin flag in its
		// own "adminval" file as text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_status", switchOn).commit();
		app.getSharedPreferences("adminval", Context.MODE_PRIVATE).edit().putString("adminval", adminFlag).commit();
	}

	/** Taps the hosted home-screen widget; Android then opens the activity that it names. */
	private Activity tapWidget() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(HomeWidgetProvider.class, R.layout.widget_lock);
		shadowOf(widgets).getViewFor(id).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		// Fails here if the widget's click intent names any other activity.
		assertEquals(HomeWidgetActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(HomeWidgetActivity.class, started).setup().get();
	}

	/**
	 * Clicks a button on the newest dialog, runs the posted work and hands that dialog back for
	 * further checks.
	 */
	private static AlertDialog pressed(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * The widget activity must finish and settings must be the next activity started.
	 */
	private void assertOpensSettings(Activity widget) {
		assertTrue(widget.isFinishing());
		assertEquals(HomeSettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchOffAsksToTurnItOn() {
		store(false, "true");
		Activity widget = tapWidget();
		AlertDialog dialog = pressed(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please turn on the switch first", shadowOf(dialog).getMessage().toString());
		// The dialog can't be dismissed by back or by an outside tap; only its buttons close it.
		assertFalse(shadowOf(dialog).isCancelable());
		assertOpensSettings(widget);

		widget = tapWidget();
		// The negative button finishes the widget activity without opening anything.
		pressed(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(widget.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void adminOffAsksForIt() {
		store(true, "false");
		Activity widget = tapWidget();
		AlertDialog dialog = pressed(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please Activate Admin Permission", shadowOf(dialog).getMessage().toString());
		assertOpensSettings(widget);

		widget = tapWidget();
		pressed(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(widget.isFinishing());
	}

	@Test
	public void switchAndAdminOnLockAtOnce() {
		store(true, "true");
		Activity widget = tapWidget();
		// Locking shows as the keyguard manager reporting itself locked.
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(widget.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
