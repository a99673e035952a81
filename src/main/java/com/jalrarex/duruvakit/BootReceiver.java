/*
 * Registers the widget refresh schedules and the daily prayer update again when a broadcast
 * arrives, and queues an immediate widget refresh. The GPS region worker is scheduled only when
 * auto_gps_region_update is enabled in prayer_notification_settings.
 */
package com.jalrarex.duruvakit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        PrayerWidgetScheduler.enqueueImmediate(context);
        DailyPrayerUpdateWorker.schedule(context);

        SharedPreferences preferences = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        if (preferences.getBoolean("auto_gps_region_update", false)) {
            GpsRegionUpdateWorker.schedule(context);
        }
    }
}
