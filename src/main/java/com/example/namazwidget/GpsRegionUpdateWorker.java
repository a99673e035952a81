/*
 * Background job that, while the auto-GPS preference is on, moves the saved prayer region to where
 * the device's last known location falls. doWork resolves and saves the region through
 * GpsRegionService. On a change it resets the widget cache, rebuilds the prayer alarms from a
 * fresh fetch and queues a widget redraw. setEnabled stores the preference and starts or cancels a
 * 30-minute periodic job and a one-off run, both requiring a network connection.
 */
package com.example.namazwidget;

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

/**
 * Arkaplanda periyodik GPS bölge güncelleme çalışanı.
 */
public final class GpsRegionUpdateWorker extends Worker {
    /**
     * Off by default; doWork does nothing until setEnabled(true) has stored true.
     */
    public static final String PREF_AUTO_GPS_REGION = "auto_gps_region_update";
    private static final String WORK_NAME = "duruvakit_auto_gps_region_update";
    private static final String IMMEDIATE_WORK_NAME = "duruvakit_auto_gps_region_update_now";

    public GpsRegionUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        // When disabled or without permission the job reports success, so WorkManager does not
        // retry a run that cannot act.
        if (!sp.getBoolean(PREF_AUTO_GPS_REGION, false)) return Result.success();
        if (!GpsRegionService.hasLocationPermission(c)) return Result.success();
        Location location = GpsRegionService.getLastKnownLocation(c);
        // Without a cached fix, retry lets WorkManager run the job again later.
        if (location == null) return Result.retry();
        // Slug before the lookup, kept for the change check and for the rollback in the catch
        // block.
        String beforeSlug = sp.getString("region_slug", "");
        boolean regionChanged = false;
        try {
            GpsRegionService.Result result = GpsRegionService.findAndSave(c, location);
            String afterSlug = sp.getString("region_slug", "");
            // Checked again after saving: beforeSlug "a" and afterSlug "b" count as a change even
            // if result.changed is false.
            regionChanged = result.changed || (afterSlug != null && !afterSlug.isEmpty()
                    && !afterSlug.equals(beforeSlug == null ? "" : beforeSlug));
            if (regionChanged) {
                // Order on a region change: clear the widget cache so no old times are redrawn,
                // cancel the old region's alarms, then schedule the new ones, and refresh the
                // widget last. If the fetch throws, the old slug is put back for the retry.
                c.getSharedPreferences("prayer_widget_cache", Context.MODE_PRIVATE).edit().clear().apply();
                PrayerNotificationScheduler.cancelAll(c);
                PrayerTimesResult times = PrayerTimesService.fetchToday(c);
                PrayerNotificationScheduler.scheduleForResult(c, times);
                PrayerWidgetScheduler.enqueueImmediate(c);
            }
            return Result.success();
        } catch (Exception ignored) {
            if (regionChanged) sp.edit().putString("region_slug", beforeSlug).apply();
            // Any exception, from the lookup or the refresh steps, ends in a retry.
            return Result.retry();
        }
    }

    public static void setEnabled(@NonNull Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PREF_AUTO_GPS_REGION, enabled).apply();
        if (enabled) {
            // The periodic job handles later moves, and the one-off run checks the location now
            // instead of waiting for the first period.
            schedule(context);
            enqueueImmediate(context);
        } else {
            cancel(context);
        }
    }

    public static void schedule(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GpsRegionUpdateWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // UPDATE changes an existing job with this name in place instead of cancelling it, so
        // repeated calls keep a single periodic job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public static void enqueueImmediate(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GpsRegionUpdateWorker.class)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels a pending or running one-off run of the same name first, so repeated
        // calls leave at most one queued.
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancel(@NonNull Context context) {
        // Both names are cancelled, so a queued one-off run does not still start after disabling.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME);
    }
}
