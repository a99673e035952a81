/*
 * Draws a full day as a vertical timeline inside a rounded gradient box, starting at the first
 * item's time at the top and returning to it at the bottom, with a red line marking the current
 * time. A ticker runnable, posted while the view is attached, redraws every second. It restarts a
 * 1450 ms ease-out sweep of that line from the top whenever the minute of day changes or setItems
 * is called, and it reposts every 16 ms while the sweep runs.
 */
package com.jalrarex.duruvakit;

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

public class TimelineView extends View {
    private static final long ANIM_MS = 1450L;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<PrayerTimeItem> items;
    private int lastMinute = -1;
    private long animStart = 0L;
    /**
     * The ticker runs on the view's own message queue; lastMinute -1 makes the first run after
     * setItems restart the sweep.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int minute = currentMinuteOfDay();
            if (minute != lastMinute) {
                lastMinute = minute;
                animStart = System.currentTimeMillis();
            }
            invalidate();
            postDelayed(this, isAnimating() ? 16L : 1000L);
        }
    };

    public TimelineView(Context context) {
        super(context);
        init();
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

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
        this.lastMinute = -1;
        this.animStart = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a single ticker chain even if the view is attached more
        // than once.
        removeCallbacks(ticker);
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting ticker so it does not keep running after the view leaves the
        // window.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items == null || items.isEmpty()) return;
        drawRadioTimeline(canvas, getWidth(), getHeight());
    }

    private void drawRadioTimeline(Canvas c, int w, int h) {
        float pad = dp(10);
        RectF box = new RectF(pad, dp(8), w - pad, h - dp(8));
        boxPaint.setShader(new LinearGradient(0, box.top, 0, box.bottom,
                Color.rgb(42, 62, 67), Color.rgb(17, 31, 35), Shader.TileMode.CLAMP));
        c.drawRoundRect(box, dp(14), dp(14), boxPaint);
        boxPaint.setShader(null);
        c.drawRoundRect(box, dp(14), dp(14), borderPaint);

        float top = box.top + dp(18);
        float bottom = box.bottom - dp(18);
        float timeX = box.left + dp(18);
        float nameX = box.right - dp(124);
        // Keeps the name column at least 118 dp from the left edge on narrow views.
        if (nameX < box.left + dp(118)) nameX = box.left + dp(118);
        float lineLeft = timeX + dp(50);
        float lineRight = nameX - dp(10);

        int firstMin = PrayerTimesService.toMinutes(items.get(0).time);
        // The span is always 1440 minutes, so top and bottom both stand for the first item's time,
        // one day apart.
        int lastMin = firstMin + 1440;

        Paint.FontMetrics tfm = timePaint.getFontMetrics();
        Paint.FontMetrics nfm = textPaint.getFontMetrics();
        // Ascent is negative, so this offset puts the vertical middle of the text on y; drawing at
        // y + timeBase centres each label on its row line.
        float timeBase = -(tfm.ascent + tfm.descent) / 2f;
        float nameBase = -(nfm.ascent + nfm.descent) / 2f;

        float targetNowY = nowY(top, bottom, firstMin, lastMin);
        float nowY = animatedY(top, targetNowY);
        c.drawLine(box.left + dp(8), nowY, box.right - dp(8), nowY, handPaint);

        for (PrayerTimeItem item : items) {
            int min = PrayerTimesService.normalizedMinutesFromStart(item.time, firstMin);
            // For example, with firstMin 300 and a normalized value of 780, the ratio is 480/1440
            // = 1/3, so the row sits a third of the way from top to bottom.
            float y = top + ((float) (min - firstMin) / (float) (lastMin - firstMin)) * (bottom - top);
            c.drawText(item.time, timeX, y + timeBase, timePaint);
            c.drawLine(lineLeft, y, lineRight, y, rowLinePaint);
            c.drawText(item.name, nameX, y + nameBase, textPaint);
        }

        PrayerTimeItem first = items.get(0);
        // The first item is drawn again at the bottom to close the day's cycle.
        c.drawText(first.time, timeX, bottom + timeBase, timePaint);
        c.drawLine(lineLeft, bottom, lineRight, bottom, rowLinePaint);
        c.drawText(first.name, nameX, bottom + nameBase, textPaint);
    }

    private float nowY(float top, float bottom, int firstMin, int lastMin) {
        int nowMin = currentMinuteOfDay();
        int n = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(nowMin), firstMin);
        // Only the upper end is clamped, so the hand never goes below the bottom row.
        if (n > lastMin) n = lastMin;
        float ratio = (float) (n - firstMin) / (float) (lastMin - firstMin);
        return top + ratio * (bottom - top);
    }

    private float animatedY(float top, float target) {
        if (animStart == 0L) return target;
        float t = Math.min(1f, (System.currentTimeMillis() - animStart) / (float) ANIM_MS);
        // Cubic ease-out: at t = 0.5 the hand has covered 1 - 0.5^3 = 87.5% of the way from the
        // top to its target, and from t = 1 on it stays on the target.
        float eased = 1f - (float) Math.pow(1f - t, 3.0);
        return top + (target - top) * eased;
    }

    private boolean isAnimating() {
        return System.currentTimeMillis() - animStart < ANIM_MS;
    }

    private int currentMinuteOfDay() {
        Calendar cal = Calendar.getInstance();
        // Minute of day in the default time zone, from 0 to 1439.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    private int dp(float value) {
        // Rounds to whole pixels; 1.2 dp at density 2.75 becomes 3.3, which rounds to 3.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
