/*
 * Builds RemoteViews for each DuruVakit widget id and pushes one frame per call: loading text, an
 * error message, or a 900x900 bitmap of the prayer times at a given animation progress. Every
 * frame starts from baseViews. It inflates the widget layout and makes the root, image and status
 * views send the refresh broadcast to DuruVakitWidgetProvider. The progress overload lets a caller
 * push intermediate animation frames by calling it repeatedly.
 */
package com.example.namazwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import com.jalrarex.duruvakit.R;

/**
 * Bu sınıf sadece tek kare çizer.
 * Yenileme animasyonu WidgetAnimationRunner içinde çalışır.
 */
public final class DuruVakitWidgetRenderer {
    private DuruVakitWidgetRenderer() {}

    /**
     * Each id gets a newly created RemoteViews, so no image or text from an earlier frame is
     * carried in these views.
     */
    public static void renderLoading(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, "DuruVakit yükleniyor");
            views.setViewVisibility(R.id.status, android.view.View.VISIBLE);
            manager.updateAppWidget(id, views);
        }
    }

    public static void renderError(Context context, AppWidgetManager manager, int[] ids, String message) {
        for (int id : ids) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, message);
            views.setViewVisibility(R.id.status, android.view.View.GONE);
            manager.updateAppWidget(id, views);
        }
    }

    public static void renderTimes(Context context, AppWidgetManager manager, int[] ids, PrayerTimesResult result) {
        // A progress of 1 draws the finished frame.
        renderTimes(context, manager, ids, result, 1f);
    }

    public static void renderTimes(Context context, AppWidgetManager manager, int[] ids, PrayerTimesResult result, float progress) {
        for (int id : ids) {
            RemoteViews views = baseViews(context);
            // Fixed 900x900 pixel size, whatever the widget's size on screen.
            Bitmap bmp = WidgetBitmapRenderer.renderDuruBitmap(result, 900, 900, progress);
            views.setImageViewBitmap(R.id.widget_image, bmp);
            bindPublisherMessage(views, result);
            manager.updateAppWidget(id, views);
        }
    }

    private static void bindPublisherMessage(RemoteViews views, PrayerTimesResult result) {
        // A null result, a null message and whitespace-only text all become an empty string, which
        // hides the status line; any other text is shown trimmed.
        String raw = result == null || result.publisherMessage == null ? "" : result.publisherMessage.trim();
        if (raw.isEmpty()) {
            views.setTextViewText(R.id.status, "");
            views.setViewVisibility(R.id.status, android.view.View.GONE);
            return;
        }
        views.setTextViewText(R.id.status, raw);
        views.setViewVisibility(R.id.status, android.view.View.VISIBLE);
    }

    private static RemoteViews baseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_duruvakit);
        showCalendarPendingIntent(context);
        // All three views fire the same refresh broadcast, so a tap anywhere on the widget
        // triggers a refresh.
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent(context));
        views.setOnClickPendingIntent(R.id.widget_image, refreshPendingIntent(context));
        views.setOnClickPendingIntent(R.id.status, refreshPendingIntent(context));
        return views;
    }

    private static PendingIntent showCalendarPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(CalendarContract.CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 3001 keeps this PendingIntent apart from the refresh one (3002).
        // FLAG_UPDATE_CURRENT updates a matching existing intent. Android 12 and later require an
        // explicit mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getActivity(context, 3001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent intent = new Intent(context, DuruVakitWidgetProvider.class);
        intent.setAction(DuruVakitWidgetProvider.ACTION_REFRESH);
        // The fixed request code and action mean every call yields the same broadcast
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 3002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
