/*
 * Receives alarm broadcasts for one prayer time and drops any alarm whose region slug no longer
 * matches the stored "region_slug". Otherwise it posts a high-priority notification that names the
 * region, prayer and time. It then asks PrayerNotificationScheduler to re-arm the same item for
 * its next occurrence. Finally it keeps the broadcast open with goAsync while a MediaPlayer plays
 * the chosen sound for at most MAX_SOUND_MS. The channel is created silent, so audible sound comes
 * only from that player. All settings are read from the scheduler's PREFS file.
 */
package com.jalrarex.duruvakit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class PrayerNotificationReceiver extends BroadcastReceiver {
    /**
     * Preference key holding the chosen sound as a URI string; an absent or blank value means the
     * system default alarm sound.
     */
    public static final String PREF_SOUND_URI = "notification_sound_uri";
    /**
     * Playback limit: the stop runnable is posted this many milliseconds after start, then
     * releases the player and finishes the broadcast.
     */
    private static final long MAX_SOUND_MS = 3000L;

    /**
     * createChannel skips ids that already exist, so changed channel settings only take effect
     * under a new id built from this prefix.
     */
    private static final String CHANNEL_PREFIX = "vakit_bildirimleri_kisa_ses_";

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        String name = intent.getStringExtra("name");
        String time = intent.getStringExtra("time");
        String alarmSlug = clean(intent.getStringExtra("slug"));
        String alarmDateIso = clean(intent.getStringExtra("date_iso"));
        // Integer.MIN_VALUE equals the scheduler's UNKNOWN_OFFSET_MINUTES, so a missing extra
        // makes the next trigger use the device time zone.
        int alarmOffsetMinutes = intent.getIntExtra("timezone_offset_min", Integer.MIN_VALUE);
        if (key == null) key = "vakit";
        if (name == null) name = "Vakit";
        if (time == null) time = "";

        SharedPreferences prefs = context.getSharedPreferences(PrayerNotificationScheduler.PREFS, Context.MODE_PRIVATE);
        String currentSlug = clean(prefs.getString("region_slug", ""));

        // Güvenlik filtresi: Bölge değiştirildiyse veya bu alarm eski bölgeye aitse bildirim çıkmasın.
        if (alarmSlug.isEmpty() || currentSlug.isEmpty() || !alarmSlug.equals(currentSlug)) {
            // Returning here also skips scheduleNextForItem, so an alarm from a previous region is
            // neither shown nor re-armed.
            return;
        }

        String regionLabel = buildRegionLabel(prefs);
        // Example: province "Ankara", district "Çankaya", name "Öğle", time "12:30" gives
        // "Ankara-Çankaya için Öğle vakti: 12:30".
        String notificationText = regionLabel + " için " + name + " vakti: " + time;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Uri soundUri = getSelectedSoundUri(context);
        String channelId = getChannelId();
        // On Android O and later the channel must exist before notify, or the notification is not
        // shown.
        createChannel(manager, channelId);

        Intent openIntent = new Intent(context, MainActivity.class);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        // Fixed request code 4001, so every notification shares one PendingIntent that just opens
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 4001, openIntent, pendingFlags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle("DuruVakit")
                .setContentText(notificationText)
                .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below O the sound is set per notification rather than per channel; DEFAULT_SOUND is
            // also left out of setDefaults, so MediaPlayer is the only sound source.
            builder.setSound(null);
        }

        // The id comes from name, time and slug, so a repeat of the same prayer replaces its
        // earlier notification while different prayers stack.
        manager.notify(Math.abs((name + time + alarmSlug).hashCode()), builder.build());
        // Passes the original date and offset; nextTriggerMillis moves that date forward by days
        // until it is in the future, giving the next day's alarm.
        PrayerNotificationScheduler.scheduleNextForItem(context, key, name, time, alarmSlug, alarmDateIso, alarmOffsetMinutes);
        // goAsync keeps the receiver alive after onReceive returns, until stopRunnable calls
        // finish.
        PendingResult pendingResult = goAsync();
        playSelectedSoundBriefly(context, soundUri, pendingResult);
    }

    /**
     * Also public for other callers. A stored value is parsed as-is; only a null or blank value
     * falls back to the default alarm URI.
     */
    public static Uri getSelectedSoundUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PrayerNotificationScheduler.PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_SOUND_URI, null);
        if (value == null || value.trim().isEmpty()) {
            return Settings.System.DEFAULT_ALARM_ALERT_URI;
        }
        return Uri.parse(value);
    }

    private static String getChannelId() {
        // Tüm Android sürümlerinde bildirim sesini kanal üzerinden değil,
        // receiver içinde 3 saniyelik MediaPlayer ile çalıyoruz.
        return CHANNEL_PREFIX + "v1";
    }

    /**
     * Does nothing below O or when the id already exists; otherwise creates a high-importance
     * channel with no sound but with vibration and lights.
     */
    private static void createChannel(NotificationManager manager, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel existing = manager.getNotificationChannel(channelId);
        if (existing != null) return;

        NotificationChannel channel = new NotificationChannel(
                channelId,
                "Vakit alarmları",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Seçilen vakitler için 3 saniyelik sesli alarm bildirimi");
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.enableLights(true);

        manager.createNotificationChannel(channel);
    }

    /**
     * Starts asynchronous playback and guarantees that every path, whether success, error or setup
     * failure, ends in stopRunnable, which releases the player and finishes pendingResult.
     */
    private static void playSelectedSoundBriefly(Context context, Uri soundUri, PendingResult pendingResult) {
        // One-slot array so the lambdas can reach the player created later in this method.
        final MediaPlayer[] playerRef = new MediaPlayer[1];
        // The handler is bound to the main looper, so the delayed stop runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable stopRunnable = () -> {
            // Stopping and finishing sit in separate try blocks, so a failing stop or release
            // still reaches pendingResult.finish.
            try {
                MediaPlayer player = playerRef[0];
                if (player != null) {
                    if (player.isPlaying()) player.stop();
                    player.release();
                }
            } catch (Exception ignored) {}
            try {
                pendingResult.finish();
            } catch (Exception ignored) {}
        };

        try {
            MediaPlayer player = new MediaPlayer();
            playerRef[0] = player;

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            player.setAudioAttributes(attributes);

            // Uses the application context so playback is not tied to the receiver's short-lived
            // context.
            player.setDataSource(context.getApplicationContext(), soundUri);
            player.setOnPreparedListener(mp -> {
                try {
                    mp.start();
                    // The delay counts from start, so a longer sound is cut at 3 seconds; a
                    // shorter one ends on its own but is released only at 3 seconds.
                    handler.postDelayed(stopRunnable, MAX_SOUND_MS);
                } catch (Exception ignored) {
                    stopRunnable.run();
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                stopRunnable.run();
                // Returning true marks the error as handled after cleanup has run.
                return true;
            });
            // Returns at once; playback begins in the prepared listener.
            player.prepareAsync();
        } catch (Exception ignored) {
            // Any setup failure, such as an unreadable URI, ends playback and the broadcast
            // immediately.
            stopRunnable.run();
        }
    }

    /**
     * Prefers "province-district", then either part alone, then city_display with slashes turned
     * into dashes. Example: "Ankara / Çankaya" becomes "Ankara-Çankaya". "Seçili bölge" is
     * returned only when city_display is stored blank.
     */
    private static String buildRegionLabel(SharedPreferences prefs) {
        String province = clean(prefs.getString("region_province", ""));
        String district = clean(prefs.getString("region_district", ""));
        String display = clean(prefs.getString("city_display", "Bölge seçilmedi"));

        if (!province.isEmpty() && !district.isEmpty()) return province + "-" + district;
        if (!district.isEmpty()) return district;
        if (!province.isEmpty()) return province;

        display = display.replace(" / ", "-").replace("/", "-");
        return display.isEmpty() ? "Seçili bölge" : display;
    }

    private static String clean(String value) {
        // Null and whitespace-only values both become "", so emptiness checks treat them alike.
        return value == null ? "" : value.trim();
    }
}
