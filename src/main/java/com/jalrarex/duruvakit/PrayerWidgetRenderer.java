/*
 * Builds the RemoteViews for the prayer-times widget. Every state starts from baseViews(), which
 * puts the same click target on the root, image and status views; each render then sets a status
 * line or a rendered bitmap and pushes it to each widget id. The click opens the pending
 * app-update flow when there is one, and otherwise broadcasts ACTION_REFRESH to
 * PrayerWidgetProvider.
 */
package com.jalrarex.duruvakit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

public final class PrayerWidgetRenderer {
    private PrayerWidgetRenderer() {
    }

    /**
     * Each id gets its own freshly built views with only the status text set.
     */
    public static void renderLoading(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, "Vakitler yükleniyor");
            manager.updateAppWidget(id, views);
        }
    }

    /**
     * Same shape as renderLoading, with the caller's message as the status.
     */
    public static void renderError(Context context, AppWidgetManager manager, int[] ids, String message) {
        for (int id : ids) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, message);
            manager.updateAppWidget(id, views);
        }
    }

    /**
     * Draws the fully revealed state by passing a progress of 1.
     */
    public static void renderTimes(Context context, AppWidgetManager manager, int[] ids, PrayerTimesResult result) {
        renderTimes(context, manager, ids, result, 1f);
    }

    /**
     * Renders the bitmap once per widget id at a fixed 1180 by 760 size. A pending app-update
     * message replaces the usual status, which is the city and update time joined by a bullet,
     * e.g. Ankara • 14:05.
     */
    public static void renderTimes(Context context, AppWidgetManager manager, int[] ids, PrayerTimesResult result, float revealProgress) {
        for (int id : ids) {
            RemoteViews views = baseViews(context);
            Bitmap bitmap = WidgetBitmapRenderer.renderRadioBitmap(result, 1180, 760, revealProgress);
            views.setImageViewBitmap(R.id.widget_image, bitmap);
            String update = AppUpdateNotifier.getPendingWidgetMessage(context);
            views.setTextViewText(R.id.status, update.isEmpty() ? (result.city + " • " + result.updatedAt) : update);
            manager.updateAppWidget(id, views);
        }
    }

    /**
     * Rebuilt on every draw, so a switch between the update click and the refresh click takes
     * effect on the next render.
     */
    private static RemoteViews baseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_prayer_times);
        showCalendarPendingIntent(context);
        // Bekleyen bir uygulama güncellemesi varsa widget tıklaması güncelleme akışını açar.
        // Aksi hâlde normal yenileme davranışı korunur.
        PendingIntent defaultClick = AppUpdateNotifier.hasPendingUpdate(context)
                ? AppUpdateNotifier.getPendingUpdateIntent(context, 9201)
                : refreshPendingIntent(context);
        views.setOnClickPendingIntent(R.id.widget_root, defaultClick);
        views.setOnClickPendingIntent(R.id.widget_image, defaultClick);
        views.setOnClickPendingIntent(R.id.status, defaultClick);
        return views;
    }

    private static PendingIntent showCalendarPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(CalendarContract.CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2001 with FLAG_UPDATE_CURRENT keeps a single calendar intent, separate from
        // the refresh intent's 2002.
        return PendingIntent.getActivity(context, 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An explicit broadcast to PrayerWidgetProvider. The fixed request code 2002 with
     * FLAG_UPDATE_CURRENT makes every widget share one PendingIntent, and FLAG_IMMUTABLE keeps its
     * contents fixed.
     */
    private static PendingIntent refreshPendingIntent(Context context) {
        Intent i = new Intent(context, PrayerWidgetProvider.class);
        i.setAction(PrayerWidgetProvider.ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, 2002, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same slot walk as PrayerWidgetCache.findActiveIndex, measured from the first entry's
     * minutes, except that a null or empty timeline gives -1 here instead of 0.
     */
    public static int findActiveTimelineIndex(List<PrayerTimeItem> timeline) {
        if (timeline == null || timeline.isEmpty()) return -1;
        int syntheticAnchor = PrayerTimesService.toMinutes(timeline.get(0).time);
        Calendar now = Calendar.getInstance();
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String normalizedTime = PrayerTimesService.toTime(currentMinutes);
        int activeMinutes = PrayerTimesService.normalizedMinutesFromStart(normalizedTime, syntheticAnchor);
        int active = 0;
        for (int i = 0; i < timeline.size(); i++) {
            int m = PrayerTimesService.normalizedMinutesFromStart(timeline.get(i).time, syntheticAnchor);
            int next = i + 1 < timeline.size() ? PrayerTimesService.normalizedMinutesFromStart(timeline.get(i + 1).time, syntheticAnchor) : syntheticAnchor + 1440;
            if (activeMinutes >= m && activeMinutes < next) return i;
            if (activeMinutes >= m) active = i;
        }
        return active;
    }
}
