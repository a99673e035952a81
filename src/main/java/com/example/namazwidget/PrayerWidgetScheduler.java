/*
 * Drives two scheduling channels. WorkManager runs PrayerWidgetUpdateWorker as a 24-hour periodic
 * unique job kept across calls, and as a one-off unique job that replaces any earlier one; both
 * wait for a network connection. A one-shot RTC_WAKEUP alarm goes to PrayerWidgetTickReceiver,
 * which re-arms it on each delivery, giving a repeating redraw. cancel removes both channels, and
 * cancelIfNoWidgets calls it only when neither the DuruVakit nor the boxed provider has any
 * widgets left.
 */
package com.example.namazwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * WorkManager + alarm ticker kullanır.
 *
 * - WorkManager: Ağdan namaz vakitlerini çeker, günde bir kez yedek zamanlama yapar.
 * - Alarm ticker: Widget çizimini belirli aralıklarla yeniler.
 */
public final class PrayerWidgetScheduler {
    private static final String PERIODIC_WORK_NAME = "prayer_widget_periodic_update";
    private static final String IMMEDIATE_WORK_NAME = "prayer_widget_immediate_update";

    private PrayerWidgetScheduler() {}

    /** Uygulama uyuyabileceği için günde bir periyodik çekim yedek olarak kalır. */
    public static void schedulePeriodic(Context context) {
        // Both job kinds wait for any connected network before running.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Günde en az 1 kez almak için 24 saat; ara güncellemeler alarm ticker ile yapılır.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                PrayerWidgetUpdateWorker.class,
                24,
                TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        // KEEP means repeated calls from onUpdate or onEnabled do not restart the 24-hour period.
        // The application context keeps WorkManager from holding a receiver's short-lived context.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request);
    }

    /** İlk açılışta ve veri eskiyince hemen çalışır. */
    public static void enqueueImmediate(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PrayerWidgetUpdateWorker.class)
                .setConstraints(constraints)
                .build();

        // REPLACE cancels a pending or running one-off fetch and queues this one instead.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request);
    }

    /** DuruVakit ve Kutulu Vakitler için 20 dakikada bir görsel senkron ticker'ı. */
    public static void scheduleTicker(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, PrayerWidgetTickReceiver.class);
        // Request code 5001 with the same intent maps to the same PendingIntent. Setting it again
        // replaces the previous alarm, so only one tick is ever pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 20 dakika sonrasının 01. saniyesine planla.
        Calendar cal = Calendar.getInstance();
        // Seconds are pinned to 01 before 20 minutes are added. For example, a call at 10:07:45
        // schedules 10:27:01.
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 20);

        // Doze modunda da çalışabilen inexact alarm.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    public static void cancel(Context context) {
        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        wm.cancelUniqueWork(PERIODIC_WORK_NAME);
        wm.cancelUniqueWork(IMMEDIATE_WORK_NAME);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, PrayerWidgetTickReceiver.class);
            // Request code 5001 and the same intent must match scheduleTicker exactly, or the
            // cancel would miss the pending alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void cancelIfNoWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] duruIds = manager.getAppWidgetIds(new ComponentName(context, DuruVakitWidgetProvider.class));
        int[] boxIds = manager.getAppWidgetIds(new ComponentName(context, BoxedPrayerWidgetProvider.class));
        // A null id array counts the same as an empty one.
        if ((duruIds == null || duruIds.length == 0) && (boxIds == null || boxIds.length == 0)) {
            cancel(context);
        }
    }
}
