/*
 * Widget provider that draws the cached times at once, or a loading state, whenever the system
 * updates it. It arms the daily work and the 20-minute redraw alarm, and requests an immediate
 * fetch when the cache is missing or stale. A tap sends ACTION_REFRESH, which replays the cached
 * data through WidgetAnimationRunner. Screen-on broadcasts request a fetch only when needed, and
 * removing the last widget hands off to cancelIfNoWidgets.
 */
package com.example.namazwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PrayerWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "com.example.namazwidget.ACTION_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Hızlı görünüm için cache varsa kullan; yoksa yükleniyor çiz.
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        if (cached != null) {
            PrayerWidgetRenderer.renderTimes(context, appWidgetManager, appWidgetIds, cached);
        } else {
            PrayerWidgetRenderer.renderLoading(context, appWidgetManager, appWidgetIds);
        }

        // Günlük periyodik güncellemeyi kur.
        PrayerWidgetScheduler.schedulePeriodic(context);
        // Widget çizimini tazeleyen alarmı kur.
        PrayerWidgetScheduler.scheduleTicker(context);

        // Cache yoksa veya eskiyse hemen indir.
        if (cached == null || PrayerWidgetCache.isStale(context)) {
            // enqueueImmediate uses a unique REPLACE job, so repeated triggers collapse into one
            // fetch.
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        PrayerWidgetScheduler.schedulePeriodic(context);
        PrayerWidgetScheduler.scheduleTicker(context);
        // isStale also returns true when no usable data exists, so the first check only saves a
        // second call.
        if (!PrayerWidgetCache.hasUsableCache(context) || PrayerWidgetCache.isStale(context)) {
            PrayerWidgetScheduler.enqueueImmediate(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts to onUpdate, onEnabled
        // and onDisabled.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, PrayerWidgetProvider.class);
            // Only this provider's widget ids are redrawn, not those of the other widget kinds.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);

            // Dokunulduğunda varsa cache'i animasyonla çiz.
            PrayerTimesResult cached = PrayerWidgetCache.load(context);
            if (cached != null) {
                // goAsync keeps the broadcast alive after onReceive returns, until the animation
                // callback calls finish.
                final BroadcastReceiver.PendingResult pending = goAsync();
                WidgetAnimationRunner.animate(context, appWidgetManager, appWidgetIds, null, null, cached,
                        pending::finish);
                if (PrayerWidgetCache.isStale(context)) {
                    PrayerWidgetScheduler.enqueueImmediate(context);
                }
            } else {
                PrayerWidgetRenderer.renderLoading(context, appWidgetManager, appWidgetIds);
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
            // The refresh action is fully handled here, so the screen-on check below is skipped.
            return;
        }

        // Ekran tekrar açılınca eski veriyle mecbur kalmamak için.
        if (intent != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (!PrayerWidgetCache.hasUsableCache(context) || PrayerWidgetCache.isStale(context)) {
                PrayerWidgetScheduler.enqueueImmediate(context);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Cancelling depends on whether the DuruVakit and boxed widget kinds still have instances.
        PrayerWidgetScheduler.cancelIfNoWidgets(context);
    }
}
