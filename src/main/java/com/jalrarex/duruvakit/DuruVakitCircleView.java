/*
 * A custom View that draws the circular prayer-time graphic through the same
 * WidgetBitmapRenderer.drawDuruCircle call the widget uses, from the last PrayerTimesResult passed
 * to setResult. While the view is attached, a self-reposting ticker checks the minute of the day.
 * When the minute changes it restarts a 4.6-second intro animation, and onDraw turns the time
 * since that start into a 0–1 progress value. Nothing is drawn until a result has been set.
 */
package com.jalrarex.duruvakit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Uygulama içi dairesel vakit görünümü.
 * Widget ile aynı WidgetBitmapRenderer çizimi kullanılır; dakika değişince yeniden çizilir.
 */
public class DuruVakitCircleView extends View {
    /**
     * Length of the intro animation. onDraw and isAnimating both measure against it from
     * animStart.
     */
    private static final long ANIM_MS = 4600L;
    private PrayerTimesResult result;
    private long animStart = 0L;
    private int lastMinute = -1;

    /**
     * While isAnimating is true the ticker reposts every 16 ms, about 60 frames a second.
     * Otherwise it reposts every second, which is enough to notice a minute change.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int min = currentMinuteOfDay();
            if (min != lastMinute) {
                lastMinute = min;
                animStart = System.currentTimeMillis();
            }
            invalidate();
            postDelayed(this, isAnimating() ? 16L : 1000L);
        }
    };

    public DuruVakitCircleView(Context context) {
        super(context);
    }

    public DuruVakitCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResult(PrayerTimesResult value) {
        this.result = value;
        // Resetting lastMinute to -1 makes the next tick treat the current minute as new and set
        // animStart again.
        this.lastMinute = -1;
        this.animStart = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing any queued ticker first means repeated attaches never leave two ticker chains
        // running.
        removeCallbacks(ticker);
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (result == null) return;
        // Progress is elapsed time over ANIM_MS, capped at 1. For example, 2300 ms after animStart
        // it is 2300/4600 = 0.5, and anything from 4600 ms on draws the final frame.
        float progress = Math.min(1f, (System.currentTimeMillis() - animStart) / (float) ANIM_MS);
        WidgetBitmapRenderer.drawDuruCircle(canvas, getWidth(), getHeight(), result.items, progress, true, result.topDate, result.city);
    }

    private boolean isAnimating() {
        return System.currentTimeMillis() - animStart < ANIM_MS;
    }

    private int currentMinuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }
}
