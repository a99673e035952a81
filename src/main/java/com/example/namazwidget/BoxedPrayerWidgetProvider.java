/*
 * Drives the boxed prayer widget: each system callback or tap first draws from the cached prayer
 * times, or a loading state when there is no cache, and then decides whether to ask the scheduler
 * for a fresh fetch. Drawing goes through BoxedPrayerWidgetRenderer, whose tap targets send
 * ACTION_REFRESH back to this receiver. An immediate fetch is queued only when the cache is
 * missing or stale, so taps on a fresh cache only redraw.
 */
package com.example.namazwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BoxedPrayerWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "com.example.namazwidget.ACTION_REFRESH_BOXED";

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
        // Periodic and ticker scheduling run on every update, but the immediate fetch is skipped
        // while cached data is present and fresh.
        if (cached == null || PrayerWidgetCache.isStale(context)) PrayerWidgetScheduler.enqueueImmediate(context);
    }

    @Override
    public void onEnabled(Context context) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        // When the first instance is added, a fetch is queued only if the cache is not usable or
        // is stale.
        if (!PrayerWidgetCache.hasUsableCache(context) || PrayerWidgetCache.isStale(context)) PrayerWidgetScheduler.enqueueImmediate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // the other callbacks; only ACTION_REFRESH is handled below.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName component = new ComponentName(context, BoxedPrayerWidgetProvider.class);
            // A tap redraws every instance of this provider, not only the tapped one.
            int[] ids = manager.getAppWidgetIds(component);
            PrayerTimesResult cached = PrayerWidgetCache.load(context);
            if (cached != null) {
                BoxedPrayerWidgetRenderer.renderTimes(context, manager, ids, cached);
                if (PrayerWidgetCache.isStale(context)) PrayerWidgetScheduler.enqueueImmediate(context);
            } else {
                BoxedPrayerWidgetRenderer.renderLoading(context, manager, ids);
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize redraws only this widget so the renderer recomputes text sizes from the new
        // options; no fetch is queued.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) BoxedPrayerWidgetRenderer.renderTimes(context, appWidgetManager, new int[]{appWidgetId}, cached);
        else BoxedPrayerWidgetRenderer.renderLoading(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onDisabled(Context context) {
        PrayerWidgetScheduler.cancelIfNoWidgets(context);
    }
}
