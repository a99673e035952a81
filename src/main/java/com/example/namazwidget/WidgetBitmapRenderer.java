/*
 * Draws prayer-time widgets as Android bitmaps in three layouts: a horizontal 24-hour timeline, a
 * circular 24-hour dial, and a two-column grid of tiles. Each public render method makes an
 * ARGB_8888 bitmap, pulls the lists and labels it needs from a PrayerTimesResult, and hands a
 * Canvas to a matching draw routine. Times reach drawing as "HH:mm"-style strings and become
 * minutes of the day through PrayerTimesService. On both the timeline and the dial, the current
 * position comes from the device clock through currentMinuteOfDay. The timeline's red line and the
 * dial's pointer take an animation progress from 0 to 1, eased with the cubic curve 1 - (1 - t)^3.
 */
package com.example.namazwidget;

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

import com.jalrarex.duruvakit.PrayerTimeItem;

/**
 * Holds only static drawing helpers; the private constructor blocks instantiation.
 */
public final class WidgetBitmapRenderer {
    private WidgetBitmapRenderer() {}

    /**
     * Renders the timeline in its final, fully animated state by passing progress 1.
     */
    public static Bitmap renderRadioBitmap(PrayerTimesResult result, int width, int height) {
        return renderRadioBitmap(result, width, height, 1f);
    }

