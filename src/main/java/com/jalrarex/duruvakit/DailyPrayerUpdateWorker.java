package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Fetches the saved region's times once a day: the cache, the alarms and the widgets are renewed
 * from the server. On failure the widgets show their error state and the work retries.
 */
public final class DailyPrayerUpdateWorker extends Worker {
    private static final String WORK_NAME = "duruvakit_daily_prayer_update";

    public DailyPrayerUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            PrayerTimesResult result = PrayerTimesService.fetchToday(context);
            PrayerWidgetCache.save(context, result);
            PrayerNotificationScheduler.scheduleForResult(context, result);
            PrayerWidgetScheduler.enqueueImmediate(context);
            return Result.success();
        } catch (Exception e) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            PrayerWidgetRenderer.renderError(context, manager, ids(context, manager, PrayerWidgetProvider.class), "Vakitler alınamadı");
            DuruVakitWidgetRenderer.renderError(context, manager, ids(context, manager, DuruVakitWidgetProvider.class), "DuruVakit alınamadı");
            BoxedPrayerWidgetRenderer.renderError(context, manager, ids(context, manager, BoxedPrayerWidgetProvider.class), "Kutulu vakitler alınamadı");
            return Result.retry();
        }
    }

    /**
     * KEEP leaves a scheduled run in place, so the widgets' repeated calls do not restart the day.
     */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(DailyPrayerUpdateWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    private static int[] ids(Context context, AppWidgetManager manager, Class<?> provider) {
        return manager.getAppWidgetIds(new ComponentName(context, provider));
    }
}
