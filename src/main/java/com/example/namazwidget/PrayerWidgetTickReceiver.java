/*
 * On each alarm, redraws both widget kinds from the cache, requests a fetch when the data is
 * stale, and then re-arms the next alarm. Without a cached result it draws nothing but still
 * re-arms, so the ticks keep running while data is missing.
 */
package com.example.namazwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PrayerWidgetTickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A null result here means no usable cache for the current region and today.
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        
        if (cached != null) {
            int[] duruIds = manager.getAppWidgetIds(new ComponentName(context, DuruVakitWidgetProvider.class));
            int[] boxedIds = manager.getAppWidgetIds(new ComponentName(context, BoxedPrayerWidgetProvider.class));
            if (duruIds.length > 0) {
                DuruVakitWidgetRenderer.renderTimes(context, manager, duruIds, cached);
            }
            if (boxedIds.length > 0) {
                BoxedPrayerWidgetRenderer.renderTimes(context, manager, boxedIds, cached);
            }
            if (PrayerWidgetCache.isStale(context)) PrayerWidgetScheduler.enqueueImmediate(context);
        }

        // Bir sonraki tick'i yeniden kur.
        PrayerWidgetScheduler.scheduleTicker(context);
    }
}
