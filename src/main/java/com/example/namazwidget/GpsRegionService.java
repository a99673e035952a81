/*
 * Turns the device's last known location into a prayer-time region and stores it in the
 * "prayer_notification_settings" preferences. getLastKnownLocation picks the newest fix across
 * enabled providers. findRegion sends its coordinates and the stored slug to the "gps_bolge"
 * endpoint through DuruMobileApi and maps the reply into a RegionItem. saveRegion writes that
 * region under the same region_slug key the request read. findAndSave chains the last two, so a
 * successful lookup with a non-empty slug replaces the stored region.
 */
package com.example.namazwidget;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

import com.jalrarex.duruvakit.DuruMobileApi;

public final class GpsRegionService {
    /**
     * Written by saveRegion next to the generic region keys, holding the full display name and
     * slug found through GPS.
     */
    public static final String PREF_GPS_REGION_DISPLAY = "gps_region_display";
    public static final String PREF_GPS_REGION_SLUG = "gps_region_slug";

    private GpsRegionService() {}

    public static boolean hasLocationPermission(Context context) {
        if (context == null) return false;
        // Either fine or coarse location permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static Location getLastKnownLocation(Context context) {
        if (context == null || !hasLocationPermission(context)) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            Location best = null;
            // Only enabled providers are queried, and the fix with the latest getTime wins; for
            // example, a 5-minute-old network fix beats a 2-hour-old GPS fix.
            for (String provider : manager.getProviders(true)) {
                Location current = manager.getLastKnownLocation(provider);
                if (current == null) continue;
                if (best == null || current.getTime() > best.getTime()) best = current;
            }
            return best;
        } catch (SecurityException ignored) {
            return null;
        }
    }

    public static Result findRegion(Context context, Location location) throws Exception {
        if (location == null) throw new IllegalStateException("GPS konumu alınamadı.");
        SharedPreferences sp = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE);
        // Sent as mevcut_slug and compared later with the returned slug to detect a region change.
        String currentSlug = sp.getString("region_slug", "");
        String params = "lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude()
                + "&mevcut_slug=" + DuruMobileApi.enc(currentSlug == null ? "" : currentSlug);
        JSONObject root = DuruMobileApi.get(context, "gps_bolge", params);
        // A reply without success=true throws, with mesaj, else error_code, else a default text as
        // the message.
        if (!root.optBoolean("success", false)) {
            String msg = root.optString("mesaj", root.optString("error_code", "GPS bölge bulunamadı."));
            throw new IllegalStateException(msg);
        }
        JSONObject loc = root.optJSONObject("yer");
        // The region object is accepted under either yer or data.
        if (loc == null) loc = root.optJSONObject("data");
        if (loc == null) throw new IllegalStateException("Sunucu bölge bilgisi döndürmedi.");

        // Each field takes the first non-blank key in its list; continent defaults to Türkiye and
        // the rest to empty. The key name can feed both country and district when the more
        // specific keys are absent.
        String continent = first(loc, "Türkiye", "kita", "continent");
        String country = first(loc, "", "ulke_adi", "country", "name");
        String province = first(loc, "", "sehir_adi", "il_adi", "province", "city");
        String district = first(loc, "", "ilce_adi", "yer_adi", "district", "name");
        String slug = first(loc, "", "slug", "bulunan_slug");
        String countryId = first(loc, "", "diyanet_ulke_id", "ulke_id", "country_id");
        String provinceId = first(loc, "", "diyanet_sehir_id", "sehir_id", "il_id", "state_id", "city_id");
        String districtId = first(loc, "", "diyanet_ilce_id", "ilce_id", "district_id");
        RegionItem region = new RegionItem(continent, country, province, district, slug, countryId, provinceId, districtId);
        boolean changed = root.optBoolean("bolge_degisti", false);
        // A non-empty slug that differs from the stored one marks a change even when the server's
        // bolge_degisti is false; an empty slug never adds a change.
        if (!slug.isEmpty() && !slug.equals(currentSlug == null ? "" : currentSlug)) changed = true;
        return new Result(region, changed, root.optDouble("mesafe_km", 0), root.optString("mesaj", "GPS ile bölge bulundu."));
    }

    public static void saveRegion(Context context, RegionItem region) {
        // A region without a slug is not saved, so a reply missing the slug leaves the stored
        // region as it was.
        if (context == null || region == null || region.slug.isEmpty()) return;
        SharedPreferences.Editor ed = context.getSharedPreferences("prayer_notification_settings", Context.MODE_PRIVATE).edit();
        ed.putString("city_display", region.displayName());
        ed.putString("region_continent", region.continent);
        ed.putString("region_country", region.country);
        ed.putString("region_province", region.province);
        ed.putString("region_district", region.district);
        ed.putString("region_slug", region.slug);
        ed.putString(PREF_GPS_REGION_DISPLAY, region.fullDisplayName());
        ed.putString(PREF_GPS_REGION_SLUG, region.slug);
        // apply writes to disk in the background, but the in-memory values are updated at once, so
        // later reads in this process see the new slug.
        ed.apply();
    }

    public static Result findAndSave(Context context, Location location) throws Exception {
        Result result = findRegion(context, location);
        saveRegion(context, result.region);
        return result;
    }

    private static String first(JSONObject object, String fallback, String... names) {
        for (String name : names) {
            String value = object.optString(name, "");
            // Blank values and the literal text null in any case are skipped, so a JSON null read
            // as a string falls through to the next key.
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) return value.trim();
        }
        return fallback == null ? "" : fallback.trim();
    }

    public static final class Result {
        public final RegionItem region;
        /**
         * True when the server flagged a change or the returned slug differs from the stored one.
         */
        public final boolean changed;
        /**
         * Taken from mesafe_km, or 0 when the reply lacks a numeric value.
         */
        public final double distanceKm;
        public final String message;

        public Result(RegionItem region, boolean changed, double distanceKm, String message) {
            this.region = region;
            this.changed = changed;
            this.distanceKm = distanceKm;
            this.message = message == null ? "" : message;
        }
    }
}
