/*
 * Builds the RemoteViews for the widget_prayer_times layout in three states: loading text, an
 * error message, or a bitmap of the times with a "city • update time" status line. Each state
 * starts from baseViews, which attaches the same refresh broadcast to the root, image and status
 * views. A tap anywhere therefore reaches PrayerWidgetProvider as ACTION_REFRESH.
 * findActiveTimelineIndex locates the current slot of a timeline.
 */
package com.example.namazwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import com.jalrarex.duruvakit.PrayerTimeItem;
import com.jalrarex.duruvakit.R;

import java.util.Calendar;
import java.util.List;

public final class PrayerWidgetRenderer {
    private PrayerWidgetRenderer() {}

    public static void renderLoading(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Fresh views are built per widget id, so each update replaces the whole previous layout
        // and its click handlers.
        for (int id : widgetIds) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, "Vakitler yükleniyor");
            manager.updateAppWidget(id, views);
        }
    }

    public static void renderError(Context context, AppWidgetManager manager, int[] widgetIds, String msg) {
        for (int id : widgetIds) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, msg);
            manager.updateAppWidget(id, views);
        }
    }

    public static void renderTimes(Context context, AppWidgetManager manager, int[] widgetIds, PrayerTimesResult result) {
        // An openProgress of 1.0 draws the fully opened state, with no animation step.
        renderTimes(context, manager, widgetIds, result, 1.0f);
    }

    public static void renderTimes(Context context, AppWidgetManager manager, int[] widgetIds, PrayerTimesResult result, float openProgress) {
        for (int id : widgetIds) {
            RemoteViews views = baseViews(context);
            // The 1180×760 bitmap is rendered again for every id, so the cost grows with the
            // number of placed widgets.
            Bitmap bitmap = WidgetBitmapRenderer.renderRadioBitmap(result, 1180, 760, openProgress);
            views.setImageViewBitmap(R.id.widget_image, bitmap);
            views.setTextViewText(R.id.status, result.city + " • " + result.updatedAt);
            manager.updateAppWidget(id, views);
        }
    }

    private static RemoteViews baseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_prayer_times);

        // Widget alanına basınca yenileme yayını gönderilir.
        showCalendarPendingIntent(context);
        // All three views share one PendingIntent, because the request code and intent are
        // identical.
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent(context));
        views.setOnClickPendingIntent(R.id.widget_image, refreshPendingIntent(context));
        views.setOnClickPendingIntent(R.id.status, refreshPendingIntent(context));

        return views;
    }

    private static PendingIntent showCalendarPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(CalendarContract.CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent intent = new Intent(context, PrayerWidgetProvider.class);
        intent.setAction(PrayerWidgetProvider.ACTION_REFRESH);
        // Request code 2002 with an explicit component sends the refresh only to
        // PrayerWidgetProvider; FLAG_IMMUTABLE keeps the intent from being altered.
        return PendingIntent.getBroadcast(context, 2002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Uses the same slot search as the cache's active-index lookup, but returns -1 for a null or
     * empty timeline instead of 0. For example, with a first entry at 05:00 the last slot runs
     * until base + 1440 = 1740.
     */
    public static int findActiveTimelineIndex(List<PrayerTimeItem> timeline) {
        if (timeline == null || timeline.isEmpty()) return -1;
        int base = PrayerTimesService.toMinutes(timeline.get(0).time);
        Calendar cal = Calendar.getInstance();
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int now = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(nowMinutes), base);
        int active = 0;
        for (int i = 0; i < timeline.size(); i++) {
            int start = PrayerTimesService.normalizedMinutesFromStart(timeline.get(i).time, base);
            int end = i + 1 < timeline.size()
                    ? PrayerTimesService.normalizedMinutesFromStart(timeline.get(i + 1).time, base)
                    : base + 1440;
            if (now >= start && now < end) return i;
            if (now >= start) active = i;
        }
        return active;
    }

}
