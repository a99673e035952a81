/*
 * Fetches today's prayer times for a region slug, either the one saved in preferences or one
 * passed in, and turns them into a PrayerTimesResult for display. fetchTodayBySlug calls the
 * DuruMobileApi "vakitler" endpoint for four days. It rejects a response for a different slug, and
 * when a Context is present it caches up to four rows from today onward in PrayerWidgetCache. It
 * then builds the result from the row whose date equals the device's date. The public minute
 * helpers map clock times onto a 0–1439 minute scale, and findActiveIndex uses them to locate the
 * current slot in a cycle that starts at Akşam.
 */
package com.example.namazwidget;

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

import com.jalrarex.duruvakit.DuruMobileApi;
import com.jalrarex.duruvakit.PrayerTimeItem;

/**
 * A static-only utility; the private constructor stops instances, and no field holds mutable
 * state.
 */
public final class PrayerTimesService {

    /**
     * These are keys into the "prayer_notification_settings" preferences; fetchToday reads only
     * the slug and the city display name.
     */
    public static final String PREF_REGION_SLUG = "region_slug";
    public static final String PREF_CITY_DISPLAY = "city_display";

    public static final String PREF_REGION_CONTINENT = "region_continent";
    public static final String PREF_REGION_COUNTRY = "region_country";
    public static final String PREF_REGION_PROVINCE = "region_province";
    public static final String PREF_REGION_DISTRICT = "region_district";

    /**
     * This is the display name used when no city name has been stored.
     */
    public static final String DEFAULT_CITY_DISPLAY = "Bölge seçilmedi";

    /**
     * The Turkish locale gives Turkish month names in the display date.
     */
    private static final Locale TR = new Locale("tr", "TR");
    /**
     * The pattern captures the first h:mm or hh:mm anywhere in a string, so surrounding text such
     * as a suffix after the time is ignored.
     */
    private static final Pattern HH_MM = Pattern.compile("(\\d{1,2}:\\d{2})");

    private PrayerTimesService() {}

    // Kaydedilmiş slug varsa onu kullanır, yoksa hata verir.
    public static PrayerTimesResult fetchToday(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(
                "prayer_notification_settings",
                Context.MODE_PRIVATE
        );

        String slug = prefs.getString(PREF_REGION_SLUG, "");
        String cityDisplay = prefs.getString(PREF_CITY_DISPLAY, DEFAULT_CITY_DISPLAY);

        // A whitespace-only slug counts as missing. The slug passed on is trimmed so it can equal
        // the slug the server echoes back.
        if (slug == null || slug.trim().isEmpty()) {
            throw new IllegalStateException("Bölge seçilmedi. Önce kıta, ülke, il ve ilçe seçin.");
        }

        return fetchTodayBySlug(context, slug.trim(), cityDisplay);
    }

    /**
     * With no Context, nothing is cached for the widget, and DuruMobileApi receives null for its
     * context.
     */
    public static PrayerTimesResult fetchTodayBySlug(String slug, String cityDisplay) throws Exception {
        return fetchTodayBySlug(null, slug, cityDisplay);
    }

    public static PrayerTimesResult fetchTodayBySlug(Context context, String slug, String cityDisplay) throws Exception {
        JSONObject root = fetchTimesJson(context, slug);

        JSONObject serverYer = root.optJSONObject("yer");
        String serverSlug = serverYer == null ? "" : cleanText(serverYer.optString("slug", ""));
        // An empty server slug skips this check. A mismatch throws before the cache save below, so
        // another region's times never replace the cached ones.
        if (!serverSlug.isEmpty() && !serverSlug.equals(slug)) {
            throw new IllegalStateException("Sunucudan farklı bölge döndü: " + serverSlug + " / beklenen: " + slug);
        }

        String displayName = cityDisplay;
        if (serverYer != null) {
            String yerAdi = cleanText(serverYer.optString("yer_adi", ""));
            String ilceAdi = cleanText(serverYer.optString("ilce_adi", ""));
            // The district name wins over the place name, which wins over the caller's name. For
            // example, an empty ilce_adi with yer_adi "Kadıköy" gives "Kadıköy".
            displayName = firstNonEmpty(ilceAdi, yerAdi, cityDisplay);
        }

        JSONArray upcomingVakitler = selectFourDaysFromToday(root);
        // The cache is written before findTodayRow runs, so the four days are stored even if
        // today's row is then missing and the method throws.
        if (context != null) {
            PrayerWidgetCache.saveFourDays(context, displayName, upcomingVakitler);
        }

        JSONObject todayRow = findTodayRow(root);

        Calendar now = Calendar.getInstance();
        // updatedAt records the clock time of this fetch; currentTime in the result is taken again
        // inside buildResultFromRow.
        String updatedAt = new SimpleDateFormat("HH:mm", TR).format(now.getTime());
        String yayinciMesaji = readPublisherMessage(root, todayRow);

        PrayerTimesResult result = buildResultFromRow(
                todayRow,
                displayName,
                updatedAt,
                yayinciMesaji
        );

        // The region metadata holds the slug, the row's raw tarih text, and the time-zone offset
        // in minutes, or Integer.MIN_VALUE when no offset can be read.
        return result.withRegionMeta(
                slug,
                cleanText(todayRow.optString("tarih", "")),
                readTimeZoneOffsetMinutes(root, todayRow)
        );
    }

