/*
 * Immutable snapshot of one fetched set of prayer times for a place, together with the region
 * slug, ISO date and UTC offset that PrayerNotificationScheduler uses to time its alarms. The
 * shorter constructors chain to the full one, leaving the region data empty and the offset at
 * Integer.MIN_VALUE, which the scheduler treats as an unknown offset. withRegionMeta attaches
 * region data afterwards by building a new instance.
 */
package com.example.namazwidget;

import java.util.List;

import com.jalrarex.duruvakit.PrayerTimeItem;

public final class PrayerTimesResult {
    public final String city;
    public final List<PrayerTimeItem> items;
    public final List<PrayerTimeItem> timelineItems;
    public final int activeIndex;
    public final String updatedAt;
    public final String topTime;
    public final String topDate;
    public final String publisherMessage;
    public final String regionSlug;
    public final String dateIso;
    /**
     * Offset from UTC in minutes; a positive value becomes a GMT+ zone in the scheduler, and
     * Integer.MIN_VALUE means unknown.
     */
    public final int timeZoneOffsetMinutes;

    public PrayerTimesResult(
            String city,
            List<PrayerTimeItem> items,
            List<PrayerTimeItem> timelineItems,
            int activeIndex,
            String updatedAt,
            String topTime,
            String topDate
    ) {
        this(city, items, timelineItems, activeIndex, updatedAt, topTime, topDate, "", "", "", Integer.MIN_VALUE);
    }

    public PrayerTimesResult(
            String city,
            List<PrayerTimeItem> items,
            List<PrayerTimeItem> timelineItems,
            int activeIndex,
            String updatedAt,
            String topTime,
            String topDate,
            String publisherMessage
    ) {
        this(city, items, timelineItems, activeIndex, updatedAt, topTime, topDate, publisherMessage, "", "", Integer.MIN_VALUE);
    }

    public PrayerTimesResult(
            String city,
            List<PrayerTimeItem> items,
            List<PrayerTimeItem> timelineItems,
            int activeIndex,
            String updatedAt,
            String topTime,
            String topDate,
            String publisherMessage,
            String regionSlug,
            String dateIso,
            int timeZoneOffsetMinutes
    ) {
        this.city = city;
        this.items = items;
        this.timelineItems = timelineItems;
        this.activeIndex = activeIndex;
        this.updatedAt = updatedAt;
        this.topTime = topTime;
        this.topDate = topDate;
        // Only publisherMessage, regionSlug and dateIso are normalised: null becomes empty, and
        // the slug and date are trimmed. The other fields keep whatever was passed, null included.
        this.publisherMessage = publisherMessage == null ? "" : publisherMessage;
        this.regionSlug = regionSlug == null ? "" : regionSlug.trim();
        this.dateIso = dateIso == null ? "" : dateIso.trim();
        this.timeZoneOffsetMinutes = timeZoneOffsetMinutes;
    }

    /**
     * Returns a copy carrying the new region data. Both item lists are the same list objects as in
     * this instance, so a change to either list shows in both results.
     */
    public PrayerTimesResult withRegionMeta(String regionSlug, String dateIso, int timeZoneOffsetMinutes) {
        return new PrayerTimesResult(
                city,
                items,
                timelineItems,
                activeIndex,
                updatedAt,
                topTime,
                topDate,
                publisherMessage,
                regionSlug,
                dateIso,
                timeZoneOffsetMinutes
        );
    }
}
