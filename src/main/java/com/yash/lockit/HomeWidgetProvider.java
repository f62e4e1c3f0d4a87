/*
 * Builds the lock widget's view and points a tap on it at HomeWidgetActivity, so the widget itself
 * does no locking.
 */
package com.yash.lockit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen lock widget: a tap starts HomeWidgetActivity.
 */
public class HomeWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lock);
		views.setOnClickPendingIntent(R.id.widget_lock, PendingIntent.getActivity(context, 0,
				new Intent(context, HomeWidgetActivity.class), 0));
		// One RemoteViews serves every id in the batch, so all placed lock widgets look and act
		// alike.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
