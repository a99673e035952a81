/*
 * An AppWidgetProvider for the DuruVakit home-screen widget that draws cached prayer times when
 * available and keeps the background jobs scheduled. onUpdate and onEnabled both register the
 * periodic refresh, the ticker and the daily worker. onEnabled also requests an immediate fetch.
 * Its own refresh broadcast either replays the animation from the cache or shows the loading state
 * and queues a fetch. onDisabled hands cleanup to PrayerWidgetScheduler.cancelIfNoWidgets.
 */
package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DuruVakitWidgetProvider extends AppWidgetProvider {
    /**
     * The action the widget's tap PendingIntent in DuruVakitWidgetRenderer sends back to this
     * receiver.
     */
    public static final String ACTION_REFRESH = "com.jalrarex.duruvakit.ACTION_REFRESH_DURUVAKIT";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) DuruVakitWidgetRenderer.renderTimes(context, manager, widgetIds, cached);
        else DuruVakitWidgetRenderer.renderLoading(context, manager, widgetIds);
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        DailyPrayerUpdateWorker.schedule(context);
    }

    @Override
    public void onEnabled(Context context) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        DailyPrayerUpdateWorker.schedule(context);
        PrayerWidgetScheduler.enqueueImmediate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super must run first so that system widget broadcasts still reach onUpdate, onEnabled
        // and onDisabled. Only ACTION_REFRESH continues past the check below.
        super.onReceive(context, intent);
        if (intent == null || !ACTION_REFRESH.equals(intent.getAction())) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, DuruVakitWidgetProvider.class);
        int[] widgetIds = manager.getAppWidgetIds(component);
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            // goAsync keeps the broadcast open after onReceive returns. The runner receives
            // pendingResult::finish as its completion callback, so the broadcast stays open until
            // that callback is invoked.
            BroadcastReceiver.PendingResult pendingResult = goAsync();
            WidgetAnimationRunner.animate(context, manager, null, widgetIds, null, cached, pendingResult::finish);
        } else {
            DuruVakitWidgetRenderer.renderLoading(context, manager, widgetIds);
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        PrayerWidgetScheduler.cancelIfNoWidgets(context);
    }
}
