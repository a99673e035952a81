/*
 * Turns a day's prayer times into system alarm-clock alarms that fire PrayerNotificationReceiver
 * broadcasts, one per enabled key. scheduleForResult clears every known key's alarm, then arms the
 * keys whose "notify_" plus key flag is true in the shared preferences file. scheduleNextForItem
 * re-arms a single key, but only while the alarm's region slug still matches the stored
 * "region_slug". Each broadcast PendingIntent is identified by the absolute hash of its key, so
 * arming, re-arming and cancelling one key all address the same system alarm. Trigger times use
 * the region's UTC offset when both it and the date can be read, otherwise the device's time zone.
 */
package com.example.namazwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import com.jalrarex.duruvakit.MainActivity;
import com.jalrarex.duruvakit.PrayerTimeItem;

public final class PrayerNotificationScheduler {
    public static final String PREFS = "prayer_notification_settings";
    public static final String PREF_PREFIX = "notify_";
    /**
     * Marker for an unknown offset; nextTriggerMillis then goes straight to the device-clock path.
     * It equals the value PrayerTimesResult stores when built without region data.
     */
    private static final int UNKNOWN_OFFSET_MINUTES = Integer.MIN_VALUE;

    /**
     * Keys that cancelAll walks through; an alarm set for a key not listed here is not reached by
     * cancelAll.
     */
    private static final String[] KNOWN_KEYS = new String[] {
            "aksam",
            "yatsi",
            "gece_dort_alti",
            "gece_bes_alti",
            "imsak",
            "gunes",
            "duha",
            "dahve_kubra",
            "ogle",
            "asr_evvel",
            "asr_sani",
            "gurub"
    };

    private PrayerNotificationScheduler() {
    }

