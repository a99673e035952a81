/*
 * Builds RemoteViews for the boxed widget in three states: loading, an error text, or the cached
 * prayer timeline. Each render starts from baseViews, which sizes the text from the widget's
 * reported dimensions and sets one tap target for the root, the status line and every box. The
 * boxes are then cleared or filled, and the result is pushed for each widget id. Both the status
 * text and the tap target consult AppUpdateNotifier. While an update is pending, the status shows
 * the update text and a tap opens the update URL instead of broadcasting ACTION_REFRESH.
 */
package com.jalrarex.duruvakit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.List;

public final class BoxedPrayerWidgetRenderer {
    private BoxedPrayerWidgetRenderer() {}

    /**
     * The three arrays are parallel: index i in each refers to the same box, and timeline item i
     * goes to slot i. Odd slots come first, so items 0 to 5 fill boxes 1, 3, …, 11 and items 6 to
     * 11 fill boxes 2, 4, …, 12.
     */
    private static final int[] BOX_IDS = new int[] {
        R.id.boxed_item_1, R.id.boxed_item_3, R.id.boxed_item_5, R.id.boxed_item_7,
        R.id.boxed_item_9, R.id.boxed_item_11, R.id.boxed_item_2, R.id.boxed_item_4,
        R.id.boxed_item_6, R.id.boxed_item_8, R.id.boxed_item_10, R.id.boxed_item_12
    };

    private static final int[] NAME_IDS = new int[] {
        R.id.boxed_name_1, R.id.boxed_name_3, R.id.boxed_name_5, R.id.boxed_name_7,
        R.id.boxed_name_9, R.id.boxed_name_11, R.id.boxed_name_2, R.id.boxed_name_4,
        R.id.boxed_name_6, R.id.boxed_name_8, R.id.boxed_name_10, R.id.boxed_name_12
    };

    private static final int[] TIME_IDS = new int[] {
        R.id.boxed_time_1, R.id.boxed_time_3, R.id.boxed_time_5, R.id.boxed_time_7,
        R.id.boxed_time_9, R.id.boxed_time_11, R.id.boxed_time_2, R.id.boxed_time_4,
        R.id.boxed_time_6, R.id.boxed_time_8, R.id.boxed_time_10, R.id.boxed_time_12
    };

