/*
 * Checks the server for a newer app version, posts a notification, and keeps the result in a
 * private SharedPreferences file so that the widget and an activity dialog can keep pointing at
 * the update. checkAndNotifyAsync runs checkAndNotifySilently on a new thread. That method either
 * clears the stored state or saves it and then notifies. hasPendingUpdate is the shared gate for
 * the dialog, the widget text and the widget tap target: it drops the state once the installed
 * version code has caught up, so all three stop advertising the update after it is installed.
 * Every stored or opened URL passes through normalizeUpdateUrl, which puts a fixed download page
 * in place of blank input.
 */
package com.jalrarex.duruvakit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

public final class AppUpdateNotifier {

    /**
     * This file holds only update state, because clearPending wipes the whole file and would erase
     * any other key stored here.
     */
    private static final String PREFS               = "duruvakit_update_state";
    private static final String CHANNEL_ID          = "duruvakit_app_update_v1";
    /**
     * A fixed id means each new notify call replaces the earlier update notification instead of
     * adding another one.
     */
    private static final int    NOTIFICATION_ID     = 19054;

    /**
     * savePending writes these keys together; the dialog, the widget message and the widget click
     * intent read them back.
     */
    private static final String PREF_PENDING        = "pending_update";
    private static final String PREF_LATEST_CODE    = "pending_latest_code";
    private static final String PREF_LATEST_NAME    = "pending_latest_name";
    private static final String PREF_MESSAGE        = "pending_message";
    private static final String PREF_UPDATE_URL     = "pending_update_url";
    private static final String PREF_REQUIRED       = "pending_required";

    private AppUpdateNotifier() {}

    /** API üzerinden sürüm kontrolü yapar. Güncelleme varsa bildirim üretir. Thread üzerinde çağrılmalıdır. */
    public static void checkAndNotifySilently(Context ctx) {
        if (ctx == null) return;
        try {
            // Makes a blocking network call on the caller's thread. Any network or JSON failure
            // lands in the catch below and leaves the previously stored state as it was.
            AppVersionService.Result r = AppVersionService.check(ctx.getApplicationContext());
            // An update counts if the server flags it as available or required, or reports a
            // higher code than this build. With VERSION_CODE 21, a response with code 22 and both
            // flags false still triggers. Code 21 or 0 with both flags false clears the state.
            if (!(r.updateAvailable || r.updateRequired || r.latestCode > BuildConfig.VERSION_CODE)) {
                clearPending(ctx);
                return;
            }
            // Saving comes before notifying so the pending state survives even when
            // showNotification returns early for lack of a manager or permission.
            savePending(ctx, r);
            showNotification(ctx, r);
        } catch (Exception ignored) {
        }
    }

    public static void checkAndNotifyAsync(Context ctx) {
        if (ctx == null) return;
        // The application context is captured so the background thread does not keep an Activity
        // alive. Each call starts its own thread, so repeated calls run checks that overlap.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> checkAndNotifySilently(app)).start();
    }

    /** Bekleyen güncelleme varsa popup gösterir; kullanıcı sonraki açılışlarda tekrar görebilsin diye state temizlenmez. */
    public static void showPendingUpdateDialogIfAny(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        SharedPreferences p = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // hasPendingUpdate may clear stale state, so it must run before the stored fields are
        // read.
        if (!hasPendingUpdate(activity)) return;

        String latest = p.getString(PREF_LATEST_NAME, "");
        String msg = p.getString(PREF_MESSAGE, "");
        String url = p.getString(PREF_UPDATE_URL, "");
        boolean required = p.getBoolean(PREF_REQUIRED, false);
        // A blank server message falls back to a generated sentence. The version name is appended
        // only when the message lacks it: a message "Yeni" with name "1.6.0" gains a "Son sürüm:
        // 1.6.0" line.
        if (msg == null || msg.trim().isEmpty()) msg = "DuruVakit " + latest + " sürümü yayınlandı.";
        if (!latest.isEmpty() && !msg.contains(latest)) msg += "\n\nSon sürüm: " + latest;

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(required ? "Zorunlu güncelleme" : "Uygulama güncellemesi var")
                .setMessage(msg)
                .setPositiveButton("Güncelle", (d, which) -> openUpdateUrl(activity, url))
                .setNegativeButton(required ? "Kapat" : "Sonra", null)
                .create();
        // For a required update, outside taps no longer dismiss the dialog. The negative button
        // and the back key still close it.
        dialog.setOnShowListener(d -> {
            if (required) dialog.setCanceledOnTouchOutside(false);
        });
        dialog.show();
    }

