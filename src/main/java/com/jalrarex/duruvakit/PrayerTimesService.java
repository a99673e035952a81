/*
 * Fetches a region's prayer times from the server by slug and turns the response into a
 * PrayerTimesResult for today. fetchToday reads the stored slug and city label from shared
 * preferences and passes them to fetchTodayBySlug. That method requests four days, checks the
 * returned region, caches up to four days from today for the widget when a Context is given, and
 * then builds the result from today's row. buildResultFromRow reads each time key into an ordered
 * list and picks the active entry by comparing the current clock with minute values shifted past
 * midnight relative to the first entry.
 */
package com.jalrarex.duruvakit;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerTimesService {
    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private PrayerTimesService() {}

    /**
     * Keys read by fetchToday from the "prayer_notification_settings" preferences.
     */
    public static final String PREF_REGION_SLUG = "region_slug";
    public static final String PREF_CITY_DISPLAY = "city_display";

    public static final String PREF_REGION_CONTINENT = "region_continent";
    public static final String PREF_REGION_COUNTRY = "region_country";
    public static final String PREF_REGION_PROVINCE = "region_province";
    public static final String PREF_REGION_DISTRICT = "region_district";

    /**
     * Label used by fetchToday when no city label has been stored.
     */
    public static final String DEFAULT_CITY_DISPLAY = "Bölge seçilmedi";

    /**
     * Matches the first h:mm or hh:mm anywhere in a value, so extra text around the time is
     * ignored; in "05:07 (+1)" it finds "05:07".
     */
    private static final Pattern HH_MM = Pattern.compile("(\\d{1,2}:\\d{2})");
    /**
     * Locale for the month names in the display date and for HH:mm formatting.
     */
    private static final Locale TR = new Locale("tr", "TR");

    public static PrayerTimesResult fetchToday(Context context) throws Exception {
        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);

        String slug = sp.getString(PREF_REGION_SLUG, "");
        String city = sp.getString(PREF_CITY_DISPLAY, DEFAULT_CITY_DISPLAY);

        // An empty or blank slug fails here before any network request; a valid slug is trimmed
        // before it is passed on.
        if (slug == null || slug.trim().isEmpty()) {
            throw new IllegalStateException("Bölge seçilmedi. Önce kıta, ülke, il ve ilçe seçin.");
        }

        return fetchTodayBySlug(context, slug.trim(), city);
    }

    /**
     * Context may be null, as with the two-argument overload; then only the widget cache step is
     * skipped.
     */
    public static PrayerTimesResult fetchTodayBySlug(Context context, String slug, String cityDisplay) throws Exception {
        JSONObject root = fetchTimesJson(context, slug);
        JSONObject yer = root.optJSONObject("yer");

        String resultSlug = yer == null ? "" : cleanText(yer.optString("slug", ""));

        // A missing or empty slug in the response is accepted, and only a different non-empty slug
        // is rejected.
        if (!resultSlug.isEmpty() && !resultSlug.equals(slug)) {
            throw new IllegalStateException(
                    "Sunucudan farklı bölge döndü: " + resultSlug + " / beklenen: " + slug
            );
        }

        String finalCityDisplay = cityDisplay;

        if (yer != null) {
            // The district name wins over the place name, and the caller's label is used only when
            // both are empty after cleanText.
            finalCityDisplay = firstNonEmpty(
                    yer.optString("ilce_adi", ""),
                    yer.optString("yer_adi", ""),
                    cityDisplay
            );
        }

        // This runs before findTodayRow, so an empty vakitler array fails with its message first
        // and the cache is never written.
        JSONArray selectedDays = selectFourDaysFromToday(root);
        if (context != null) {
            PrayerWidgetCache.saveFourDays(context, finalCityDisplay, selectedDays);
        }

        JSONObject row = findTodayRow(root);
        Calendar now = Calendar.getInstance();
        String updateTime = new SimpleDateFormat("HH:mm", TR).format(now.getTime());

        String publisherMessage = readPublisherMessage(root, row);
        PrayerTimesResult parsed = buildResultFromRow(row, finalCityDisplay, updateTime, publisherMessage);

        // The raw API date and the offset are attached to the result through withRegionMeta
        // together with the requested slug.
        String apiDate = cleanText(row.optString("tarih", ""));
        int timeZoneOffsetMinutes = readTimeZoneOffsetMinutes(root, row);

        return parsed.withRegionMeta(slug, apiDate, timeZoneOffsetMinutes);
    }

    public static PrayerTimesResult fetchTodayBySlug(String slug, String cityDisplay) throws Exception {
        return fetchTodayBySlug(null, slug, cityDisplay);
    }

    public static PrayerTimesResult buildResultFromRow(JSONObject row, String cityDisplay, String updateTime) {
        // With root passed as null, only the row's own message keys are consulted.
        return buildResultFromRow(row, cityDisplay, updateTime, readPublisherMessage(null, row));
    }

    /**
     * The order of these calls sets the timeline order, starting at Akşam, and findActiveIndex
     * depends on it. Keys with no readable time are left out, not kept as blanks.
     */
    public static PrayerTimesResult buildResultFromRow(JSONObject row, String cityDisplay, String updateTime, String publisherMessage) {
        List<PrayerTimeItem> list = new ArrayList<>();

        addExact(list, row, "aksam", "Akşam");
        addExact(list, row, "yatsi", "Yatsı");
        addExact(list, row, "gece_dort_alti", "Teheccüd");
        addExact(list, row, "gece_bes_alti", "Seher");
        addExact(list, row, "imsak", "Fecr");
        addExact(list, row, "gunes", "Güneş");
        addExact(list, row, "duha", "Duha");
        addExact(list, row, "dahve_kubra", "Dahve-i Kübra");
        addExact(list, row, "ogle", "Öğle");
        addExact(list, row, "asr_evvel", "Asr-ı Evvel");
        addExact(list, row, "asr_sani", "Asr-ı Sani");
        addExact(list, row, "gurub", "Gurub");

        // At least one entry is required, because findActiveIndex reads the first item as the
        // start of the day.
        if (list.isEmpty()) {
            throw new IllegalStateException("Sunucudan vakit alanları okunamadı.");
        }

        Calendar now = Calendar.getInstance();
        String currentTime = new SimpleDateFormat("HH:mm", TR).format(now.getTime());

        // An unparseable date is shown as raw text; only an empty one falls back to today's date
        // in the "d MMMM yyyy" Turkish form.
        String displayDate = formatDisplayDate(cleanText(row.optString("tarih", "")));
        if (displayDate.isEmpty()) {
            displayDate = new SimpleDateFormat("d MMMM yyyy", TR).format(now.getTime());
        }

        // A separate list object holding the same items, so a later change to one list does not
        // change the other.
        List<PrayerTimeItem> timelineList = new ArrayList<>(list);

        return new PrayerTimesResult(
                cityDisplay,
                list,
                timelineList,
                findActiveIndex(list),
                updateTime,
                currentTime,
                displayDate,
                publisherMessage
        );
    }

    private static JSONArray selectFourDaysFromToday(JSONObject root) {
        JSONArray vakitler = root.optJSONArray("vakitler");

        if (vakitler == null || vakitler.length() == 0) {
            throw new IllegalStateException("Sunucuda vakit kaydı yok.");
        }

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        JSONArray result = new JSONArray();

        for (int i = 0; i < vakitler.length(); i++) {
            JSONObject row = vakitler.optJSONObject(i);
            if (row == null) continue;

            String tarih = cleanText(row.optString("tarih", ""));

            // A plain string comparison gives date order because yyyy-MM-dd is zero-padded. Rows
            // with an empty tarih sort before today and are skipped.
            if (tarih.compareTo(today) >= 0) {
                result.put(row);

                // Stops at four rows, matching the gun=4 request.
                if (result.length() >= 4) {
                    break;
                }
            }
        }

        if (result.length() == 0) {
            // When no row is dated today or later, findTodayRow finds none either and throws with
            // the expected date.
            result.put(findTodayRow(root));
        }

        return result;
    }

    private static JSONObject fetchTimesJson(Context context, String slug) throws Exception {
        // Encodes the slug so that characters such as spaces or '&' cannot break the query string.
        String safeSlug = URLEncoder.encode(slug, StandardCharsets.UTF_8.name());

        JSONObject root = DuruMobileApi.get(
                context,
                "vakitler",
                "slug=" + safeSlug + "&gun=4"
        );

        if (!root.optBoolean("success", false)) {
            // When success is false, error_code is preferred over mesaj, with a fixed text used
            // only if both are absent.
            String mesaj = root.optString(
                    "error_code",
                    root.optString("mesaj", "Sunucu success=false döndürdü")
            );
            throw new IllegalStateException(mesaj);
        }

        // Only the presence of the key is checked here; a value that is not an array is caught
        // later by the optJSONArray checks.
        if (!root.has("vakitler")) {
            throw new IllegalStateException("Sunucu vakitler dizisi döndürmedi.");
        }

        return root;
    }

    private static JSONObject parseJsonObject(String raw) throws Exception {
        String value = raw == null ? "" : raw.trim();

        // Text before the first '{' is dropped, so a prefix such as a byte order mark or a notice
        // still parses; with no '{' at all, an exception is thrown.
        int first = value.indexOf('{');
        if (first < 0) {
            throw new IllegalStateException("JSON nesnesi bekleniyordu, sunucu farklı çıktı döndürdü.");
        }

        return new JSONObject(value.substring(first));
    }

    private static String httpGet(String urlText) throws Exception {
        URL url = new URL(urlText);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        // Connecting and reading each time out after 12 seconds.
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("Accept", "application/json");

        int code = conn.getResponseCode();
        // For non-2xx codes the error stream is read, so the server's error body goes into the
        // exception message.
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();

        String body = readAll(stream);
        conn.disconnect();

        if (code < 200 || code >= 300) {
            throw new IllegalStateException("Sunucu hatası: " + code + " / " + body);
        }

        return body;
    }

    private static JSONObject findTodayRow(JSONObject root) {
        JSONArray vakitler = root.optJSONArray("vakitler");

        if (vakitler == null || vakitler.length() == 0) {
            throw new IllegalStateException("Sunucuda vakit kaydı yok.");
        }

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

        for (int i = 0; i < vakitler.length(); i++) {
            JSONObject row = vakitler.optJSONObject(i);
            if (row == null) continue;

            String tarih = cleanText(row.optString("tarih", ""));
            // Needs an exact match with the device's local date; the first matching row wins if
            // dates repeat.
            if (tarih.equals(today)) {
                return row;
            }
        }

        JSONObject firstRow = vakitler.optJSONObject(0);
        String firstDate = firstRow == null ? "" : cleanText(firstRow.optString("tarih", ""));

        throw new IllegalStateException(
                "Bugünün vakti sunucuda yok. Beklenen tarih: " + today
                        + (firstDate.isEmpty() ? "" : " / ilk kayıt: " + firstDate)
        );
    }

    private static void addExact(List<PrayerTimeItem> list, JSONObject row, String jsonKey, String title) {
        // A key that is missing or has no readable time is skipped, so the list can be shorter
        // than the twelve keys.
        String time = cleanTimeOrEmpty(row.optString(jsonKey, ""));

        if (!time.isEmpty()) {
            list.add(new PrayerTimeItem(jsonKey, title, time));
        }
    }

    private static int readTimeZoneOffsetMinutes(JSONObject root, JSONObject row) {
        // Row fields are tried before root fields, and for each source the keys are tried in this
        // order.
        String raw = firstNonEmpty(
                row == null ? "" : row.optString("saat_dilimi", ""),
                row == null ? "" : row.optString("greenwichMeanTimeZone", ""),
                row == null ? "" : row.optString("gmt", ""),
                row == null ? "" : row.optString("timezone", ""),
                root == null ? "" : root.optString("saat_dilimi", ""),
                root == null ? "" : root.optString("greenwichMeanTimeZone", ""),
                root == null ? "" : root.optString("gmt", ""),
                root == null ? "" : root.optString("timezone", "")
        );

        // Integer.MIN_VALUE is the result when no offset is found or it cannot be parsed.
        if (raw.isEmpty()) return Integer.MIN_VALUE;

        raw = raw.trim()
                .replace("UTC", "")
                .replace("GMT", "")
                .replace(" ", "");

        if (raw.isEmpty()) return Integer.MIN_VALUE;

        try {
            // The sign is taken before all '+' and '-' are removed: "UTC+03:00" gives 180, and
            // "GMT-5.5" gives -330.
            boolean negative = raw.startsWith("-");
            raw = raw.replace("+", "").replace("-", "");

            if (raw.contains(":")) {
                String[] parts = raw.split(":");
                int h = Integer.parseInt(parts[0]);
                // A value without a minutes part, such as "3:", counts as 0 minutes.
                int m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                int total = h * 60 + m;
                return negative ? -total : total;
            }

            // A decimal comma is accepted, so "+3,5" gives 3.5 hours and 210 minutes.
            double hours = Double.parseDouble(raw.replace(",", "."));
            int total = (int) Math.round(hours * 60.0);
            return negative ? -total : total;
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String readPublisherMessage(JSONObject root, JSONObject row) {
        // Root keys win over row keys, and within each source the snake_case key is tried first.
        String raw = firstNonEmpty(
                root == null ? "" : root.optString("yayinci_mesaji", ""),
                root == null ? "" : root.optString("yayinciMesaji", ""),
                root == null ? "" : root.optString("publisher_message", ""),
                root == null ? "" : root.optString("widget_mesaji", ""),
                row == null ? "" : row.optString("yayinci_mesaji", ""),
                row == null ? "" : row.optString("yayinciMesaji", ""),
                row == null ? "" : row.optString("publisher_message", ""),
                row == null ? "" : row.optString("widget_mesaji", "")
        );
        return cleanPublisherMessage(raw);
    }

    private static String cleanPublisherMessage(String raw) {
        String value = cleanText(raw);
        if (value.isEmpty()) return "";
        value = value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        // Repeats until no double spaces remain, so any run of whitespace ends up as a single
        // space.
        while (value.contains("  ")) {
            value = value.replace("  ", " ");
        }
        // Mesajı en fazla 80 karakterle sınırla.
        if (value.length() > 80) {
            // Trimming after the cut drops a space left at the end by the cut.
            value = value.substring(0, 80).trim();
        }
        return value;
    }

    private static String cleanTimeOrEmpty(String raw) {
        if (raw == null) return "";

        Matcher m = HH_MM.matcher(raw);
        if (!m.find()) return "";

        String time = m.group(1);
        String[] parts = time.split(":");

        // Going through minutes and toTime pads the hour, so "5:07" becomes "05:07" and "25:10"
        // wraps to "01:10".
        return toTime(Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]));
    }

    private static String formatDisplayDate(String apiDate) {
        String value = cleanText(apiDate);
        if (value.isEmpty()) return "";

        try {
            // A date that does not parse as yyyy-MM-dd is returned as it came.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
            if (date == null) return value;

            return new SimpleDateFormat("d MMMM yyyy", TR).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    private static String cleanText(String value) {
        if (value == null) return "";
        value = value.trim();
        // The literal text "null", in any case, is treated as empty, the same as a missing value.
        if ("null".equalsIgnoreCase(value)) return "";
        return value;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            String clean = cleanText(value);
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";

        BufferedReader br = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
        );

        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are joined with no separator, because readLine strips the line breaks.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Expects "H:mm" or "HH:mm" text; input without a colon or with non-numeric parts throws.
     */
    public static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static String toTime(double minutes) {
        int value = (int) Math.round(minutes);
        // Rounds, then folds any value into 0..1439: -30 becomes 1410 ("23:30"), and 1500 becomes
        // 60 ("01:00").
        value = (value % 1440 + 1440) % 1440;

        return String.format(
                Locale.getDefault(),
                "%02d:%02d",
                value / 60,
                value % 60
        );
    }

    public static int normalizedMinutesFromStart(String time, int startMinute) {
        int minute = toMinutes(time);
        // Times earlier than the start are moved to the next day; with start 1140 (19:00), "02:00"
        // becomes 1560.
        if (minute < startMinute) minute += 1440;
        return minute;
    }

    private static int findActiveIndex(List<PrayerTimeItem> times) {
        Calendar now = Calendar.getInstance();
        int currentMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        // The first entry, Akşam, is the origin, so the whole timeline runs in one ascending range
        // from it.
        int startMinute = toMinutes(times.get(0).time);
        int normalizedNow = normalizedMinutesFromStart(toTime(currentMinute), startMinute);

        int activeIndex = 0;

        for (int i = 0; i < times.size(); i++) {
            int startNormalized = normalizedMinutesFromStart(times.get(i).time, startMinute);
            int endNormalized;

            if (i + 1 < times.size()) {
                endNormalized = normalizedMinutesFromStart(times.get(i + 1).time, startMinute);
            } else {
                // The last entry lasts until the first entry comes round again the next day.
                endNormalized = startMinute + 1440;
            }

            // With Akşam at 19:00, Yatsı at 20:30 and the next entry at 01:00, a clock of 21:00
            // becomes 1260 and lands in [1230, 1500), which gives index 1.
            if (normalizedNow >= startNormalized && normalizedNow < endNormalized) {
                return i;
            }

            // When no half-open range holds the clock, the fallback is the last entry whose start
            // has already passed.
            if (normalizedNow >= startNormalized) {
                activeIndex = i;
            }
        }

        return activeIndex;
    }
}
