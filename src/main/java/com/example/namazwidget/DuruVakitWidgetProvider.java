/*
 * Draws the DuruVakit widget from PrayerWidgetCache and keeps the refresh work scheduled. On
 * update it shows the cached times or a loading frame, schedules the periodic and ticker work, and
 * queues an immediate fetch when the cache is missing or stale. Taps reach onReceive as
 * ACTION_REFRESH broadcasts. These replay the frame animation from the cache, or show the loading
 * frame and fetch when there is no cache.
 */
package com.example.namazwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Standart AppWidgetProvider.
 * Cache yoksa yükleniyor gösterir, cache varsa güncel kareyi çizer.
 * Cache eskiyse veya yoksa hemen yenileme işi kuyruğa alınır.
 */
public class DuruVakitWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the broadcast PendingIntent that DuruVakitWidgetRenderer binds to the widget's
     * views.
     */
    public static final String ACTION_REFRESH = "com.example.namazwidget.ACTION_REFRESH_DURUVAKIT";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            DuruVakitWidgetRenderer.renderTimes(context, appWidgetManager, appWidgetIds, cached);
        } else {
            DuruVakitWidgetRenderer.renderLoading(context, appWidgetManager, appWidgetIds);
        }
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        // The fetch is queued after drawing, so the cached frame stays visible until newer data
        // replaces it.
        if (cached == null || PrayerWidgetCache.isStale(context)) {
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        if (!PrayerWidgetCache.hasUsableCache(context) || PrayerWidgetCache.isStale(context)) {
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call still dispatches the standard widget broadcasts before the custom action
        // is checked; other actions stop here.
        super.onReceive(context, intent);
        if (intent == null || !ACTION_REFRESH.equals(intent.getAction())) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, DuruVakitWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            // goAsync keeps the broadcast alive past onReceive, and the runner's completion
            // callback is what calls finish.
            final PendingResult pending = goAsync();
            WidgetAnimationRunner.animate(context, manager, null, ids, null, cached,
                    () -> pending.finish());
            if (PrayerWidgetCache.isStale(context)) {
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
        } else {
            DuruVakitWidgetRenderer.renderLoading(context, manager, ids);
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Whether anything is cancelled is decided inside PrayerWidgetScheduler.cancelIfNoWidgets.
        PrayerWidgetScheduler.cancelIfNoWidgets(context);
    }
}
