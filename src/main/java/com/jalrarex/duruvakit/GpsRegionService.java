/*
 * Turns the device's last known location into a prayer region by asking the server's "gps_bolge"
 * operation, then stores that region in the "prayer_notification_settings" preferences. First
 * getLastKnownLocation takes the freshest cached fix from the enabled providers. findRegion then
 * sends its coordinates together with the stored region_slug and maps the reply into a RegionItem.
 * A Result reports whether the region differs from the stored one. findAndSave links the two
 * steps, and other code reads the region_slug key it writes.
 */
package com.jalrarex.duruvakit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

public final class GpsRegionService {
    public static final String PREF_GPS_REGION_DISPLAY = "gps_region_display";
    public static final String PREF_GPS_REGION_SLUG = "gps_region_slug";

    private GpsRegionService() {}

    /**
     * Value returned by findRegion. changed is true when the server says so or when the slug
     * differs from the stored one; message is never null.
     */
    public static final class Result {
        public final RegionItem region;
        public final boolean changed;
        public final double distanceKm;
        public final String message;

        public Result(RegionItem region, boolean changed, double distanceKm, String message) {
            this.region = region;
            this.changed = changed;
            this.distanceKm = distanceKm;
            this.message = message == null ? "" : message;
        }
    }

    public static boolean hasLocationPermission(Context context) {
        if (context == null) return false;
        // Either the fine or the coarse location permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static Location getLastKnownLocation(Context context) {
        if (context == null || !hasLocationPermission(context)) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            Location best = null;
            // Only enabled providers are read, and among their cached fixes the one with the
            // latest timestamp wins. No new fix is requested, so the result may be null or old.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location == null) continue;
                if (best == null || location.getTime() > best.getTime()) best = location;
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static Result findRegion(Context context, Location location) throws Exception {
        if (location == null) throw new IllegalStateException("GPS konumu alınamadı.");

        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        // The stored slug is sent as mevcut_slug so the server can compare it with the new
        // position. It is also used below to detect a change locally.
        String currentSlug = sp.getString("region_slug", "");

        String query = "lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude()
                + "&mevcut_slug=" + DuruMobileApi.enc(currentSlug == null ? "" : currentSlug);

        JSONObject root = DuruMobileApi.get(context, "gps_bolge", query);
        if (!root.optBoolean("success", false)) {
            // Error text is taken from "mesaj", then from "error_code", and then from a fixed
            // default.
            throw new IllegalStateException(root.optString("mesaj", root.optString("error_code", "GPS bölge bulunamadı.")));
        }

        JSONObject yer = root.optJSONObject("yer");
        // The region object may come under "yer" or under "data".
        if (yer == null) yer = root.optJSONObject("data");
        if (yer == null) throw new IllegalStateException("Sunucu bölge bilgisi döndürmedi.");

        // Each field tries its keys in order. "name" is the last fallback for both country and
        // district, and a missing continent becomes "Türkiye".
        String continent = first(yer, "Türkiye", "kita", "continent");
        String country = first(yer, "", "ulke_adi", "country", "name");
        String province = first(yer, "", "sehir_adi", "il_adi", "province", "city");
        String district = first(yer, "", "ilce_adi", "yer_adi", "district", "name");
        String slug = first(yer, "", "slug", "bulunan_slug");
        String diyanetCountryId = first(yer, "", "diyanet_ulke_id", "ulke_id", "country_id");
        String diyanetProvinceId = first(yer, "", "diyanet_sehir_id", "sehir_id", "il_id", "state_id", "city_id");
        String diyanetDistrictId = first(yer, "", "diyanet_ilce_id", "ilce_id", "district_id");

        RegionItem region = new RegionItem(
                continent,
                country,
                province,
                district,
                slug,
                diyanetCountryId,
                diyanetProvinceId,
                diyanetDistrictId
        );

        boolean changed = root.optBoolean("bolge_degisti", false);
        // A non-empty slug that differs from the stored one forces changed to true, even if the
        // server's bolge_degisti flag is false. An empty slug never sets it.
        if (!slug.isEmpty() && !slug.equals(currentSlug == null ? "" : currentSlug)) {
            changed = true;
        }

        return new Result(region, changed, root.optDouble("mesafe_km", 0.0d), root.optString("mesaj", "GPS ile bölge bulundu."));
    }

    public static void saveRegion(Context context, RegionItem region) {
        // Nothing is written when the region has no slug, so a reply without a slug leaves the
        // stored region untouched.
        if (context == null || region == null || region.slug.isEmpty()) return;
        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        // apply writes asynchronously, but later reads from these SharedPreferences already see
        // the new values in memory.
        sp.edit()
                .putString("city_display", region.displayName())
                .putString("region_continent", region.continent)
                .putString("region_country", region.country)
                .putString("region_province", region.province)
                .putString("region_district", region.district)
                .putString("region_slug", region.slug)
                .putString(PREF_GPS_REGION_DISPLAY, region.fullDisplayName())
                .putString(PREF_GPS_REGION_SLUG, region.slug)
                .apply();
    }

    public static Result findAndSave(Context context, Location location) throws Exception {
        Result result = findRegion(context, location);
        saveRegion(context, result.region);
        return result;
    }

    /**
     * Returns the first value that is not blank and not the literal string "null", trimmed. For
     * example, {"ulke_adi":"null","country":" X "} gives "X". If no key matches, it returns the
     * trimmed fallback, or "" when the fallback is null.
     */
    private static String first(JSONObject obj, String fallback, String... keys) {
        for (String key : keys) {
            String value = obj.optString(key, "");
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return fallback == null ? "" : fallback.trim();
    }
}