    public static void scheduleForResult(Context context, PrayerTimesResult result) {
        if (context == null || result == null || result.items == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (alarmManager == null) {
            return;
        }

        // A result without its own slug falls back to the stored region, so the slug put into the
        // extras matches what scheduleNextForItem later compares against.
        String slug = clean(result.regionSlug);
        if (slug.isEmpty()) {
            slug = clean(prefs.getString("region_slug", ""));
        }
        String dateIso = clean(result.dateIso);
        int offsetMinutes = result.timeZoneOffsetMinutes;
        // Clearing first removes alarms for keys switched off since the last run; the enabled keys
        // are set again below.
        cancelAll(context);
        for (PrayerTimeItem item : result.items) {
            // Keys with no stored flag count as off.
            if (item == null || !prefs.getBoolean(PREF_PREFIX + item.key, false)) {
                continue;
            }
            PendingIntent pendingIntent = pendingIntent(context, item, slug, dateIso, offsetMinutes);
            long triggerAt = nextTriggerMillis(item.time, dateIso, offsetMinutes);
            setExactWakeAlarm(context, alarmManager, triggerAt, pendingIntent, item.key);
        }
    }

    public static void cancelAll(Context context) {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        for (String key : KNOWN_KEYS) {
            // No extras are added here: PendingIntent matching ignores extras and compares the
            // component and request code, so this still matches the intent built in pendingIntent
            // for the same key.
            Intent intent = new Intent(context, PrayerNotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    Math.abs(key.hashCode()),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Re-arms with the stored region and the unknown-offset marker, so the time is read in the
     * device's zone; the slug check in the full overload passes whenever a non-empty region slug
     * is stored.
     */
    public static void scheduleNextForItem(Context context, String key, String name, String time) {
        scheduleNextForItem(context, key, name, time, cleanCurrentSlug(context), "", UNKNOWN_OFFSET_MINUTES);
    }

    public static void scheduleNextForItem(
            Context context,
            String key,
            String name,
            String time,
            String slug,
            String dateIso,
            int offsetMinutes
    ) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_PREFIX + key, false)) {
            return;
        }
        String currentSlug = clean(prefs.getString("region_slug", ""));
        String alarmSlug = clean(slug);
        // Stops re-arming when the alarm was made for another region or for no region, so
        // switching region does not keep the old region's times alive.
        if (alarmSlug.isEmpty() || !alarmSlug.equals(currentSlug)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PrayerTimeItem item = new PrayerTimeItem(key, name, time);
        PendingIntent pendingIntent = pendingIntent(context, item, alarmSlug, clean(dateIso), offsetMinutes);
        // Cancelling first, then setting with FLAG_UPDATE_CURRENT, replaces the previous alarm for
        // this key with the new extras and trigger time.
        alarmManager.cancel(pendingIntent);
        setExactWakeAlarm(
                context,
                alarmManager,
                nextTriggerMillis(time, dateIso, offsetMinutes),
                pendingIntent,
                key
        );
    }

    private static void setExactWakeAlarm(
            Context context,
            AlarmManager alarmManager,
            long triggerAt,
            PendingIntent pendingIntent,
            String key
    ) {
        // The show intent is what the system offers for the alarm-clock entry and opens
        // MainActivity. Its request code hashes "show_" plus the key so it stays apart from the
        // broadcast PendingIntent's code.
        Intent showIntent = new Intent(context, MainActivity.class);
        PendingIntent showPendingIntent = PendingIntent.getActivity(
                context,
                Math.abs(("show_" + key).hashCode()),
                showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
                triggerAt,
                showPendingIntent
        );
        // setAlarmClock fires at the exact time and can wake the device, unlike the inexact set
        // calls.
        alarmManager.setAlarmClock(info, pendingIntent);
    }

    private static PendingIntent pendingIntent(
            Context context,
            PrayerTimeItem item,
            String slug,
            String dateIso,
            int offsetMinutes
    ) {
        Intent intent = new Intent(context, PrayerNotificationReceiver.class);
        intent.putExtra("key", item.key);
        intent.putExtra("name", item.name);
        intent.putExtra("time", item.time);
        intent.putExtra("slug", clean(slug));
        intent.putExtra("date_iso", clean(dateIso));
        intent.putExtra("timezone_offset_min", offsetMinutes);
        return PendingIntent.getBroadcast(
                context,
                Math.abs(item.key.hashCode()),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Returns the next epoch millis at which the wall-clock time occurs. Example: offset 180 and
     * time "05:30" give 05:30 in GMT+03:00 on the given date, moved forward a day at a time until
     * it is after now.
     */
    private static long nextTriggerMillis(String time, String dateIso, int offsetMinutes) {
        if (offsetMinutes != UNKNOWN_OFFSET_MINUTES) {
            try {
                Calendar calendar = Calendar.getInstance(timeZoneFromOffset(offsetMinutes));
                String[] parts = clean(time).split(":");
                String[] dateParts = clean(dateIso).split("-");
                // An empty dateIso splits into one part, so a known offset with no date also falls
                // through to the device-clock path.
                if (parts.length < 2 || dateParts.length != 3) {
                    throw new IllegalArgumentException();
                }
                calendar.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                // Calendar months are zero-based, so a month of "03" is set as 2.
                calendar.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Vakit geçmişse bir sonraki güne kaydırılır.
                while (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                return calendar.getTimeInMillis();
            } catch (Exception ignored) {
                // Offset/tarih çözülemezse aşağıdaki cihaz saati yolunu kullan.
            }
        }
        // Device-zone fallback based on today's date; a time without a colon or with non-numeric
        // parts throws here, and nothing in this method catches it.
        String[] parts = clean(time).split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // One added day is enough here because the base date is today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a fixed GMT zone id; for example -150 gives absolute 150, 2 hours and 30 minutes, and
     * "GMT-02:30".
     */
    private static TimeZone timeZoneFromOffset(int offsetMinutes) {
        int absolute = Math.abs(offsetMinutes);
        int hours = absolute / 60;
        int minutes = absolute % 60;
        String id = String.format(
                Locale.US,
                "GMT%s%02d:%02d",
                offsetMinutes < 0 ? "-" : "+",
                hours,
                minutes
        );
        return TimeZone.getTimeZone(id);
    }

    private static String cleanCurrentSlug(Context context) {
        if (context == null) {
            return "";
        }
        return clean(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("region_slug", ""));
    }

    /**
     * Null becomes empty and surrounding spaces are dropped, so slugs compare equal regardless of
     * stray whitespace.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
