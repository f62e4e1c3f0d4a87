/*
 * Stand-in for android-switch-backport's SwitchPreference, which no registry reachable here serves:
 * the framework's SwitchPreference under the name that main_settings.xml inflates.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Framework class needs API 14, unlike the backport, which runs on earlier versions.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
