/*
 * Plays a short animation on prayer-time home screen widgets by scheduling thirteen redraws on the
 * main thread, 140 ms apart. Each redraw passes a progress value from 0 to 1 to the classic and
 * Duru renderers, redraws boxed 6x4 widgets without progress, and runs the optional callback after
 * the final frame.
 */
package com.example.namazwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WidgetAnimationRunner {
    private static final long FRAME_DELAY_MS = 140L;
    private static final int FRAME_COUNT = 12;

    private WidgetAnimationRunner() {
    }

    public static void animate(Context context, AppWidgetManager manager, int[] classicWidgetIds,
                               int[] duruWidgetIds, PrayerTimesResult result) {
        animate(context, manager, classicWidgetIds, duruWidgetIds, null, result, null);
    }

    public static void animate(Context context, AppWidgetManager manager, int[] classicWidgetIds,
                               int[] duruWidgetIds, int[] boxedWidget6x4Ids, PrayerTimesResult result,
                               Runnable afterAnimation) {
        // With no result nothing is drawn, but the callback still runs at once so callers can
        // continue.
        if (result == null) {
            if (afterAnimation != null) {
                afterAnimation.run();
            }
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The delayed callbacks hold the application context, and the last of them runs 1680 ms
        // after scheduling.
        Context appContext = context.getApplicationContext();

        // Uses <= so frame 12 is included and progress reaches exactly 1.0; frame 6, for example,
        // posts at 840 ms with progress 0.5.
        for (int frame = 0; frame <= FRAME_COUNT; frame++) {
            final int currentFrame = frame;
            handler.postDelayed(() -> {
                float progress = currentFrame / (float) FRAME_COUNT;
                if (classicWidgetIds != null && classicWidgetIds.length > 0) {
                    PrayerWidgetRenderer.renderTimes(appContext, manager, classicWidgetIds, result, progress);
                }
                if (duruWidgetIds != null && duruWidgetIds.length > 0) {
                    DuruVakitWidgetRenderer.renderTimes(appContext, manager, duruWidgetIds, result, progress);
                }
                if (boxedWidget6x4Ids != null && boxedWidget6x4Ids.length > 0) {
                    BoxedPrayerWidgetRenderer.renderTimes(appContext, manager, boxedWidget6x4Ids, result);
                }
                if (currentFrame == FRAME_COUNT && afterAnimation != null) {
                    afterAnimation.run();
                }
            }, frame * FRAME_DELAY_MS);
        }
    }
}
