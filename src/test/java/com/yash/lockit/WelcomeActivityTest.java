/*
 * Starts the app as its launcher would, on a device without a proximity sensor, and checks that
 * the splash warns about the missing sensor, then finishes and hands over to a settings screen
 * whose list holds more than ten items.
 */
package com.yash.lockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launcherWarnsWithoutSensorThenOpensSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		assertEquals("This device has no proximity sensor support.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A real 1.1 s sleep followed by idling the main looper lets the splash's hand-off run.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeSettingsActivity.class.getName(), next.getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(HomeSettingsActivity.class, next).setup().get();
		ListView list = settings.findViewById(android.R.id.list);
		assertNotNull(list);
		assertTrue(list.getAdapter().getCount() > 10);
	}
}
