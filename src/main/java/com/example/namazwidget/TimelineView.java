/*
 * Custom view that draws the day's prayer times as a vertical timeline inside a rounded gradient
 * box, with a red horizontal hand at the current time. setItems supplies the list and restarts the
 * hand animation. A ticker Runnable, posted when attached and removed when detached, invalidates
 * once a second, or about every 16 ms while the hand animates. It restarts the animation whenever
 * the minute of day changes. The scale spans 24 hours from the first item's time, and that first
 * item is drawn again at the bottom to close the cycle.
 */
package com.example.namazwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import com.jalrarex.duruvakit.PrayerTimeItem;

public class TimelineView extends View {
    private List<PrayerTimeItem> items;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * -1 makes the first tick always count as a new minute and start the animation.
     */
    private int lastMinute = -1;
    /**
     * 0 means the ticker has not started an animation yet; animatedY then draws the hand at its
     * target directly.
     */
    private long animStart = 0L;
    private static final long ANIM_MS = 1450L;

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            int current = currentMinuteOfDay();
            if (current != lastMinute) {
                lastMinute = current;
                animStart = System.currentTimeMillis();
            }
            invalidate();
            // About 60 redraws per second while animating, one per second otherwise.
            postDelayed(this, isAnimating() ? 16 : 1000);
        }
    };

    public TimelineView(Context context) { super(context); init(); }
    public TimelineView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(175, 182, 202, 210));
        borderPaint.setStrokeWidth(dp(1.2f));

        rowLinePaint.setColor(Color.argb(150, 198, 210, 214));
        rowLinePaint.setStrokeWidth(Math.max(1f, dp(0.75f)));

        timePaint.setColor(Color.rgb(236, 242, 244));
        timePaint.setTextSize(dp(14));
        timePaint.setFakeBoldText(true);
        timePaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setColor(Color.rgb(246, 249, 250));
        textPaint.setTextSize(dp(14));
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        handPaint.setColor(Color.rgb(230, 46, 50));
        handPaint.setStrokeWidth(dp(3));
        handPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    public void setItems(List<PrayerTimeItem> items) {
        this.items = items;
        // The next tick then sees a new minute and starts the sweep again from the top.
        this.lastMinute = -1;
        this.animStart = System.currentTimeMillis();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps at most one ticker chain running.
        removeCallbacks(ticker);
        post(ticker);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the self-reposting loop once the view leaves the window.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no items nothing is drawn, which also keeps items.get(0) from failing.
        if (items == null || items.isEmpty()) return;
        drawRadioTimeline(canvas, getWidth(), getHeight());
    }

    private void drawRadioTimeline(Canvas canvas, int w, int h) {
        float pad = dp(10);
        RectF box = new RectF(pad, dp(8), w - pad, h - dp(8));

        boxPaint.setShader(new LinearGradient(0, box.top, 0, box.bottom,
                Color.rgb(42, 62, 67), Color.rgb(17, 31, 35), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(box, dp(14), dp(14), boxPaint);
        boxPaint.setShader(null);
        canvas.drawRoundRect(box, dp(14), dp(14), borderPaint);

        float blockTop = box.top + dp(18);
        float blockBottom = box.bottom - dp(18);
        float timeLeft = box.left + dp(18);
        // Names sit 124dp from the right edge but never closer than 118dp to the left. In a 200dp
        // box, 76dp from the left is too close, so 118dp is used.
        float nameLeft = box.right - dp(124);
        if (nameLeft < box.left + dp(118)) nameLeft = box.left + dp(118);

        // Row lines start 50dp after the time column and stop 10dp before the names.
        float lineStart = timeLeft + dp(50);
        float lineEnd = nameLeft - dp(10);

        // The day wraps around starting from the first prayer time.
        int startMinute = PrayerTimesService.toMinutes(items.get(0).time);
        int endMinute = startMinute + 24 * 60;
        int span = endMinute - startMinute;

        Paint.FontMetrics timeMetrics = timePaint.getFontMetrics();
        Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
        // Ascent is negative, so this half-sum offset centres the text vertically on the row's y.
        float timeTextOffset = -(timeMetrics.ascent + timeMetrics.descent) / 2f;
        float textOffset = -(textMetrics.ascent + textMetrics.descent) / 2f;

        float currentY = nowY(blockTop, blockBottom, startMinute, endMinute);
        float animatedY = animatedY(blockTop, currentY);
        float handLeft = box.left + dp(8);
        float handRight = box.right - dp(8);
        // The hand is drawn before the rows, so row text and lines paint over it.
        canvas.drawLine(handLeft, animatedY, handRight, animatedY, handPaint);

        for (PrayerTimeItem item : items) {
            int normalized = PrayerTimesService.normalizedMinutesFromStart(item.time, startMinute);
            // normalized minus startMinute is the row's distance from the first time. A row 360
            // minutes later sits 360/1440 = 0.25 of the block height down.
            float y = blockTop + ((float) (normalized - startMinute) / span) * (blockBottom - blockTop);
            canvas.drawText(item.time, timeLeft, y + timeTextOffset, timePaint);
            canvas.drawLine(lineStart, y, lineEnd, y, rowLinePaint);
            canvas.drawText(item.name, nameLeft, y + textOffset, textPaint);
        }

        // Closing row at blockBottom: the first entry again, 24 hours later.
        PrayerTimeItem first = items.get(0);
        canvas.drawText(first.time, timeLeft, blockBottom + timeTextOffset, timePaint);
        canvas.drawLine(lineStart, blockBottom, lineEnd, blockBottom, rowLinePaint);
        canvas.drawText(first.name, nameLeft, blockBottom + textOffset, textPaint);
    }

    private float nowY(float topY, float bottomY, int startMinute, int endMinute) {
        int current = currentMinuteOfDay();
        int normalizedCurrent = PrayerTimesService.normalizedMinutesFromStart(
                PrayerTimesService.toTime(current), startMinute);
        // Clamps the hand to the bottom edge.
        if (normalizedCurrent > endMinute) normalizedCurrent = endMinute;
        int span = endMinute - startMinute;
        return topY + ((float) (normalizedCurrent - startMinute) / span) * (bottomY - topY);
    }

    // Eases the hand from the top down to the target with a cubic ease-out.
    private float animatedY(float top, float targetY) {
        if (animStart == 0) return targetY;
        long diff = System.currentTimeMillis() - animStart;
        // At 725 ms, t = 0.5 and eased = 1 - 0.125 = 0.875, so the hand is seven-eighths of the
        // way down.
        float t = Math.min(1f, diff / (float) ANIM_MS);
        float eased = 1f - (float) Math.pow(1f - t, 3.0);
        return top + (targetY - top) * eased;
    }

    private boolean isAnimating() {
        return System.currentTimeMillis() - animStart < ANIM_MS;
    }

    /**
     * Local time from the device's default calendar and time zone.
     */
    private int currentMinuteOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Rounds to whole pixels: 14dp at density 2.75 is 38.5, which rounds to 39.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
