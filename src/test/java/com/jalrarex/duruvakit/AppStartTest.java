package com.jalrarex.duruvakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start that the README names: the app opens from its launcher entry against the
 * replacement server, a person picks the first region of each list, one of each widget is placed,
 * and it writes PNGs of the main screen and the widgets under target/start and prints what the main
 * screen says. Robolectric's legacy graphics records the drawing but paints no pixels, so the
 * PNGs have the views' sizes and no picture; the printout is the readable part.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final Path OUT = Paths.get("target", "start");

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.waitFor("status", () -> !TestSupport.text(activity.getWindow().getDecorView(), R.id.status).isEmpty());
        System.out.println("Açılışta: " + TestSupport.text(activity.getWindow().getDecorView(), R.id.status));

        activity.findViewById(R.id.region_button).performClick();
        StringBuilder region = new StringBuilder(TestSupport.choose("Kıta", null));
        for (String list : new String[]{"Ülke", "İl", "İlçe"}) region.append(" / ").append(TestSupport.choose(list, null));
        String district = region.substring(region.lastIndexOf("/ ") + 2);
        TestSupport.waitFor("times", () -> TestSupport.text(activity.getWindow().getDecorView(), R.id.status).startsWith(district + "\n"));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int prayer = widgets.createWidget(PrayerWidgetProvider.class, R.layout.widget_prayer_times);
        int boxed = widgets.createWidget(BoxedPrayerWidgetProvider.class, R.layout.widget_boxed_times);
        int duru = widgets.createWidget(DuruVakitWidgetProvider.class, R.layout.widget_duruvakit);
        TestSupport.waitFor("widgets", () -> TestSupport.text(widgets.getViewFor(boxed), R.id.status).endsWith(" - " + district));

        Files.createDirectories(OUT);
        View screen = activity.getWindow().getDecorView();
        png(screen, screen.getWidth(), screen.getHeight(), "main.png");
        png(widgets.getViewFor(prayer), 590, 380, "widget_vakitler.png");
        png(widgets.getViewFor(boxed), 300, 440, "widget_kutulu.png");
        png(widgets.getViewFor(duru), 450, 450, "widget_duruvakit.png");

        System.out.println("Seçilen bölge: " + region);
        System.out.println("Ana ekran:");
        System.out.println("  " + TestSupport.text(screen, R.id.status).replace("\n", "\n  "));
        System.out.println("  " + TestSupport.text(screen, R.id.publisher_message));
        LinearLayout switches = activity.findViewById(R.id.prayer_switches);
        for (int i = 0; i < switches.getChildCount(); i++) {
            Switch alarm = (Switch) switches.getChildAt(i);
            System.out.println("  [" + (alarm.isChecked() ? "x" : " ") + "] " + alarm.getText());
        }
        System.out.println("  Zaman çizgisi: " + TestSupport.drawnText(activity.findViewById(R.id.timeline)));
        System.out.println("  Daire: " + TestSupport.drawnText(activity.findViewById(R.id.circle)));
        System.out.println("Widget'lar: Vakitler \"" + TestSupport.text(widgets.getViewFor(prayer), R.id.status)
                + "\", Kutulu \"" + TestSupport.text(widgets.getViewFor(boxed), R.id.status)
                + "\", Duru Vakit \"" + TestSupport.text(widgets.getViewFor(duru), R.id.status) + "\"");
        System.out.println("PNG: " + OUT.toAbsolutePath());
        assertEquals(12, switches.getChildCount());
        assertTrue(Files.size(OUT.resolve("main.png")) > 0);
    }

    /** Lays the view out at the size, as the window or the home screen would, and writes it as a PNG. */
    private static void png(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = Files.newOutputStream(OUT.resolve(name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
