/*
 * Arms one AlarmManager alarm clock per enabled prayer time. Each alarm delivers a broadcast to
 * PrayerNotificationReceiver carrying the item's key, name, time, region slug, date and UTC
 * offset. scheduleForResult first cancels alarms for the keys in KNOWN_KEYS, then arms only the
 * items whose "notify_<key>" preference is true. The receiver calls scheduleNextForItem after each
 * alarm to arm the next day. Request codes come from the key's hash and PendingIntent matching
 * ignores extras, so re-scheduling a key replaces its earlier alarm.
 */
package com.jalrarex.duruvakit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class PrayerNotificationScheduler {
    /**
     * Preferences file shared with PrayerNotificationReceiver; it holds region_slug, the notify_
     * flags, the sound URI and region labels.
     */
    public static final String PREFS = "prayer_notification_settings";
    public static final String PREF_PREFIX = "notify_";

    /**
     * Sentinel meaning no known offset; nextTriggerMillis then uses the device time zone.
     */
    private static final int UNKNOWN_OFFSET_MINUTES = Integer.MIN_VALUE;

    // Toplu iptalde kullanılan bilinen vakit anahtarları.
    private static final String[] KNOWN_KEYS = new String[] {
            "aksam", "yatsi", "gece_dort_alti", "gece_bes_alti", "imsak",
            "gunes", "duha", "dahve_kubra", "ogle", "asr_evvel",
            "asr_sani", "gurub"
    };

    private PrayerNotificationScheduler() {}

    public static void scheduleForResult(Context context, PrayerTimesResult result) {
        if (context == null || result == null || result.items == null) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (am == null) return;

        // Her yeni bölge verisinde eski tüm alarmlar iptal edilir;
        // aşağıda yalnızca bu sonuçtaki seçili vakitler yeniden kurulur.
        String slug = clean(result.regionSlug);
        // If the result carries no slug, the stored region slug is used so the receiver's region
        // check can still pass.
        if (slug.isEmpty()) slug = clean(prefs.getString("region_slug", ""));
        String dateIso = clean(result.dateIso);
        int offsetMinutes = result.timeZoneOffsetMinutes;

        // Cancelling first removes alarms for items the user has since disabled, which the loop
        // below would otherwise leave armed.
        cancelAll(context);

        for (PrayerTimeItem item : result.items) {
            if (item == null) continue;
            // The flag defaults to false, so a prayer the user never set is skipped.
            if (!prefs.getBoolean(PREF_PREFIX + item.key, false)) continue;

            PendingIntent pi = pendingIntent(context, item, slug, dateIso, offsetMinutes);
            long trigger = nextTriggerMillis(item.time, dateIso, offsetMinutes);

            // Kesin zamanlama için setAlarmClock kullanılır.
            setExactWakeAlarm(context, am, trigger, pi, item.key);
        }
    }

    /**
     * Rebuilds each PendingIntent with the same component and request code as pendingIntent;
     * extras are not part of matching, so am.cancel finds the armed alarm.
     */
    public static void cancelAll(Context context) {
        if (context == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (String key : KNOWN_KEYS) {
            Intent intent = new Intent(context, PrayerNotificationReceiver.class);
            int requestCode = Math.abs(key.hashCode());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, flags);
            am.cancel(pi);
        }
    }

    /**
     * Overload without region metadata: uses the current stored slug, an empty date and an unknown
     * offset, so the trigger is computed in the device time zone.
     */
    public static void scheduleNextForItem(Context context, String key, String name, String time) {
        scheduleNextForItem(context, key, name, time, cleanCurrentSlug(context), "", UNKNOWN_OFFSET_MINUTES);
    }

    public static void scheduleNextForItem(Context context, String key, String name, String time, String slug, String dateIso, int offsetMinutes) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Checked again on every re-arm, so disabling a prayer stops its daily chain after the
        // next firing.
        if (!prefs.getBoolean(PREF_PREFIX + key, false)) return;

        String currentSlug = clean(prefs.getString("region_slug", ""));
        String alarmSlug = clean(slug);

        // Bölge değiştiyse eski bölgeye ait alarm yeniden kurulmasın.
        if (alarmSlug.isEmpty() || !alarmSlug.equals(currentSlug)) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        PrayerTimeItem item = new PrayerTimeItem(key, name, time);
        PendingIntent pi = pendingIntent(context, item, alarmSlug, clean(dateIso), offsetMinutes);
        // Clears any alarm held by the same PendingIntent before setting the new time.
        am.cancel(pi);
        long trigger = nextTriggerMillis(time, dateIso, offsetMinutes);
        setExactWakeAlarm(context, am, trigger, pi, key);
    }

    /**
     * Uses setAlarmClock for an exact wake-up alarm; the show intent opens MainActivity when the
     * user taps the upcoming-alarm indicator. Its request code is the hash of "show_" plus the
     * key, one per key.
     */
    private static void setExactWakeAlarm(Context context, AlarmManager am, long trigger, PendingIntent operation, String key) {
        Intent showIntent = new Intent(context, MainActivity.class);
        int showFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) showFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent showOperation = PendingIntent.getActivity(context, Math.abs(("show_" + key).hashCode()), showIntent, showFlags);

        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(trigger, showOperation);
        am.setAlarmClock(info, operation);
    }

    private static PendingIntent pendingIntent(Context context, PrayerTimeItem item, String slug, String dateIso, int offsetMinutes) {
        Intent intent = new Intent(context, PrayerNotificationReceiver.class);
        intent.putExtra("key", item.key);
        intent.putExtra("name", item.name);
        intent.putExtra("time", item.time);
        intent.putExtra("slug", clean(slug));
        intent.putExtra("date_iso", clean(dateIso));
        intent.putExtra("timezone_offset_min", offsetMinutes);
        // Request code depends only on the key, so each key maps to a single alarm regardless of
        // slug or date.
        int requestCode = Math.abs(item.key.hashCode());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * With a known offset, builds the trigger from dateIso ("yyyy-MM-dd") and time ("HH:mm") in a
     * GMT-offset zone, then adds whole days until it is after now. Example: time "05:10" with
     * offset 180 gives 05:10 in GMT+03:00 on the given day, or the first later day still ahead.
     * Otherwise, or if the data cannot be parsed, it uses today's date in the device zone and adds
     * at most one day.
     */
    private static long nextTriggerMillis(String time, String dateIso, int offsetMinutes) {
        // Öncelik: sonuçtaki tarih ve saat dilimi offset'i.
        // Offset bilinmiyorsa veya veri okunamazsa cihazın saat dilimi kullanılır.
        if (offsetMinutes != UNKNOWN_OFFSET_MINUTES) {
            try {
                TimeZone tz = timeZoneFromOffset(offsetMinutes);
                Calendar target = Calendar.getInstance(tz);
                String[] tp = clean(time).split(":");
                String[] dp = clean(dateIso).split("-");
                // If either string does not split as expected, the code falls through to the
                // device-zone path below.
                if (tp.length >= 2 && dp.length == 3) {
                    target.set(Calendar.YEAR, Integer.parseInt(dp[0]));
                    target.set(Calendar.MONTH, Integer.parseInt(dp[1]) - 1);
                    target.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dp[2]));
                    target.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tp[0]));
                    target.set(Calendar.MINUTE, Integer.parseInt(tp[1]));
                    target.set(Calendar.SECOND, 0);
                    target.set(Calendar.MILLISECOND, 0);
                    // A loop rather than a single step, so an older dateIso, such as one carried
                    // from a previous alarm, still lands on the next future occurrence.
                    while (target.getTimeInMillis() <= System.currentTimeMillis()) {
                        target.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    return target.getTimeInMillis();
                }
            } catch (Exception ignored) {}
        }

        String[] parts = clean(time).split(":");
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        target.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        if (target.getTimeInMillis() <= System.currentTimeMillis()) {
            target.add(Calendar.DAY_OF_MONTH, 1);
        }
        return target.getTimeInMillis();
    }

    /**
     * Example: 180 gives "GMT+03:00", -330 gives "GMT-05:30"; Locale.US keeps the digits ASCII so
     * TimeZone can parse the id.
     */
    private static TimeZone timeZoneFromOffset(int offsetMinutes) {
        int abs = Math.abs(offsetMinutes);
        int hours = abs / 60;
        int minutes = abs % 60;
        String id = String.format(Locale.US, "GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", hours, minutes);
        return TimeZone.getTimeZone(id);
    }

    private static String cleanCurrentSlug(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return clean(prefs.getString("region_slug", ""));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
