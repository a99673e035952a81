/*
 * Draws the circular prayer-time face on a View and replays a 4.6-second reveal each time the
 * wall-clock minute changes. A ticker Runnable compares the minute of day with lastMinute, resets
 * animStart when it differs, and invalidates. onDraw turns the time since animStart into a 0..1
 * progress for WidgetBitmapRenderer.drawDuruCircle. The ticker is posted on attach and removed on
 * detach.
 */
package com.example.namazwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Dairesel ekran saati.
 * Dakika değiştiğinde 4.6 saniyelik animasyonu yeniden başlatır.
 */
public class DuruVakitCircleView extends View {
    private static final long ANIM_MS = 4600L;

    private PrayerTimesResult result;
    private long animStart = 0L;
    private int lastMinute = -1;

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            int minute = currentMinuteOfDay();
            if (minute != lastMinute) {
                lastMinute = minute;
                animStart = System.currentTimeMillis();
            }
            invalidate();
            // Reposts every 16 ms while the animation runs and every second otherwise, so a new
            // minute is noticed within about a second.
            postDelayed(this, isAnimating() ? 16L : 1000L);
        }
    };

    public DuruVakitCircleView(Context context) { super(context); }
    public DuruVakitCircleView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setResult(PrayerTimesResult result) {
        this.result = result;
        // With lastMinute at -1, the next tick sees a changed minute and restarts the animation
        // again.
        this.lastMinute = -1;
        this.animStart = System.currentTimeMillis();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first means a repeated attach cannot leave two tickers running.
        removeCallbacks(ticker);
        post(ticker);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (result == null) return;
        // For example, 2300 ms elapsed gives p = 0.5; from 4600 ms on, p is clamped at 1.
        float p = Math.min(1f, (System.currentTimeMillis() - animStart) / (float) ANIM_MS);
        WidgetBitmapRenderer.drawDuruCircle(canvas, getWidth(), getHeight(), result.items, p, true, result.topDate, result.city);
    }

    private boolean isAnimating() {
        return System.currentTimeMillis() - animStart < ANIM_MS;
    }

    private int currentMinuteOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
