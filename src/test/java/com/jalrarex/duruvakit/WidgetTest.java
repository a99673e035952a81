package com.jalrarex.duruvakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Placing the widgets: the three widgets, the tick, boot and removal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    /**
     * Robolectric's widget manager shadow: it creates or binds widget ids and hands back each
     * widget's inflated view for the assertions.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    private String text(int widgetId, int viewId) {
        return TestSupport.text(widgets.getViewFor(widgetId), viewId);
    }

    private Bitmap image(int widgetId) {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        // The cast fails if the widget's image view does not yet hold a bitmap drawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Sends the provider's refresh as the system sends a tap's broadcast; true once the broadcast is finished. */
    private AtomicBoolean refresh(Class<?> provider, String action) {
        // Set by the result receiver, which runs only once the ordered broadcast is done, so it
        // stays false while the provider still holds the broadcast open.
        AtomicBoolean finished = new AtomicBoolean();
        Intent intent = new Intent(context, provider).setAction(action);
        // No receiver permission, the result receiver above, no scheduler handler, and RESULT_OK
        // with no data or extras as the starting result.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                finished.set(true);
            }
        }, null, Activity.RESULT_OK, null, null);
        // One idle delivers the broadcast; delayed steps the provider posts stay queued until the
        // caller advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return finished;
    }

    @Test
    public void placedWidgetsDrawTheirLayoutsInTheLoadingStateWithoutCache() throws Exception {
        // Neither a single-day record of another day nor one of the region before counts as a cache.
        TestSupport.cacheTimes(context);
        SharedPreferences cache = context.getSharedPreferences("prayer_widget_cache", Context.MODE_PRIVATE);
        // Dropping the days and backdating the cache by one day leaves only a single-day record of
        // yesterday.
        cache.edit().remove("days").putString("cache_date_iso", LocalDate.now().minusDays(1).toString()).apply();
        assertNull(PrayerWidgetCache.load(context));
        // The cache class of the other package must reject the same stale record.
        assertNull(com.example.namazwidget.PrayerWidgetCache.load(context));
        TestSupport.cacheTimes(context);
        // The cache was just written for Fatih; switching the saved slug makes it belong to
        // another region.
        TestSupport.settings(context).edit().putString("region_slug", "istanbul-kadikoy").apply();
        // An empty four-day list saved for Kadıköy still does not count as a cache.
        com.example.namazwidget.PrayerWidgetCache.saveFourDays(context, "Kadıköy", new JSONArray());
        assertNull(com.example.namazwidget.PrayerWidgetCache.load(context));
        TestSupport.cacheTimes(context);
        TestSupport.settings(context).edit().putString("region_slug", "istanbul-kadikoy").apply();
        // The app's own cache gets the same region switch and empty list, so all three widgets
        // below must start in the loading state.
        PrayerWidgetCache.saveFourDays(context, "Kadıköy", new JSONArray());
        TestSupport.offline(context);

        int prayer = widgets.createWidget(PrayerWidgetProvider.class, R.layout.widget_prayer_times);
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);
        int duru = widgets.createWidget(DuruVakitWidgetProvider.class, R.layout.widget_duruvakit);

        assertEquals("Vakitler yükleniyor", text(prayer, R.id.status));
        assertEquals("Kutulu vakitler yükleniyor", text(boxed, R.id.status));
        // Box 12 is kept INVISIBLE rather than GONE while loading.
        assertEquals(View.INVISIBLE, widgets.getViewFor(boxed).findViewById(R.id.boxed_item_12).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(boxed).findViewById(R.id.publisher_message).getVisibility());
        assertEquals("DuruVakit yükleniyor", text(duru, R.id.status));
        assertEquals(View.VISIBLE, widgets.getViewFor(duru).findViewById(R.id.status).getVisibility());
    }

    @Test
    public void vakitlerDrawsTheCachedTimesAndATapAnimatesBeforeTheBroadcastFinishes() throws Exception {
        TestSupport.offline(context);
        int prayer = widgets.createWidget(PrayerWidgetProvider.class, R.layout.widget_prayer_times);
        // Without a cache a tap shows the loading state and needs no animation.
        assertTrue(refresh(PrayerWidgetProvider.class, PrayerWidgetProvider.ACTION_REFRESH).get());
        assertEquals("Vakitler yükleniyor", text(prayer, R.id.status));

        PrayerTimesResult cached = TestSupport.cacheTimes(context);
        AtomicBoolean finished = refresh(PrayerWidgetProvider.class, PrayerWidgetProvider.ACTION_REFRESH);
        // After 1500 ms of the main looper's clock the broadcast is still open, so the refresh is
        // held while the widget animates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(finished.get());
        // 200 ms more, 1700 ms in all, and the provider has finished the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(finished.get());
        assertEquals("Fatih • " + cached.updatedAt, text(prayer, R.id.status));
        assertEquals(1180, image(prayer).getWidth());
    }

    @Test
    public void kutuluFillsTheTwelveBoxesMarksTheActiveOneAndShowsThePublisherMessage() throws Exception {
        TestSupport.cacheTimes(context);
        PrayerTimesResult cached = PrayerWidgetCache.load(context);
        TestSupport.offline(context);
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);
        View view = widgets.getViewFor(boxed);

        assertEquals(12, cached.timelineItems.size());
        for (int i = 0; i < 12; i++) {
            // The first six times fill the left column (odd boxes), the rest the right one.
            int box = i < 6 ? 2 * i + 1 : 2 * (i - 6) + 2;
            PrayerTimeItem item = cached.timelineItems.get(i);
            // The box ids are looked up by name because they are numbered; for example i = 0 gives
            // box 1, i = 5 box 11, i = 6 box 2 and i = 11 box 12.
            View itemView = view.findViewById(context.getResources().getIdentifier("boxed_item_" + box, "id", context.getPackageName()));
            TextView time = view.findViewById(context.getResources().getIdentifier("boxed_time_" + box, "id", context.getPackageName()));
            assertEquals(item.name, TestSupport.text(view, context.getResources().getIdentifier("boxed_name_" + box, "id", context.getPackageName())));
            assertEquals(item.time, time.getText().toString());
            boolean active = i == cached.activeIndex;
            // The shadow of the background drawable reports the resource it was made from, which
            // tells the active box from the others.
            assertEquals(active ? R.drawable.widget_box_active_background : R.drawable.widget_box_background,
                    shadowOf(itemView.getBackground()).getCreatedFromResId());
            // Only the active box's time is drawn in gold, rgb(224, 172, 91); all other times are
            // white.
            assertEquals(active ? Color.rgb(224, 172, 91) : Color.WHITE, time.getCurrentTextColor());
        }
        assertEquals(cached.topDate + " - Fatih", text(boxed, R.id.status));
        assertEquals("Vakitler güneşin konumundan hesaplanır.", text(boxed, R.id.publisher_message));
        assertEquals(View.VISIBLE, view.findViewById(R.id.publisher_message).getVisibility());
    }

    @Test
    public void duruVakitsRefreshAnimatesTheCircleBeforeTheBroadcastFinishes() throws Exception {
        TestSupport.cacheTimes(context);
        // A widget already on the home screen, so that only the refresh draws it.
        widgets.bindAppWidgetId(7, new ComponentName(context, DuruVakitWidgetProvider.class));

        AtomicBoolean finished = refresh(DuruVakitWidgetProvider.class, DuruVakitWidgetProvider.ACTION_REFRESH);
        // Right after the first idle the broadcast is still held open.
        assertFalse(finished.get());
        // Within 1700 ms of clock time the animation ends and the broadcast finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertTrue(finished.get());
        assertEquals(900, image(7).getWidth());
        assertEquals("Vakitler güneşin konumundan hesaplanır.", text(7, R.id.status));
        assertEquals(View.VISIBLE, widgets.getViewFor(7).findViewById(R.id.status).getVisibility());
    }

    @Test
    public void theTickRedrawsFromTheCacheAndRearmsItself() throws Exception {
        // A widget already on the home screen and the tick that its provider armed.
        widgets.bindAppWidgetId(7, new ComponentName(context, BoxedPrayerWidgetProvider.class));
        PrayerWidgetScheduler.scheduleTicker(context);
        ShadowAlarmManager.ScheduledAlarm tick = TestSupport.alarms(context, PrayerWidgetTickReceiver.class).get(0);
        // The tick is due more than 19 minutes from now.
        assertTrue(tick.triggerAtTime > System.currentTimeMillis() + 19 * 60_000L);
        // The cache is written after the tick is armed, so only the firing tick can draw these
        // times.
        PrayerTimesResult cached = TestSupport.cacheTimes(context);

        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cached.topDate + " - Fatih", text(7, R.id.status));
        // After firing, exactly one tick alarm exists: it was re-armed, not duplicated.
        assertEquals(1, TestSupport.alarms(context, PrayerWidgetTickReceiver.class).size());
    }

    @Test
    public void bootRearmsTheTickTheRedrawTheDailyFetchAndTheGpsWorkWhileItIsOn() throws Exception {
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        TestSupport.settings(context).edit().putBoolean(GpsRegionUpdateWorker.PREF_AUTO_GPS_REGION, true).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fix in Munich; with automatic GPS regions on, boot must move the region from Fatih to
        // almanya-munih.
        TestSupport.setFix(context, 48.14, 11.58);
        // A widget that was on the home screen before the reboot: no callback has run.
        widgets.bindAppWidgetId(7, new ComponentName(context, BoxedPrayerWidgetProvider.class));

        // Sent as the system sends it after a reboot, with no widget callback run before it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, TestSupport.alarms(context, PrayerWidgetTickReceiver.class).size());
        TestSupport.waitFor("moved by GPS", () -> "almanya-munih".equals(TestSupport.settings(context).getString("region_slug", "")));
        // The redraw comes after the region move, so the status must end with the new region's
        // name.
        TestSupport.waitFor("redrawn", () -> widgets.getViewFor(7) != null && text(7, R.id.status).endsWith(" - Münih"));
    }

    @Test
    public void removingTheLastWidgetCancelsTheSharedTickOnlyWhenNoneIsLeft() {
        PrayerWidgetScheduler.scheduleTicker(context);
        // With no boxed or other widget bound, disabling the boxed provider cancels the tick.
        disabled(BoxedPrayerWidgetProvider.class);
        assertEquals(0, TestSupport.alarms(context, PrayerWidgetTickReceiver.class).size());

        // A boxed widget left on the home screen keeps the tick when the last DuruVakit one goes.
        widgets.bindAppWidgetId(7, new ComponentName(context, BoxedPrayerWidgetProvider.class));
        PrayerWidgetScheduler.scheduleTicker(context);
        disabled(DuruVakitWidgetProvider.class);
        // The bound boxed widget keeps the tick alive after the DuruVakit provider is disabled.
        assertEquals(1, TestSupport.alarms(context, PrayerWidgetTickReceiver.class).size());
    }

    /** What the home screen sends when the provider's last widget is removed. */
    private void disabled(Class<?> provider) {
        // setClass delivers the broadcast only to the given provider, as the home screen does.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, provider));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