    /**
     * Without a separate root object, this overload looks for the publisher message only in the
     * row's own keys.
     */
    public static PrayerTimesResult buildResultFromRow(JSONObject row, String cityDisplay, String updatedAt) {
        return buildResultFromRow(row, cityDisplay, updatedAt, readPublisherMessage(null, row));
    }

    public static PrayerTimesResult buildResultFromRow(JSONObject row, String cityDisplay, String updatedAt, String publisherMessage) {
        List<PrayerTimeItem> times = new ArrayList<>();

        // The list starts at Akşam on purpose, because findActiveIndex treats item 0 as the start
        // of the cycle. Keys without a readable time are skipped, so indexes do not map to fixed
        // keys.
        addExact(times, row, "aksam", "Akşam");
        addExact(times, row, "yatsi", "Yatsı");
        addExact(times, row, "gece_dort_alti", "Teheccüd");
        addExact(times, row, "gece_bes_alti", "Seher");
        addExact(times, row, "imsak", "Fecr");
        addExact(times, row, "gunes", "Güneş");
        addExact(times, row, "duha", "Duha");
        addExact(times, row, "dahve_kubra", "Dahve-i Kübra");
        addExact(times, row, "ogle", "Öğle");
        addExact(times, row, "asr_evvel", "Asr-ı Evvel");
        addExact(times, row, "asr_sani", "Asr-ı Sani");
        addExact(times, row, "gurub", "Gurub");

        // An empty list must stop here, because findActiveIndex reads times.get(0).
        if (times.isEmpty()) {
            throw new IllegalStateException("Sunucudan vakit alanları okunamadı.");
        }

        Calendar now = Calendar.getInstance();
        String currentTime = new SimpleDateFormat("HH:mm", TR).format(now.getTime());
        // When tarih cannot be parsed, formatDisplayDate returns the raw text, so the device-date
        // fallback applies only when tarih is absent or blank.
        String displayDate = formatDisplayDate(cleanText(row.optString("tarih", "")));
        if (displayDate.isEmpty()) {
            displayDate = new SimpleDateFormat("d MMMM yyyy", TR).format(now.getTime());
        }

        // The timeline is a separate list holding the same item objects, so changing its order or
        // size leaves times untouched.
        List<PrayerTimeItem> timelineTimes = new ArrayList<>(times);
        return new PrayerTimesResult(
                cityDisplay,
                times,
                timelineTimes,
                findActiveIndex(times),
                updatedAt,
                currentTime,
            displayDate,
                publisherMessage
        );
    }

    // Bugünden başlayarak en fazla 4 günün kaydını seçer.
    private static JSONArray selectFourDaysFromToday(JSONObject root) {
        // This method throws the same error as findTodayRow when the array is missing or empty.
        JSONArray source = root.optJSONArray("vakitler");
        if (source == null || source.length() == 0) {
            throw new IllegalStateException("Sunucuda vakit kaydı yok.");
        }

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        JSONArray selected = new JSONArray();

        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;

            String date = cleanText(item.optString("tarih", ""));
            // Zero-padded yyyy-MM-dd strings sort lexically in date order, so a string comparison
            // acts as a date comparison. Rows are taken in array order, and the first four on or
            // after today are kept. A blank date compares below today and is skipped.
            if (date.compareTo(today) >= 0) {
                selected.put(item);
                if (selected.length() >= 4) break;
            }
        }

        // When every row is older than today, no row can equal today either, so this call throws
        // the "no row for today" error.
        if (selected.length() == 0) {
            selected.put(findTodayRow(root));
        }