    /**
     * Returns true only when the flag is set and the stored code is 0 or above the installed
     * VERSION_CODE. A stored code at or below it means the update is installed, so the state is
     * cleared as a side effect.
     */
    public static boolean hasPendingUpdate(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getBoolean(PREF_PENDING, false)) return false;
        int latestCode = p.getInt(PREF_LATEST_CODE, 0);
        if (latestCode > 0 && latestCode <= BuildConfig.VERSION_CODE) {
            clearPending(ctx);
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when nothing is pending; the renderer tests isEmpty to choose
     * between this text and its own status line.
     */
    public static String getPendingWidgetMessage(Context ctx) {
        if (!hasPendingUpdate(ctx)) return "";
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String latest = p.getString(PREF_LATEST_NAME, "");
        return latest != null && !latest.isEmpty() ? "Güncelleme var: " + latest : "Güncelleme var";
    }

    /**
     * ctx must not be null here. Reusing the same request code with FLAG_UPDATE_CURRENT refreshes
     * one PendingIntent slot. NEW_TASK is needed because the intent starts from outside an
     * activity.
     */
    public static PendingIntent getPendingUpdateIntent(Context ctx, int requestCode) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String url = normalizeUpdateUrl(p.getString(PREF_UPDATE_URL, ""));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void savePending(Context ctx, AppVersionService.Result r) {
        // apply() writes in the background; the fields go in one edit so readers see them
        // together.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_PENDING, true)
                .putInt(PREF_LATEST_CODE, r.latestCode)
                .putString(PREF_LATEST_NAME, r.latestName)
                .putString(PREF_MESSAGE, r.message)
                .putString(PREF_UPDATE_URL, normalizeUpdateUrl(r.updateUrl))
                .putBoolean(PREF_REQUIRED, r.updateRequired)
                .apply();
    }

    private static void clearPending(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static void showNotification(Context ctx, AppVersionService.Result r) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On API 33 and later, posting needs the runtime POST_NOTIFICATIONS grant. Without it the
        // method returns quietly, and the saved state is the only trace of the update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // On API 26 and later a notification is not shown unless its channel exists, so the
        // channel is created before notify.
        createChannel(nm);

        String url = normalizeUpdateUrl(r.updateUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, 9104, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A missing version name reads as "yeni" in the fallback text, which is only used when the
        // server message is blank.
        String name = r.latestName == null || r.latestName.isEmpty() ? "yeni" : r.latestName;
        String title = r.updateRequired ? "DuruVakit güncellemesi zorunlu" : "DuruVakit güncellemesi var";
        String msg = r.message == null || r.message.trim().isEmpty()
                ? "DuruVakit " + name + " sürümü yayınlandı. Güncellemek için dokunun."
                : r.message;

        // The channel id is passed only on API 26 and later. Older versions rely on the priority
        // and defaults set below instead of the channel's importance.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx);

        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        nm.notify(NOTIFICATION_ID, b.build());
    }

    private static void createChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The user controls a channel's importance once it has been created, so an existing
        // channel is left as is rather than rebuilt.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Uygulama güncellemeleri",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("DuruVakit uygulama sürüm güncelleme bildirimleri");
        ch.enableVibration(true);
        ch.enableLights(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * Called from the dialog's positive button; the Activity context is used directly.
     */
    private static void openUpdateUrl(Context ctx, String rawUrl) {
        String url = normalizeUpdateUrl(rawUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Trims surrounding spaces; null or blank input gets the fixed download page.
     */
    private static String normalizeUpdateUrl(String rawUrl) {
        return rawUrl == null || rawUrl.trim().isEmpty() ? "https://www.updates.example/indir/" : rawUrl.trim();
    }
}
