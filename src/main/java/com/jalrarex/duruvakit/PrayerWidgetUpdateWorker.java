/*
 * Runs as the one-off job queued by PrayerWidgetScheduler.enqueueImmediate. It collects the placed
 * widget ids for each provider, draws the times when PrayerWidgetCache.load() returns data and the
 * loading state otherwise, and then may re-arm the tick alarm. It returns success on every normal
 * path, so WorkManager does not retry it.
 */
package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Redraws all three widget types from the cache. It does not fetch anything itself.
 */
public class PrayerWidgetUpdateWorker extends Worker {
    public PrayerWidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Duru Vakit widget'ı
        int[] duruIds = manager.getAppWidgetIds(new ComponentName(context, DuruVakitWidgetProvider.class));
        // Kutulu vakit widget'ı
        int[] boxedIds = manager.getAppWidgetIds(new ComponentName(context, BoxedPrayerWidgetProvider.class));
        // Vakitler widget'ı
        int[] prayerIds = manager.getAppWidgetIds(new ComponentName(context, PrayerWidgetProvider.class));

        // load() applies the region and today's-date checks, so a past day's data or another
        // region's data ends up in the loading branch.
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            if (duruIds.length > 0) {
                DuruVakitWidgetRenderer.renderTimes(context, manager, duruIds, cached);
            }
            if (boxedIds.length > 0) {
                BoxedPrayerWidgetRenderer.renderTimes(context, manager, boxedIds, cached);
            }
            if (prayerIds.length > 0) {
                PrayerWidgetRenderer.renderTimes(context, manager, prayerIds, cached);
            }
        } else {
            // Without a cache all three widget types show the loading state.
            if (duruIds.length > 0) {
                DuruVakitWidgetRenderer.renderLoading(context, manager, duruIds);
            }
            if (boxedIds.length > 0) {
                BoxedPrayerWidgetRenderer.renderLoading(context, manager, boxedIds);
            }
            if (prayerIds.length > 0) {
                PrayerWidgetRenderer.renderLoading(context, manager, prayerIds);
            }
        }

        // The tick is re-armed only when Duru or boxed widgets exist, the two types
        // PrayerWidgetTickReceiver redraws. A times widget on its own starts no tick from here.
        if (duruIds.length > 0 || boxedIds.length > 0) {
            PrayerWidgetScheduler.scheduleTicker(context);
        }
        return ListenableWorker.Result.success();
    }
}
