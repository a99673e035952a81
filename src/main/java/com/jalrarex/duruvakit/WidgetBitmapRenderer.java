/*
 * Turns prayer-time data into Android bitmaps in three layouts: a horizontal 24-hour timeline, a
 * circular 24-hour dial, and a two-column grid of boxes. Each public render method allocates an
 * ARGB_8888 bitmap, wraps it in a Canvas and hands the result's data to one draw routine;
 * drawRadio and drawDuruCircle are also public, so callers can paint onto their own canvas. The
 * dial looks up every time by item key through map(), turns clock strings into minutes with
 * PrayerTimesService, and converts minutes to angles with deg and angle, with noon at the top and
 * midnight at the bottom. The timeline's now-line and the dial's pointer both read the device
 * clock and ease toward it with a cubic curve driven by a progress value. No fields are kept, and
 * each draw routine builds its own Paint objects.
 */
package com.jalrarex.duruvakit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WidgetBitmapRenderer {
    private WidgetBitmapRenderer() {
    }

    /**
     * Passes a progress of 1, so the now-line is drawn at its final position for the current time.
     */
    public static Bitmap renderRadioBitmap(PrayerTimesResult result, int width, int height) {
        return renderRadioBitmap(result, width, height, 1f);
    }

    /**
     * A null result leaves the bitmap blank, because drawRadio returns at once for null items.
     * Progress values outside 0..1 are clamped inside drawRadio.
     */
    public static Bitmap renderRadioBitmap(PrayerTimesResult result, int width, int height, float progress) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawRadio(canvas, width, height, result == null ? null : result.timelineItems, progress);
        return bitmap;
    }

    /**
     * Same as the four-argument form with progress 1, which puts the dial pointer straight on the
     * current minute.
     */
    public static Bitmap renderDuruBitmap(PrayerTimesResult result, int width, int height) {
        return renderDuruBitmap(result, width, height, 1f);
    }

    /**
     * Always draws the appView variant of the dial and passes the date and city from the
     * result, so those labels can appear.
     */
    public static Bitmap renderDuruBitmap(PrayerTimesResult result, int width, int height, float progress) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // When result is null the items are null too, so drawDuruCircle returns before the date
        // and city are used.
        drawDuruCircle(
                canvas,
                width,
                height,
                result == null ? null : result.items,
                progress,
                true,
                result == null ? null : result.topDate,
                result == null ? null : result.city
        );
        return bitmap;
    }

    /**
     * Takes the whole result rather than its list, because the grid also needs the city for its
     * title and activeIndex for the highlight.
     */
    public static Bitmap renderBoxGridBitmap(PrayerTimesResult result, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawBoxGrid(canvas, width, height, result);
        return bitmap;
    }

    private static void drawBoxGrid(Canvas canvas, int w, int h, PrayerTimesResult result) {
        canvas.drawColor(Color.TRANSPARENT);

        Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The card is inset a fixed 8 px on every side and is not scaled by screen density, unlike
        // the timeline frame.
        RectF card = new RectF(8f, 8f, w - 8f, h - 8f);
        cardPaint.setShader(new LinearGradient(
                0,
                card.top,
                0,
                card.bottom,
                Color.rgb(20, 33, 37),
                Color.rgb(10, 21, 24),
                Shader.TileMode.CLAMP
        ));
        canvas.drawRoundRect(card, 26f, 26f, cardPaint);
        // The gradient shader must be removed before the border pass; otherwise the stroke would
        // be painted with the gradient instead of the border colour.
        cardPaint.setShader(null);
        cardPaint.setStyle(Paint.Style.STROKE);
        cardPaint.setStrokeWidth(2.2f);
        cardPaint.setColor(Color.argb(185, 55, 77, 84));
        canvas.drawRoundRect(card, 26f, 26f, cardPaint);

        // The card and border are drawn first, so an empty or missing list still yields a styled
        // but empty card.
        if (result == null || result.timelineItems == null || result.timelineItems.isEmpty()) {
            return;
        }

        List<PrayerTimeItem> items = result.timelineItems;
        // The active row is matched by key rather than by index, so every item that shares the
        // active item's key is highlighted; an out-of-range activeIndex leaves activeKey null and
        // nothing highlighted.
        String activeKey = null;
        if (result.activeIndex >= 0 && result.activeIndex < items.size()) {
            activeKey = items.get(result.activeIndex).key;
        }

        float titleH = 50f;
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);
        titlePaint.setColor(Color.rgb(232, 239, 241));
        titlePaint.setTextSize(32f);
        // The title is centred in the 50 px band at the top of the card, at y = 8 + 25 + 2 = 35; a
        // null city is drawn as an empty string.
        drawCenteredText(
                canvas,
                result.city == null ? "" : result.city,
                w / 2f,
                card.top + titleH / 2f + 2f,
                titlePaint
        );

        int total = items.size();
        // Rows are the item count divided by two, rounded up, with two columns. For 7 items that
        // gives 4 rows: items 0 to 3 fill the left column top to bottom, items 4 to 6 fill the
        // right one, and the last right-hand cell stays empty.
        int satir = (total + 1) / 2;
        int sutun = 2;
        float gridTop = card.top + titleH + 2f;
        float gridBottom = card.bottom - 18f;
        float gridLeft = card.left + 14f;
        float gridRight = card.right - 14f;
        float gapX = 12f;
        float gapY = 7f;
        // With w = 400 the grid spans 22 to 378, so each of the two columns is (356 - 12) / 2 =
        // 172 px wide.
        float cellW = (gridRight - gridLeft - gapX * (sutun - 1)) / sutun;
        // With h = 400 the grid runs from 60 to 374, so 4 rows get (314 - 3 * 7) / 4 = 73.25 px
        // each.
        float cellH = (gridBottom - gridTop - gapY * (satir - 1)) / satir;

        for (int i = 0; i < total; i++) {
            // The grid fills column by column: an index below the row count goes to the left
            // column, and the rest restart at row 0 on the right.
            int column = i < satir ? 0 : 1;
            int row = i < satir ? i : i - satir;
            float left = gridLeft + column * (cellW + gapX);
            float top = gridTop + row * (cellH + gapY);
            RectF box = new RectF(left, top, left + cellW, top + cellH);
            PrayerTimeItem item = items.get(i);
            boolean active = activeKey != null && activeKey.equals(item.key);
            drawPrayerBox(canvas, box, item, active);
        }
    }

    /**
     * Draws one cell: a filled rounded box, a border that is thicker and gold when active, the
     * name at 33% of the box height and the time at 72%. Text sizes scale with box height, so a
     * 73.25 px cell gets a 15 px name and a 21.2 px time when inactive.
     */
    private static void drawPrayerBox(Canvas canvas, RectF box, PrayerTimeItem item, boolean active) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(active
                ? Color.rgb(35, 58, 62)
                : Color.rgb(29, 48, 53));
        canvas.drawRoundRect(box, 18f, 18f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(active ? 3.4f : 1.7f);
        p.setColor(active
                ? Color.rgb(214, 176, 77)
                : Color.rgb(60, 84, 90));
        canvas.drawRoundRect(box, 18f, 18f, p);

        float cx = box.centerX();
        float h = box.height();
        Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setTextAlign(Paint.Align.CENTER);
        namePaint.setColor(active ? Color.rgb(244, 246, 247) : Color.rgb(225, 235, 237));
        namePaint.setFakeBoldText(active);
        namePaint.setTextSize((active ? 0.22f : 0.205f) * h);
        drawCenteredText(canvas, item.name, cx, box.top + 0.33f * h, namePaint);

        Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setColor(active ? Color.rgb(214, 176, 77) : Color.rgb(236, 241, 242));
        timePaint.setFakeBoldText(true);
        timePaint.setTextSize((active ? 0.31f : 0.29f) * h);
        drawCenteredText(canvas, item.time, cx, box.top + 0.72f * h, timePaint);
    }

    /**
     * Lays out one day as a horizontal line. The window starts at the first item's time and runs
     * 1440 minutes. Each item becomes a tick with its time written upward above it and its name
     * below, and a red vertical line marks now. The first item fixes the left edge and is repeated
     * at the right edge to close the day.
     */
    public static void drawRadio(Canvas canvas, int w, int h, List<PrayerTimeItem> items, float progress) {
        canvas.drawColor(Color.TRANSPARENT);
        if (items == null || items.isEmpty()) {
            return;
        }

        // Every size is scaled by canvas density over 160, so a 320 dpi canvas doubles them; a
        // canvas with no density set uses a factor of 1.
        float density = canvas.getDensity() > 0 ? canvas.getDensity() / 160f : 1f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textW = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint nowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF frame = new RectF(8f * density, 8f * density, w - 8f * density, h - 8f * density);
        paint.setShader(new LinearGradient(
                0,
                frame.top,
                0,
                frame.bottom,
                Color.rgb(42, 62, 67),
                Color.rgb(17, 31, 35),
                Shader.TileMode.CLAMP
        ));
        canvas.drawRoundRect(frame, 14f * density, 14f * density, paint);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Math.max(1f, 1.2f * density));
        line.setColor(Color.argb(175, 182, 202, 210));
        canvas.drawRoundRect(frame, 14f * density, 14f * density, line);

        float leftPad = frame.left + 20f * density;
        float rightPad = frame.right - 20f * density;
        float top = frame.top + 20f * density;
        float lineTop = frame.top + 12f * density;
        float lineBottom = frame.bottom - 28f * density;
        // Ticks are 32% of the usable height and centred on it; with lineTop 20 and lineBottom
        // 172, a tick runs from about 71.7 to 120.3.
        float lineLen = (lineBottom - lineTop) * 0.32f;
        float center = (lineTop + lineBottom) / 2f;
        float rowTop = center - lineLen / 2f;
        float rowBottom = center + lineLen / 2f;
        float tickGap = 5f * density;

        // End is one full day after start, and xFor and nowX divide by end - start, so that span
        // is always 1440.
        int start = PrayerTimesService.toMinutes(items.get(0).time);
        int end = start + 1440;
        line.setColor(Color.argb(150, 198, 210, 214));
        line.setStrokeWidth(Math.max(1f, 0.9f * density));
        textP.setColor(Color.rgb(236, 242, 244));
        textP.setTextSize(13f * density);
        textP.setFakeBoldText(true);
        textP.setTextAlign(Paint.Align.CENTER);
        textW.setColor(Color.WHITE);
        textW.setTextSize(12.5f * density);
        textW.setFakeBoldText(true);
        textW.setTextAlign(Paint.Align.CENTER);
        title.setColor(Color.rgb(247, 249, 250));
        title.setTextSize(14f * density);
        title.setFakeBoldText(true);
        title.setTextAlign(Paint.Align.CENTER);
        drawCenteredText(canvas, currentTimelineLabel(items), (leftPad + rightPad) / 2f, top, title);

        // The eased progress slides the now-line from the left padding toward the target from
        // nowX. At progress 0.5 the ease gives 1 - 0.5^3 = 0.875 of the distance.
        float nowTargetX = nowX(start, end, leftPad, rightPad);
        // Ease-out cubic on the clamped animation progress
        float eased = 1f - (float) Math.pow(1f - Math.max(0f, Math.min(1f, progress)), 3.0);
        float nowX = leftPad + (nowTargetX - leftPad) * eased;
        nowPaint.setColor(Color.rgb(230, 46, 50));
        nowPaint.setStrokeWidth(3f * density);
        nowPaint.setStrokeCap(Paint.Cap.SQUARE);
        canvas.drawLine(nowX, frame.top + 10f * density, nowX, frame.bottom - 10f * density, nowPaint);

        // Each tick is placed by xFor. The time text ends just above the tick and the name starts
        // just below it, both separated from it by tickGap.
        for (PrayerTimeItem item : items) {
            float x = xFor(item.time, start, end, leftPad, rightPad);
            drawVerticalTextBottomAnchored(canvas, item.time, x, rowTop - tickGap, textP);
            canvas.drawLine(x, rowTop, x, rowBottom, line);
            drawVerticalTextTopAnchored(canvas, item.name, x, rowBottom + tickGap, textW);
        }

        // The first item is drawn again at the right edge, because the window ends exactly 1440
        // minutes after it.
        PrayerTimeItem first = items.get(0);
        drawVerticalTextBottomAnchored(canvas, first.time, rightPad, rowTop - tickGap, textP);
        canvas.drawLine(rightPad, rowTop, rightPad, rowBottom, line);
        drawVerticalTextTopAnchored(canvas, first.name, rightPad, rowBottom + tickGap, textW);
    }

    /**
     * Draws the dial without date or city labels.
     */
    public static void drawDuruCircle(Canvas canvas, int w, int h, List<PrayerTimeItem> items, float progress, boolean appView) {
        drawDuruCircle(canvas, w, h, items, progress, appView, null, null);
    }

    /**
     * Builds the dial in layers, each later layer drawn over the earlier ones: background discs,
     * translucent zones between clock times, ring outlines, 5-minute ticks, the central day/night
     * disc, the text labels and finally the pointer. Each zone and label looks its times up by key
     * and is skipped when a key it needs is missing.
     */
    public static void drawDuruCircle(Canvas canvas, int w, int h, List<PrayerTimeItem> items, float progress, boolean appView, String topDate, String cityName) {
        canvas.drawColor(Color.TRANSPARENT);
        if (items == null || items.isEmpty()) {
            return;
        }

        // All radii derive from the shorter side. For example, a size of 300 with appView
        // gives an outer radius of 142.5, a label radius of about 32.8, an inner radius of 45.6, a
        // night radius of about 78.4 and a mid radius of about 109.7.
        float size = Math.min(w, h);
        float cx = w / 2f;
        float cy = h / 2f;
        float outerRadius = size * (appView ? 0.475f : 0.460f);
        float innerRadius = outerRadius * 0.32f;
        float nightRadius = outerRadius * 0.55f;
        float midRadius = outerRadius * 0.77f;
        float labelRadius = outerRadius * 0.23f;
        // Keys resolve through aliases and a derived gece_yarisi; see map().
        Map<String, String> map = map(items);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // The app view gets two dark halo discs 12 and 6 px wider than the face; the other variant
        // uses pale halos 10 and 4 px wider.
        if (appView) {
            paint.setColor(Color.rgb(12, 24, 28));
            canvas.drawCircle(cx, cy, outerRadius + 12f, paint);
            paint.setColor(Color.rgb(21, 38, 43));
            canvas.drawCircle(cx, cy, outerRadius + 6f, paint);
            paint.setColor(Color.rgb(245, 248, 250));
            canvas.drawCircle(cx, cy, outerRadius, paint);
        } else {
            paint.setColor(Color.rgb(244, 247, 250));
            canvas.drawCircle(cx, cy, outerRadius + 10f, paint);
            paint.setColor(Color.rgb(232, 237, 244));
            canvas.drawCircle(cx, cy, outerRadius + 4f, paint);
            paint.setColor(Color.rgb(252, 253, 255));
            canvas.drawCircle(cx, cy, outerRadius, paint);
        }

        // Zone fills are partly transparent, so where two zones overlap their colours blend rather
        // than one hiding the other.
        int kerahatColor = appView ? Color.argb(82, 168, 85, 247) : Color.argb(130, 217, 70, 239);
        int aksamColor = appView ? Color.argb(72, 34, 197, 94) : Color.argb(95, 134, 239, 172);
        int geceColor = appView ? Color.argb(74, 59, 130, 246) : Color.argb(90, 147, 197, 253);
        int seherColor = appView ? Color.argb(72, 20, 184, 166) : Color.argb(95, 153, 246, 228);
        int sabahColor = appView ? Color.argb(74, 251, 146, 60) : Color.argb(95, 253, 186, 116);
        int ogleColor = appView ? Color.argb(68, 132, 204, 22) : Color.argb(98, 252, 165, 165);
        int ikindiColor = appView ? Color.argb(76, 124, 58, 237) : Color.argb(125, 196, 181, 253);

        // Some zones fill the whole band from the inner to the mid radius, while others fill only
        // its inner half (inner to night radius) or outer half (night to mid radius), so one span
        // of time can show two colours side by side, as ogle to asr_sani outside and ogle to
        // asr_evvel inside.
        zone(canvas, cx, cy, innerRadius, midRadius, map, "gunes", "duha", kerahatColor);          // Kerahet 2 (Güneş - Duhâ)
        zone(canvas, cx, cy, innerRadius, midRadius, map, "gurub", "aksam", kerahatColor);          // Kerahet 3 (Gürub - Akşam)
        zone(canvas, cx, cy, innerRadius, midRadius, map, "aksam", "yatsi", aksamColor);
        zone(canvas, cx, cy, nightRadius, midRadius, map, "gece_iki_uc", "seher", geceColor);
        zone(canvas, cx, cy, innerRadius, midRadius, map, "seher", "fecr", seherColor);
        zone(canvas, cx, cy, innerRadius, midRadius, map, "fecr", "gunes", sabahColor);
        zone(canvas, cx, cy, nightRadius, midRadius, map, "ogle", "asr_sani", ogleColor);
        zone(canvas, cx, cy, innerRadius, nightRadius, map, "ogle", "asr_evvel", ogleColor);
        zone(canvas, cx, cy, nightRadius, midRadius, map, "asr_sani", "aksam", ikindiColor);           // İkindiden Akşama
        zone(canvas, cx, cy, innerRadius, nightRadius, map, "asr_sani", "aksam", ikindiColor);
        zone(canvas, cx, cy, innerRadius, nightRadius, map, "asr_evvel", "asr_sani", ikindiColor);
        zone(canvas, cx, cy, nightRadius, midRadius, map, "yatsi", "gece_iki_uc", geceColor);
        zone(canvas, cx, cy, innerRadius, nightRadius, map, "yatsi", "gece_yarisi", geceColor);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, 0.003f * size));
        paint.setColor(appView ? Color.rgb(151, 166, 179) : Color.rgb(183, 194, 216));
        canvas.drawCircle(cx, cy, innerRadius, paint);
        canvas.drawCircle(cx, cy, nightRadius, paint);
        canvas.drawCircle(cx, cy, midRadius, paint);
        canvas.drawCircle(cx, cy, outerRadius, paint);

        paint.setStrokeCap(Paint.Cap.ROUND);
        // Draws 288 ticks, one every 5 minutes; whole hours get major ticks and 00:00, 06:00,
        // 12:00 and 18:00 the longest. Lengths scale with size / 760, so on a 380 px dial a
        // primary tick is 10 px, a major one 6.5 px and a minor one 3 px.
        for (int m = 0; m < 1440; m += 5) {
            boolean major = m % 60 == 0;
            boolean primary = m == 0 || m == 360 || m == 720 || m == 1080;
            float a = angle(m);
            float r1 = outerRadius - (primary ? 20 : major ? 13 : 6) * (size / 760f);
            paint.setStrokeWidth((size / 760f) * (primary ? 2.6f : major ? 1.7f : 1.1f));
            paint.setColor(appView
                    ? (primary ? Color.rgb(15, 25, 31) : major ? Color.rgb(65, 83, 92) : Color.rgb(146, 160, 170))
                    : (primary ? Color.rgb(31, 42, 68) : major ? Color.rgb(83, 98, 125) : Color.rgb(169, 181, 204)));
            float x1 = cx + (float) Math.cos(a) * r1;
            float y1 = cy + (float) Math.sin(a) * r1;
            float x2 = cx + (float) Math.cos(a) * outerRadius;
            float y2 = cy + (float) Math.sin(a) * outerRadius;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        // The day/night disc has radius labelRadius, smaller than innerRadius, so it fills the
        // hole left inside the zone rings.
        drawDayNight(canvas, cx, cy, labelRadius, map, size, appView);
        drawDuruTexts(canvas, cx, cy, outerRadius, innerRadius, nightRadius, midRadius, labelRadius, map, size, appView, topDate, cityName);

        // The pointer animation starts from a point 30 minutes ahead, wrapping past midnight. The
        // angle difference to it is 7.5 degrees, or -352.5 when next wraps; a positive value has
        // 360 taken off, so shortSweep is -352.5 either way.
        int current = currentMinuteOfDay();
        int next = (current + 30) % 1440;
        float start = angle(current);
        float end = angle(next);
        float shortSweep = (float) Math.toDegrees(end - start);
        if (shortSweep > 0f) {
            shortSweep -= 360f;
        }
        // Ease-out cubic on the clamped animation progress
        float eased = 1f - (float) Math.pow(1f - Math.max(0f, Math.min(1f, progress)), 3.0);
        // At progress 0 the angle is now minus 352.5 degrees, the same spot as 30 minutes ahead.
        // As eased grows the angle rises, so the pointer turns clockwise through 352.5 degrees and
        // stops on the current minute at progress 1; at progress 0.5 about 44 degrees remain.
        float currentSweep = (float) Math.toRadians(shortSweep * (1f - eased));
        float a = start + currentSweep;
        drawPointer(
                canvas,
                cx,
                cy,
                labelRadius,
                outerRadius,
                a,
                size,
                appView
        );
    }

    /**
     * Writes cityName along the arc midway between duha and dahve, 56% of the way from the mid
     * radius to the outer one, using the fixed outer-radius factor 0.460. Nothing is drawn when
     * the list, the city or either key is missing.
     */
    private static void drawDuruWidgetInfo(Canvas canvas, int w, int h, List<PrayerTimeItem> items, String cityName) {
        if (items == null || items.isEmpty() || cityName == null) {
            return;
        }

        float size = Math.min(w, h);
        float cx = w / 2f;
        float cy = h / 2f;
        float outerRadius = size * 0.460f;
        float midRadius = outerRadius * 0.77f;
        Map<String, String> map = map(items);
        String start = map.get("duha");
        String end = map.get("dahve");
        if (start == null || end == null) {
            return;
        }

        int startMinute = PrayerTimesService.toMinutes(start);
        int endMinute = PrayerTimesService.toMinutes(end);
        int duration = (endMinute - startMinute + 1440) % 1440;
        int midMinute = (startMinute + duration / 2) % 1440;
        float textRadius = midRadius + (outerRadius - midRadius) * 0.56f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.argb(150, 25, 35, 52));
        textPaint.setTextSize(Math.max(8.5f, size * 0.0222f));
        drawTangentialText(canvas, cityName, cx, cy, textRadius, angle(midMinute), textPaint, true);
    }

    /**
     * Draws the dial's texts and guide lines with one shared Paint. The name labels each set their
     * own colour on it; before the clock times it gets one colour and a new size that all of them
     * use. Period names sit in the zone band at the midpoint of their key range, and each listed
     * time is written at its own angle.
     */
    private static void drawDuruTexts(Canvas canvas, float cx, float cy, float outerRadius, float innerRadius, float nightRadius, float midRadius, float labelRadius, Map<String, String> map, float size, boolean appView, String topDate, String cityName) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        // The size follows the dial but never drops below 10 px; a 300 px dial gives 10 px, since
        // 300 * 0.031 = 9.3.
        textPaint.setTextSize(Math.max(10f, size * 0.031f));

        int kerahetText = appView ? Color.rgb(168, 85, 247) : Color.rgb(217, 70, 239);
        // Radial labels read along a radius, and the last flag turns them toward the centre. The
        // Auto variant instead derives that flag from the half of the dial where the midpoint
        // lands.
        drawRadialMidLabel(canvas, "AKŞAM", "aksam", "yatsi", (innerRadius + midRadius) / 2f, Color.rgb(20, 83, 45), cx, cy, map, textPaint, false);
        drawAutoRadialMidLabel(canvas, "GURUB", "gurub", "aksam", (innerRadius + midRadius) / 2f, kerahetText, cx, cy, map, textPaint); // Kerahet 3 (Dinamik ortalama)
        drawRadialMidLabel(canvas, "İKİNDİ", "asr_sani", "gurub", (innerRadius + midRadius) / 2f, Color.rgb(91, 33, 182), cx, cy, map, textPaint, false);
        drawRadialMidLabel(canvas, "SABAH", "fecr", "gunes", (innerRadius + midRadius) / 2f, Color.rgb(146, 64, 14), cx, cy, map, textPaint, true);
        drawAutoRadialMidLabel(canvas, "KUŞLUK", "gunes", "duha", (innerRadius + midRadius) / 2f, kerahetText, cx, cy, map, textPaint); // Kerahet 2 (Dinamik ortalama)
        drawRadialMidLabel(canvas, "SEHER", "seher", "fecr", (innerRadius + midRadius) / 2f, Color.rgb(15, 118, 110), cx, cy, map, textPaint, true);
        drawRadialMidLabel(canvas, "TEHECCÜD", "gece_iki_uc", "seher", (innerRadius + midRadius) / 2f, Color.rgb(67, 56, 202), cx, cy, map, textPaint, true);
        drawRadialMidLabel(canvas, "ÖĞLE", "ogle", "asr_sani", (innerRadius + midRadius) / 2f, Color.rgb(153, 27, 27), cx, cy, map, textPaint, false);
        drawRadialMidLabel(canvas, "YATSI", "yatsi", "seher", (innerRadius + midRadius) / 2f, Color.rgb(29, 78, 216), cx, cy, map, textPaint, false);
        // Unlike the radial labels, these two follow the arc, one in each half of the zone band,
        // with the readability flip turned off.
        drawArcMidLabel(canvas, "HANEFİ", "duha", "dahve", (nightRadius + midRadius) / 2f, Color.rgb(124, 45, 18), cx, cy, map, textPaint, false); // Hanefi Gölgesi Duhâ'dan Dahve-i Kübra'ya kadar yazılıyor
        drawArcMidLabel(canvas, "DİĞER", "duha", "dahve", (innerRadius + nightRadius) / 2f, Color.rgb(124, 58, 237), cx, cy, map, textPaint, false); // Diğer Gölgesi iç halkada Duhâ - Dahve-i Kübra arasında

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(Math.max(1f, size * 0.0023f));
        linePaint.setColor(appView ? Color.argb(175, 88, 105, 116) : Color.argb(165, 122, 135, 158));
        // Each guide line is a radial stroke across the zone band at one keyed time.
        drawGuideLine(canvas, "dahve", cx, cy, innerRadius, midRadius, map, linePaint);
        drawGuideLine(canvas, "gece_yarisi", cx, cy, innerRadius, midRadius, map, linePaint);
        drawGuideLine(canvas, "gece_iki_uc", cx, cy, innerRadius, midRadius, map, linePaint);

        textPaint.setFakeBoldText(true);
        textPaint.setColor(appView ? Color.argb(235, 42, 53, 72) : Color.argb(205, 25, 35, 52));
        textPaint.setTextSize(Math.max(11.5f, size * 0.029f));
        // Clock times sit halfway between the mid and outer radius, in the band that zones never
        // reach; each is skipped when its key is missing or blank.
        float timeRadius = (outerRadius + midRadius) / 2f;
        drawLineTime(canvas, "fecr", timeRadius, cx, cy, map, textPaint);       // İmsâk
        drawLineTime(canvas, "gunes", timeRadius, cx, cy, map, textPaint);      // Güneş
        drawLineTime(canvas, "duha", timeRadius, cx, cy, map, textPaint);      // Duhâ
        drawLineTime(canvas, "dahve", timeRadius, cx, cy, map, textPaint);      // Dahve-i Kübra
        drawLineTime(canvas, "ogle", timeRadius, cx, cy, map, textPaint);      // Öğle
        drawLineTime(canvas, "asr_evvel", timeRadius, cx, cy, map, textPaint); // Asr-ı Evvel
        drawLineTime(canvas, "asr_sani", timeRadius, cx, cy, map, textPaint);  // Asr-ı Sâni
        drawLineTime(canvas, "gurub", timeRadius, cx, cy, map, textPaint);     // Gürub
        drawLineTime(canvas, "aksam", timeRadius, cx, cy, map, textPaint);     // Akşam
        drawLineTime(canvas, "yatsi", timeRadius, cx, cy, map, textPaint);     // Yatsı
        drawLineTime(canvas, "gece_iki_uc", timeRadius, cx, cy, map, textPaint);  // Gece 2/3
        drawLineTime(canvas, "gece_yarisi", timeRadius, cx, cy, map, textPaint);  // Gece 1/2
        drawLineTime(canvas, "seher", timeRadius, cx, cy, map, textPaint);    // Seher
        drawDateCityInfo(canvas, cx, cy, midRadius, outerRadius, map, size, topDate, cityName);
    }

    /**
     * Receives midRadius as innerRadius from drawDuruTexts. Date and city are centred on the duha
     * to dahve midpoint, the date 70% and the city 40% of the way out from the mid radius. On the
     * 300 px app dial (mid 109.7, outer 142.5) that is about 132.7 and 122.8. Nothing is drawn
     * without both keys, or when date and city are both blank after trimming.
     */
    private static void drawDateCityInfo(Canvas canvas, float cx, float cy, float innerRadius, float outerRadius, Map<String, String> map, float size, String topDate, String cityName) {
        String start = map.get("duha");
        String end = map.get("dahve");
        if (start == null || end == null) {
            return;
        }
        String date = topDate == null ? "" : topDate.trim();
        String city = cityName == null ? "" : cityName.trim();
        if (date.isEmpty() && city.isEmpty()) {
            return;
        }
        int sm = PrayerTimesService.toMinutes(start);
        int em = PrayerTimesService.toMinutes(end);
        int duration = (em - sm + 1440) % 1440;
        int mid = (sm + duration / 2) % 1440;
        float textRadius = innerRadius + (outerRadius - innerRadius) * 0.70f;
        float cityRadius = innerRadius + (outerRadius - innerRadius) * 0.40f;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.argb(235, 27, 55, 88));
        textPaint.setTextSize(Math.max(12f, size * 0.027f));
        if (!date.isEmpty()) {
            drawTangentialText(canvas, date, cx, cy, textRadius, angle(mid), textPaint, true);
        }
        if (!city.isEmpty()) {
            textPaint.setColor(Color.argb(228, 32, 68, 106));
            textPaint.setTextSize(Math.max(11.5f, size * 0.026f));
            drawTangentialText(canvas, city, cx, cy, cityRadius, angle(mid), textPaint, true);
        }
    }

    /**
     * Centres text vertically on y. Ascent is negative and descent positive, so their half-sum is
     * the offset from the baseline to the centre of the glyph box; with ascent -30 and descent 8,
     * the baseline lands 11 px below y.
     */
    private static void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = y - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, x, baseline, paint);
    }

    /**
     * Rotation is applied about the anchor itself, so the label spins in place; save and restore
     * keep the transform from reaching later draws.
     */
    private static void drawRotatedCenteredText(Canvas canvas, String text, float x, float y, Paint paint, float degrees) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(degrees);
        drawCenteredText(canvas, text, 0f, 0f, paint);
        canvas.restore();
    }

    /**
     * Puts the top of the ascent at the anchor by drawing the baseline -ascent below it. Alignment
     * is switched to LEFT only for this call and then restored, because the Paint belongs to the
     * caller.
     */
    private static void drawRotatedTopAlignedText(Canvas canvas, String text, float x, float y, Paint paint, float degrees) {
        Paint.Align old = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(degrees);
        canvas.drawText(text, 0f, -fm.ascent, paint);
        canvas.restore();
        paint.setTextAlign(old);
    }

    /**
     * After a -90 degree turn the text runs upward from bottomY, left-aligned so its first
     * character sits at the anchor, and centred across x with the same offset as drawCenteredText.
     * Alignment is restored because the caller's paint is centre-aligned.
     */
    private static void drawVerticalTextBottomAnchored(Canvas canvas, String text, float x, float bottomY, Paint paint) {
        Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float centerY = -(fm.ascent + fm.descent) / 2f;
        canvas.save();
        canvas.translate(x, bottomY);
        canvas.rotate(-90f);
        canvas.drawText(text, 0f, centerY, paint);
        canvas.restore();
        paint.setTextAlign(oldAlign);
    }

    /**
     * Same upward text as the bottom-anchored form, but the start is moved down by the text width,
     * so the string ends at topY and fills the space from topY to topY plus its width.
     */
    private static void drawVerticalTextTopAnchored(Canvas canvas, String text, float x, float topY, Paint paint) {
        Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textWidth = paint.measureText(text);
        float centerY = -(fm.ascent + fm.descent) / 2f;
        canvas.save();
        canvas.translate(x, topY + textWidth);
        canvas.rotate(-90f);
        canvas.drawText(text, 0f, centerY, paint);
        canvas.restore();
        paint.setTextAlign(oldAlign);
    }

    /**
     * Rotating by the angle plus 90 degrees lays the baseline along the tangent. Angles from
     * angle() give rotations from 180 up to but not including 540, so the keepReadable flip
     * applies only to minutes 0 to 359, which are turned a further 180 degrees.
     */
    private static void drawTangentialText(Canvas canvas, String text, float cx, float cy, float radius, float angle, Paint paint, boolean keepReadable) {
        float x = cx + (float) Math.cos(angle) * radius;
        float y = cy + (float) Math.sin(angle) * radius;
        float rotation = (float) Math.toDegrees(angle) + 90f;
        if (keepReadable && rotation > 90f && rotation < 270f) {
            rotation += 180f;
        }
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        drawCenteredText(canvas, text, 0f, 0f, paint);
        canvas.restore();
    }

    /**
     * The baseline points along the radius away from the centre, or toward it when inward is set;
     * on the left half the inward turn keeps the text from reading upside down.
     */
    private static void drawRadialText(Canvas canvas, String text, float cx, float cy, float radius, float angle, Paint paint, boolean inward) {
        float x = cx + (float) Math.cos(angle) * radius;
        float y = cy + (float) Math.sin(angle) * radius;
        float rotation = (float) Math.toDegrees(angle) + (inward ? 180f : 0f);
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        drawCenteredText(canvas, text, 0f, 0f, paint);
        canvas.restore();
    }

    private static void drawArcMidLabel(Canvas canvas, String text, String startKey, String endKey, float radius, int color, float cx, float cy, Map<String, String> map, Paint paint, boolean keepReadable) {
        String start = map.get(startKey);
        String end = map.get(endKey);
        if (start == null || end == null) {
            return;
        }
        int startMinute = PrayerTimesService.toMinutes(start);
        int endMinute = PrayerTimesService.toMinutes(end);
        // The duration is taken modulo 1440, so a range may cross midnight: 23:00 (1380) to 01:00
        // (60) gives 120 minutes and a midpoint of (1380 + 60) % 1440 = 0, which is midnight.
        int duration = (endMinute - startMinute + 1440) % 1440;
        int mid = (startMinute + duration / 2) % 1440;
        paint.setColor(color);
        drawTangentialText(canvas, text, cx, cy, radius, angle(mid), paint, keepReadable);
    }

    /**
     * Uses the same midpoint rule as drawArcMidLabel, but draws along the radius with the inward
     * flag fixed by the caller.
     */
    private static void drawRadialMidLabel(Canvas canvas, String text, String startKey, String endKey, float radius, int color, float cx, float cy, Map<String, String> map, Paint paint, boolean inwardForReadability) {
        String start = map.get(startKey);
        String end = map.get(endKey);
        if (start == null || end == null) {
            return;
        }
        int startMinute = PrayerTimesService.toMinutes(start);
        int endMinute = PrayerTimesService.toMinutes(end);
        int duration = (endMinute - startMinute + 1440) % 1440;
        int mid = (startMinute + duration / 2) % 1440;
        paint.setColor(color);
        drawRadialText(canvas, text, cx, cy, radius, angle(mid), paint, inwardForReadability);
    }

    private static void drawAutoRadialMidLabel(Canvas canvas, String text, String startKey, String endKey, float radius, int color, float cx, float cy, Map<String, String> map, Paint paint) {
        String start = map.get(startKey);
        String end = map.get(endKey);
        if (start == null || end == null) {
            return;
        }
        int startMinute = PrayerTimesService.toMinutes(start);
        int endMinute = PrayerTimesService.toMinutes(end);
        int duration = (endMinute - startMinute + 1440) % 1440;
        int mid = (startMinute + duration / 2) % 1440;
        float a = angle(mid);
        // cos(a) is negative for minutes strictly between 0 and 720, the left half of the dial
        // from midnight up through 06:00 to noon; those labels are turned inward so they stay
        // upright.
        boolean inwardForRightSideReadability = Math.cos(a) < 0;
        paint.setColor(color);
        drawRadialText(canvas, text, cx, cy, radius, a, paint, inwardForRightSideReadability);
    }

    /**
     * Writes fixed text at the angle of one keyed time, turning it inward by the same left-half
     * rule.
     */
    private static void drawLineLabel(Canvas canvas, String text, String key, float radius, float cx, float cy, Map<String, String> map, Paint paint) {
        String time = map.get(key);
        if (time == null) {
            return;
        }
        float a = angle(PrayerTimesService.toMinutes(time));
        boolean inwardForRightSideReadability = Math.cos(a) < 0;
        drawRadialText(canvas, text, cx, cy, radius, a, paint, inwardForRightSideReadability);
    }

    /**
     * Writes the time string itself at its own angle and applies the same left-half rule.
     */
    private static void drawLineTime(Canvas canvas, String key, float radius, float cx, float cy, Map<String, String> map, Paint paint) {
        String time = map.get(key);
        if (time == null || time.trim().isEmpty()) {
            return;
        }
        float a = angle(PrayerTimesService.toMinutes(time));
        boolean inwardForRightSideReadability = Math.cos(a) < 0;
        drawRadialText(canvas, time, cx, cy, radius, a, paint, inwardForRightSideReadability);
    }

    /**
     * Draws a straight radial segment between the two radii at one keyed time, skipping missing
     * keys.
     */
    private static void drawGuideLine(Canvas canvas, String key, float cx, float cy, float innerRadius, float outerRadius, Map<String, String> map, Paint paint) {
        String time = map.get(key);
        if (time == null) {
            return;
        }
        float a = angle(PrayerTimesService.toMinutes(time));
        float x1 = cx + (float) Math.cos(a) * innerRadius;
        float y1 = cy + (float) Math.sin(a) * innerRadius;
        float x2 = cx + (float) Math.cos(a) * outerRadius;
        float y2 = cy + (float) Math.sin(a) * outerRadius;
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Pointer from the edge of the day/night disc out to the dial rim. The appView variant is
     * a filled wedge that tapers toward the rim. The other variant is a line plus an arrowhead
     * whose tip reaches past the outer circle.
     */
    private static void drawPointer(Canvas canvas, float cx, float cy, float centerRadius, float outerRadius, float a, float size, boolean appView) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (appView) {
            p.setColor(Color.argb(204, 220, 38, 38));
            p.setStyle(Paint.Style.FILL);
            float startRadius = centerRadius;
            float endRadius = outerRadius;
            float startHalfWidth = Math.max(5.5f, outerRadius * 0.036f);
            float endHalfWidth = Math.max(0.45f, outerRadius * 0.0023f);
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            // (px, py) is the unit vector perpendicular to the pointer, used to push the wedge
            // corners sideways. With outer radius 142.5 the wedge is 5.5 px to each side at the
            // disc edge (142.5 * 0.036 = 5.13 is under the minimum) and 0.45 px at the rim.
            float px = -sin;
            float py = cos;
            float sx = cx + cos * startRadius;
            float sy = cy + sin * startRadius;
            float ex = cx + cos * endRadius;
            float ey = cy + sin * endRadius;
            Path path = new Path();
            path.moveTo(sx + px * startHalfWidth, sy + py * startHalfWidth);
            path.lineTo(ex + px * endHalfWidth, ey + py * endHalfWidth);
            path.lineTo(ex - px * endHalfWidth, ey - py * endHalfWidth);
            path.lineTo(sx - px * startHalfWidth, sy - py * startHalfWidth);
            path.close();
            canvas.drawPath(path, p);
            return;
        }

        // The line runs from the disc edge to 4.5% of size inside the rim, and a filled triangle
        // then reaches 1% of size past the rim. On a 300 px dial that is 13.5 px inside and 3 px
        // outside, with the base 5 px to each side, since 0.014 * 300 = 4.2 is under the minimum.
        p.setColor(Color.rgb(220, 38, 38));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2.5f, 0.006f * size));
        p.setStrokeCap(Paint.Cap.ROUND);
        float tailRadius = centerRadius;
        float startRadius = outerRadius - 0.045f * size;
        float endRadius = outerRadius + 0.010f * size;
        float sx = cx + (float) Math.cos(a) * tailRadius;
        float sy = cy + (float) Math.sin(a) * tailRadius;
        float ex = cx + (float) Math.cos(a) * startRadius;
        float ey = cy + (float) Math.sin(a) * startRadius;
        canvas.drawLine(sx, sy, ex, ey, p);

        p.setStyle(Paint.Style.FILL);
        float px = -(float) Math.sin(a);
        float py = (float) Math.cos(a);
        float baseX = cx + (float) Math.cos(a) * startRadius;
        float baseY = cy + (float) Math.sin(a) * startRadius;
        float tipX = cx + (float) Math.cos(a) * endRadius;
        float tipY = cy + (float) Math.sin(a) * endRadius;
        float half = Math.max(5f, 0.014f * size);
        Path arrow = new Path();
        arrow.moveTo(baseX + px * half, baseY + py * half);
        arrow.lineTo(baseX - px * half, baseY - py * half);
        arrow.lineTo(tipX, tipY);
        arrow.close();
        canvas.drawPath(arrow, p);
    }

    /**
     * Fills a disc of radius r, split into a day slice and a night slice at the sunrise (gunes)
     * and sunset (aksam) angles; if either key is missing nothing is drawn. The app view adds a
     * drop shadow, an outline, gloss, edge lines and labels, while the other view only fills and
     * outlines.
     */
    private static void drawDayNight(Canvas canvas, float cx, float cy, float r, Map<String, String> map, float size, boolean appView) {
        String sunrise = map.get("gunes");
        String sunset = map.get("aksam");
        if (sunrise == null || sunset == null) {
            return;
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int sr = PrayerTimesService.toMinutes(sunrise);
        int ss = PrayerTimesService.toMinutes(sunset);
        if (appView) {
            int day = Color.rgb(125, 211, 252);
            int night = Color.rgb(30, 58, 138);
            // s scales the fixed pixel offsets by size / 760 but never drops below 0.55, so a 300
            // px dial uses 0.55 rather than about 0.39.
            float s = Math.max(0.55f, size / 760f);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(48, 15, 23, 42));
            canvas.drawCircle(cx + 1.8f * s, cy + 2.2f * s, r + 1.2f * s, p);
            p.setColor(day);
            pie(canvas, cx, cy, 0, r, sr, ss, p);
            p.setColor(night);
            pie(canvas, cx, cy, 0, r, ss, sr, p);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 1.5f * s));
            p.setColor(Color.argb(245, 224, 242, 254));
            canvas.drawCircle(cx, cy, r, p);

            // The gloss is clipped to a circle 1.5 * s smaller than the disc, so it does not cover
            // the outline; the matching restore ends the clip before the edge lines are drawn.
            Path clip = new Path();
            clip.addCircle(cx, cy, r - 1.5f * s, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            p.setStyle(Paint.Style.FILL);
            p.setShader(new RadialGradient(
                    cx - 0.36f * r,
                    cy - 0.40f * r,
                    r * 1.45f,
                    new int[]{Color.argb(118, 255, 255, 255), Color.argb(26, 255, 255, 255), Color.argb(36, 15, 23, 42)},
                    new float[]{0f, 0.46f, 1f},
                    Shader.TileMode.CLAMP
            ));
            canvas.drawCircle(cx, cy, r, p);
            p.setShader(null);
            p.setColor(Color.argb(20, 255, 255, 255));
            canvas.drawCircle(cx - 8f * s, cy - 9f * s, 0.46f * r, p);
            canvas.restore();

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 1.7f * s));
            p.setColor(Color.argb(235, 248, 251, 255));
            // Lines from the centre to the disc edge at sunrise and sunset mark the day/night
            // boundaries.
            float sunEdgeAngle = angle(sr);
            float moonEdgeAngle = angle(ss);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(sunEdgeAngle) * r, cy + (float) Math.sin(sunEdgeAngle) * r, p);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(moonEdgeAngle) * r, cy + (float) Math.sin(moonEdgeAngle) * r, p);

            drawDayNightLabels(canvas, cx, cy, r, map, sr, ss, day, night, size);
            return;
        }

        p.setColor(Color.rgb(255, 243, 205));
        pie(canvas, cx, cy, 0, r, sr, ss, p);
        p.setColor(Color.rgb(226, 232, 240));
        pie(canvas, cx, cy, 0, r, ss, sr, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.4f);
        p.setColor(Color.rgb(207, 216, 234));
        canvas.drawCircle(cx, cy, r, p);
    }

    /**
     * The sun label defaults to the middle of the daytime span and the moon label to the middle of
     * the night; istiva and gece_yarisi override them when present. With sunrise 360 and sunset
     * 1080 the defaults are 720 (noon) and 0 (midnight). Both labels sit at 42% of the disc
     * radius.
     */
    private static void drawDayNightLabels(Canvas canvas, float cx, float cy, float r, Map<String, String> map, int sunrise, int sunset, int day, int night, float size) {
        int duration = (sunset - sunrise + 1440) % 1440;
        int sunMinute = (sunrise + duration / 2) % 1440;
        int nightDuration = (sunrise - sunset + 1440) % 1440;
        int moonMinute = (sunset + nightDuration / 2) % 1440;
        String istiva = map.get("istiva");
        String geceYarisi = map.get("gece_yarisi");
        if (istiva != null) {
            sunMinute = PrayerTimesService.toMinutes(istiva);
        }
        if (geceYarisi != null) {
            moonMinute = PrayerTimesService.toMinutes(geceYarisi);
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setFakeBoldText(true);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(Math.max(9.5f, size * 0.0205f));
        text.setLetterSpacing(0.035f);

        float sunAngle = angle(sunMinute);
        float moonAngle = angle(moonMinute);
        float sunTextRadius = r * 0.42f;
        float moonTextRadius = r * 0.42f;
        float sunTextX = cx + (float) Math.cos(sunAngle) * sunTextRadius;
        float sunTextY = cy + (float) Math.sin(sunAngle) * sunTextRadius;
        float moonTextX = cx + (float) Math.cos(moonAngle) * moonTextRadius;
        float moonTextY = cy + (float) Math.sin(moonAngle) * moonTextRadius;

        // The day label takes the night colour and the night label the day colour, so each
        // contrasts with the slice it sits on.
        text.setColor(night);
        // deg + 90 and deg + 270 keep both labels level at their usual spots: noon gives 270 + 90
        // = 360 and midnight gives 90 + 270 = 360.
        drawRotatedCenteredText(canvas, "GÜNDÜZ", sunTextX, sunTextY, text, deg(sunMinute) + 90f);
        text.setColor(day);
        drawRotatedCenteredText(canvas, "GECE", moonTextX, moonTextY, text, deg(moonMinute) + 270f);
    }

    /**
     * Skips the zone when either key is missing; otherwise fills the ring sector clockwise from
     * the first time to the second.
     */
    private static void zone(Canvas canvas, float cx, float cy, float innerRadius, float outerRadius, Map<String, String> map, String fromKey, String toKey, int color) {
        String from = map.get(fromKey);
        String to = map.get(toKey);
        if (from == null || to == null) {
            return;
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        annular(canvas, cx, cy, innerRadius, outerRadius, PrayerTimesService.toMinutes(from), PrayerTimesService.toMinutes(to), p);
    }

    private static void pie(Canvas canvas, float cx, float cy, float innerRadius, float outerRadius, int start, int end, Paint p) {
        annular(canvas, cx, cy, innerRadius, outerRadius, start, end, p);
    }

    /**
     * Draws a wedge when innerRadius is zero or less, and otherwise a ring sector: the outer arc
     * runs clockwise, the inner arc comes back over the same sweep, and close joins the ends.
     * Equal start and end times give a full circle; see sweep().
     */
    private static void annular(Canvas canvas, float cx, float cy, float innerRadius, float outerRadius, int start, int end, Paint p) {
        float startAngle = deg(start);
        float sweep = sweep(start, end);
        RectF outer = new RectF(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
        if (innerRadius <= 0) {
            canvas.drawArc(outer, startAngle, sweep, true, p);
            return;
        }
        RectF inner = new RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
        Path path = new Path();
        path.arcTo(outer, startAngle, sweep);
        path.arcTo(inner, startAngle + sweep, -sweep);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * Vertical counterpart of xFor, mapping the normalized minute into top..bottom.
     */
    private static float yFor(String time, int start, int end, float top, float bottom) {
        int m = PrayerTimesService.normalizedMinutesFromStart(time, start);
        float ratio = (m - start) / (float) (end - start);
        return top + ratio * (bottom - top);
    }

    /**
     * Maps linearly from the day window into left..right. With start 300 and end 1740, a
     * normalized minute of 1020 gives (1020 - 300) / 1440 = 0.5, the midpoint.
     */
    private static float xFor(String time, int start, int end, float left, float right) {
        int m = PrayerTimesService.normalizedMinutesFromStart(time, start);
        float ratio = (m - start) / (float) (end - start);
        return left + ratio * (right - left);
    }

    /**
     * Vertical counterpart of nowX, with the same cap at end.
     */
    private static float nowY(int start, int end, float top, float bottom) {
        int now = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(currentMinuteOfDay()), start);
        if (now > end) {
            now = end;
        }
        float ratio = (now - start) / (float) (end - start);
        return top + ratio * (bottom - top);
    }

    /**
     * Normalizes the current clock minute against start and caps it at end before mapping it as
     * xFor does, so the now-line never passes the right padding.
     */
    private static float nowX(int start, int end, float left, float right) {
        int now = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(currentMinuteOfDay()), start);
        if (now > end) {
            now = end;
        }
        float ratio = (now - start) / (float) (end - start);
        return left + ratio * (right - left);
    }

    /**
     * Builds the key-to-time lookup for the dial; a later item overwrites an earlier one with the
     * same key. Alternate keys are then copied to the names the dial uses, and gece_yarisi is
     * derived when the list does not carry it.
     */
    private static Map<String, String> map(List<PrayerTimeItem> items) {
        Map<String, String> map = new HashMap<>();
        for (PrayerTimeItem item : items) {
            map.put(item.key, item.time);
        }
        alias(map, "imsak", "fecr");
        alias(map, "dahve_kubra", "dahve");
        alias(map, "gece_dort_alti", "gece_iki_uc");
        alias(map, "gece_bes_alti", "seher");
        String sunrise = map.get("gunes");
        String sunset = map.get("aksam");
        // gece_yarisi is the daytime midpoint plus 720 minutes: sunrise 390 and sunset 1090 give a
        // midpoint of 740, and 1460 is passed to toTime. The midpoint itself is not stored, so the
        // istiva key exists only if an item supplies it.
        if (sunrise != null && sunset != null && !map.containsKey("gece_yarisi")) {
            int start = PrayerTimesService.toMinutes(sunrise);
            int end = PrayerTimesService.normalizedMinutesFromStart(sunset, start);
            String istiva = PrayerTimesService.toTime(start + (end - start) / 2.0);
            String geceYarisi = PrayerTimesService.toTime(PrayerTimesService.toMinutes(istiva) + 720);
            map.put("gece_yarisi", geceYarisi);
        }
        return map;
    }

    /**
     * Copies the value to the dial's key only when the alternate is non-blank and the dial's key
     * is absent, so a value that is already present always wins.
     */
    private static void alias(Map<String, String> map, String from, String to) {
        String value = map.get(from);
        if (value != null && !value.trim().isEmpty() && !map.containsKey(to)) {
            map.put(to, value);
        }
    }

    /**
     * Returns the upper-cased name of the last item whose time, measured from the first item, is
     * not after now, with the first item as the fallback. The loop stops at the first later item,
     * so the list must run in time order from its first entry.
     */
    private static String currentTimelineLabel(List<PrayerTimeItem> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        int start = PrayerTimesService.toMinutes(items.get(0).time);
        int now = PrayerTimesService.normalizedMinutesFromStart(
                PrayerTimesService.toTime(currentMinuteOfDay()),
                start
        );
        PrayerTimeItem current = items.get(0);
        for (int i = 0; i < items.size(); i++) {
            PrayerTimeItem item = items.get(i);
            int itemMinute = PrayerTimesService.normalizedMinutesFromStart(item.time, start);
            if (itemMinute > now) {
                break;
            }
            current = item;
        }
        // The Turkish locale upper-cases a dotted i to İ.
        return current.name.toUpperCase(new Locale("tr", "TR"));
    }

    /**
     * Minute of the day, 0..1439, in the device's default time zone.
     */
    private static int currentMinuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private static float angle(int minute) {
        return (float) Math.toRadians(deg(minute));
    }

    /**
     * Converts a minute to canvas degrees, which grow clockwise from the +x axis: 0 gives 90
     * (bottom), 360 gives 180 (left), 720 gives 270 (top) and 1080 gives 360 (right). Minutes
     * 0..1439 give 90 up to just under 450.
     */
    private static float deg(int minute) {
        return minute / 1440f * 360f + 90f;
    }

    /**
     * Clockwise sweep in degrees from start to end, wrapping at midnight: 1200 to 300 gives 300 -
     * 1200 + 1440 = 540 minutes, or 135 degrees. Equal times give a full 360 rather than zero.
     */
    private static float sweep(int start, int end) {
        int s = (start % 1440 + 1440) % 1440;
        int e = (end % 1440 + 1440) % 1440;
        int value = e - s;
        if (value <= 0) {
            value += 1440;
        }
        return value / 1440f * 360f;
    }
}
