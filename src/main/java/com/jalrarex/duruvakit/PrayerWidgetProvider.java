/*
 * Handles the prayer-times widget's system callbacks. Each draw comes from
 * PrayerWidgetCache.load(), showing either the cached times or a loading state. Updates and
 * enabling also cancel the old periodic work, arm the 20-minute tick alarm and schedule the daily
 * worker. A tap sends ACTION_REFRESH back to this receiver, which replays the widget through
 * WidgetAnimationRunner when a cache exists, and otherwise shows loading and queues an immediate
 * redraw.
 */
package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PrayerWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "com.jalrarex.duruvakit.ACTION_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            PrayerWidgetRenderer.renderTimes(context, appWidgetManager, appWidgetIds, cached);
        } else {
            PrayerWidgetRenderer.renderLoading(context, appWidgetManager, appWidgetIds);
        }
        // Eski periyodik işi kaldır, yerel tiki ve günlük güncellemeyi kur.
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        DailyPrayerUpdateWorker.schedule(context);
    }

    @Override
    public void onEnabled(Context context) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        DailyPrayerUpdateWorker.schedule(context);
        // Only the first-widget path queues the immediate worker, so a newly placed widget is
        // redrawn right away.
        PrayerWidgetScheduler.enqueueImmediate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled, and only then are the custom actions checked.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, PrayerWidgetProvider.class));
            PrayerTimesResult cached = PrayerWidgetCache.load(context);
            if (cached != null) {
                // Animasyon bitene kadar yayın alıcısı açık tutulur.
                BroadcastReceiver.PendingResult pendingResult = goAsync();
                // The runner gets pendingResult::finish as its completion callback, and the
                // broadcast is released once that is called.
                WidgetAnimationRunner.animate(
                        context,
                        manager,
                        ids,
                        null,
                        null,
                        cached,
                        pendingResult::finish
                );
            } else {
                PrayerWidgetRenderer.renderLoading(context, manager, ids);
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
        } else if (intent != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Ekran açılınca tik beklenmeden widget'lar önbellekten yeniden çizilir.
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Cancels scheduling only once no Duru or boxed widgets remain, as checked in
        // PrayerWidgetScheduler.
        PrayerWidgetScheduler.cancelIfNoWidgets(context);
    }
}
