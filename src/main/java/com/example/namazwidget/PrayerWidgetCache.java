/*
 * Stores prayer times for the home-screen widgets in the "prayer_widget_cache" preferences in two
 * forms: a multi-day array of raw day rows from saveFourDays, and a single-day record of parsed
 * item lists from save. load tries the day rows first and picks the row whose "tarih" equals
 * today's yyyy-MM-dd. If none matches, it uses the single-day record, but only when that record's
 * stored date is today. Both readers return null unless the cached slug equals the region_slug
 * currently stored in "prayer_notification_settings", so changing region hides the old data
 * without deleting it. Exceptions inside the read and write methods are swallowed and become null,
 * 0 or a skipped write.
 */
package com.example.namazwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalrarex.duruvakit.PrayerTimeItem;

/**
 * Widget icin local cache.
 *
 * - Seçili bölgenin 4 günlük cevabını saklar.
 * - Tekil gün kaydı varsa fallback olarak okunur.
 */
public final class PrayerWidgetCache {
    private static final String PREFS = "prayer_widget_cache";
    /**
     * Key for the JSON text of the raw day rows; it is written together with DAYS_COUNT, which
     * holds that array's length.
     */
    private static final String DAYS = "days";
    private static final String DAYS_COUNT = "days_count";
    private static final String ITEMS = "items";
    private static final String TIMELINE = "timeline";
    private static final String UPDATED = "updated";
    private static final String CITY = "city";
    private static final String FETCHED_AT = "fetched_at";
    private static final String TOP_DATE = "top_date";
    private static final String PUBLISHER_MESSAGE = "publisher_message";
    /**
     * Region slug that both cache forms belong to; each read compares it, trimmed, with the
     * current selection.
     */
    private static final String CACHE_SLUG = "cache_slug";
    private static final String CACHE_DATE_ISO = "cache_date_iso";
    private static final String CACHE_TZ_OFFSET = "cache_tz_offset";
    /**
     * 24 h = 86,400,000 ms; isStale uses >=, so data exactly this old already counts as stale.
     */
    private static final long MAX_CACHE_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Turkish locale for the HH:mm clock strings and for the month name in the "d MMMM yyyy"
     * fallback date.
     */
    private static final Locale TR = new Locale("tr", "TR");

    private PrayerWidgetCache() {}

