/*
 * Stand-in for the DuruVakit HTTP API, which cannot be had here (see README and ../shared/api.md).
 * A small working server on 127.0.0.1 (a free port unless one is given) that answers the app's
 * GET requests to /api-mobil/mobil.php from the data file beside it, regions.json: the region
 * lists, the nearest district to a GPS fix, the version check and each day's prayer times,
 * computed from the sun's position for the district and date asked. Runs and tests point the app
 * at it with the system property duruvakit.api.url.
 *
 * The times of a day, in the order the app reads them, with the sun's altitude h:
 *   aksam          sunset, h = -0.833 deg (refraction and the sun's radius)
 *   yatsi          evening, h = -17 deg
 *   gece_dort_alti the end of the fourth sixth of the night (aksam to the next day's imsak)
 *   gece_bes_alti  the end of the fifth sixth of that night
 *   imsak          morning, h = -18 deg
 *   gunes          sunrise, h = -0.833 deg
 *   duha           morning, h = +5 deg
 *   dahve_kubra    halfway from imsak to aksam
 *   ogle           the sun's transit
 *   asr_evvel      a shadow as long as the object plus its noon shadow
 *   asr_sani       a shadow twice as long as the object plus its noon shadow
 *   gurub          evening, h = +5 deg
 * A time the sun never reaches that day is left out of the row.
 */
package duruapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DuruApiServer {
    public static final String PATH = "/api-mobil/mobil.php";

    private final HttpServer server;
    private final Path dataFile;

    private DuruApiServer(HttpServer server, Path dataFile) {
        this.server = server;
        this.dataFile = dataFile;
    }

    /** Serves on 127.0.0.1:port (0 takes a free one). The data file is read again for each request. */
    public static DuruApiServer start(Path dataFile, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DuruApiServer api = new DuruApiServer(http, dataFile);
        http.createContext(PATH, api::handle);
        http.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            body = answer(query, new JSONObject(Files.readString(dataFile))).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            body = ("Sunucu hatası: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            write(exchange, body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        write(exchange, body);
    }

    private static void write(HttpExchange exchange, byte[] body) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Logical errors answer 200 with success:false and a mesaj, as the app reads them. */
    private static JSONObject answer(Map<String, String> q, JSONObject data) throws Exception {
        String islem = q.getOrDefault("islem", "");
        switch (islem) {
            case "versiyon":
                return version(q, data.getJSONObject("surum"));
            case "ulkeler":
                return list(countries(data));
            case "iller":
                return list(provinces(q, data));
            case "ilceler":
                return list(districts(q, data));
            case "gps_bolge":
                return nearest(q, data);
            case "vakitler":
                return times(q, data);
            default:
                return error("Bilinmeyen işlem: " + islem);
        }
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("success", false).put("mesaj", message);
    }

    private static JSONObject list(JSONArray rows) throws Exception {
        return new JSONObject().put("success", true).put("data", rows);
    }

    private static JSONObject version(Map<String, String> q, JSONObject latest) throws Exception {
        int installed = parseInt(q.get("version_code"));
        boolean newer = latest.getInt("kod") > installed;
        return new JSONObject()
                .put("success", true)
                .put("latest_version_code", latest.getInt("kod"))
                .put("latest_version_name", latest.getString("ad"))
                .put("latest_version_date", latest.optString("tarih", ""))
                .put("update_url", latest.optString("adres", ""))
                .put("update_available", newer)
                .put("update_required", newer && latest.optBoolean("zorunlu", false))
                .put("version_status", newer ? "guncelleme_var" : "guncel")
                .put("mesaj", newer ? latest.optString("mesaj", "") : "");
    }

    private static JSONArray countries(JSONObject data) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray countries = data.getJSONArray("ulkeler");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            rows.put(new JSONObject().put("kita", c.getString("kita")).put("ulke_adi", c.getString("ulke_adi")).put("ulke_id", c.getString("ulke_id")));
        }
        return rows;
    }

    /** Each filter the request names must match; the app sends one id or name at a time. */
    private static JSONArray provinces(Map<String, String> q, JSONObject data) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray countries = data.getJSONArray("ulkeler");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            if (!matches(q, c, "ulke_id", "ulke_adi", new String[]{"ulke_id", "diyanet_ulke_id", "country_id"}, new String[]{"ulke_adi", "country"})) continue;
            JSONArray provinces = c.getJSONArray("iller");
            for (int j = 0; j < provinces.length(); j++) {
                JSONObject p = provinces.getJSONObject(j);
                rows.put(new JSONObject().put("sehir_adi", p.getString("sehir_adi")).put("sehir_id", p.getString("sehir_id")).put("ulke_adi", c.getString("ulke_adi")));
            }
        }
        return rows;
    }

    private static JSONArray districts(Map<String, String> q, JSONObject data) throws Exception {
        JSONArray rows = new JSONArray();
        eachDistrict(data, (c, p, d) -> {
            if (matches(q, c, "ulke_id", "ulke_adi", new String[0], new String[]{"ulke_adi"})
                    && matches(q, p, "sehir_id", "sehir_adi", new String[]{"sehir_id", "diyanet_sehir_id", "il_id", "state_id"}, new String[]{"sehir_adi", "il_adi", "city"})) {
                rows.put(new JSONObject()
                        .put("ilce_adi", d.getString("ilce_adi"))
                        .put("ilce_id", d.getString("ilce_id"))
                        .put("slug", d.getString("slug"))
                        .put("sehir_adi", p.getString("sehir_adi"))
                        .put("ulke_adi", c.getString("ulke_adi")));
            }
        });
        return rows;
    }

    private interface DistrictVisitor {
        void visit(JSONObject country, JSONObject province, JSONObject district) throws Exception;
    }

    /** Visits every district of the data with its province and country, in the data's order. */
    private static void eachDistrict(JSONObject data, DistrictVisitor visitor) throws Exception {
        JSONArray countries = data.getJSONArray("ulkeler");
        for (int i = 0; i < countries.length(); i++) {
            JSONArray provinces = countries.getJSONObject(i).getJSONArray("iller");
            for (int j = 0; j < provinces.length(); j++) {
                JSONArray districts = provinces.getJSONObject(j).getJSONArray("ilceler");
                for (int k = 0; k < districts.length(); k++) {
                    visitor.visit(countries.getJSONObject(i), provinces.getJSONObject(j), districts.getJSONObject(k));
                }
            }
        }
    }

    private static boolean matches(Map<String, String> q, JSONObject item, String idField, String nameField, String[] idParams, String[] nameParams) {
        for (String param : idParams) {
            if (q.containsKey(param) && !q.get(param).equals(item.optString(idField))) return false;
        }
        for (String param : nameParams) {
            if (q.containsKey(param) && !q.get(param).equals(item.optString(nameField))) return false;
        }
        return true;
    }

    /** The district closest to lat/lon along the earth's surface. */
    private static JSONObject nearest(Map<String, String> q, JSONObject data) throws Exception {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (RuntimeException e) {
            return error("Konum okunamadı.");
        }
        JSONObject[] best = new JSONObject[1];
        double[] bestKm = {Double.MAX_VALUE};
        eachDistrict(data, (c, p, d) -> {
            double km = distanceKm(lat, lon, d.getDouble("enlem"), d.getDouble("boylam"));
            if (km < bestKm[0]) {
                bestKm[0] = km;
                best[0] = new JSONObject()
                        .put("kita", c.getString("kita"))
                        .put("ulke_adi", c.getString("ulke_adi"))
                        .put("sehir_adi", p.getString("sehir_adi"))
                        .put("ilce_adi", d.getString("ilce_adi"))
                        .put("slug", d.getString("slug"))
                        .put("ulke_id", c.getString("ulke_id"))
                        .put("sehir_id", p.getString("sehir_id"))
                        .put("ilce_id", d.getString("ilce_id"));
            }
        });
        if (best[0] == null) return error("GPS bölge bulunamadı.");
        return new JSONObject()
                .put("success", true)
                .put("bolge_degisti", !best[0].getString("slug").equals(q.getOrDefault("mevcut_slug", "")))
                .put("mesafe_km", Math.round(bestKm[0] * 10.0) / 10.0)
                .put("mesaj", "GPS ile bölge bulundu: " + best[0].getString("sehir_adi") + " / " + best[0].getString("ilce_adi"))
                .put("yer", best[0]);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Rows from the region's yesterday through today plus gun, in date order. */
    private static JSONObject times(Map<String, String> q, JSONObject data) throws Exception {
        String slug = q.getOrDefault("slug", "");
        JSONObject[] place = new JSONObject[3];
        eachDistrict(data, (c, p, d) -> {
            if (d.getString("slug").equals(slug)) {
                place[0] = c;
                place[1] = p;
                place[2] = d;
            }
        });
        if (place[2] == null) return error("Bölge bulunamadı: " + slug);

        JSONObject d = place[2];
        double offset = d.getDouble("utc");
        LocalDate today = LocalDate.now(ZoneOffset.ofTotalSeconds((int) Math.round(offset * 3600)));
        int days = q.containsKey("gun") ? parseInt(q.get("gun")) : 4;
        JSONArray rows = new JSONArray();
        for (LocalDate date = today.minusDays(1); !date.isAfter(today.plusDays(days)); date = date.plusDays(1)) {
            rows.put(day(date, d.getDouble("enlem"), d.getDouble("boylam"), offset));
        }
        JSONObject root = new JSONObject()
                .put("success", true)
                .put("yer", new JSONObject().put("slug", slug).put("ilce_adi", d.getString("ilce_adi"))
                        .put("sehir_adi", place[1].getString("sehir_adi")).put("ulke_adi", place[0].getString("ulke_adi")))
                .put("saat_dilimi", offsetText(offset))
                .put("vakitler", rows);
        String message = data.optString("yayinci_mesaji", "");
        if (!message.isEmpty()) root.put("yayinci_mesaji", message);
        return root;
    }

    /** One day's row; minutes are local clock minutes of that date and may pass midnight. */
    private static JSONObject day(LocalDate date, double lat, double lon, double offsetHours) throws Exception {
        double[] sun = sun(date, lon);
        double noon = (12.0 - lon / 15.0 - sun[1] + offsetHours) * 60.0;
        double aksam = noon + hourAngle(-0.833, lat, sun[0]);
        double imsak = noon - hourAngle(-18, lat, sun[0]);
        double[] next = sun(date.plusDays(1), lon);
        double nextImsak = (12.0 - lon / 15.0 - next[1] + offsetHours) * 60.0 - hourAngle(-18, lat, next[0]) + 1440;
        double night = nextImsak - aksam;

        JSONObject row = new JSONObject().put("tarih", date.toString());
        put(row, "aksam", aksam);
        put(row, "yatsi", noon + hourAngle(-17, lat, sun[0]));
        put(row, "gece_dort_alti", aksam + night * 4 / 6);
        put(row, "gece_bes_alti", aksam + night * 5 / 6);
        put(row, "imsak", imsak);
        put(row, "gunes", noon - hourAngle(-0.833, lat, sun[0]));
        put(row, "duha", noon - hourAngle(5, lat, sun[0]));
        put(row, "dahve_kubra", (imsak + aksam) / 2);
        put(row, "ogle", noon);
        put(row, "asr_evvel", noon + hourAngle(asrAltitude(1, lat, sun[0]), lat, sun[0]));
        put(row, "asr_sani", noon + hourAngle(asrAltitude(2, lat, sun[0]), lat, sun[0]));
        put(row, "gurub", noon + hourAngle(5, lat, sun[0]));
        return row;
    }

    private static void put(JSONObject row, String key, double minutes) throws Exception {
        if (Double.isNaN(minutes)) return;
        int value = (((int) Math.round(minutes)) % 1440 + 1440) % 1440;
        row.put(key, String.format(Locale.US, "%02d:%02d", value / 60, value % 60));
    }

    /**
     * The sun's declination (degrees) and the equation of time (hours) at the region's noon of
     * the date, from the sun's mean anomaly and mean longitude.
     */
    private static double[] sun(LocalDate date, double lon) {
        double d = date.toEpochDay() + 2440587.5 + 0.5 - lon / 360.0 - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15.0;
        double declination = Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l)));
        double eqt = q / 15.0 - ra;
        eqt = ((eqt % 24 + 36) % 24) - 12;
        return new double[]{declination, eqt};
    }

    /** Minutes from transit until the sun stands at the altitude; NaN when it never does. */
    private static double hourAngle(double altitude, double lat, double declination) {
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(declination);
        double cos = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));
        return Math.toDegrees(Math.acos(cos)) / 15.0 * 60.0;
    }

    /** The altitude at which a shadow is factor times the object plus its noon shadow. */
    private static double asrAltitude(int factor, double lat, double declination) {
        double noonShadow = Math.tan(Math.toRadians(Math.abs(lat - declination)));
        return Math.toDegrees(Math.atan(1.0 / (factor + noonShadow)));
    }

    private static String offsetText(double hours) {
        int minutes = (int) Math.round(Math.abs(hours) * 60);
        return String.format(Locale.US, "%s%02d:%02d", hours < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
