/*
 * Immutable record of one location at up to four levels (continent, country, province, district),
 * plus a slug and an id for each level. Every constructor passes its values through clean, so
 * fields are never null and code can test them with isEmpty(). displayName gives the most specific
 * short label, and fullDisplayName joins every non-empty level.
 */
package com.jalrarex.duruvakit;

public final class RegionItem {
    public final String continent;
    public final String country;
    public final String province;
    public final String district;
    public final String slug;
    public final String countryId;
    public final String provinceId;
    public final String districtId;

    /**
     * Continent and all ids are set to "" here; the seven-argument form leaves only continent
     * empty.
     */
    public RegionItem(String country, String province, String district, String slug) {
        this("", country, province, district, slug, "", "", "");
    }

    public RegionItem(String country, String province, String district, String slug, String countryId, String provinceId, String districtId) {
        this("", country, province, district, slug, countryId, provinceId, districtId);
    }

    /**
     * clean turns null into "" and trims each value, so later code never needs a null check on
     * these fields.
     */
    public RegionItem(String continent, String country, String province, String district, String slug, String countryId, String provinceId, String districtId) {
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
     * Gives the most specific label. For example, province "Ankara" with district "Çankaya" gives
     * "Ankara / Çankaya", a district alone gives just the district, and with neither it falls back
     * to country, which may itself be "".
     */
    public String displayName() {
        if (!district.isEmpty() && !province.isEmpty()) return province + " / " + district;
        if (!district.isEmpty()) return district;
        if (!province.isEmpty()) return province;
        return country;
    }

    /**
     * Adds " / " only when something has already been written, so skipped levels never leave a
     * doubled or leading separator. For example, continent "", country "Almanya" and district
     * "Köln" give "Almanya / Köln".
     */
    public String fullDisplayName() {
        StringBuilder b = new StringBuilder();
        if (!continent.isEmpty()) b.append(continent);
        if (!country.isEmpty()) {
            if (b.length() > 0) b.append(" / ");
            b.append(country);
        }
        if (!province.isEmpty()) {
            if (b.length() > 0) b.append(" / ");
            b.append(province);
        }
        if (!district.isEmpty()) {
            if (b.length() > 0) b.append(" / ");
            b.append(district);
        }
        return b.toString();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
