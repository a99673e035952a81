/*
 * Drives the boxed prayer-times widget. Every drawing callback uses PrayerWidgetCache when a
 * cached result exists and shows the loading state otherwise; the actual fetch is left to
 * PrayerWidgetScheduler. onUpdate and onEnabled register the periodic job, the ticker and the
 * daily worker again. An immediate fetch is queued only by onEnabled, or by a refresh broadcast
 * that finds the cache empty. onDisabled leaves the decision to cancel schedules to
 * cancelIfNoWidgets.
 */
package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BoxedPrayerWidgetProvider extends AppWidgetProvider {

    /**
     * The renderer's refreshPendingIntent sends this action when the widget is tapped and no app
     * update is pending.
     */
    public static final String ACTION_REFRESH = "com.jalrarex.duruvakit.ACTION_REFRESH_BOXED";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            BoxedPrayerWidgetRenderer.renderTimes(context, appWidgetManager, appWidgetIds, cached);
        } else {
            BoxedPrayerWidgetRenderer.renderLoading(context, appWidgetManager, appWidgetIds);
        }

        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        DailyPrayerUpdateWorker.schedule(context);
    }

    @Override
    public void onEnabled(Context context) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        DailyPrayerUpdateWorker.schedule(context);
        PrayerWidgetScheduler.enqueueImmediate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate, onEnabled,
        // onDisabled and the options callback.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, BoxedPrayerWidgetProvider.class);
            // A refresh redraws every boxed widget instance, not only the one that was tapped.
            int[] ids = manager.getAppWidgetIds(componentName);
            PrayerTimesResult cached = PrayerWidgetCache.load(context);
            // With cached data, a tap only redraws from the cache. A network fetch is queued only
            // when the cache is empty.
            if (cached != null) {
                BoxedPrayerWidgetRenderer.renderTimes(context, manager, ids, cached);
            } else {
                BoxedPrayerWidgetRenderer.renderLoading(context, manager, ids);
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        // Only the resized instance is redrawn; the renderer recomputes text sizes from its new
        // options.
        int[] ids = new int[]{appWidgetId};
        if (cached != null) {
            BoxedPrayerWidgetRenderer.renderTimes(context, appWidgetManager, ids, cached);
        } else {
            BoxedPrayerWidgetRenderer.renderLoading(context, appWidgetManager, ids);
        }
    }

    @Override
    public void onDisabled(Context context) {
        PrayerWidgetScheduler.cancelIfNoWidgets(context);
    }
}
