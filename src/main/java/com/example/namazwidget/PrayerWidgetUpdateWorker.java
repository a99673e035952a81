/*
 * Background job that fetches today's times, saves them with PrayerWidgetCache.save, schedules
 * notifications from them, and redraws both widget kinds. It re-arms the redraw alarm only when
 * some widget exists. On any exception it shows an error text on each widget kind and returns
 * retry, so WorkManager runs the job again later.
 */
package com.example.namazwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PrayerWidgetUpdateWorker extends Worker {
    public PrayerWidgetUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        
        // Widget renderer güncellemeleri için referans
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The widget ids are read before the fetch, so the success and error branches both draw on
        // the same set of widgets.
        int[] duruIds = manager.getAppWidgetIds(new ComponentName(context, DuruVakitWidgetProvider.class));
        int[] boxedIds = manager.getAppWidgetIds(new ComponentName(context, BoxedPrayerWidgetProvider.class));

        try {
            PrayerTimesResult result = PrayerTimesService.fetchToday(context);

            // Only the single-day record is written here; the multi-day rows stay as they were.
            PrayerWidgetCache.save(context, result);
            PrayerNotificationScheduler.scheduleForResult(context, result);
            
            if (duruIds.length > 0) {
                DuruVakitWidgetRenderer.renderTimes(context, manager, duruIds, result);
            }
            if (boxedIds.length > 0) {
                BoxedPrayerWidgetRenderer.renderTimes(context, manager, boxedIds, result);
            }
            // Başarılı olduktan sonra ticker'ı yeniden kur.
            if (duruIds.length > 0 || boxedIds.length > 0) {
                PrayerWidgetScheduler.scheduleTicker(context);
            }
            return Result.success();
        } catch (Exception e) {
            if (duruIds.length > 0) {
                DuruVakitWidgetRenderer.renderError(context, manager, duruIds, "DuruVakit alınamadı");
            }
            if (boxedIds.length > 0) {
                BoxedPrayerWidgetRenderer.renderError(context, manager, boxedIds, "Kutulu vakitler alınamadı");
            }
            // Retry, unlike failure, makes WorkManager reschedule this same work request.
            return Result.retry();
        }
    }
}