        return selected;
    }

    private static JSONObject fetchTimesJson(Context context, String slug) throws Exception {
        // The slug is URL-encoded so reserved characters survive inside the query string; gun=4
        // asks for four days.
        String encodedSlug = URLEncoder.encode(slug, StandardCharsets.UTF_8.name());
        JSONObject root = DuruMobileApi.get(context, "vakitler", "slug=" + encodedSlug + "&gun=4");
        if (!root.optBoolean("success", false)) {
            // The error text prefers error_code, then mesaj, then a fixed message.
            String message = root.optString("error_code", root.optString("mesaj", "Sunucu success=false döndürdü"));
            throw new IllegalStateException(message);
        }

        // This check only confirms the key exists; its type is checked later by optJSONArray in
        // the callers.
        if (!root.has("vakitler")) {
            throw new IllegalStateException("Sunucu vakitler dizisi döndürmedi.");
        }

        return root;
    }

    /**
     * Any text before the first '{' is dropped, so a leading prefix does not break parsing; input
     * with no '{' at all throws.
     */
    private static JSONObject parseJsonObject(String raw) throws Exception {
        String trimmed = raw == null ? "" : raw.trim();
        int start = trimmed.indexOf('{');
        if (start < 0) {
            throw new IllegalStateException("JSON nesnesi bekleniyordu, sunucu farklı çıktı döndürdü.");
        }
        return new JSONObject(trimmed.substring(start));
    }

    private static String httpGet(String urlString) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setRequestMethod("GET");
        // Connecting and reading each time out after 12 seconds.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        int code = connection.getResponseCode();
        // A non-2xx response is read from the error stream, so its body can go into the exception
        // message below.
        InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        String response = readAll(stream);
        connection.disconnect();

        if (code < 200 || code >= 300) {
            throw new IllegalStateException("Sunucu hatası: " + code + " / " + response);
        }

        return response;
    }

    private static JSONObject findTodayRow(JSONObject root) {
        JSONArray vakitler = root.optJSONArray("vakitler");
        if (vakitler == null || vakitler.length() == 0) {
            throw new IllegalStateException("Sunucuda vakit kaydı yok.");
        }

        // Today is taken from the device clock in the default time zone. Locale.US keeps the
        // digits ASCII so they match the server's tarih strings.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

        for (int i = 0; i < vakitler.length(); i++) {
            JSONObject item = vakitler.optJSONObject(i);
            if (item == null) continue;

            String date = cleanText(item.optString("tarih", ""));
            if (date.equals(today)) return item;
        }

        JSONObject first = vakitler.optJSONObject(0);
        String firstDate = first == null ? "" : cleanText(first.optString("tarih", ""));
        // The message adds the first row's date, which shows how far the server's range is from
        // the device date.
        throw new IllegalStateException("Bugünün vakti sunucuda yok. Beklenen tarih: " + today + (firstDate.isEmpty() ? "" : " / ilk kayıt: " + firstDate));
    }

    private static void addExact(List<PrayerTimeItem> list, JSONObject row, String jsonKey, String name) {
        // Times are normalized to HH:mm, and a key that is missing or has no readable time adds
        // nothing.
        String time = cleanTimeOrEmpty(row.optString(jsonKey, ""));
        if (!time.isEmpty()) {
            list.add(new PrayerTimeItem(jsonKey, name, time));
        }
    }

    // Saat dilimi okunamazsa Integer.MIN_VALUE döner.
    private static int readTimeZoneOffsetMinutes(JSONObject root, JSONObject row) {
        // Row keys are tried before root keys, and within each object the key order is fixed; the
        // first non-empty cleaned value wins.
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

        if (raw.isEmpty()) {
            return Integer.MIN_VALUE;
        }

        // Prefixes and spaces are stripped, so "GMT+03:00" becomes "+03:00".
        raw = raw.trim()
                .replace("UTC", "")
                .replace("GMT", "")
                .replace(" ", "");
        if (raw.isEmpty()) {
            return Integer.MIN_VALUE;
        }

        try {
            // The sign is remembered and then every sign is removed. For example, "+03:00" gives
            // 180, "-3.5" gives -210, and "5,5" gives 330 after the comma becomes a dot.
            boolean negative = raw.startsWith("-");
            raw = raw.replace("+", "").replace("-", "");

            if (raw.contains(":")) {
                String[] parts = raw.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                int minutes = hour * 60 + minute;
                return negative ? -minutes : minutes;
            }

            double hours = Double.parseDouble(raw.replace(",", "."));
            int minutes = (int) Math.round(hours * 60.0);
            return negative ? -minutes : minutes;
        } catch (Exception e) {
            // Any parse failure, such as non-numeric text, falls back to the same
            // Integer.MIN_VALUE marker as a missing value.
            return Integer.MIN_VALUE;
        }
    }

    private static String readPublisherMessage(JSONObject root, JSONObject row) {
        // Root keys take precedence over the same keys in the row.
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

    private static String cleanPublisherMessage(String value) {
        String message = cleanText(value);
        if (message.isEmpty()) return "";

        message = message.replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ');
        // Runs of spaces are repeatedly halved until only single spaces remain.
        while (message.contains("  ")) {
            message = message.replace("  ", " ");
        }

        // The message is capped at 80 characters, and trim then removes a space left at the cut.
        if (message.length() > 80) {
            message = message.substring(0, 80).trim();
        }

        return message;
    }

    private static String cleanTimeOrEmpty(String value) {
        if (value == null) return "";
        Matcher matcher = HH_MM.matcher(value);
        if (!matcher.find()) return "";

        // For example, "5:07" gives 307 minutes and then "05:07". Out-of-range text such as
        // "25:99" gives 1599, which wraps to 159 and "02:39".
        String[] parts = matcher.group(1).split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        return toTime(hour * 60 + minute);
    }

    /**
     * Parse failure returns the input unchanged, so the caller still shows something.
     */
    private static String formatDisplayDate(String yyyyMmDd) {
        String value = cleanText(yyyyMmDd);
        if (value.isEmpty()) return "";
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = input.parse(value);
            if (date == null) return value;
            return new SimpleDateFormat("d MMMM yyyy", TR).format(date);
        } catch (Exception ignored) {
            return value;
        }
    }

    private static String cleanText(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // The text "null" in any letter case is treated as empty, like a real null.
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }

    /**
     * Each value is cleaned before testing, so the returned string is already trimmed, and it is
     * empty only if every value is blank.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            String cleaned = cleanText(value);
            if (!cleaned.isEmpty()) return cleaned;
        }
        return "";
    }

    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line breaks, so a multi-line body comes back as one joined line.
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * The input must be "H:MM" or "HH:MM"; anything else throws from split indexing or parseInt.
     */
    public static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * The value is rounded and then wrapped into one day. For example, -30 gives 1410 and "23:30",
     * and 1500 gives 60 and "01:00". Digits follow the default locale.
     */
    public static String toTime(double minutesValue) {
        int minutes = (int) Math.round(minutesValue);
        minutes = (minutes % 1440 + 1440) % 1440;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * A time earlier than the start is moved to the next day. With a start of 18:00 (1080), 05:00
     * (300) becomes 1740.
     */
    public static int normalizedMinutesFromStart(String time, int startMinutes) {
        int minutes = toMinutes(time);
        if (minutes < startMinutes) {
            minutes += 1440;
        }
        return minutes;
    }

    /**
     * The current time and each item are normalized against item 0, and the method returns the
     * slot i whose range from item i up to item i+1 holds now; the last slot ends at start plus
     * 1440. For example, with Akşam 18:30 and Yatsı 20:00, now 19:10 gives 1150, which lies in
     * 1110 to 1200, so the index is 0. Now 03:00 gives 1620.
     */
    private static int findActiveIndex(List<PrayerTimeItem> times) {
        Calendar now = Calendar.getInstance();
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        int startMinutes = toMinutes(times.get(0).time);
        int currentNormalized = normalizedMinutesFromStart(toTime(currentMinutes), startMinutes);

        int activeIndex = 0;

        for (int i = 0; i < times.size(); i++) {
            int startNormalized = normalizedMinutesFromStart(times.get(i).time, startMinutes);
            int endNormalized;

            if (i + 1 < times.size()) {
                endNormalized = normalizedMinutesFromStart(times.get(i + 1).time, startMinutes);
            } else {
                endNormalized = startMinutes + 1440;
            }

            if (currentNormalized >= startNormalized && currentNormalized < endNormalized) {
                return i;
            }

            // If no slot contains now, as when items are out of order, the result is the last item
            // whose start is not after now.
            if (currentNormalized >= startNormalized) {
                activeIndex = i;
            }
        }

        return activeIndex;
    }
}
