/*
 * Keeps the widgets' prayer times in one private SharedPreferences file in two forms: a single-day
 * snapshot that save() writes from a PrayerTimesResult, and a multi-day JSON array that
 * saveFourDays() writes. load() first looks for today's row in the array and builds the result
 * through PrayerTimesService; if there is none, it falls back to the snapshot. Both paths return
 * null unless the cached slug matches the region_slug currently selected in the notification
 * settings, and the snapshot must also be dated today. isStale() and hasUsableCache() are built on
 * the same loaders, so they follow the same region and date rules. Reads and writes swallow their
 * exceptions, so callers get null, 0 or no write instead of a throw.
 */
package com.jalrarex.duruvakit;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerWidgetCache {
    private static final String PREFS = "prayer_widget_cache";
    private static final String ITEMS = "items";
    private static final String TIMELINE = "timeline";
    private static final String DAYS = "days";
    private static final String DAYS_COUNT = "days_count";
    private static final String UPDATED = "updated";
    private static final String CITY = "city";
    private static final String TOP_DATE = "top_date";
    private static final String PUBLISHER_MESSAGE = "publisher_message";
    private static final String CACHE_SLUG = "cache_slug";
    private static final String CACHE_DATE_ISO = "cache_date_iso";
    private static final String CACHE_TZ_OFFSET = "cache_tz_offset";
    private static final String FETCHED_AT = "fetched_at";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. isStale() treats a fetch at least
     * this old as stale.
     */
    private static final long MAX_CACHE_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Turkish locale for clock and long-date strings. ISO dates are formatted with Locale.US, so
     * the yyyy-MM-dd digits compare directly against the stored row dates.
     */
    private static final Locale TR = new Locale("tr", "TR");

    private PrayerWidgetCache() {
    }

    /**
     * Writes every field of the result plus the fetch time through one editor. toJson runs before
     * apply(), so if it throws (for example on a null list), nothing is written and the exception
     * is dropped. The time-zone offset is stored only here, so rows loaded from the multi-day
     * array reuse whatever offset the last save() left.
     */
    public static void save(Context context, PrayerTimesResult result) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(ITEMS, toJson(result.items).toString())
                    .putString(TIMELINE, toJson(result.timelineItems).toString())
                    .putString(UPDATED, result.updatedAt)
                    .putString(CITY, result.city)
                    .putString(TOP_DATE, result.topDate)
                    .putString(PUBLISHER_MESSAGE, result.publisherMessage)
                    .putString(CACHE_SLUG, result.regionSlug)
                    .putString(CACHE_DATE_ISO, result.dateIso)
                    .putInt(CACHE_TZ_OFFSET, result.timeZoneOffsetMinutes)
                    .putLong(FETCHED_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {
            // Widget yine de çalışsın; önbellek yazılamazsa sadece fallback eksiktir.
        }
    }

    /**
     * Seçili bölgeye ait yaklaşık 4 günlük vakitleri saklar.
     * Günlük geçişte o günün tüm vakitleri daha önce inmiş olur.
     */
    public static void saveFourDays(Context context, String city, JSONArray days) {
        // ITEMS, TIMELINE, TOP_DATE, CACHE_DATE_ISO and CACHE_TZ_OFFSET stay as the last save()
        // of the same region wrote them.
        try {
            // The update time shown on the widget is the clock at save time in HH:mm, not a value
            // taken from the data.
            String updatedAt = new SimpleDateFormat("HH:mm", TR).format(Calendar.getInstance().getTime());
            // The slug comes from the region selected in settings, not from the days array. The
            // array is therefore filed under whichever region is selected when this runs.
            String slug = currentSelectedSlug(context);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Another region's single-day snapshot goes, so the new slug never covers its times.
            if (!slug.equals(prefs.getString(CACHE_SLUG, ""))) prefs.edit().remove(ITEMS).remove(TIMELINE).apply();
            // A null days list still overwrites the array with [] and a count of 0, after which
            // load() can only use the snapshot. The stored publisher message is the first
            // non-empty one found in any row.
            prefs.edit()
                    .putString(DAYS, days == null ? "[]" : days.toString())
                    .putInt(DAYS_COUNT, days == null ? 0 : days.length())
                    .putString(UPDATED, updatedAt)
                    .putString(CITY, city)
                    .putString(PUBLISHER_MESSAGE, readPublisherMessage(days))
                    .putString(CACHE_SLUG, slug)
                    .putLong(FETCHED_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {
            // Önbellek güncellemesi hata verirse sessizce geçilir.
        }
    }

    /**
     * Today's row from the multi-day array wins. Otherwise the single-day snapshot is used if it
     * is today's. Returns null when neither loads for the selected region.
     */
    public static PrayerTimesResult load(Context context) {
        PrayerTimesResult fourDay = loadTodayFromFourDayCache(context);
        if (fourDay != null) {
            return fourDay;
        }
        return loadSingleDayFallback(context);
    }

    /**
     * Returns the row whose tarih equals today's date, so a multi-day array keeps serving each new
     * day until its last row has passed. A parse error, a region mismatch, an empty array or no
     * matching row all give null.
     */
    private static PrayerTimesResult loadTodayFromFourDayCache(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!cacheMatchesCurrentRegion(context, prefs)) {
                return null;
            }

            JSONArray days = new JSONArray(prefs.getString(DAYS, "[]"));
            if (days.length() == 0) {
                return null;
            }

            String todayIso = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            for (int i = 0; i < days.length(); i++) {
                JSONObject row = days.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                String rowDate = row.optString("tarih", "").trim();
                if (todayIso.equals(rowDate)) {
                    // The row's own publisher message wins, and the message stored for the whole
                    // array is only the fallback.
                    PrayerTimesResult result = PrayerTimesService.buildResultFromRow(
                            row,
                            prefs.getString(CITY, "Bölge seçilmedi"),
                            prefs.getString(UPDATED, "--:--"),
                            readPublisherMessage(row, prefs.getString(PUBLISHER_MESSAGE, ""))
                    );
                    // CACHE_TZ_OFFSET reads as Integer.MIN_VALUE when no save() has ever written
                    // it.
                    return result.withRegionMeta(
                            prefs.getString(CACHE_SLUG, ""),
                            rowDate,
                            prefs.getInt(CACHE_TZ_OFFSET, Integer.MIN_VALUE)
                    );
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Rebuilds the result from the snapshot lists. A missing key inside a stored item makes
     * fromJson throw, which ends here as null. Either list being empty also gives null.
     */
    private static PrayerTimesResult loadSingleDayFallback(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!cacheMatchesCurrentRegion(context, prefs)) {
                return null;
            }

            List<PrayerTimeItem> items = fromJson(new JSONArray(prefs.getString(ITEMS, "[]")));
            List<PrayerTimeItem> timeline = fromJson(new JSONArray(prefs.getString(TIMELINE, "[]")));
            if (items.isEmpty() || timeline.isEmpty()) {
                return null;
            }

            Calendar now = Calendar.getInstance();
            // The snapshot holds one day's times, so on any other day it is not today's.
            if (!new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime()).equals(prefs.getString(CACHE_DATE_ISO, ""))) {
                return null;
            }
            // The top time is just the clock time at load.
            String currentTime = new SimpleDateFormat("HH:mm", TR).format(now.getTime());
            // When no top date is stored, falls back to today's date in d MMMM yyyy form with
            // Turkish month names.
            String topDate = prefs.getString(TOP_DATE, new SimpleDateFormat("d MMMM yyyy", TR).format(now.getTime()));
            // The active index is recomputed from the clock at load time rather than read from
            // storage.
            return new PrayerTimesResult(
                    prefs.getString(CITY, "Bölge seçilmedi"),
                    items,
                    timeline,
                    findActiveIndex(timeline),
                    prefs.getString(UPDATED, "--:--"),
                    currentTime,
                    topDate,
                    prefs.getString(PUBLISHER_MESSAGE, ""),
                    prefs.getString(CACHE_SLUG, ""),
                    prefs.getString(CACHE_DATE_ISO, ""),
                    prefs.getInt(CACHE_TZ_OFFSET, Integer.MIN_VALUE)
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Picks the slot the current clock falls in. Each time is turned into minutes relative to the
     * first item by PrayerTimesService.normalizedMinutesFromStart, and the last slot ends one day
     * after the first item. If no slot contains the time, it keeps the last item whose start has
     * passed, or 0 if none has. A null or empty list also gives 0.
     */
    private static int findActiveIndex(List<PrayerTimeItem> items) {
        if (items == null || items.isEmpty()) {
            return 0;
        }

        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 14:05 gives 14 * 60 + 5 = 845. The value is passed back
        // through toTime so it is normalized the same way as the item strings.
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int anchor = PrayerTimesService.toMinutes(items.get(0).time);
        int activeMinutes = PrayerTimesService.normalizedMinutesFromStart(
                PrayerTimesService.toTime(currentMinutes),
                anchor
        );

        int active = 0;
        for (int i = 0; i < items.size(); i++) {
            int itemMinutes = PrayerTimesService.normalizedMinutesFromStart(items.get(i).time, anchor);
            int nextMinutes = i + 1 < items.size()
                    ? PrayerTimesService.normalizedMinutesFromStart(items.get(i + 1).time, anchor)
                    : anchor + (24 * 60);
            if (activeMinutes >= itemMinutes && activeMinutes < nextMinutes) {
                return i;
            }
            if (activeMinutes >= itemMinutes) {
                active = i;
            }
        }
        return active;
    }

    /**
     * Returns true when no fetch time was ever recorded, when neither loader finds usable data for
     * today and the selected region, or when the last write is at least MAX_CACHE_AGE_MS old. A
     * write less than a day old can therefore still count as stale, for example right after
     * switching regions.
     */
    public static boolean isStale(Context context) {
        long fetchedAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(FETCHED_AT, 0L);
        if (fetchedAt <= 0L) {
            return true;
        }
        if (loadTodayFromFourDayCache(context) == null && loadSingleDayFallback(context) == null) {
            return true;
        }
        return System.currentTimeMillis() - fetchedAt >= MAX_CACHE_AGE_MS;
    }

    /**
     * Runs the full load, so it is false for another region's data or a past day's snapshot.
     */
    public static boolean hasUsableCache(Context context) {
        return load(context) != null;
    }

    /**
     * Counts the rows in the stored array with no region or date check. Unparsable data counts as
     * 0.
     */
    public static int storedDayCount(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray days = new JSONArray(prefs.getString(DAYS, "[]"));
            return days.length();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * With no region selected nothing matches, so nothing loads until a region is chosen. The
     * stored slug is trimmed here before the comparison; the selected one is trimmed in
     * currentSelectedSlug.
     */
    private static boolean cacheMatchesCurrentRegion(Context context, SharedPreferences prefs) {
        String current = currentSelectedSlug(context);
        if (current.isEmpty()) {
            return false;
        }
        String cached = prefs.getString(CACHE_SLUG, "");
        return cached != null && current.equals(cached.trim());
    }

    /**
     * Reads the selected region from the notification settings file. A null context or a missing
     * value gives an empty string.
     */
    private static String currentSelectedSlug(Context context) {
        if (context == null) {
            return "";
        }
        String slug = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE)
                .getString("region_slug", "");
        return slug == null ? "" : slug.trim();
    }

    /**
     * Scans the rows in order and returns the first cleaned message. A null array or no message
     * anywhere gives an empty string.
     */
    private static String readPublisherMessage(JSONArray days) {
        if (days == null) {
            return "";
        }
        for (int i = 0; i < days.length(); i++) {
            JSONObject row = days.optJSONObject(i);
            String message = readPublisherMessage(row, "");
            if (!message.isEmpty()) {
                return message;
            }
        }
        return "";
    }

    /**
     * Checks four row keys in a fixed order and then the fallback; a null row leaves only the
     * fallback. The chosen value is cleaned, so a fallback message is cleaned too.
     */
    private static String readPublisherMessage(JSONObject row, String fallback) {
        String message = firstNonEmpty(
                row == null ? "" : row.optString("yayinci_mesaji", ""),
                row == null ? "" : row.optString("yayinciMesaji", ""),
                row == null ? "" : row.optString("publisher_message", ""),
                row == null ? "" : row.optString("widget_mesaji", ""),
                fallback == null ? "" : fallback
        );
        return cleanPublisherMessage(message);
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or an empty string if there
     * is none.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Flattens the message to one line for the widget: line breaks and tabs become spaces and runs
     * of spaces are collapsed. For example, a, two line breaks, a space, then b first gives a,
     * three spaces and b, then two spaces, then one. The result is then cut to 80 characters and
     * trimmed again.
     */
    private static String cleanPublisherMessage(String value) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) {
            return "";
        }
        safe = safe.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        while (safe.contains("  ")) {
            safe = safe.replace("  ", " ");
        }
        if (safe.length() > 80) {
            safe = safe.substring(0, 80).trim();
        }
        return safe;
    }

    /**
     * Stores only the key, name and time of each item. A null list throws, and save() catches it.
     */
    private static JSONArray toJson(List<PrayerTimeItem> items) throws Exception {
        JSONArray array = new JSONArray();
        for (PrayerTimeItem item : items) {
            JSONObject object = new JSONObject();
            object.put("key", item.key);
            object.put("name", item.name);
            object.put("time", item.time);
            array.put(object);
        }
        return array;
    }

    /**
     * Uses the strict getters, so a single malformed entry fails the whole list instead of being
     * skipped.
     */
    private static List<PrayerTimeItem> fromJson(JSONArray array) throws Exception {
        List<PrayerTimeItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            items.add(new PrayerTimeItem(object.getString("key"), object.getString("name"), object.getString("time")));
        }
        return items;
    }
}
