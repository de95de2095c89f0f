/*
 * Sends widget updates aimed at a whole provider on to the per-id update path of Robolectric's
 * widget manager, so tests can read the views back from the widget ids the shadow records.
 */
package com.motorola.container.movistargeneric;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part, for tests: Robolectric's widget host records only updates sent to widget
 * ids, so an update sent to the provider's component goes to each id of that provider.
 */
@Implements(AppWidgetManager.class)
public class ProviderUpdateShadow extends ShadowAppWidgetManager
{
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views)
	{
		// The ids come from the shadow's own bindings, so only widgets bound during the test
		// receive these views.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
