/*
 * Fires on each tick alarm and redraws the Duru and boxed widgets from the cache when it loads. It
 * always re-arms the next tick, so the chain continues even while the cache is unusable.
 */
package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PrayerWidgetTickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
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
        }
        // Re-arming here places the next tick 20 minutes after this one fired.
        PrayerWidgetScheduler.scheduleTicker(context);
    }
}
