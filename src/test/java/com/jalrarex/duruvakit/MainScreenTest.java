package com.jalrarex.duruvakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main screen and what it starts, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application context;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        settings = TestSupport.settings(context);
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /** Checks the rationale dialog's text and goes on to the system's permission request. */
    private static void acceptRationale(Activity activity, int rationale, String permission) {
        assertEquals(activity.getString(rationale), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(permission));
    }

    private Switch alarmSwitch(Activity activity, String name) {
        LinearLayout switches = activity.findViewById(R.id.prayer_switches);
        for (int i = 0; i < switches.getChildCount(); i++) {
            Switch s = (Switch) switches.getChildAt(i);
            if (s.getText().toString().startsWith(name + "  ")) return s;
        }
        return null;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> prayerAlarms(String key) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : TestSupport.alarms(context, PrayerNotificationReceiver.class)) {
            if (key.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"))) found.add(alarm);
        }
        return found;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void todaysTimesAreShownCachedAndHandedToAlarmsAndWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Offline the daily work waits, so only the main screen's fetch can fill the widget.
        TestSupport.offline(context);
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        settings.edit().putBoolean("notify_ogle", true).apply();

        MainActivity activity = open();
        TestSupport.waitFor("times", () -> text(activity, R.id.status).startsWith("Fatih\n"));

        assertEquals("Vakitler güneşin konumundan hesaplanır.", text(activity, R.id.publisher_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.publisher_message).getVisibility());
        assertTrue(TestSupport.drawnText(activity.findViewById(R.id.timeline)).contains("Asr-ı Sani"));
        assertTrue(TestSupport.drawnText(activity.findViewById(R.id.circle)).contains("ÖĞLE"));
        assertEquals(12, ((LinearLayout) activity.findViewById(R.id.prayer_switches)).getChildCount());
        assertEquals("istanbul-fatih", PrayerWidgetCache.load(context).regionSlug);
        assertEquals(1, prayerAlarms("ogle").size());
        assertEquals(0, prayerAlarms("aksam").size());
        TestSupport.waitFor("widget redrawn", () -> TestSupport.text(widgets.getViewFor(boxed), R.id.status).endsWith(" - Fatih"));
    }

    @Test
    public void withoutARegionOrWithAnUnknownOneTheStatusSaysWhy() throws Exception {
        MainActivity first = open();
        TestSupport.waitFor("no region", () -> text(first, R.id.status).equals("Bölge seçilmedi. Önce kıta, ülke, il ve ilçe seçin."));

        settings.edit().putString("region_slug", "yok-boyle").apply();
        MainActivity second = open();
        TestSupport.waitFor("server message", () -> text(second, R.id.status).equals("Bölge bulunamadı: yok-boyle"));
    }

    @Test
    public void aDistrictChosenFromTheListsIsSavedAndItsTimesLoad() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.region_button).performClick();
        TestSupport.choose("Kıta", "Kuzey Amerika");
        TestSupport.choose("Ülke", "Amerika Birleşik Devletleri");
        TestSupport.choose("İl", "New York");
        TestSupport.choose("İlçe", "Manhattan");

        TestSupport.waitFor("times", () -> text(activity, R.id.status).startsWith("Manhattan\n"));
        assertEquals("new-york-manhattan", settings.getString("region_slug", ""));
        assertEquals("New York / Manhattan", settings.getString("city_display", ""));
        assertEquals("Manhattan", settings.getString("region_district", ""));
    }

    @Test
    public void theGpsButtonAsksForLocationThenSavesTheNearestDistrict() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.gps_button).performClick();
        acceptRationale(activity, R.string.location_permission_rationale, Manifest.permission.ACCESS_FINE_LOCATION);

        // Granted, but no fix yet: a message, not a crash.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        TestSupport.waitFor("no fix", () -> text(activity, R.id.status).equals("GPS konumu alınamadı."));

        TestSupport.setFix(context, 40.99, 29.03);
        activity.findViewById(R.id.gps_button).performClick();
        TestSupport.waitFor("times", () -> text(activity, R.id.status).startsWith("Kadıköy\n"));
        assertEquals("istanbul-kadikoy", settings.getString("region_slug", ""));
        assertEquals("İstanbul / Kadıköy", settings.getString("city_display", ""));
    }

    @Test
    public void theAutomaticGpsSwitchRunsTheWorkerThatMovesRegionAlarmsAndWidgets() throws Exception {
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        settings.edit().putBoolean("notify_aksam", true).apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);
        TestSupport.waitFor("widget times", () -> TestSupport.text(widgets.getViewFor(boxed), R.id.status).endsWith(" - Fatih"));
        MainActivity activity = open();
        TestSupport.waitFor("times", () -> text(activity, R.id.status).startsWith("Fatih\n"));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.setFix(context, 48.14, 11.58);
        // The server fails the new region's times at first; the old slug stays for the retry.
        Path data = Paths.get(System.getProperty("duruvakit.test.data"));
        String regions = Files.readString(data);
        Files.writeString(data, regions.replace("\"utc\"", "\"no_utc\""));

        ((Switch) activity.findViewById(R.id.auto_gps)).performClick();
        acceptRationale(activity, R.string.background_location_rationale, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TestSupport.waitFor("failure", () -> PrayerWidgetCache.load(context) == null && "istanbul-fatih".equals(settings.getString("region_slug", "")));
        Files.writeString(data, regions);

        // Each look moves the clock past the backoff: the retry is posted just after the failure shows.
        TestSupport.waitFor("widget moved", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return TestSupport.text(widgets.getViewFor(boxed), R.id.status).endsWith(" - Münih");
        });
        assertTrue(settings.getBoolean(GpsRegionUpdateWorker.PREF_AUTO_GPS_REGION, false));
        assertEquals("almanya-munih", settings.getString("region_slug", ""));
        assertEquals("Münih", PrayerWidgetCache.load(context).city);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = prayerAlarms("aksam");
        assertEquals(1, alarms.size());
        assertEquals("almanya-munih", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("slug"));

        // The older copy's worker does the same.
        TestSupport.setFix(context, 40.99, 29.03);
        Files.writeString(data, regions.replace("\"utc\"", "\"no_utc\""));
        com.example.namazwidget.GpsRegionUpdateWorker.enqueueImmediate(context);
        TestSupport.waitFor("failure", () -> PrayerWidgetCache.load(context) == null && "almanya-munih".equals(settings.getString("region_slug", "")));
        Files.writeString(data, regions);
        TestSupport.waitFor("alarm moved", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return TestSupport.alarms(context, com.example.namazwidget.PrayerNotificationReceiver.class).size() == 1;
        });
        assertEquals("istanbul-kadikoy", settings.getString("region_slug", ""));
    }

    @Test
    public void aPrayerSwitchSetsAnAlarmThatNotifiesAndRearmsOnlyForTheSavedRegion() throws Exception {
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        MainActivity activity = open();
        TestSupport.waitFor("switches", () -> alarmSwitch(activity, "Öğle") != null);

        alarmSwitch(activity, "Öğle").performClick();
        acceptRationale(activity, R.string.notification_permission_rationale, Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(settings.getBoolean("notify_ogle", false));
        assertEquals(1, prayerAlarms("ogle").size());

        fire(prayerAlarms("ogle").get(0));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        String time = PrayerWidgetCache.load(context).items.get(8).time;
        assertEquals("İstanbul-Fatih için Öğle vakti: " + time, posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, prayerAlarms("ogle").size());

        // The region changed since: the old region's alarm posts nothing and is not renewed.
        settings.edit().putString("region_slug", "ankara-cankaya").apply();
        fire(prayerAlarms("ogle").get(0));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, prayerAlarms("ogle").size());
    }

    @Test
    public void theChosenAlarmSoundIsStoredAndPlayedWithTheDefaultWhenNoneIsStored() throws Exception {
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        settings.edit().putBoolean("notify_imsak", true).apply();
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chosen), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity activity = open();
        TestSupport.waitFor("alarm", () -> prayerAlarms("imsak").size() == 1);

        fire(prayerAlarms("imsak").get(0));
        assertEquals(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI), players.get(0).getDataSource());

        activity.findViewById(R.id.sound_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), settings.getString(PrayerNotificationReceiver.PREF_SOUND_URI, ""));

        fire(prayerAlarms("imsak").get(0));
        ShadowMediaPlayer played = players.get(1);
        assertEquals(DataSource.toDataSource(context, chosen), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }
}
