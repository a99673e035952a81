/*
 * Immutable value for one place in a continent, country, province and district hierarchy, plus a
 * slug and the ids used to query the next level down. Every constructor funnels into the
 * eight-argument one, which trims each field and turns null into an empty string, so the display
 * methods test emptiness without null checks.
 */
package com.example.namazwidget;

public final class RegionItem {
    public final String continent;
    public final String country;
    public final String province;
    public final String district;
    public final String slug;
    public final String countryId;
    public final String provinceId;
    public final String districtId;

    public RegionItem(String country, String province, String district, String slug) {
        this("", country, province, district, slug, "", "", "");
    }

    public RegionItem(String country, String province, String district, String slug,
               String countryId, String provinceId, String districtId) {
        this("", country, province, district, slug, countryId, provinceId, districtId);
    }

    public RegionItem(String continent, String country, String province, String district, String slug,
               String countryId, String provinceId, String districtId) {
        this.continent = clean(continent);
        this.country = clean(country);
        this.province = clean(province);
        this.district = clean(district);
        this.slug = clean(slug);
        this.countryId = clean(countryId);
        this.provinceId = clean(provinceId);
        this.districtId = clean(districtId);
    }

    /**
     * Shows at most two levels. Province "Ankara" with district "Çankaya" gives "Ankara /
     * Çankaya". With no district it falls back to the province, and with neither it falls back to
     * the country.
     */
    public String displayName() {
        if (!district.isEmpty() && !province.isEmpty()) return province + " / " + district;
        if (!district.isEmpty()) return district;
        if (!province.isEmpty()) return province;
        return country;
    }

    /**
     * Joins every non-empty level with " / " and skips blanks, so no leading or doubled separator
     * appears. An empty continent with country "X" and province "Y" gives "X / Y". RegionService
     * sorts on this string.
     */
    public String fullDisplayName() {
        StringBuilder sb = new StringBuilder();
        if (!continent.isEmpty()) sb.append(continent);
        if (!country.isEmpty()) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(country);
        }
        if (!province.isEmpty()) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(province);
        }
        if (!district.isEmpty()) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(district);
        }
        return sb.toString();
    }

    /**
     * Null becomes "" so that no field is ever null.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
