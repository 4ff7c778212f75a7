package com.meldania.powermanagerpro;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager leaves partial updates to a system service that it does not
 * have; this applies them to each widget's view.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetProviderUpdate extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds)
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
