/*
 * Handles a prayer-time alarm broadcast. Alarms whose region slug no longer matches the saved one
 * are dropped. Otherwise it posts a high-priority alarm notification, asks
 * PrayerNotificationScheduler to set the next alarm for this item, and plays the chosen sound for
 * up to three seconds. The notification itself carries no sound, so the audible part comes only
 * from a MediaPlayer on the alarm stream. goAsync keeps the broadcast alive during playback, and a
 * shared finish routine releases the player and ends it.
 */
package com.example.namazwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.jalrarex.duruvakit.MainActivity;
import com.jalrarex.duruvakit.R;

public class PrayerNotificationReceiver extends BroadcastReceiver {

    /**
     * createChannel leaves any existing channel with the resulting id untouched, so its settings
     * stay as first created.
     */
    private static final String CHANNEL_PREFIX = "vakit_bildirimleri_kisa_ses_";
    public static final String PREF_SOUND_URI = "notification_sound_uri";
    /**
     * Longest playback, counted from the moment playback starts.
     */
    private static final long MAX_SOUND_MS = 3000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        String name = intent.getStringExtra("name");
        String time = intent.getStringExtra("time");
        String alarmSlug = clean(intent.getStringExtra("slug"));
        String alarmDateIso = clean(intent.getStringExtra("date_iso"));
        // Integer.MIN_VALUE when the extra is absent; passed on unchanged to the next scheduling
        // call.
        int offsetMinutes = intent.getIntExtra("timezone_offset_min", Integer.MIN_VALUE);

        // Missing extras get defaults, so the notification still has a title and text.
        if (key == null) key = "vakit";
        if (name == null) name = "Vakit";
        if (time == null) time = "";

        // Kullanıcı başka şehir/bölge seçtiyse eski şehre ait eski alarm sessizce yok sayılır.
        // Böylece farklı şehirlerde yanlış vakit bildirimi atılmaz ve zincir yeniden kurulmaz.
        String currentSlug = clean(context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE)
                .getString("region_slug", ""));
        // An empty slug on either side also drops the alarm, so nothing fires until a region is
        // saved.
        if (alarmSlug.isEmpty() || currentSlug.isEmpty() || !alarmSlug.equals(currentSlug)) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Uri soundUri = getSelectedSoundUri(context);
        String channelId = getChannelId();
        createChannel(manager, channelId);

        Intent openIntent = new Intent(context, MainActivity.class);
        // The fixed request code 4001 and intent make every alarm share one PendingIntent that
        // opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                4001,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        // Before Android O the builder takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        builder
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(name + " vakti")
                .setContentText(time + " • Vakit bildirimi")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O the notification itself is made silent, matching the silent channel
            // used from O on.
            builder.setSound(null);
        }

        // The id is derived from name, time and slug, so a repeat of the same alarm replaces its
        // notification while different prayers stack.
        manager.notify(Math.abs((name + time + alarmSlug).hashCode()), builder.build());

        // Bu alarm gerçekten tetiklendiği için bir sonraki bildirimi sadece seçili bölgede kur.
        PrayerNotificationScheduler.scheduleNextForItem(context, key, name, time, alarmSlug, alarmDateIso, offsetMinutes);

        // goAsync is taken before onReceive returns; playSelectedSoundBriefly calls finish once
        // playback ends or fails.
        PendingResult pendingResult = goAsync();
        playSelectedSoundBriefly(context, soundUri, pendingResult);
    }

    public static Uri getSelectedSoundUri(Context context) {
        String saved = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE)
                .getString(PREF_SOUND_URI, null);
        if (saved == null || saved.trim().isEmpty()) {
            // No saved choice, or only whitespace, falls back to the system default alarm sound.
            return Settings.System.DEFAULT_ALARM_ALERT_URI;
        }
        return Uri.parse(saved);
    }

    private static String getChannelId() {
        return CHANNEL_PREFIX + "v1";
    }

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
        // The channel plays no sound of its own, so playback comes only from
        // playSelectedSoundBriefly.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.enableLights(true);
        manager.createNotificationChannel(channel);
    }

    private static void playSelectedSoundBriefly(Context context, Uri soundUri, PendingResult pendingResult) {
        // A one-element array lets the lambdas reach the player created further down.
        final MediaPlayer[] playerRef = new MediaPlayer[1];
        final Handler handler = new Handler(Looper.getMainLooper());
        // Stops and releases the player, then ends the broadcast; the separate try blocks mean a
        // player error still lets finish run.
        final Runnable finish = () -> {
            try {
                MediaPlayer mp = playerRef[0];
                if (mp != null) {
                    if (mp.isPlaying()) mp.stop();
                    mp.release();
                }
            } catch (Exception ignored) {
            }
            try {
                pendingResult.finish();
            } catch (Exception ignored) {
            }
        };

        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            playerRef[0] = mediaPlayer;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(attrs);
            mediaPlayer.setDataSource(context.getApplicationContext(), soundUri);
            mediaPlayer.setOnPreparedListener(mp -> {
                try {
                    mp.start();
                    // The three-second limit starts when playback starts, not when the alarm
                    // arrived.
                    handler.postDelayed(finish, MAX_SOUND_MS);
                } catch (Exception ignored) {
                    finish.run();
                }
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                finish.run();
                // Returning true marks the error as handled, so no completion callback follows.
                return true;
            });
            // Asynchronous preparation keeps the main thread free; playback begins in the prepared
            // listener.
            mediaPlayer.prepareAsync();
        } catch (Exception ignored) {
            // Setup failures such as an unreadable sound URI still release the player and end the
            // broadcast.
            finish.run();
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
