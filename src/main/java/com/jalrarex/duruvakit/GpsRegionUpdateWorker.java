/*
 * A WorkManager worker that, when the auto-GPS preference is on, moves the saved prayer region to
 * the device's current location and rebuilds everything tied to it. doWork uses
 * GpsRegionService.findAndSave and compares region_slug before and after. On a change it clears
 * the widget cache, cancels the prayer alarms, fetches today's times, stores them, reschedules the
 * alarms and queues a widget redraw. The static helpers manage a 30-minute periodic job and a
 * one-off job under separate unique names, both needing a network connection. setEnabled ties
 * those jobs to the stored preference.
 */
package com.jalrarex.duruvakit;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class GpsRegionUpdateWorker extends Worker {
    private static final String WORK_NAME = "duruvakit_auto_gps_region_update";
    private static final String IMMEDIATE_WORK_NAME = "duruvakit_auto_gps_region_update_now";
    public static final String PREF_AUTO_GPS_REGION = "auto_gps_region_update";

    public GpsRegionUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        // A disabled setting or a missing permission returns success, not retry, so WorkManager
        // does not keep rerunning the job for a condition it cannot fix.
        if (!sp.getBoolean(PREF_AUTO_GPS_REGION, false)) return Result.success();
        if (!GpsRegionService.hasLocationPermission(context)) return Result.success();

        Location location = GpsRegionService.getLastKnownLocation(context);
        // Having no cached fix is treated as temporary, so WorkManager retries with backoff.
        if (location == null) return Result.retry();

        String before = sp.getString("region_slug", "");
        boolean changed = false;
        try {
            GpsRegionService.Result result = GpsRegionService.findAndSave(context, location);
            // saveRegion has already updated the in-memory preferences, so this read sees the new
            // slug. A save that was skipped because the slug was empty leaves "after" equal to
            // "before".
            String after = sp.getString("region_slug", "");
            changed = result.changed || (after != null && !after.isEmpty() && !after.equals(before == null ? "" : before));

            if (changed) {
                // The old region's cached times and alarms are removed before fetching. If the
                // fetch throws, the old slug is put back, so the retry sees the change again.
                context.getSharedPreferences("prayer_widget_cache", Context.MODE_PRIVATE).edit().clear().apply();
                PrayerNotificationScheduler.cancelAll(context);
                PrayerTimesResult times = PrayerTimesService.fetchToday(context);
                PrayerWidgetCache.save(context, times);
                PrayerNotificationScheduler.scheduleForResult(context, times);
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
            return Result.success();
        } catch (Exception e) {
            // changed is true only once findAndSave has succeeded, so an exception from the region
            // lookup itself restores nothing.
            if (changed) sp.edit().putString("region_slug", before).apply();
            return Result.retry();
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        // The flag is written before the jobs are queued, so their first run already sees the
        // setting enabled.
        sp.edit().putBoolean(PREF_AUTO_GPS_REGION, enabled).apply();
        if (enabled) {
            schedule(context);
            enqueueImmediate(context);
        } else {
            cancel(context);
        }
    }

    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GpsRegionUpdateWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // UPDATE keeps an existing periodic job under this name and updates its settings, instead
        // of creating a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public static void enqueueImmediate(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GpsRegionUpdateWorker.class)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels any one-off run still waiting and queues this new one in its place.
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancel(Context context) {
        // Both the periodic job and any waiting one-off run are cancelled, so nothing runs after
        // auto-update is switched off.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME);
    }
}
