package com.jalrarex.duruvakit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import duruapi.DuruApiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** Test helpers: the replacement API server, waiting for background work, a saved region. */
final class TestSupport {
    static final RegionItem FATIH = new RegionItem("Asya", "Türkiye", "İstanbul", "Fatih", "istanbul-fatih", "2", "539", "9541");

    private TestSupport() {
    }

    /**
     * Starts the replacement server once per JVM on a free port and points the app at it (the app
     * reads the address once). Every call lays the server's data file anew from stubs/.
     */
    static synchronized void startServer() throws Exception {
        String data = System.getProperty("duruvakit.test.data");
        if (data == null) {
            data = Files.createTempFile("regions", ".json").toString();
            System.setProperty("duruvakit.test.data", data);
            System.setProperty("duruvakit.api.url", DuruApiServer.start(Paths.get(data), 0).baseUrl());
        }
        Files.copy(Paths.get("stubs/duruapi/regions.json"), Paths.get(data), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Changes the latest app version in the server's data. */
    static void setLatestVersion(int code, String name) throws Exception {
        Path file = Paths.get(System.getProperty("duruvakit.test.data"));
        JSONObject data = new JSONObject(Files.readString(file));
        data.getJSONObject("surum").put("kod", code).put("ad", name).put("mesaj", "DuruVakit " + name + " çıktı.");
        Files.writeString(file, data.toString());
    }

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(PrayerNotificationScheduler.PREFS, Context.MODE_PRIVATE);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Without a network the stand-in WorkManager holds the work, so only the callbacks draw. */
    static NetworkInfo offline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        return network;
    }

    /** Saves the region and caches its times, as the app's fetches do. */
    static PrayerTimesResult cacheTimes(Context context) throws Exception {
        GpsRegionService.saveRegion(context, FATIH);
        PrayerTimesResult result = PrayerTimesService.fetchToday(context);
        PrayerWidgetCache.save(context, result);
        return result;
    }

    /** The last known GPS fix. */
    static void setFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The scheduled alarms whose intent goes to the receiver. */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context, Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) found.add(alarm);
        }
        return found;
    }

    /** Waits for the list dialog with the title and taps the entry; null takes the first one. Returns the entry. */
    static String choose(String title, String entry) throws Exception {
        waitFor(title + " list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> items = Arrays.asList(dialog.getItems());
        int index = entry == null ? 0 : items.indexOf(entry);
        assertTrue(entry + " in " + items, index >= 0);
        dialog.clickOnItem(index);
        return items.get(index).toString();
    }

    /** The texts that the view draws (Robolectric's legacy canvas records them). */
    static String drawnText(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) text.append(shadow.getDrawnTextEvent(i).text).append(' ');
        return text.toString().trim();
    }

    /** Runs the main looper until the condition holds; the work here runs on other threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("did not happen: " + what);
    }
}