    public static void renderLoading(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = baseViews(context, appWidgetManager, appWidgetId);
            clearBoxes(views);
            views.setTextViewText(R.id.status, "Kutulu vakitler y\u00fckleniyor");
            views.setTextViewText(R.id.publisher_message, "");
            views.setViewVisibility(R.id.publisher_message, android.view.View.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Shows the caller's message in the status line with every box hidden.
     */
    public static void renderError(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String message) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = baseViews(context, appWidgetManager, appWidgetId);
            clearBoxes(views);
            views.setTextViewText(R.id.status, message);
            views.setTextViewText(R.id.publisher_message, "");
            views.setViewVisibility(R.id.publisher_message, android.view.View.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static void renderTimes(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, PrayerTimesResult result) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = baseViews(context, appWidgetManager, appWidgetId);
            bindBoxes(views, result);
            String updateMessage = AppUpdateNotifier.getPendingWidgetMessage(context);
            // A pending-update message takes the status line ahead of the date and city text.
            views.setTextViewText(R.id.status, updateMessage.isEmpty() ? buildTopStatus(result) : updateMessage);
            bindPublisherMessage(views, result);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * When both date and city are non-blank they are joined with " - ". When only one is present
     * it stands alone, and when both are blank the result is "".
     */
    private static String buildTopStatus(PrayerTimesResult result) {
        if (result == null) return "";
        String date = result.topDate == null ? "" : result.topDate.trim();
        String city = result.city == null ? "" : result.city.trim();
        if (!date.isEmpty() && !city.isEmpty()) return date + " - " + city;
        if (!date.isEmpty()) return date;
        return city;
    }

    private static RemoteViews baseViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_boxed_times);
        applyResponsiveTextSizes(views, appWidgetManager, appWidgetId);
        // The whole widget gets one tap target. While an update is pending it opens the update URL
        // under its own request code; otherwise it is the refresh broadcast.
        PendingIntent refresh = AppUpdateNotifier.hasPendingUpdate(context)
            ? AppUpdateNotifier.getPendingUpdateIntent(context, 9203)
            : refreshPendingIntent(context);
        views.setOnClickPendingIntent(R.id.widget_root, refresh);
        views.setOnClickPendingIntent(R.id.status, refresh);
        for (int id : BOX_IDS) views.setOnClickPendingIntent(id, refresh);
        return views;
    }

    private static void applyResponsiveTextSizes(RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // These defaults apply when the host reports no size, or when reading the options fails.
        float minWidth = 150f;
        float minHeight = 220f;
        try {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            if (options != null) {
                minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) minWidth);
                minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) minHeight);
            }
        } catch (Exception ignored) {}

        // With the defaults, 150 wide by 220 high: row height is max(18, 202/6) ≈ 33.7, column
        // width is 75, scaleBase is min(33.7, 75/3.2) ≈ 23.4. The name size becomes ≈ 12.9sp and
        // the time size is clamped up to 17sp. The status size is clamped to 12sp and the
        // publisher size to 8sp.
        float rowHeightDp = Math.max(18f, (minHeight - 18f) / 6f);
        float columnWidthDp = Math.max(60f, minWidth / 2f);
        float scaleBase = Math.min(rowHeightDp, columnWidthDp / 3.2f);
        float nameSp = clamp(scaleBase * 0.55f, 12f, 19f);
        float timeSp = clamp(scaleBase * 0.72f, 17f, 30f);

        views.setTextViewTextSize(R.id.status, TypedValue.COMPLEX_UNIT_SP, clamp(minWidth / 14f, 12f, 17f));
        views.setTextColor(R.id.status, Color.WHITE);
        views.setTextViewTextSize(R.id.publisher_message, TypedValue.COMPLEX_UNIT_SP, clamp(minWidth / 19f - 1f, 8f, 12f));
        for (int id : NAME_IDS) views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, nameSp);
        for (int id : TIME_IDS) views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, timeSp);
    }

    /**
     * Returns min when value is below it and max when value is above it; min is expected not to
     * exceed max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void bindPublisherMessage(RemoteViews views, PrayerTimesResult result) {
        String msg = result == null || result.publisherMessage == null ? "" : result.publisherMessage.trim();
        if (msg.isEmpty()) {
            views.setTextViewText(R.id.publisher_message, "");
            views.setViewVisibility(R.id.publisher_message, android.view.View.GONE);
        } else {
            views.setTextViewText(R.id.publisher_message, msg);
            views.setViewVisibility(R.id.publisher_message, android.view.View.VISIBLE);
        }
    }

    private static void bindBoxes(RemoteViews views, PrayerTimesResult result) {
        // Clearing first keeps slots beyond the item count invisible. Items beyond the twelfth are
        // dropped.
        clearBoxes(views);
        if (result == null || result.timelineItems == null) return;
        List<PrayerTimeItem> items = result.timelineItems;
        // The active box is matched by key rather than position, so every item sharing the active
        // item's key is highlighted. An out-of-range activeIndex highlights none.
        String activeKey = result.activeIndex >= 0 && result.activeIndex < items.size() ? items.get(result.activeIndex).key : null;
        int count = Math.min(items.size(), BOX_IDS.length);
        for (int i = 0; i < count; i++) {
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
            // INVISIBLE rather than GONE keeps each box's space, so the grid does not shift when
            // fewer items are shown.
            views.setViewVisibility(BOX_IDS[i], android.view.View.INVISIBLE);
            views.setTextViewText(NAME_IDS[i], "");
            views.setTextViewText(TIME_IDS[i], "");
            views.setInt(BOX_IDS[i], "setBackgroundResource", R.drawable.widget_box_background);
        }
    }

    /**
     * The explicit target is the provider, whose onReceive handles ACTION_REFRESH.
     */
    private static PendingIntent refreshPendingIntent(Context context) {
        Intent intent = new Intent(context, BoxedPrayerWidgetProvider.class);
        intent.setAction(BoxedPrayerWidgetProvider.ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, 4002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
