/*
 * Immutable holder for one fetch of prayer times. It carries display fields for a city plus the
 * region slug, local ISO date and UTC offset that PrayerNotificationScheduler stamps onto alarms.
 * The shorter constructors fill that metadata with empty strings and Integer.MIN_VALUE, which the
 * scheduler reads as an unknown offset. withRegionMeta returns a new instance with the same
 * display fields and new metadata. The lists are stored by reference.
 */
package com.jalrarex.duruvakit;

import java.util.List;

public final class PrayerTimesResult {
    public final String city;
    public final List<PrayerTimeItem> items;
    public final List<PrayerTimeItem> timelineItems;
    public final int activeIndex;
    public final String updatedAt;
    public final String topTime;
    public final String topDate;
    public final String publisherMessage;

    // Bölgeye özel bildirim planlaması için bölge slug'ı, yerel tarih ve saat dilimi offset'i.
    public final String regionSlug;
    public final String dateIso;
    /**
     * Integer.MIN_VALUE means unknown and makes the scheduler fall back to the device time zone.
     */
    public final int timeZoneOffsetMinutes;

    public PrayerTimesResult(String city, List<PrayerTimeItem> items, List<PrayerTimeItem> timelineItems, int activeIndex, String updatedAt, String topTime, String topDate) {
        this(city, items, timelineItems, activeIndex, updatedAt, topTime, topDate, "", "", "", Integer.MIN_VALUE);
    }

    public PrayerTimesResult(String city, List<PrayerTimeItem> items, List<PrayerTimeItem> timelineItems, int activeIndex, String updatedAt, String topTime, String topDate, String publisherMessage) {
        this(city, items, timelineItems, activeIndex, updatedAt, topTime, topDate, publisherMessage, "", "", Integer.MIN_VALUE);
    }

    public PrayerTimesResult(String city, List<PrayerTimeItem> items, List<PrayerTimeItem> timelineItems, int activeIndex, String updatedAt, String topTime, String topDate, String publisherMessage, String regionSlug, String dateIso, int timeZoneOffsetMinutes) {
        this.city = city;
        this.items = items;
        this.timelineItems = timelineItems;
        this.activeIndex = activeIndex;
        this.updatedAt = updatedAt;
        this.topTime = topTime;
        this.topDate = topDate;
        // Null becomes "" and slug and date are trimmed, so the scheduler can test them with
        // isEmpty.
        this.publisherMessage = publisherMessage == null ? "" : publisherMessage;
        this.regionSlug = regionSlug == null ? "" : regionSlug.trim();
        this.dateIso = dateIso == null ? "" : dateIso.trim();
        this.timeZoneOffsetMinutes = timeZoneOffsetMinutes;
    }

    /**
     * The lists are shared with the original, not copied; the metadata goes through the same
     * null-to-empty and trimming rules.
     */
    public PrayerTimesResult withRegionMeta(String regionSlug, String dateIso, int timeZoneOffsetMinutes) {
        return new PrayerTimesResult(city, items, timelineItems, activeIndex, updatedAt, topTime, topDate, publisherMessage, regionSlug, dateIso, timeZoneOffsetMinutes);
    }
}
