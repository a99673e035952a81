/*
 * Runs the app against the replacement API server under Robolectric and checks two ways the
 * server's answers reach the user. The first test raises the server's latest version and expects
 * the announcement in four places: the boxed widget's status, a notification, the widget's tap
 * target and the main screen's dialog. A later answer naming version 21 then clears the pending
 * widget message. The second test breaks the server's data and expects a fetch to fail with the
 * server's status, after a retry delay.
 */
package com.jalrarex.duruvakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The update notice, and how the app takes the server's failures. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        // Copies the server's data file again before every test, so one test's version change or
        // broken data never reaches the next; the server itself starts only once per JVM.
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewerVersionStaysPendingOnWidgetsNotificationAndMainScreenUntilTheLatestIsInstalled() throws Exception {
        TestSupport.setLatestVersion(22, "1.6.0");
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GpsRegionService.saveRegion(context, TestSupport.FATIH);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);

        // waitFor idles the main looper every 20 ms for up to 1000 rounds (about 20 s), because
        // the fetch that brings the version runs on another thread.
        TestSupport.waitFor("widget notice", () -> "Güncelleme var: 1.6.0".equals(TestSupport.text(widgets.getViewFor(boxed), R.id.status)));
        Notification notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19054);
        assertEquals("DuruVakit güncellemesi var", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("DuruVakit 1.6.0 çıktı.", notice.extras.getString(Notification.EXTRA_TEXT));
        // While an update is pending, a tap on the widget's root opens the download address with
        // ACTION_VIEW instead of the app.
        widgets.getViewFor(boxed).findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.updates.example/indir/", opened.getDataString());

        // setup() takes the activity through create, start and resume, after which the newest
        // dialog must be the update prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uygulama güncellemesi var", String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("DuruVakit 1.6.0 çıktı."));

        // Once the installed version is the latest, the next answer clears the notice.
        TestSupport.setLatestVersion(21, "1.5.6");
        // A countries fetch alone is enough to clear the pending message, so the version is read
        // from that answer too.
        RegionService.fetchCountries(context);
        assertEquals("", AppUpdateNotifier.getPendingWidgetMessage(context));
    }

    @Test
    public void aServerErrorIsTriedTwiceThenReachesTheCallerWithItsStatus() throws Exception {
        // Replaces the server's data with text that is not JSON; the test expects the server to
        // answer that with status 500.
        Files.writeString(Paths.get(System.getProperty("duruvakit.test.data")), "kırık");
        // Taken before the call, so the measured time covers both tries.
        long start = System.nanoTime();
        try {
            RegionService.fetchCountries(context);
            // Reached only if the fetch returned instead of throwing.
            fail();
        } catch (IllegalStateException e) {
            // Only the prefix and the status code are checked; the text after the slash may vary.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Sunucu hatası: 500 / "));
        }
        // The second try follows the first after 700 ms.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 700);
    }
}
