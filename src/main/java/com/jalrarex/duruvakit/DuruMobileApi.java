/*
 * Calls the DuruVakit mobile endpoint over HTTP GET and returns its reply as a JSON object. get
 * builds the URL from the operation name, the shared client and version parameters from
 * commonParams and an optional extra query. It then sends it through httpGet, which makes up to
 * two attempts. parseJsonObject turns the text into a JSONObject, and afterwards, for operations
 * other than "versiyon", a silent app-update check runs. The class holds no mutable state; each
 * call opens and closes its own connection.
 */
package com.jalrarex.duruvakit;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * DuruVakit Android HTTP istemcisi.
 * Standart istek parametreleri ve JSON çıktı ayrıştırması burada merkezidir.
 */
public final class DuruMobileApi {

    /** The address can be set with the system property duruvakit.api.url, as runs and tests here do. */
    public static final String BASE_URL = System.getProperty("duruvakit.api.url", "https://api.example/api-mobil/mobil.php");
    public static final String SOURCE = "android_mobil_uygulama";
    public static final String APP_VERSION_DATE = "2026-06-09";

    private DuruMobileApi() {
    }

    /**
     * The same SOURCE value is sent under three parameter names (istek_kaynagi, source, kaynak).
     * version_code is an int and is appended without encoding; every string value goes through
     * enc.
     */
    public static String commonParams(Context context) throws Exception {
        String clientId = DuruClientId.get(context);
        return "client_id=" + enc(clientId)
                + "&version_code=" + BuildConfig.VERSION_CODE
                + "&version_name=" + enc(BuildConfig.VERSION_NAME)
                + "&app_build_date=" + enc(APP_VERSION_DATE)
                + "&platform=android"
                + "&istek_kaynagi=" + enc(SOURCE)
                + "&source=" + enc(SOURCE)
                + "&kaynak=" + enc(SOURCE);
    }

    /**
     * extraQuery is appended exactly as given, so the caller must URL-encode its values first, as
     * GpsRegionService does for mevcut_slug. A null or blank extraQuery adds nothing.
     */
    public static JSONObject get(Context context, String islem, String extraQuery) throws Exception {
        StringBuilder url = new StringBuilder(BASE_URL)
                .append("?islem=").append(enc(islem))
                .append('&').append(commonParams(context));

        if (extraQuery != null && !extraQuery.trim().isEmpty()) {
            url.append('&').append(extraQuery);
        }

        String text = httpGet(url.toString());
        JSONObject json = parseJsonObject(text);

        // The update check runs only after a successful fetch and parse, because a failure throws
        // before this point. It never runs for the "versiyon" operation or when context is null.
        if (context != null && !"versiyon".equals(islem)) {
            AppUpdateNotifier.checkAndNotifySilently(context);
        }

        return json;
    }

    /**
     * Uses form URL encoding: null becomes the empty string, and a space becomes "+".
     */
    public static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    /**
     * Yanıt doğrudan JSONObject'e verilmez; ilk '{' karakterinden itibaren ayrıştırılır.
     */
    public static JSONObject parseJsonObject(String raw) throws Exception {
        // Any leading text before the first '{' is discarded. For example, "notice
        // {\"success\":true}" is parsed from index 7. A null, empty or brace-less reply throws
        // IllegalStateException instead.
        String text = raw == null ? "" : raw.trim();
        int start = text.indexOf('{');

        if (start < 0) {
            throw new IllegalStateException("JSON nesnesi bekleniyordu, sunucu farklı çıktı döndürdü.");
        }

        return new JSONObject(text.substring(start));
    }

    public static String httpGet(String url) throws Exception {
        Exception last = null;

        // Makes at most two attempts with a 700 ms pause between them. A non-2xx status throws
        // inside the try, so it is retried like a network error. After the second failure the last
        // exception is rethrown.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(12000);
                c.setReadTimeout(18000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "DuruVakitAndroid/" + BuildConfig.VERSION_NAME);
                c.setUseCaches(false);

                int code = c.getResponseCode();
                // For error statuses the body is read from the error stream, so the thrown message
                // can include the server's error text.
                InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                String out = readAll(is);

                if (code < 200 || code >= 300) {
                    throw new IllegalStateException("Sunucu hatası: " + code + " / " + out);
                }

                return out;
            } catch (Exception e) {
                last = e;
                if (attempt == 0) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag before rethrowing, so callers on this thread
                        // can still see that it was interrupted.
                        Thread.currentThread().interrupt();
                        throw interrupted;
                    }
                }
            } finally {
                // The connection is released after every attempt, whether it succeeded, threw or
                // is about to be retried.
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        throw last == null ? new IllegalStateException("Bağlantı kurulamadı") : last;
    }

    private static String readAll(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;

        // readLine drops line terminators, so the lines are joined with no separator between them.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }
}
