package com.jalrarex.duruvakit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The daily update that the widgets schedule. */
@RunWith(RobolectricTestRunner.class)
public class DailyUpdateTest {
    private Context context;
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

    @Test
    public void scheduledByAPlacedWidgetItFetchesCachesArmsAlarmsAndRedrawsTheWidgets() throws Exception {
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        TestSupport.settings(context).edit().putBoolean("notify_asr_evvel", true).apply();
        int duru = widgets.createWidget(DuruVakitWidgetProvider.class, R.layout.widget_duruvakit);
        assertEquals("DuruVakit yükleniyor", text(duru, R.id.status));

        TestSupport.waitFor("widget redrawn", () -> "Vakitler güneşin konumundan hesaplanır.".equals(text(duru, R.id.status)));
        assertEquals(View.VISIBLE, widgets.getViewFor(duru).findViewById(R.id.status).getVisibility());
        assertEquals("istanbul-fatih", PrayerWidgetCache.load(context).regionSlug);
        assertEquals(1, TestSupport.alarms(context, PrayerNotificationReceiver.class).size());
    }

    @Test
    public void aFailedFetchShowsTheWidgetsErrorStateAndIsRetried() throws Exception {
        TestSupport.settings(context).edit().putString("region_slug", "yok-boyle").apply();
        int prayer = widgets.createWidget(PrayerWidgetProvider.class, R.layout.widget_prayer_times);
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);
        int duru = widgets.createWidget(DuruVakitWidgetProvider.class, R.layout.widget_duruvakit);

        // The first failure comes before the redraw that placing starts, which draws over its error
        // state; the retry comes after it.
        TestSupport.waitFor("failure", DailyUpdateTest::retryScheduled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor("failed retry", () -> "Kutulu vakitler alınamadı".equals(text(boxed, R.id.status)) && retryScheduled());
        assertEquals("Vakitler alınamadı", text(prayer, R.id.status));
        assertEquals("DuruVakit alınamadı", text(duru, R.id.status));

        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestSupport.waitFor("retried", () -> text(boxed, R.id.status).endsWith(" - Fatih"));
        TestSupport.waitFor("Vakitler redrawn", () -> text(prayer, R.id.status).startsWith("Fatih • "));
    }

    private static boolean retryScheduled() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0;
    }
}