    /**
     * A null result gives a null item list, so drawRadio returns right after its first step and
     * the bitmap keeps its initial pixels. This layout reads result.timelineItems, not
     * result.items.
     */
    public static Bitmap renderRadioBitmap(PrayerTimesResult result, int width, int height, float progress) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        List<PrayerTimeItem> items = result == null ? null : result.timelineItems;
        drawRadio(c, width, height, items, progress);
        return bitmap;
    }

    public static Bitmap renderDuruBitmap(PrayerTimesResult result, int width, int height) {
        return renderDuruBitmap(result, width, height, 1f);
    }

    /**
     * Unlike the timeline, the dial reads result.items plus the date and city strings, which are
     * drawn in its outer band. The final true selects the appView styling.
     */
    public static Bitmap renderDuruBitmap(PrayerTimesResult result, int width, int height, float progress) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        List<PrayerTimeItem> items = result == null ? null : result.items;
        String topDate = result == null ? null : result.topDate;
        String cityLabel = result == null ? null : result.city;
        drawDuruCircle(c, width, height, items, progress, true, topDate, cityLabel);
        return bitmap;
    }

    /**
     * This layout has no animation parameter. The whole result is passed on so that drawBoxGrid
     * can read city, activeIndex and timelineItems.
     */
    public static Bitmap renderBoxGridBitmap(PrayerTimesResult result, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        drawBoxGrid(c, width, height, result);
        return bitmap;
    }

    /**
     * The frame is drawn before the empty check, so a null or empty result still yields the
     * rounded background with its border but no header or tiles. Sizes here are raw pixels and are
     * not scaled by density.
     */
    private static void drawBoxGrid(Canvas c, int w, int h, PrayerTimesResult result) {
        c.drawColor(Color.TRANSPARENT);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF outer = new RectF(8f, 8f, w - 8f, h - 8f);
        p.setShader(new LinearGradient(
                0f, outer.top, 0f, outer.bottom,
                Color.rgb(20, 33, 37),
                Color.rgb(10, 21, 24),
                Shader.TileMode.CLAMP));
        c.drawRoundRect(outer, 26f, 26f, p);
        // The shader is cleared so that the border stroke below uses the flat ARGB colour instead
        // of the gradient.
        p.setShader(null);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.2f);
        p.setColor(Color.argb(185, 55, 77, 84));
        c.drawRoundRect(outer, 26f, 26f, p);

        if (result == null || result.timelineItems == null || result.timelineItems.isEmpty()) {
            return;
        }

        List<PrayerTimeItem> items = result.timelineItems;
        // The active tile is chosen by key, not by position: every item whose key equals the key
        // at activeIndex is highlighted. An out-of-range index leaves activeKey null, so no tile
        // is highlighted.
        String activeKey = null;
        if (result.activeIndex >= 0 && result.activeIndex < items.size()) {
            activeKey = items.get(result.activeIndex).key;
        }

        float headerH = 50f;
        Paint city = new Paint(Paint.ANTI_ALIAS_FLAG);
        city.setTextAlign(Paint.Align.CENTER);
        city.setFakeBoldText(true);
        city.setColor(Color.rgb(232, 239, 241));
        city.setTextSize(32f);
        drawCenteredText(c, result.city == null ? "" : result.city,
                w / 2f, outer.top + (headerH / 2f) + 2f, city);

        int total = items.size();
        // The left column gets the extra tile when the count is odd. With 7 items, leftCount is 4
        // and rightCount is 3.
        int leftCount = (total + 1) / 2;
        int rightCount = total - leftCount;

        float left = outer.left + 14f;
        float right = outer.right - 14f;
        float top = outer.top + headerH + 2f;
        float bottom = outer.bottom - 18f;
        float columnGap = 12f;
        float rowGap = 7f;

        // Tile height is shared by both columns and sized by the taller one. With 7 items, maxRows
        // is 4, so tileH is the available height minus three row gaps, divided by 4.
        int maxRows = Math.max(leftCount, rightCount);
        float tileW = (right - left - columnGap) / 2f;
        float tileH = (bottom - top - (rowGap * (maxRows - 1))) / maxRows;

        for (int i = 0; i < total; i++) {
            // Tiles fill the left column top to bottom, then the right one. With leftCount 4,
            // index 4 lands in column 1, row 0.
            int col = i < leftCount ? 0 : 1;
            int row = col == 0 ? i : (i - leftCount);
            float tileLeft = left + col * (tileW + columnGap);
            float tileTop = top + row * (tileH + rowGap);
            RectF tile = new RectF(tileLeft, tileTop, tileLeft + tileW, tileTop + tileH);

            PrayerTimeItem item = items.get(i);
            boolean active = activeKey != null && activeKey.equals(item.key);
            drawPrayerBox(c, tile, item, active);
        }
    }

    /**
     * Draws one tile. The active tile gets a lighter fill, a thicker gold outline, and slightly
     * larger text. Both font sizes are fractions of the tile height, so the text scales with the
     * row count chosen in drawBoxGrid.
     */
    private static void drawPrayerBox(Canvas c, RectF box, PrayerTimeItem item, boolean active) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        int fill;
        if (active) {
            fill = Color.rgb(35, 58, 62);
        } else {
            fill = Color.rgb(29, 48, 53);
        }
        p.setColor(fill);
        c.drawRoundRect(box, 18f, 18f, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(active ? 3.4f : 1.7f);
        int stroke = active ? Color.rgb(214, 176, 77) : Color.rgb(60, 84, 90);
        p.setColor(stroke);
        c.drawRoundRect(box, 18f, 18f, p);

        float cx = box.centerX();
        float h = box.height();

        Paint name = new Paint(Paint.ANTI_ALIAS_FLAG);
        name.setTextAlign(Paint.Align.CENTER);
        name.setColor(active ? Color.rgb(244, 246, 247) : Color.rgb(225, 235, 237));
        name.setFakeBoldText(active);
        name.setTextSize((active ? 0.22f : 0.205f) * h);
        // The name is centred at 33% of the tile height and the time at 72%, which splits the tile
        // into an upper label and a lower, larger time.
        drawCenteredText(c, item.name, cx, box.top + (0.33f * h), name);

        Paint time = new Paint(Paint.ANTI_ALIAS_FLAG);
        time.setTextAlign(Paint.Align.CENTER);
        time.setColor(active ? Color.rgb(214, 176, 77) : Color.rgb(236, 241, 242));
        time.setFakeBoldText(true);
        time.setTextSize((active ? 0.31f : 0.29f) * h);
        drawCenteredText(c, item.time, cx, box.top + (0.72f * h), time);
    }

    /**
     * Lays out a full day left to right, starting at the first item's time, with a vertical tick,
     * time and name for each item. Nothing is drawn for a null or empty list.
     */
    public static void drawRadio(Canvas c, int w, int h, List<PrayerTimeItem> items, float progress) {
        c.drawColor(Color.TRANSPARENT);
        if (items == null || items.isEmpty()) return;
        // Turns the canvas density into a dp-style scale factor, where 160 dpi gives 1. A canvas
        // that reports density 0 falls back to 1, so all sizes are then raw pixels.
        float density = c.getDensity() > 0 ? (c.getDensity() / 160f) : 1f;

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint redLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF box = new RectF(8f * density, 8f * density, w - 8f * density, h - 8f * density);
        float radius = 14f * density;
        bg.setShader(new LinearGradient(
                0f, box.top, 0f, box.bottom,
                Color.rgb(42, 62, 67),
                Color.rgb(17, 31, 35),
                Shader.TileMode.CLAMP));
        c.drawRoundRect(box, radius, radius, bg);

        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(Math.max(1f, 1.2f * density));
        border.setColor(Color.argb(175, 182, 202, 210));
        c.drawRoundRect(box, radius, radius, border);

        float startTextX = box.left + (20f * density);
        float endTextX = box.right - (20f * density);
        float centerX = (startTextX + endTextX) / 2f;
        float textTopY = box.top + (12f * density);
        // More space is kept below the ticks than above them, for the names hanging under each
        // line. The tick only spans the middle 32% of the text band, and the vertical text fills
        // the rest.
        float textBottomY = box.bottom - (28f * density);
        float lineLen = (textBottomY - textTopY) * 0.32f;
        float lineTop = ((textTopY + textBottomY) / 2f) - (lineLen / 2f);
        float lineBottom = ((textTopY + textBottomY) / 2f) + (lineLen / 2f);
        float textGap = 5f * density;

        // The axis covers exactly 24 hours from the first item's time. So end - start is always
        // 1440, which xFor and nowX use as the divisor.
        int start = PrayerTimesService.toMinutes(items.get(0).time);
        int end = start + 1440;

        line.setColor(Color.argb(150, 198, 210, 214));
        line.setStrokeWidth(Math.max(1f, 0.9f * density));

        text.setColor(Color.rgb(236, 242, 244));
        text.setTextSize(13f * density);
        text.setFakeBoldText(true);
        text.setTextAlign(Paint.Align.CENTER);

        textWhite.setColor(Color.WHITE);
        textWhite.setTextSize(12.5f * density);
        textWhite.setFakeBoldText(true);
        textWhite.setTextAlign(Paint.Align.CENTER);

        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setColor(Color.rgb(247, 249, 250));
        title.setTextSize(14f * density);
        title.setFakeBoldText(true);
        title.setTextAlign(Paint.Align.CENTER);
        // The title is the name of the item whose time was passed most recently, per
        // currentTimelineLabel.
        drawCenteredText(c, currentTimelineLabel(items), centerX, box.top + (20f * density), title);

        float x = nowX(start, end, startTextX, endTextX);
        float t = Math.max(0f, Math.min(1f, progress));
        // Cubic ease-out: t = 0.5 gives 0.875, so the red line covers most of its travel early and
        // slows near the current time. Progress is clamped first, so values outside 0..1 cannot
        // overshoot.
        float eased = 1f - (float) Math.pow(1f - t, 3.0);
        float drawX = startTextX + (x - startTextX) * eased;
        redLine.setColor(Color.rgb(230, 46, 50));
        redLine.setStrokeWidth(3f * density);
        redLine.setStrokeCap(Paint.Cap.SQUARE);
        c.drawLine(drawX, box.top + (10f * density), drawX, box.bottom - (10f * density), redLine);

        // The time is drawn above the tick and the name below it, both rotated to read bottom to
        // top and centred on the tick's x.
        for (PrayerTimeItem it : items) {
            float px = xFor(it.time, start, end, startTextX, endTextX);
            drawVerticalTextBottomAnchored(c, it.time, px, lineTop - textGap, text);
            c.drawLine(px, lineTop, px, lineBottom, line);
            drawVerticalTextTopAnchored(c, it.name, px, lineBottom + textGap, textWhite);
        }

        // The first item is drawn again at the right edge to close the 24-hour span. Its time on
        // the axis is start + 1440, which falls exactly on endTextX.
        PrayerTimeItem lastItem = items.get(0);
        drawVerticalTextBottomAnchored(c, lastItem.time, endTextX, lineTop - textGap, text);
        c.drawLine(endTextX, lineTop, endTextX, lineBottom, line);
        drawVerticalTextTopAnchored(c, lastItem.name, endTextX, lineBottom + textGap, textWhite);
    }

    /**
     * Convenience overload without date and city. Passing null for both makes drawDateCityInfo
     * return without drawing.
     */
    public static void drawDuruCircle(Canvas c, int w, int h, List<PrayerTimeItem> sourceItems, float progress, boolean appView) {
        drawDuruCircle(c, w, h, sourceItems, progress, appView, null, null);
    }

    /**
     * Draws a 24-hour dial. Minute 0 points straight down, noon points up, and time runs clockwise
     * (see deg). Rings at fixed fractions of the outer radius split the face: the centre disc
     * (23%) shows day and night, the coloured zones fill 32%–77%, and the outermost band holds
     * ticks, clock times, and the date and city. The pointer is drawn last so that it sits on top
     * of everything.
     */
    public static void drawDuruCircle(Canvas c, int w, int h, List<PrayerTimeItem> sourceItems, float progress, boolean appView, String topDate, String cityLabel) {
        c.drawColor(Color.TRANSPARENT);
        if (sourceItems == null || sourceItems.isEmpty()) return;

        float min = Math.min(w, h);
        float cx = w / 2f;
        float cy = h / 2f;
        // The app view leaves more margin for its two dark backing rings, drawn 6 and 12 pixels
        // beyond the face.
        float outer = min * (appView ? 0.475f : 0.46f);
        float kerahatEnd = outer * 0.32f;
        float eveningEnd = outer * 0.55f;
        float dayEnd = outer * 0.77f;
        float centerR = outer * 0.23f;

        // Each label and zone below looks up its times by key in this map. A key that is missing
        // silently skips that element.
        Map<String, String> map = map(sourceItems);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        if (appView) {
            p.setColor(Color.rgb(12, 24, 28));
            c.drawCircle(cx, cy, outer + 12f, p);
            p.setColor(Color.rgb(21, 38, 43));
            c.drawCircle(cx, cy, outer + 6f, p);
            p.setColor(Color.rgb(245, 248, 250));
            c.drawCircle(cx, cy, outer, p);
        } else {
            p.setColor(Color.rgb(244, 247, 250));
            c.drawCircle(cx, cy, outer + 10f, p);
            p.setColor(Color.rgb(232, 237, 244));
            c.drawCircle(cx, cy, outer + 4f, p);
            p.setColor(Color.rgb(252, 253, 255));
            c.drawCircle(cx, cy, outer, p);
        }

        int purple = appView ? Color.argb(82, 168, 85, 247) : Color.argb(130, 217, 70, 239);
        int green = appView ? Color.argb(72, 34, 197, 94) : Color.argb(95, 134, 239, 172);
        int blue = appView ? Color.argb(74, 59, 130, 246) : Color.argb(90, 147, 197, 253);
        int teal = appView ? Color.argb(72, 20, 184, 166) : Color.argb(95, 153, 246, 228);
        int orange = appView ? Color.argb(74, 251, 146, 60) : Color.argb(95, 253, 186, 116);
        int red = appView ? Color.argb(68, 132, 204, 22) : Color.argb(98, 252, 165, 165);
        int indigo = appView ? Color.argb(76, 124, 58, 237) : Color.argb(125, 196, 181, 253);

        // Zones are translucent and painted in order, so overlapping zones blend. Some spans cover
        // only the outer band (eveningEnd–dayEnd) or only the inner band (kerahatEnd–eveningEnd),
        // so two different segments can share one time range.
        zone(c, cx, cy, kerahatEnd, dayEnd, map, "gunes", "duha", purple);
        zone(c, cx, cy, kerahatEnd, dayEnd, map, "gurub", "aksam", purple);
        zone(c, cx, cy, kerahatEnd, dayEnd, map, "aksam", "yatsi", green);
        zone(c, cx, cy, eveningEnd, dayEnd, map, "gece_iki_uc", "seher", blue);
        zone(c, cx, cy, kerahatEnd, dayEnd, map, "seher", "fecr", teal);
        zone(c, cx, cy, kerahatEnd, dayEnd, map, "fecr", "gunes", orange);
        zone(c, cx, cy, eveningEnd, dayEnd, map, "ogle", "asr_sani", red);
        zone(c, cx, cy, kerahatEnd, eveningEnd, map, "ogle", "asr_evvel", red);
        zone(c, cx, cy, eveningEnd, dayEnd, map, "asr_sani", "aksam", indigo);
        zone(c, cx, cy, kerahatEnd, eveningEnd, map, "asr_sani", "aksam", indigo);
        zone(c, cx, cy, kerahatEnd, eveningEnd, map, "asr_evvel", "asr_sani", indigo);
        zone(c, cx, cy, eveningEnd, dayEnd, map, "yatsi", "gece_iki_uc", blue);
        zone(c, cx, cy, kerahatEnd, eveningEnd, map, "yatsi", "gece_yarisi", blue);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, min * 0.003f));
        p.setColor(appView ? Color.rgb(151, 166, 179) : Color.rgb(183, 194, 216));
        c.drawCircle(cx, cy, kerahatEnd, p);
        c.drawCircle(cx, cy, eveningEnd, p);
        c.drawCircle(cx, cy, dayEnd, p);
        c.drawCircle(cx, cy, outer, p);

        p.setStrokeCap(Paint.Cap.ROUND);
        // Makes 288 ticks, one every 5 minutes. Every twelfth tick marks an hour. The four at
        // 00:00, 06:00, 12:00 and 18:00 are longest. Length and width scale by min/760, so a
        // 760-pixel dial gets 20-pixel main ticks.
        for (int min5 = 0; min5 < 1440; min5 += 5) {
            boolean isHour = min5 % 60 == 0;
            boolean isMain = min5 == 0 || min5 == 360 || min5 == 720 || min5 == 1080;
            float a = angle(min5);
            float len = isMain ? (20 * (min / 760f)) : (isHour ? (13 * (min / 760f)) : (6 * (min / 760f)));
            p.setStrokeWidth(isMain ? 2.6f * (min / 760f) : (isHour ? 1.7f * (min / 760f) : 1.1f * (min / 760f)));
            p.setColor(appView
                    ? (isMain ? Color.rgb(15, 25, 31) : (isHour ? Color.rgb(65, 83, 92) : Color.rgb(146, 160, 170)))
                    : (isMain ? Color.rgb(31, 42, 68) : (isHour ? Color.rgb(83, 98, 125) : Color.rgb(169, 181, 204))));
            float ox = cx + (float) Math.cos(a) * outer;
            float oy = cy + (float) Math.sin(a) * outer;
            float ix = cx + (float) Math.cos(a) * (outer - len);
            float iy = cy + (float) Math.sin(a) * (outer - len);
            c.drawLine(ix, iy, ox, oy, p);
        }

        // The centre disc and the texts are drawn after the zones and the ring strokes so that
        // they stay readable on top of the fills.
        drawDayNight(c, cx, cy, centerR, map, min, appView);
        drawDuruTexts(c, cx, cy, outer, kerahatEnd, eveningEnd, dayEnd, centerR, map, min, appView, topDate, cityLabel);

        int now = currentMinuteOfDay();
        // The pointer starts at the spot for 30 minutes ahead and turns to the current time. In
        // degrees, 30 minutes is 7.5, which becomes -352.5 after the subtraction. So the pointer
        // makes almost a full clockwise turn as progress goes from 0 to 1 and lands exactly on
        // now. Across midnight, for example now 1430 and target 20, the raw delta is already
        // -352.5 and is left as it is.
        int targetMinute = (now + 30) % 1440;
        float nowAngle = angle(now);
        float targetAngle = angle(targetMinute);
        float targetDeltaDeg = (float) Math.toDegrees(targetAngle - nowAngle);
        if (targetDeltaDeg > 0f) targetDeltaDeg -= 360f;

        float t = Math.max(0f, Math.min(1f, progress));
        float eased = 1f - (float) Math.pow(1f - t, 3.0);
        float currentOffsetDeg = targetDeltaDeg * (1f - eased);
        float a = nowAngle + (float) Math.toRadians(currentOffsetDeg);
        drawPointer(c, cx, cy, centerR, outer, a, min, appView);
    }

    /**
     * Writes a subtitle tangentially in the outer band at 56% between the 77% ring and the rim,
     * centred on the midpoint of the duha–dahve span. It stops if either key or the subtitle is
     * missing.
     */
    private static void drawDuruWidgetInfo(Canvas c, int w, int h, List<PrayerTimeItem> sourceItems, String subtitle) {
        if (sourceItems == null || sourceItems.isEmpty() || subtitle == null) return;
        float min = Math.min(w, h);
        float cx = w / 2f;
        float cy = h / 2f;
        float outer = min * 0.46f;
        float duruEnd = outer * 0.77f;

        Map<String, String> map = map(sourceItems);
        String duha = map.get("duha");
        String dahve = map.get("dahve");
        if (duha == null || dahve == null) return;

        int duhaMin = PrayerTimesService.toMinutes(duha);
        int dahveMin = PrayerTimesService.toMinutes(dahve);
        // Span and midpoint wrap past midnight. For example, duha at 1380 and dahve at 60 give
        // span 120 and midpoint 0.
        int span = (dahveMin - duhaMin + 1440) % 1440;
        int midMin = (duhaMin + span / 2) % 1440;
        float r = (outer - duruEnd) * 0.56f + duruEnd;

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setColor(Color.argb(150, 25, 35, 52));
        text.setTextSize(Math.max(8.5f, min * 0.0222f));
        drawTangentialText(c, subtitle, cx, cy, r, angle(midMin), text, true);
    }

    /**
     * Lays out all text on the dial: zone names along radii at the middle of the zone area, the
     * two split labels between duha and dahve along arcs, radial guide lines, each key's clock
     * time in the outer band, and finally the date and city. One Paint is reused, so each helper
     * sets its own colour before drawing.
     */
    private static void drawDuruTexts(Canvas c, float cx, float cy, float outer, float kerahat, float evening, float dayEnd, float centerR, Map<String, String> map, float min, boolean appView, String topDate, String cityLabel) {
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTextAlign(Paint.Align.CENTER);
        t.setFakeBoldText(true);
        t.setTextSize(Math.max(10f, min * 0.031f));
        int zoneTextColor = appView ? Color.rgb(168, 85, 247) : Color.rgb(217, 70, 239);
        // drawRadialMidLabel places a label at the midpoint of its start–end span. The final flag
        // makes the text read toward the centre. The flag is fixed here per label; the two labels
        // drawn with drawAutoRadialMidLabel choose it from which half of the dial they fall in.
        drawRadialMidLabel(c, "AKŞAM", "aksam", "yatsi", (kerahat + dayEnd) / 2f, Color.rgb(20, 83, 45), cx, cy, map, t, false);
        drawAutoRadialMidLabel(c, "GURUB", "gurub", "aksam", (kerahat + dayEnd) / 2f, zoneTextColor, cx, cy, map, t);
        drawRadialMidLabel(c, "İKİNDİ", "asr_sani", "gurub", (kerahat + dayEnd) / 2f, Color.rgb(91, 33, 182), cx, cy, map, t, false);
        drawRadialMidLabel(c, "SABAH", "fecr", "gunes", (kerahat + dayEnd) / 2f, Color.rgb(146, 64, 14), cx, cy, map, t, true);
        drawAutoRadialMidLabel(c, "KUŞLUK", "gunes", "duha", (kerahat + dayEnd) / 2f, zoneTextColor, cx, cy, map, t);
        drawRadialMidLabel(c, "SEHER", "seher", "fecr", (kerahat + dayEnd) / 2f, Color.rgb(15, 118, 110), cx, cy, map, t, true);
        drawRadialMidLabel(c, "TEHECCÜD", "gece_iki_uc", "seher", (kerahat + dayEnd) / 2f, Color.rgb(67, 56, 202), cx, cy, map, t, true);
        drawRadialMidLabel(c, "ÖĞLE", "ogle", "asr_sani", (kerahat + dayEnd) / 2f, Color.rgb(153, 27, 27), cx, cy, map, t, false);
        drawRadialMidLabel(c, "YATSI", "yatsi", "seher", (kerahat + dayEnd) / 2f, Color.rgb(29, 78, 216), cx, cy, map, t, false);
        // Two labels share the duha–dahve span. HANEFİ goes in the outer band and DİĞER in the
        // inner band, matching the split bands used for the zones.
        drawArcMidLabel(c, "HANEFİ", "duha", "dahve", (evening + dayEnd) / 2f, Color.rgb(124, 45, 18), cx, cy, map, t, false);
        drawArcMidLabel(c, "DİĞER", "duha", "dahve", (kerahat + evening) / 2f, Color.rgb(124, 58, 237), cx, cy, map, t, false);

        Paint guide = new Paint(Paint.ANTI_ALIAS_FLAG);
        guide.setStyle(Paint.Style.STROKE);
        guide.setStrokeCap(Paint.Cap.ROUND);
        guide.setStrokeWidth(Math.max(1f, min * 0.0023f));
        guide.setColor(appView ? Color.argb(175, 88, 105, 116) : Color.argb(165, 122, 135, 158));
        drawGuideLine(c, "dahve", cx, cy, kerahat, dayEnd, map, guide);
        drawGuideLine(c, "gece_yarisi", cx, cy, kerahat, dayEnd, map, guide);
        drawGuideLine(c, "gece_iki_uc", cx, cy, kerahat, dayEnd, map, guide);

        t.setFakeBoldText(true);
        t.setColor(appView ? Color.argb(235, 42, 53, 72) : Color.argb(205, 25, 35, 52));
        t.setTextSize(Math.max(11.5f, min * 0.029f));
        // Clock times sit midway between the 77% ring and the rim, inside the band that also holds
        // the ticks.
        float clockR = (outer + dayEnd) / 2f;
        drawLineTime(c, "fecr", clockR, cx, cy, map, t);
        drawLineTime(c, "gunes", clockR, cx, cy, map, t);
        drawLineTime(c, "duha", clockR, cx, cy, map, t);
        drawLineTime(c, "dahve", clockR, cx, cy, map, t);
        drawLineTime(c, "ogle", clockR, cx, cy, map, t);
        drawLineTime(c, "asr_evvel", clockR, cx, cy, map, t);
        drawLineTime(c, "asr_sani", clockR, cx, cy, map, t);
        drawLineTime(c, "gurub", clockR, cx, cy, map, t);
        drawLineTime(c, "aksam", clockR, cx, cy, map, t);
        drawLineTime(c, "yatsi", clockR, cx, cy, map, t);
        drawLineTime(c, "gece_iki_uc", clockR, cx, cy, map, t);
        drawLineTime(c, "gece_yarisi", clockR, cx, cy, map, t);
        drawLineTime(c, "seher", clockR, cx, cy, map, t);
        drawDateCityInfo(c, cx, cy, dayEnd, outer, map, min, topDate, cityLabel);
    }

    /**
     * Writes the date and the city tangentially along the outer band, both centred on the
     * duha–dahve midpoint. The date sits at 70% of the way from innerBand to outerBand and the
     * city at 40%. Nothing is drawn when duha or dahve is missing, or when both strings are blank
     * after trimming.
     */
    private static void drawDateCityInfo(Canvas c, float cx, float cy, float innerBand, float outerBand, Map<String, String> map, float min, String topDate, String cityLabel) {
        String duha = map.get("duha");
        String dahve = map.get("dahve");
        if (duha == null || dahve == null) return;

        String date = topDate == null ? "" : topDate.trim();
        String city = cityLabel == null ? "" : cityLabel.trim();
        if (date.isEmpty() && city.isEmpty()) return;

        int duhaMin = PrayerTimesService.toMinutes(duha);
        int dahveMin = PrayerTimesService.toMinutes(dahve);
        int span = (dahveMin - duhaMin + 1440) % 1440;
        int midMin = (duhaMin + span / 2) % 1440;

        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTextAlign(Paint.Align.CENTER);
        t.setFakeBoldText(true);
        t.setColor(Color.argb(235, 27, 55, 88));
        t.setTextSize(Math.max(12f, min * 0.027f));

        float r1 = innerBand + (outerBand - innerBand) * 0.70f;
        float r2 = innerBand + (outerBand - innerBand) * 0.40f;
        if (!date.isEmpty()) {
            drawTangentialText(c, date, cx, cy, r1, angle(midMin), t, true);
        }
        // Colour and size are changed only for the city, after the date has been drawn with the
        // first settings.
        if (!city.isEmpty()) {
            t.setColor(Color.argb(228, 32, 68, 106));
            t.setTextSize(Math.max(11.5f, min * 0.026f));
            drawTangentialText(c, city, cx, cy, r2, angle(midMin), t, true);
        }
    }

    /**
     * Centres text vertically on y. The ascent is negative, so subtracting the ascent/descent
     * midpoint moves the baseline down until the glyph box straddles y. Horizontal placement
     * follows the paint's own alignment.
     */
    private static void drawCenteredText(Canvas c, String value, float x, float y, Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        float baseline = y - ((fm.ascent + fm.descent) / 2f);
        c.drawText(value, x, baseline, p);
    }

    /**
     * Rotates about the anchor point and not the origin: translating first makes (0, 0) the
     * anchor, and save/restore keeps the transform from leaking into later draws.
     */
    private static void drawRotatedCenteredText(Canvas c, String value, float x, float y, Paint p, float degrees) {
        c.save();
        c.translate(x, y);
        c.rotate(degrees);
        drawCenteredText(c, value, 0f, 0f, p);
        c.restore();
    }

    /**
     * Draws text whose top edge, not its baseline, sits at topY. Offsetting by -ascent does this.
     * The paint's alignment is changed temporarily and put back, because the caller may share the
     * paint.
     */
    private static void drawRotatedTopAlignedText(Canvas c, String value, float x, float topY, Paint p, float degrees) {
        Paint.Align oldAlign = p.getTextAlign();
        p.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = p.getFontMetrics();
        c.save();
        c.translate(x, topY);
        c.rotate(degrees);
        c.drawText(value, 0f, -fm.ascent, p);
        c.restore();
        p.setTextAlign(oldAlign);
    }

    /**
     * After a -90° rotation, text runs upward from bottomY, so the whole string sits above
     * bottomY. It is centred across x through the same ascent/descent offset as drawCenteredText.
     */
    private static void drawVerticalTextBottomAnchored(Canvas c, String value, float x, float bottomY, Paint p) {
        Paint.Align oldAlign = p.getTextAlign();
        p.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = p.getFontMetrics();
        float baselineDistance = -((fm.ascent + fm.descent) / 2f);
        c.save();
        c.translate(x, bottomY);
        c.rotate(-90f);
        c.drawText(value, 0f, baselineDistance, p);
        c.restore();
        p.setTextAlign(oldAlign);
    }

    /**
     * Starting the text one text width below topY makes the upward-running string end exactly at
     * topY, so it hangs below that point.
     */
    private static void drawVerticalTextTopAnchored(Canvas c, String value, float x, float topY, Paint p) {
        Paint.Align oldAlign = p.getTextAlign();
        p.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = p.getFontMetrics();
        float textWidth = p.measureText(value);
        float baselineDistance = -((fm.ascent + fm.descent) / 2f);
        c.save();
        c.translate(x, topY + textWidth);
        c.rotate(-90f);
        c.drawText(value, 0f, baselineDistance, p);
        c.restore();
        p.setTextAlign(oldAlign);
    }

    /**
     * Places text at radius r with its baseline along the tangent: the rotation is the angle plus
     * 90°. With keepUpright, a rotation strictly between 90° and 270° is turned a further 180°.
     * For example, 03:00 (minute 180) gives an angle of 135° and a rotation of 225°, which becomes
     * 405°.
     */
    private static void drawTangentialText(Canvas c, String value, float cx, float cy, float r, float angle, Paint p, boolean keepUpright) {
        float x = cx + (float) Math.cos(angle) * r;
        float y = cy + (float) Math.sin(angle) * r;
        float deg = (float) Math.toDegrees(angle) + 90f;
        if (keepUpright && deg > 90f && deg < 270f) deg += 180f;
        c.save();
        c.translate(x, y);
        c.rotate(deg);
        drawCenteredText(c, value, 0f, 0f, p);
        c.restore();
    }

    /**
     * Runs the text along the radius, reading outward by default. With inward it is rotated 180°
     * so that it reads toward the centre. The label is centred on the point at radius r.
     */
    private static void drawRadialText(Canvas c, String value, float cx, float cy, float r, float angle, Paint p, boolean inward) {
        float x = cx + (float) Math.cos(angle) * r;
        float y = cy + (float) Math.sin(angle) * r;
        float deg = (float) Math.toDegrees(angle);
        if (inward) deg += 180f;
        c.save();
        c.translate(x, y);
        c.rotate(deg);
        drawCenteredText(c, value, 0f, 0f, p);
        c.restore();
    }

    /**
     * Finds the midpoint of a start–end span, wrapping past midnight, and writes the label
     * tangentially there. For example, 23:00 to 01:00 gives span 120 and midpoint 00:00. It
     * returns quietly if either key is missing.
     */
    private static void drawArcMidLabel(Canvas c, String label, String startKey, String endKey, float r, int color, float cx, float cy, Map<String, String> map, Paint p, boolean keepUpright) {
        String start = map.get(startKey);
        String end = map.get(endKey);
        if (start == null || end == null) return;
        int startMin = PrayerTimesService.toMinutes(start);
        int endMin = PrayerTimesService.toMinutes(end);
        int span = (endMin - startMin + 1440) % 1440;
        int midMin = (startMin + span / 2) % 1440;
        p.setColor(color);
        drawTangentialText(c, label, cx, cy, r, angle(midMin), p, keepUpright);
    }

    private static void drawRadialMidLabel(Canvas c, String label, String startKey, String endKey, float r, int color, float cx, float cy, Map<String, String> map, Paint p, boolean inwardPreferred) {
        String start = map.get(startKey);
        String end = map.get(endKey);
        if (start == null || end == null) return;
        int startMin = PrayerTimesService.toMinutes(start);
        int endMin = PrayerTimesService.toMinutes(end);
        int span = (endMin - startMin + 1440) % 1440;
        int midMin = (startMin + span / 2) % 1440;
        p.setColor(color);
        drawRadialText(c, label, cx, cy, r, angle(midMin), p, inwardPreferred);
    }

    /**
     * Same as drawRadialMidLabel, except the direction is chosen from the position. On the left
     * half of the dial (cos < 0, roughly times between midnight and noon), the text is flipped to
     * read inward so that it is not upside down.
     */
    private static void drawAutoRadialMidLabel(Canvas c, String label, String startKey, String endKey, float r, int color, float cx, float cy, Map<String, String> map, Paint p) {
        String start = map.get(startKey);
        String end = map.get(endKey);
        if (start == null || end == null) return;
        int startMin = PrayerTimesService.toMinutes(start);
        int endMin = PrayerTimesService.toMinutes(end);
        int span = (endMin - startMin + 1440) % 1440;
        int midMin = (startMin + span / 2) % 1440;
        float a = angle(midMin);
        boolean inwardPreferred = Math.cos(a) < 0.0;
        p.setColor(color);
        drawRadialText(c, label, cx, cy, r, a, p, inwardPreferred);
    }

    /**
     * Uses whatever colour the paint already has, so the caller must set it. The reading direction
     * follows the same left-half rule as drawAutoRadialMidLabel.
     */
    private static void drawLineLabel(Canvas c, String label, String key, float r, float cx, float cy, Map<String, String> map, Paint p) {
        String value = map.get(key);
        if (value == null) return;
        float a = angle(PrayerTimesService.toMinutes(value));
        boolean inwardPreferred = Math.cos(a) < 0.0;
        drawRadialText(c, label, cx, cy, r, a, p, inwardPreferred);
    }

    /**
     * Draws the time string itself at its own angle, so each time lines up with its place on the
     * dial. Blank values are skipped as well as missing ones.
     */
    private static void drawLineTime(Canvas c, String key, float r, float cx, float cy, Map<String, String> map, Paint p) {
        String value = map.get(key);
        if (value == null || value.trim().isEmpty()) return;
        float a = angle(PrayerTimesService.toMinutes(value));
        boolean inwardPreferred = Math.cos(a) < 0.0;
        drawRadialText(c, value, cx, cy, r, a, p, inwardPreferred);
    }

    /**
     * Draws a radial spoke between the two radii at the key's time, with no label.
     */
    private static void drawGuideLine(Canvas c, String key, float cx, float cy, float innerRadius, float outerRadius, Map<String, String> map, Paint p) {
        String value = map.get(key);
        if (value == null) return;
        float a = angle(PrayerTimesService.toMinutes(value));
        float x1 = cx + (float) Math.cos(a) * innerRadius;
        float y1 = cy + (float) Math.sin(a) * innerRadius;
        float x2 = cx + (float) Math.cos(a) * outerRadius;
        float y2 = cy + (float) Math.sin(a) * outerRadius;
        c.drawLine(x1, y1, x2, y2, p);
    }

    /**
     * App view: a filled tapered needle from the edge of the centre disc to the rim, wide at the
     * inner end and almost a point at the rim. (-uy, ux) is the unit normal used to offset the
     * sides. Widget view: a round-capped stroke that stops short of the rim, with a filled
     * triangle whose tip reaches 1% of min past the rim.
     */
    private static void drawPointer(Canvas c, float cx, float cy, float inner, float outer, float a, float min, boolean appView) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (appView) {
            p.setColor(Color.argb(204, 220, 38, 38));
            p.setStyle(Paint.Style.FILL);
            float tailR = inner;
            float headR = outer;
            float halfHead = Math.max(5.5f, outer * 0.036f);
            float halfNeck = Math.max(0.45f, outer * 0.0023f);
            float ux = (float) Math.cos(a);
            float uy = (float) Math.sin(a);
            float px = -uy;
            float py = ux;

            float tailX = cx + ux * tailR;
            float tailY = cy + uy * tailR;
            float headX = cx + ux * headR;
            float headY = cy + uy * headR;

            Path needle = new Path();
            needle.moveTo(tailX + px * halfHead, tailY + py * halfHead);
            needle.lineTo(headX + px * halfNeck, headY + py * halfNeck);
            needle.lineTo(headX - px * halfNeck, headY - py * halfNeck);
            needle.lineTo(tailX - px * halfHead, tailY - py * halfHead);
            needle.close();
            c.drawPath(needle, p);
            return;
        }

        p.setColor(Color.rgb(220, 38, 38));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2.5f, min * 0.006f));
        p.setStrokeCap(Paint.Cap.ROUND);
        float tailR = inner;
        // The shaft ends 4.5% of min inside the rim, where the triangle's base begins, so the
        // arrowhead covers the joint.
        float headBaseR = outer - min * 0.045f;
        float headR = outer + min * 0.01f;
        float x1 = cx + (float) Math.cos(a) * tailR;
        float y1 = cy + (float) Math.sin(a) * tailR;
        float x2 = cx + (float) Math.cos(a) * headBaseR;
        float y2 = cy + (float) Math.sin(a) * headBaseR;
        c.drawLine(x1, y1, x2, y2, p);

        p.setStyle(Paint.Style.FILL);
        float nx = -(float) Math.sin(a);
        float ny = (float) Math.cos(a);
        float bx = cx + (float) Math.cos(a) * headBaseR;
        float by = cy + (float) Math.sin(a) * headBaseR;
        float tx = cx + (float) Math.cos(a) * headR;
        float ty = cy + (float) Math.sin(a) * headR;
        float half = Math.max(5f, min * 0.014f);
        Path triangle = new Path();
        triangle.moveTo(bx + nx * half, by + ny * half);
        triangle.lineTo(bx - nx * half, by - ny * half);
        triangle.lineTo(tx, ty);
        triangle.close();
        c.drawPath(triangle, p);
    }

    /**
     * Splits the centre disc into a day sector, clockwise from gunes to aksam, and a night sector
     * from aksam back to gunes, so the two fill the whole disc between them. It returns without
     * drawing if either key is missing.
     */
    private static void drawDayNight(Canvas c, float cx, float cy, float inner, Map<String, String> map, float min, boolean appView) {
        String gunesValue = map.get("gunes");
        String aksamValue = map.get("aksam");
        if (gunesValue == null || aksamValue == null) return;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int gunesMinute = PrayerTimesService.toMinutes(gunesValue);
        int aksamMinute = PrayerTimesService.toMinutes(aksamValue);
        if (appView) {
            int dayColor = Color.rgb(125, 211, 252);
            int nightColor = Color.rgb(30, 58, 138);
            // Scale follows the 760-pixel reference size but never drops below 0.55, so the
            // shadow, strokes and highlight offsets do not vanish on small dials.
            float scale = Math.max(0.55f, min / 760f);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(48, 15, 23, 42));
            c.drawCircle(cx + scale * 1.8f, cy + scale * 2.2f, inner + scale * 1.2f, p);

            p.setColor(dayColor);
            pie(c, cx, cy, 0f, inner, gunesMinute, aksamMinute, p);

            p.setColor(nightColor);
            pie(c, cx, cy, 0f, inner, aksamMinute, gunesMinute, p);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, scale * 1.5f));
            p.setColor(Color.argb(245, 224, 242, 254));
            c.drawCircle(cx, cy, inner, p);

            // The gloss is clipped to a circle slightly inside the ring so that it does not cover
            // the stroke. restore() must come before the lines and labels below, or they would be
            // clipped too.
            Path clip = new Path();
            clip.addCircle(cx, cy, inner - scale * 1.5f, Path.Direction.CW);
            c.save();
            c.clipPath(clip);

            p.setStyle(Paint.Style.FILL);
            // A radial gradient centred up and to the left of the disc: strong white near the
            // centre point, faint white at 46%, and a slight dark tint at the edge.
            p.setShader(new RadialGradient(
                    cx - inner * 0.36f,
                    cy - inner * 0.40f,
                    inner * 1.45f,
                    new int[]{Color.argb(118, 255, 255, 255), Color.argb(26, 255, 255, 255), Color.argb(36, 15, 23, 42)},
                    new float[]{0f, 0.46f, 1f},
                    Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, inner, p);
            p.setShader(null);

            p.setColor(Color.argb(20, 255, 255, 255));
            c.drawCircle(cx - scale * 8f, cy - scale * 9f, inner * 0.46f, p);
            c.restore();

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, scale * 1.7f));
            p.setColor(Color.argb(235, 248, 251, 255));
            float gunesAngle = angle(gunesMinute);
            float aksamAngle = angle(aksamMinute);
            c.drawLine(cx, cy, cx + (float) Math.cos(gunesAngle) * inner, cy + (float) Math.sin(gunesAngle) * inner, p);
            c.drawLine(cx, cy, cx + (float) Math.cos(aksamAngle) * inner, cy + (float) Math.sin(aksamAngle) * inner, p);
            // Only the app view gets the sunrise and sunset spokes and the day/night labels. The
            // widget branch below draws only the two flat sectors and an outline.
            drawDayNightLabels(c, cx, cy, inner, map, gunesMinute, aksamMinute, dayColor, nightColor, min);
            return;
        }

        p.setColor(Color.rgb(255, 243, 205));
        pie(c, cx, cy, 0f, inner, gunesMinute, aksamMinute, p);

        p.setColor(Color.rgb(226, 232, 240));
        pie(c, cx, cy, 0f, inner, aksamMinute, gunesMinute, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.4f);
        p.setColor(Color.rgb(207, 216, 234));
        c.drawCircle(cx, cy, inner, p);
    }

    /**
     * GÜNDÜZ is placed at istiva if present, otherwise at the middle of the gunes–aksam span. GECE
     * is placed at gece_yarisi if present, otherwise at the middle of the night span. Each label
     * uses the other sector's colour, for contrast against its own fill.
     */
    private static void drawDayNightLabels(Canvas c, float cx, float cy, float inner, Map<String, String> map, int gunesMinute, int aksamMinute, int dayColor, int nightColor, float min) {
        int dayDuration = (aksamMinute - gunesMinute + 1440) % 1440;
        int dayMid = (gunesMinute + dayDuration / 2) % 1440;
        int nightDuration = (gunesMinute - aksamMinute + 1440) % 1440;
        int nightMid = (aksamMinute + nightDuration / 2) % 1440;

        String istivaValue = map.get("istiva");
        String nightValue = map.get("gece_yarisi");
        int dayAngleMinute = istivaValue != null ? PrayerTimesService.toMinutes(istivaValue) : dayMid;
        int nightAngleMinute = nightValue != null ? PrayerTimesService.toMinutes(nightValue) : nightMid;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setFakeBoldText(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(Math.max(9.5f, min * 0.0205f));
        p.setLetterSpacing(0.035f);

        float dayAngle = angle(dayAngleMinute);
        float nightAngle = angle(nightAngleMinute);
        float textR = inner * 0.42f;
        float dayX = cx + (float) Math.cos(dayAngle) * textR;
        float dayY = cy + (float) Math.sin(dayAngle) * textR;
        float nightX = cx + (float) Math.cos(nightAngle) * textR;
        float nightY = cy + (float) Math.sin(nightAngle) * textR;

        p.setColor(nightColor);
        // Offsets of +90 and +270 keep both labels upright near their usual spots. Noon (minute
        // 720) gives 270 + 90 = 360, and midnight (minute 0) gives 90 + 270 = 360.
        drawRotatedCenteredText(c, "GÜNDÜZ", dayX, dayY, p, deg(dayAngleMinute) + 90f);

        p.setColor(dayColor);
        drawRotatedCenteredText(c, "GECE", nightX, nightY, p, deg(nightAngleMinute) + 270f);
    }

    /**
     * Fills a ring segment between two radii for the time range s to e. If either key is missing,
     * the zone is skipped.
     */
    private static void zone(Canvas c, float cx, float cy, float inner, float outer, Map<String, String> map, String s, String e, int color) {
        String sv = map.get(s);
        String ev = map.get(e);
        if (sv == null || ev == null) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        annular(c, cx, cy, inner, outer, PrayerTimesService.toMinutes(sv), PrayerTimesService.toMinutes(ev), p);
    }

    private static void pie(Canvas c, float cx, float cy, float inner, float outer, int startMin, int endMin, Paint p) {
        annular(c, cx, cy, inner, outer, startMin, endMin, p);
    }

    /**
     * Draws a ring segment by tracing the outer arc forward, then the inner arc backward from the
     * far end. The second arcTo joins the arcs with a straight edge and close() adds the other. An
     * inner radius of 0 or less draws a plain pie wedge through the centre instead.
     */
    private static void annular(Canvas c, float cx, float cy, float inner, float outer, int startMin, int endMin, Paint p) {
        float start = deg(startMin);
        float sw = sweep(startMin, endMin);
        RectF or = new RectF(cx - outer, cy - outer, cx + outer, cy + outer);
        if (inner <= 0f) {
            c.drawArc(or, start, sw, true, p);
            return;
        }
        RectF ir = new RectF(cx - inner, cy - inner, cx + inner, cy + inner);
        Path path = new Path();
        path.arcTo(or, start, sw);
        path.arcTo(ir, start + sw, -sw);
        path.close();
        c.drawPath(path, p);
    }

    /**
     * Maps a time to a position between top and bottom on a day that starts at start. With end -
     * start = 1440, a normalized value of start + 360 lands a quarter of the way down.
     */
    private static float yFor(String time, int start, int end, float top, float bottom) {
        int min = PrayerTimesService.normalizedMinutesFromStart(time, start);
        return top + ((float) (min - start) / (float) (end - start)) * (bottom - top);
    }

    private static float xFor(String time, int start, int end, float left, float right) {
        int min = PrayerTimesService.normalizedMinutesFromStart(time, start);
        return left + ((float) (min - start) / (float) (end - start)) * (right - left);
    }

    /**
     * Same mapping for the current time, clamped so that the position never passes bottom. nowX
     * below does the same horizontally for the timeline's red line.
     */
    private static float nowY(int start, int end, float top, float bottom) {
        int nowMin = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(currentMinuteOfDay()), start);
        if (nowMin > end) nowMin = end;
        return top + ((float) (nowMin - start) / (float) (end - start)) * (bottom - top);
    }

    private static float nowX(int start, int end, float left, float right) {
        int nowMin = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(currentMinuteOfDay()), start);
        if (nowMin > end) nowMin = end;
        return left + ((float) (nowMin - start) / (float) (end - start)) * (right - left);
    }

    /**
     * Builds a key-to-time lookup. When a key appears twice, the later item wins. alias fills a
     * canonical key from another key only when the canonical key is absent. gece_yarisi is derived
     * when it is not supplied.
     */
    private static Map<String, String> map(List<PrayerTimeItem> items) {
        Map<String, String> m = new HashMap<>();
        for (PrayerTimeItem item : items) m.put(item.key, item.time);
        alias(m, "imsak", "fecr");
        alias(m, "dahve_kubra", "dahve");
        alias(m, "gece_dort_alti", "gece_iki_uc");
        alias(m, "gece_bes_alti", "seher");
        String gunes = m.get("gunes");
        String aksam = m.get("aksam");
        // Estimates the midpoint of the gunes-to-aksam span and adds 720 minutes to reach the
        // opposite side of the dial. If aksam normalizes to 1150 against gunes at 330, the
        // midpoint is 740 (12:20), and 1460 is passed to toTime.
        if (gunes != null && aksam != null && !m.containsKey("gece_yarisi")) {
            int g = PrayerTimesService.toMinutes(gunes);
            int a = PrayerTimesService.normalizedMinutesFromStart(aksam, g);
            String istiva = PrayerTimesService.toTime(g + ((a - g) / 2.0));
            String gy = PrayerTimesService.toTime(PrayerTimesService.toMinutes(istiva) + 720);
            m.put("gece_yarisi", gy);
        }
        return m;
    }

    /**
     * A source value that is blank after trimming is not copied. An existing target is never
     * overwritten.
     */
    private static void alias(Map<String, String> m, String source, String target) {
        String value = m.get(source);
        if (value != null && !value.trim().isEmpty() && !m.containsKey(target)) {
            m.put(target, value);
        }
    }

    /**
     * Walks the items in list order and keeps the last one whose time is not after now, stopping
     * at the first later one. This relies on the items being in ascending order from the first
     * item's time. The Turkish locale makes uppercase follow Turkish rules, so "i" becomes "İ".
     */
    private static String currentTimelineLabel(List<PrayerTimeItem> items) {
        if (items == null || items.isEmpty()) return "";
        int start = PrayerTimesService.toMinutes(items.get(0).time);
        int nowMin = PrayerTimesService.normalizedMinutesFromStart(PrayerTimesService.toTime(currentMinuteOfDay()), start);
        PrayerTimeItem selected = items.get(0);
        for (int i = 0; i < items.size(); i++) {
            PrayerTimeItem item = items.get(i);
            int m = PrayerTimesService.normalizedMinutesFromStart(item.time, start);
            if (m > nowMin) break;
            selected = item;
        }
        return selected.name.toUpperCase(new Locale("tr", "TR"));
    }

    /**
     * Minute of the day in the default time zone, from 0 to 1439.
     */
    private static int currentMinuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private static float angle(int minutes) {
        return (float) Math.toRadians(deg(minutes));
    }

    /**
     * Maps a minute of the day to canvas degrees. With y pointing down, 90° is straight down, so
     * 00:00 is at the bottom, 06:00 (180°) on the left, 12:00 (270°) at the top, and 18:00 (360°)
     * on the right.
     */
    private static float deg(int minutes) {
        return (minutes / 1440f) * 360f + 90f;
    }

    /**
     * Clockwise sweep from start to end after both are folded into 0–1439. Equal times give a full
     * 360° rather than 0. For example, 1380 to 60 gives d = 120, a sweep of 30°.
     */
    private static float sweep(int startMin, int endMin) {
        int s = (startMin % 1440 + 1440) % 1440;
        int e = (endMin % 1440 + 1440) % 1440;
        int d = e - s;
        if (d <= 0) d += 1440;
        return (d / 1440f) * 360f;
    }
}
