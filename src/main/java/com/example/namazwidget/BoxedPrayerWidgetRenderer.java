/*
 * Builds RemoteViews for the boxed layout: up to twelve prayer boxes with name and time, a top
 * status line of date and city, and an optional publisher message. Every render path creates fresh
 * views per widget, sizes text from that widget's reported dimensions, wires every tap to a
 * refresh broadcast and pushes the whole layout with updateAppWidget, so each path must set every
 * view it relies on. renderTimes fills boxes from a PrayerTimesResult, while renderLoading and
 * renderError leave all boxes empty.
 */
package com.example.namazwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.jalrarex.duruvakit.PrayerTimeItem;
import com.jalrarex.duruvakit.R;

import java.util.List;

public final class BoxedPrayerWidgetRenderer {
    /**
     * The three arrays are parallel and must keep the same order: position i is one box, its name
     * and its time. Odd numbers come first, so items 0 to 5 go to boxes 1, 3, 5, 7, 9, 11 and
     * items 6 to 11 to boxes 2, 4, 6, 8, 10, 12; for example item 6 lands in box 2.
     */
    private static final int[] BOX_IDS = {
            R.id.boxed_item_1, R.id.boxed_item_3, R.id.boxed_item_5, R.id.boxed_item_7, R.id.boxed_item_9, R.id.boxed_item_11,
            R.id.boxed_item_2, R.id.boxed_item_4, R.id.boxed_item_6, R.id.boxed_item_8, R.id.boxed_item_10, R.id.boxed_item_12
    };

    private static final int[] NAME_IDS = {
            R.id.boxed_name_1, R.id.boxed_name_3, R.id.boxed_name_5, R.id.boxed_name_7, R.id.boxed_name_9, R.id.boxed_name_11,
            R.id.boxed_name_2, R.id.boxed_name_4, R.id.boxed_name_6, R.id.boxed_name_8, R.id.boxed_name_10, R.id.boxed_name_12
    };

    private static final int[] TIME_IDS = {
            R.id.boxed_time_1, R.id.boxed_time_3, R.id.boxed_time_5, R.id.boxed_time_7, R.id.boxed_time_9, R.id.boxed_time_11,
            R.id.boxed_time_2, R.id.boxed_time_4, R.id.boxed_time_6, R.id.boxed_time_8, R.id.boxed_time_10, R.id.boxed_time_12
    };

    private BoxedPrayerWidgetRenderer() {
    }

