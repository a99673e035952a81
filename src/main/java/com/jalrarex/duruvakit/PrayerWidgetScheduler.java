/*
 * Controls when widgets get redrawn through two mechanisms: a one-off WorkManager job that redraws
 * from the cache, and a one-shot AlarmManager tick that PrayerWidgetTickReceiver re-arms each time
 * it fires. In this class the periodic job is only ever cancelled, never enqueued. cancel() tears
 * down both the queued work and the alarm, and cancelIfNoWidgets() calls it once no Duru or boxed
 * widget is placed.
 */
package com.jalrarex.duruvakit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;

public final class PrayerWidgetScheduler {
    private static final String PERIODIC_WORK_NAME = "prayer_widget_periodic_update";
    private static final String IMMEDIATE_WORK_NAME = "prayer_widget_immediate_update";

    private PrayerWidgetScheduler() {
    }

    /**
     * Eski periyodik WorkManager işini iptal eder.
     */
    public static void schedulePeriodic(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(PERIODIC_WORK_NAME);
    }

    public static void enqueueImmediate(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PrayerWidgetUpdateWorker.class).build();
        // REPLACE drops any queued or running immediate job, so rapid triggers collapse into one
        // redraw with the latest state.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }

    /**
     * 20 dakika sonrasına kurulan tik. Widget'ları önbellekten yeniden çizer.
     */
    public static void scheduleTicker(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(context, PrayerWidgetTickReceiver.class);
        // Request code 5001 and the same explicit intent identify one alarm. Re-arming therefore
        // replaces the previous tick, and cancel() can match it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar next = Calendar.getInstance();
        // Seconds are set to 1 before adding 20 minutes, e.g. 14:05:42 becomes 14:05:01 and then
        // 14:25:01, so each tick lands just after a minute turns over.
        next.set(Calendar.SECOND, 1);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.MINUTE, 20);
        // A one-shot alarm that may fire during Doze. It does not repeat, so the receiver must
        // call scheduleTicker again.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
    }

    public static void cancel(Context context) {
        WorkManager manager = WorkManager.getInstance(context.getApplicationContext());
        manager.cancelUniqueWork(PERIODIC_WORK_NAME);
        manager.cancelUniqueWork(IMMEDIATE_WORK_NAME);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, PrayerWidgetTickReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pi);
        }
    }

    public static void cancelIfNoWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] duruIds = manager.getAppWidgetIds(new ComponentName(context, DuruVakitWidgetProvider.class));
        int[] boxedIds = manager.getAppWidgetIds(new ComponentName(context, BoxedPrayerWidgetProvider.class));
        // Only the Duru and boxed providers are checked, and a null or empty id array counts as
        // none.
        if ((duruIds == null || duruIds.length == 0) && (boxedIds == null || boxedIds.length == 0)) {
            cancel(context);
        }
    }
}
