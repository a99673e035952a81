/*
 * Re-arms the widget's periodic work and ticker and queues an immediate refresh for every
 * broadcast it receives, without checking the intent's action; the GPS region worker is scheduled
 * only when the auto_gps_region_update preference is true, which defaults to false.
 */
package com.example.namazwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        PrayerWidgetScheduler.enqueueImmediate(context);
        if (context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE).getBoolean("auto_gps_region_update", false)) {
            GpsRegionUpdateWorker.schedule(context);
        }
    }
}