    /** Tekil gün kaydı. */
    public static void save(Context context, PrayerTimesResult result) {
        // The whole batch is built first and written asynchronously by apply(); an exception
        // before apply (a null result or item list) leaves every stored key unchanged. FETCHED_AT
        // restarts the staleness clock.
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
        }
    }

    /**
     * Stores the raw day rows. ITEMS, TIMELINE, TOP_DATE, CACHE_DATE_ISO and CACHE_TZ_OFFSET are
     * not written here, so they keep whatever the last save() stored for the same region. The slug
     * comes from the current selection at save time, not from the rows.
     */
    public static void saveFourDays(Context context, String city, JSONArray days) {
        try {
            // The update stamp is the device clock at save time, such as "14:05", not a value
            // taken from the rows.
            String updatedAt = new SimpleDateFormat("HH:mm", TR).format(Calendar.getInstance().getTime());
            String currentSlug = currentSelectedSlug(context);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Another region's single-day record goes, so the new slug never covers its times.
            if (!currentSlug.equals(prefs.getString(CACHE_SLUG, ""))) prefs.edit().remove(ITEMS).remove(TIMELINE).apply();
            // A null array is stored as "[]" with count 0. The publisher message comes from the
            // first row that carries one.
            prefs.edit()
                    .putString(DAYS, days == null ? "[]" : days.toString())
                    .putInt(DAYS_COUNT, days == null ? 0 : days.length())
                    .putString(UPDATED, updatedAt)
                    .putString(CITY, city)
                    .putString(PUBLISHER_MESSAGE, readPublisherMessage(days))
                    .putString(CACHE_SLUG, currentSlug)
                    .putLong(FETCHED_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The day rows take priority. The single-day record is only a fallback, and both return null
     * for another region.
     */
    public static PrayerTimesResult load(Context context) {
        PrayerTimesResult fromDays = loadTodayFromFourDayCache(context);
        if (fromDays != null) return fromDays;
        return loadSingleDayFallback(context);
    }

    /**
     * Scans the rows in order and builds a result from the first row whose trimmed "tarih" equals
     * today. City, update stamp and message come from preferences, and the row's own message wins
     * over the stored one. The time-zone offset defaults to Integer.MIN_VALUE when no save() ever
     * stored it. Non-object rows are skipped.
     */
    private static PrayerTimesResult loadTodayFromFourDayCache(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!cacheMatchesCurrentRegion(context, prefs)) return null;
            JSONArray days = new JSONArray(prefs.getString(DAYS, "[]"));
            if (days.length() == 0) return null;
            // Locale.US keeps the digits ASCII, so the comparison with the row date is a plain
            // string match.
            String dateIso = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            for (int i = 0; i < days.length(); i++) {
                JSONObject row = days.optJSONObject(i);
                if (row == null) continue;
                String rowDate = row.optString("tarih", "").trim();
                if (!dateIso.equals(rowDate)) continue;
                PrayerTimesResult result = PrayerTimesService.buildResultFromRow(
                        row,
                        prefs.getString(CITY, "Bölge seçilmedi"),
                        prefs.getString(UPDATED, "--:--"),
                        readPublisherMessage(row, prefs.getString(PUBLISHER_MESSAGE, "")));
                return result.withRegionMeta(
                        prefs.getString(CACHE_SLUG, ""),
                        rowDate,
                        prefs.getInt(CACHE_TZ_OFFSET, Integer.MIN_VALUE));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns a result only if both stored lists parse and are non-empty, the region matches, and
     * CACHE_DATE_ISO is today. The active index and current time are computed again at read time
     * rather than stored.
     */
    private static PrayerTimesResult loadSingleDayFallback(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!cacheMatchesCurrentRegion(context, prefs)) return null;
            List<PrayerTimeItem> items = fromJson(new JSONArray(prefs.getString(ITEMS, "[]")));
            List<PrayerTimeItem> timeline = fromJson(new JSONArray(prefs.getString(TIMELINE, "[]")));
            if (items.isEmpty() || timeline.isEmpty()) return null;
            Calendar cal = Calendar.getInstance();
            // The record holds one day's times, so on any other day it is not today's.
            if (!new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()).equals(prefs.getString(CACHE_DATE_ISO, ""))) return null;
            String currentTime = new SimpleDateFormat("HH:mm", TR).format(cal.getTime());
            // The locale-formatted date for today is used only when no TOP_DATE key was ever
            // written.
            String topDate = prefs.getString(TOP_DATE, new SimpleDateFormat("d MMMM yyyy", TR).format(cal.getTime()));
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
                    prefs.getInt(CACHE_TZ_OFFSET, Integer.MIN_VALUE));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the slot whose range [own time, next time) contains now. Times are compared through
     * normalizedMinutesFromStart, with the first entry's minutes as base. The last slot ends one
     * day after that base; for example, a first entry at 05:00 (300) ends the last slot at 1740.
     * If no range contains now, it falls back to the last slot that started at or before now, or
     * 0. An empty or null timeline also gives 0.
     */
    private static int findActiveIndex(List<PrayerTimeItem> timeline) {
        if (timeline == null || timeline.isEmpty()) return 0;
        int start = PrayerTimesService.toMinutes(timeline.get(0).time);
        Calendar cal = Calendar.getInstance();
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int normalizedNow = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(nowMinutes), start);
        int activeIndex = 0;
        for (int i = 0; i < timeline.size(); i++) {
            int itemMinutes = PrayerTimesService.normalizedMinutesFromStart(timeline.get(i).time, start);
            int nextMinutes = i + 1 < timeline.size()
                    ? PrayerTimesService.normalizedMinutesFromStart(timeline.get(i + 1).time, start)
                    : start + (24 * 60);
            if (normalizedNow >= itemMinutes && normalizedNow < nextMinutes) return i;
            if (normalizedNow >= itemMinutes) activeIndex = i;
        }
        return activeIndex;
    }

    /** 
     * Verinin yaşını kontrol eder. Kayıt yoksa, bugüne ait kullanılabilir veri yoksa
     * veya veri 24 saatten eskiyse eski sayılır.
     */
    public static boolean isStale(Context context) {
        // A zero timestamp means no save has ever run, so the cache is stale straight away.
        long fetchedAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(FETCHED_AT, 0L);
        if (fetchedAt <= 0L) return true;
        // Data is also stale when neither form yields today's times for the current region,
        // however recent the fetch was.
        PrayerTimesResult cached = loadTodayFromFourDayCache(context);
        if (cached == null) cached = loadSingleDayFallback(context);
        if (cached == null) return true;
        // Otherwise only age matters: fetched 23 h 59 min ago is fresh, and 24 h ago is stale.
        return System.currentTimeMillis() - fetchedAt >= MAX_CACHE_AGE_MS;
    }

    /**
     * Applies the same region and today checks as load.
     */
    public static boolean hasUsableCache(Context context) {
        return load(context) != null;
    }

    /**
     * Counts the raw rows whatever their region or dates; unparsable text gives 0.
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
     * An empty selection never matches, even if the cached slug is empty too.
     */
    private static boolean cacheMatchesCurrentRegion(Context context, SharedPreferences cachePrefs) {
        String selected = currentSelectedSlug(context);
        if (selected.isEmpty()) return false;
        String cached = cachePrefs.getString(CACHE_SLUG, "");
        return cached != null && selected.equals(cached.trim());
    }

    /**
     * The selection lives in another preferences file; a null context or missing value yields "".
     */
    private static String currentSelectedSlug(Context context) {
        if (context == null) return "";
        String value = context
                .getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE)
                .getString("region_slug", "");
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the cleaned message of the first row that has a non-blank one, or "" when no row has
     * one.
     */
    private static String readPublisherMessage(JSONArray days) {
        if (days == null) return "";
        for (int i = 0; i < days.length(); i++) {
            JSONObject row = days.optJSONObject(i);
            String message = readPublisherMessage(row, "");
            if (!message.isEmpty()) return message;
        }
        return "";
    }

    /**
     * Key priority is yayinci_mesaji, yayinciMesaji, publisher_message, widget_mesaji, then the
     * fallback. A null row checks only the fallback.
     */
    private static String readPublisherMessage(JSONObject row, String fallback) {
        String raw = firstNonEmpty(
                row == null ? "" : row.optString("yayinci_mesaji", ""),
                row == null ? "" : row.optString("yayinciMesaji", ""),
                row == null ? "" : row.optString("publisher_message", ""),
                row == null ? "" : row.optString("widget_mesaji", ""),
                fallback == null ? "" : fallback);
        return cleanPublisherMessage(raw);
    }

    /**
     * Returns the first value that is non-null and non-blank, trimmed; otherwise "".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Turns newlines, returns and tabs into spaces, collapses runs of spaces, and cuts to 80
     * characters before a final trim. For example, "a\n\n b" becomes "a b".
     */
    private static String cleanPublisherMessage(String raw) {
        if (raw == null) return "";
        String out = raw.trim();
        if (out.isEmpty()) return "";
        out = out.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        while (out.contains("  ")) out = out.replace("  ", " ");
        if (out.length() > 80) out = out.substring(0, 80).trim();
        return out;
    }
    /**
     * Each item becomes {key, name, time}, the shape that fromJson reads back.
     */
    private static JSONArray toJson(List<PrayerTimeItem> items) throws Exception {
        JSONArray array = new JSONArray();
        for (PrayerTimeItem item : items) {
            JSONObject obj = new JSONObject();
            obj.put("key", item.key);
            obj.put("name", item.name);
            obj.put("time", item.time);
            array.put(obj);
        }
        return array;
    }

    /**
     * getString throws when a key is missing, so one bad entry makes the calling reader return
     * null.
     */
    private static List<PrayerTimeItem> fromJson(JSONArray array) throws Exception {
        List<PrayerTimeItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            list.add(new PrayerTimeItem(obj.getString("key"), obj.getString("name"), obj.getString("time")));
        }
        return list;
    }
}
