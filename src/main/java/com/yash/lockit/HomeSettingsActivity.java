package com.yash.lockit;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen opened after the splash and from the widget's dialogs: shows HomePreference.
 */
public class HomeSettingsActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment replaces the whole content view, so this screen needs no layout file of its
		// own.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new HomePreference()).commit();
	}
}