    public static void renderLoading(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            RemoteViews views = baseViews(context, appWidgetManager, widgetId);
            clearBoxes(views);
            views.setTextViewText(R.id.status, "Kutulu vakitler yükleniyor");
            views.setTextViewText(R.id.publisher_message, "");
            views.setViewVisibility(R.id.publisher_message, android.view.View.GONE);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Same as renderLoading except that the status line shows the caller's message.
     */
    public static void renderError(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String message) {
        for (int widgetId : appWidgetIds) {
            RemoteViews views = baseViews(context, appWidgetManager, widgetId);
            clearBoxes(views);
            views.setTextViewText(R.id.status, message);
            views.setTextViewText(R.id.publisher_message, "");
            views.setViewVisibility(R.id.publisher_message, android.view.View.GONE);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    public static void renderTimes(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, PrayerTimesResult result) {
        for (int widgetId : appWidgetIds) {
            RemoteViews views = baseViews(context, appWidgetManager, widgetId);
            bindBoxes(views, result);
            views.setTextViewText(R.id.status, buildTopStatus(result));
            bindPublisherMessage(views, result);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }


    /**
     * Joins the trimmed date and city as "day - city"; if only one is non-empty it is returned
     * alone, and two empty or null values give an empty string.
     */
    private static String buildTopStatus(PrayerTimesResult result) {
        if (result == null) return "";
        String day = result.topDate == null ? "" : result.topDate.trim();
        String location = result.city == null ? "" : result.city.trim();
        if (!day.isEmpty() && !location.isEmpty()) return day + " - " + location;
        return !day.isEmpty() ? day : location;
    }

    private static RemoteViews baseViews(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_boxed_times);
        applyResponsiveTextSizes(views, appWidgetManager, widgetId);
        // Root, status and every box share one refresh PendingIntent, since each call builds the
        // same intent with the same request code.
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent(context));
        views.setOnClickPendingIntent(R.id.status, refreshPendingIntent(context));
        for (int boxId : BOX_IDS) {
            views.setOnClickPendingIntent(boxId, refreshPendingIntent(context));
        }
        return views;
    }



    // Yazı boyutları widget'in genişlik ve yüksekliğine göre ölçeklenir;
    // üst durum yazısının rengi kod tarafından beyaza sabitlenir.
    private static void applyResponsiveTextSizes(RemoteViews views, AppWidgetManager appWidgetManager, int widgetId) {
        float minWidth = 150f;
        float minHeight = 220f;
        try {
            // The options hold the widget's minimum size in dp; if they are missing or the call
            // throws, the 150 by 220 defaults stay.
            Bundle opts = appWidgetManager.getAppWidgetOptions(widgetId);
            if (opts != null) {
                minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) minWidth);
                minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) minHeight);
            }
        } catch (Exception ignored) {
        }

        // Yazı yüksekliği ve kutu genişliği birlikte dikkate alınır.
        float rowHeight = Math.max(18f, (minHeight - 18f) / 6f);
        // With the defaults, rowHeight is max(18, 202/6) = 33.67 and scaleBase is min(33.67,
        // 75/3.2 = 23.44) = 23.44, so box names get 23.44*0.55 = 12.89 sp and box times 16.88
        // raised to 17 sp; the header 150/14 = 10.71 is raised to 12 and the message 6.89 to 8.
        float scaleBase = Math.min(rowHeight, Math.max(60f, minWidth / 2f) / 3.20f);

        float headerText = clamp(minWidth / 14f, 12f, 17f);
        float messageText = clamp(minWidth / 19f - 1f, 8f, 12f);
        float boxName = clamp(scaleBase * 0.55f, 12f, 19f);
        float boxTime = clamp(scaleBase * 0.72f, 17f, 30f);

        views.setTextViewTextSize(R.id.status, TypedValue.COMPLEX_UNIT_SP, headerText);
        views.setTextColor(R.id.status, Color.WHITE);

        views.setTextViewTextSize(R.id.publisher_message, TypedValue.COMPLEX_UNIT_SP, messageText);

        for (int id : NAME_IDS) views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, boxName);
        for (int id : TIME_IDS) views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, boxTime);
    }

    /**
     * Assumes min <= max; values below min return min and values above max return max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A message that is null, empty or only whitespace hides the view so it takes no space.
     */
    private static void bindPublisherMessage(RemoteViews views, PrayerTimesResult result) {
        String message = result == null || result.publisherMessage == null ? "" : result.publisherMessage.trim();
        if (message.isEmpty()) {
            views.setTextViewText(R.id.publisher_message, "");
            views.setViewVisibility(R.id.publisher_message, android.view.View.GONE);
        } else {
            views.setTextViewText(R.id.publisher_message, message);
            views.setViewVisibility(R.id.publisher_message, android.view.View.VISIBLE);
        }
    }


    /**
     * Clearing first keeps boxes beyond the item count hidden with the default background, and
     * items past the twelfth are not shown. The highlight is matched by key rather than index, so
     * every item sharing the active item's key is highlighted, and an out-of-range activeIndex
     * highlights none.
     */
    private static void bindBoxes(RemoteViews views, PrayerTimesResult result) {
        clearBoxes(views);
        if (result == null || result.timelineItems == null) return;

        List<PrayerTimeItem> items = result.timelineItems;
        String activeKey = null;
        if (result.activeIndex >= 0 && result.activeIndex < items.size()) {
            PrayerTimeItem active = items.get(result.activeIndex);
            activeKey = active.key;
        }

        int max = Math.min(items.size(), BOX_IDS.length);
        for (int i = 0; i < max; i++) {
            PrayerTimeItem item = items.get(i);
            boolean active = activeKey != null && activeKey.equals(item.key);
            views.setViewVisibility(BOX_IDS[i], android.view.View.VISIBLE);
            views.setTextViewText(NAME_IDS[i], item.name);
            views.setTextViewText(TIME_IDS[i], item.time);
            views.setInt(BOX_IDS[i], "setBackgroundResource", active ? R.drawable.widget_box_active_background : R.drawable.widget_box_background);
            views.setTextColor(NAME_IDS[i], active ? Color.WHITE : Color.rgb(243, 245, 248));
            views.setTextColor(TIME_IDS[i], active ? Color.rgb(224, 172, 91) : Color.WHITE);
        }
    }

    private static void clearBoxes(RemoteViews views) {
        for (int i = 0; i < BOX_IDS.length; i++) {
            // INVISIBLE rather than GONE keeps empty boxes occupying their space, so the grid does
            // not shift when fewer items are shown.
            views.setViewVisibility(BOX_IDS[i], android.view.View.INVISIBLE);
            views.setTextViewText(NAME_IDS[i], "");
            views.setTextViewText(TIME_IDS[i], "");
            views.setInt(BOX_IDS[i], "setBackgroundResource", R.drawable.widget_box_background);
        }
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent intent = new Intent(context, BoxedPrayerWidgetProvider.class);
        intent.setAction(BoxedPrayerWidgetProvider.ACTION_REFRESH);
        // FLAG_UPDATE_CURRENT with the fixed request code 4002 reuses one PendingIntent, and
        // FLAG_IMMUTABLE keeps the sender from filling in or changing the intent.
        return PendingIntent.getBroadcast(context, 4002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
