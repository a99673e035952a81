/*
 * Builds the RemoteViews for every instance of the DuruVakit widget and pushes them through
 * AppWidgetManager. It has three states: loading text, an error state, and the prayer-time image
 * drawn by WidgetBitmapRenderer at a given animation progress. Every state starts from baseViews.
 * There, taps on the root, image and status text all lead to one PendingIntent: the pending app
 * update when one exists, otherwise a refresh broadcast to DuruVakitWidgetProvider. The status
 * line shows a pending update message first and the server's publisher message otherwise.
 */
package com.jalrarex.duruvakit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

public final class DuruVakitWidgetRenderer {
    private DuruVakitWidgetRenderer() {}

    public static void renderLoading(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, "DuruVakit yükleniyor");
            views.setViewVisibility(R.id.status, View.VISIBLE);
            manager.updateAppWidget(widgetId, views);
        }
    }

    public static void renderError(Context context, AppWidgetManager manager, int[] widgetIds, String message) {
        for (int widgetId : widgetIds) {
            RemoteViews views = baseViews(context);
            views.setTextViewText(R.id.status, message);
            views.setViewVisibility(R.id.status, View.GONE);
            manager.updateAppWidget(widgetId, views);
        }
    }

    public static void renderTimes(Context context, AppWidgetManager manager, int[] widgetIds, PrayerTimesResult result) {
        // Progress 1f draws the finished, non-animated frame.
        renderTimes(context, manager, widgetIds, result, 1f);
    }

    public static void renderTimes(Context context, AppWidgetManager manager, int[] widgetIds, PrayerTimesResult result, float progress) {
        for (int widgetId : widgetIds) {
            RemoteViews views = baseViews(context);
            // A new 900×900 bitmap is rendered for each widget id, at the progress given by the
            // caller.
            Bitmap bitmap = WidgetBitmapRenderer.renderDuruBitmap(result, 900, 900, progress);
            views.setImageViewBitmap(R.id.widget_image, bitmap);
            bindPublisherMessage(context, views, result);
            manager.updateAppWidget(widgetId, views);
        }
    }

    private static void bindPublisherMessage(Context context, RemoteViews views, PrayerTimesResult result) {
        String updateMessage = AppUpdateNotifier.getPendingWidgetMessage(context);
        // A pending app-update message takes priority. Only when it is empty is the result's
        // publisherMessage used, after trimming, with null treated as empty.
        String message = !updateMessage.isEmpty() ? updateMessage : (result == null || result.publisherMessage == null ? "" : result.publisherMessage.trim());

        // An empty message hides the status line entirely, so it takes no space under the image.
        if (message.isEmpty()) {
            views.setTextViewText(R.id.status, "");
            views.setViewVisibility(R.id.status, View.GONE);
        } else {
            views.setTextViewText(R.id.status, message);
            views.setViewVisibility(R.id.status, View.VISIBLE);
        }
    }

    private static RemoteViews baseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_duruvakit);
        showCalendarPendingIntent(context);
        // All three clickable views share this single intent. While an update is pending, the
        // update intent with request code 9202 replaces the refresh action.
        PendingIntent mainIntent = AppUpdateNotifier.hasPendingUpdate(context)
                ? AppUpdateNotifier.getPendingUpdateIntent(context, 9202)
                : refreshPendingIntent(context);
        views.setOnClickPendingIntent(R.id.widget_root, mainIntent);
        views.setOnClickPendingIntent(R.id.widget_image, mainIntent);
        views.setOnClickPendingIntent(R.id.status, mainIntent);
        return views;
    }

    /**
     * Creates an immutable activity PendingIntent that opens the calendar content URI.
     * FLAG_ACTIVITY_NEW_TASK is needed because it is launched from outside any activity.
     */
    private static PendingIntent showCalendarPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(CalendarContract.CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 3001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent intent = new Intent(context, DuruVakitWidgetProvider.class);
        intent.setAction(DuruVakitWidgetProvider.ACTION_REFRESH);
        // Request code 3002 keeps this broadcast PendingIntent separate from the calendar one
        // (3001). FLAG_UPDATE_CURRENT reuses the existing one and refreshes its contents.
        return PendingIntent.getBroadcast(context, 3002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
