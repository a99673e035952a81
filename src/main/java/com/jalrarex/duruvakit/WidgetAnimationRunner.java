/*
 * Replays a short animated update of the prayer-time widgets by posting thirteen render passes,
 * frames 0 through 12, to the main looper 140 ms apart, so the last one lands about 1680 ms after
 * the call. The prayer and Duru renderers receive a progress from 0 to 1, while the boxed renderer
 * takes none and simply redraws the same result on each frame.
 */
package com.jalrarex.duruvakit;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WidgetAnimationRunner {
    private static final long FRAME_DELAY_MS = 140L;
    private static final int FRAME_COUNT = 12;

    private WidgetAnimationRunner() {
    }

    public static void animate(Context context, AppWidgetManager manager, int[] prayerWidgetIds, int[] duruWidgetIds, PrayerTimesResult result) {
        animate(context, manager, prayerWidgetIds, duruWidgetIds, null, result, null);
    }

    public static void animate(Context context, AppWidgetManager manager, int[] prayerWidgetIds, int[] duruWidgetIds, int[] boxedWidgetIds, PrayerTimesResult result, Runnable onFinish) {
        if (result == null) {
            // A null result ends at once but still runs onFinish.
            if (onFinish != null) onFinish.run();
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The posted lambdas capture the application context instead of the caller's context for
        // the whole 1680 ms.
        Context app = context.getApplicationContext();
        for (int i = 0; i <= FRAME_COUNT; i++) {
            final int frame = i;
            handler.postDelayed(() -> {
                float progress = frame / (float) FRAME_COUNT;
                if (prayerWidgetIds != null && prayerWidgetIds.length > 0) {
                    PrayerWidgetRenderer.renderTimes(app, manager, prayerWidgetIds, result, progress);
                }
                if (duruWidgetIds != null && duruWidgetIds.length > 0) {
                    DuruVakitWidgetRenderer.renderTimes(app, manager, duruWidgetIds, result, progress);
                }
                if (boxedWidgetIds != null && boxedWidgetIds.length > 0) {
                    BoxedPrayerWidgetRenderer.renderTimes(app, manager, boxedWidgetIds, result);
                }
                // onFinish runs only after the last frame has rendered.
                if (frame == FRAME_COUNT && onFinish != null) onFinish.run();
            }, frame * FRAME_DELAY_MS);
        }
    }
}
