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
        // Ids are read before the fetch so the catch branch can draw errors on the same widgets.
        int[] ids1 = manager.getAppWidgetIds(new ComponentName(context, DuruVakitWidgetProvider.class));
        int[] ids2 = manager.getAppWidgetIds(new ComponentName(context, BoxedPrayerWidgetProvider.class));

        try {
            PrayerTimesResult result = PrayerTimesService.fetchToday(context);

            // Saved first, so notifications and every later tick read the same fetched data.
            PrayerWidgetCache.save(context, result);
            PrayerNotificationScheduler.scheduleForResult(context, result);
            
            if (ids1.length > 0) {
                DuruVakitWidgetRenderer.renderTimes(context, manager, ids1, result);
            }
            if (ids2.length > 0) {
                BoxedPrayerWidgetRenderer.renderTimes(context, manager, ids2, result);
            }
            // Başarılı olduktan sonra ticker'ı yeniden kur.
            if (ids1.length > 0 || ids2.length > 0) {
                // Re-armed only when some widget exists, so no tick alarm is set when no widget is
                // placed.
                PrayerWidgetScheduler.scheduleTicker(context);
            }
            return Result.success();
        } catch (Exception e) {
            if (ids1.length > 0) {
                DuruVakitWidgetRenderer.renderError(context, manager, ids1, "DuruVakit alınamadı");
            }
            if (ids2.length > 0) {
                BoxedPrayerWidgetRenderer.renderError(context, manager, ids2, "Kutulu vakitler alınamadı");
            }
            // Both widget types keep the error text until a later draw. retry lets WorkManager run
            // this again with backoff, still under the network constraint.
            return Result.retry();
        }
    }
}
