/*
 * Loads a location hierarchy from a remote API through DuruMobileApi.get and turns the JSON into
 * RegionItem lists. Countries are fetched first. Continents and per-continent country lists are
 * then built locally from that country list with no further requests. Provinces are requested for
 * a country item, and districts for a province item, so each level needs an item from the level
 * above it. Each response must pass ensureSuccess, extractArray then locates its array, and the
 * parse methods read each field under many alternative key spellings through first. Every returned
 * list is deduplicated and sorted with a Turkish collator, with Türkiye entries placed first.
 */
package com.jalrarex.duruvakit;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegionService {
    /**
     * Used both for lowercasing in normalizeValue, so that "I" and "İ" fold by Turkish rules, and
     * for every Collator.
     */
    private static final Locale TR = new Locale("tr", "TR");

    private RegionService() {
    }

    /**
     * Sends at least one request per country and per province. Any exception from a lower-level
     * fetch propagates and ends the whole walk. Only district items are collected, and
     * parseDistricts keeps only those that have a slug.
     */
    public static List<RegionItem> fetchRegions(Context context) throws Exception {
        List<RegionItem> result = new ArrayList<>();
        for (RegionItem country : fetchCountries(context)) {
            for (RegionItem province : fetchProvinces(context, country)) {
                result.addAll(fetchDistricts(context, province));
            }
        }
        return dedupeAndSort(result);
    }

    public static List<RegionItem> fetchCountries(Context context) throws Exception {
        JSONObject root = DuruMobileApi.get(context, "ulkeler", "");
        ensureSuccess(root);
        JSONArray data = extractArray(root);
        return dedupeAndSort(parseCountries(data));
    }

    /**
     * Builds the list locally and makes no request. Pass in the list returned by fetchCountries.
     */
    public static List<RegionItem> fetchContinents(List<RegionItem> countriesFromUlkelerPhp) {
        return continentsFromCountries(countriesFromUlkelerPhp);
    }

    public static List<RegionItem> fetchCountriesByContinent(String selectedContinent, List<RegionItem> countriesFromUlkelerPhp) {
        return filterCountriesByContinent(countriesFromUlkelerPhp, selectedContinent);
    }

    /**
     * Tries the candidate queries in order and returns the first non-empty parsed list. A failed
     * request and an empty result both move on to the next query. If none yields items, the last
     * exception is rethrown. For example, if query A throws and query B returns nothing, A's
     * exception is thrown. If no query threw, or the item has no id or name so there are no
     * queries, an empty list is returned.
     */
    public static List<RegionItem> fetchProvinces(Context context, RegionItem countryItem) throws Exception {
        if (countryItem == null) return new ArrayList<>();
        List<String> queries = provinceQueries(countryItem);
        Exception last = null;
        for (String query : queries) {
            try {
                JSONObject root = DuruMobileApi.get(context, "iller", query);
                ensureSuccess(root);
                List<RegionItem> list = parseProvinces(extractArray(root), countryItem);
                if (!list.isEmpty()) return dedupeAndSort(list);
            } catch (Exception ex) {
                last = ex;
            }
        }
        if (last != null) throw last;
        return new ArrayList<>();
    }

    /**
     * Follows the same try-in-order rule as fetchProvinces, using district queries built from the
     * province item.
     */
    public static List<RegionItem> fetchDistricts(Context context, RegionItem provinceItem) throws Exception {
        if (provinceItem == null) return new ArrayList<>();
        List<String> queries = districtQueries(provinceItem);
        Exception last = null;
        for (String query : queries) {
            try {
                JSONObject root = DuruMobileApi.get(context, "ilceler", query);
                ensureSuccess(root);
                List<RegionItem> list = parseDistricts(extractArray(root), provinceItem);
                if (!list.isEmpty()) return dedupeAndSort(list);
            } catch (Exception ex) {
                last = ex;
            }
        }
        if (last != null) throw last;
        return new ArrayList<>();
    }

    // Türkiye is listed as its own "continent" first when present; countries without a continent share a fallback group.
    public static List<RegionItem> continentsFromCountries(List<RegionItem> countries) {
        // Keys are normalized names, so "Avrupa" and "avrupa " collapse into one entry and the
        // first spelling seen is kept.
        Map<String, RegionItem> map = new LinkedHashMap<>();
        boolean hasTurkey = false;
        if (countries != null) {
            for (RegionItem item : countries) {
                if (item == null) continue;
                // A country counts as Türkiye when its name matches either spelling or its
                // countryId is "2"; the scan stops at the first match.
                if (same(item.country, "Türkiye") || same(item.country, "Turkey") || "2".equals(item.countryId)) {
                    hasTurkey = true;
                    break;
                }
            }
        }
        if (hasTurkey) {
            map.put(normalizeValue("Türkiye"), new RegionItem("Türkiye", "", "", "", "", "", "", ""));
        }
        if (countries != null) {
            for (RegionItem item : countries) {
                if (item == null) continue;
                String continent = cleanText(item.continent);
                // Countries without a continent go to this fallback label, which is the same text
                // filterCountriesByContinent uses, so selecting it finds them.
                if (continent.isEmpty()) continent = "Kıta dışı / Diğer";
                String key = normalizeValue(continent);
                if (!map.containsKey(key)) map.put(key, new RegionItem(continent, "", "", "", "", "", "", ""));
            }
        }
        List<RegionItem> list = new ArrayList<>(map.values());
        Collator collator = Collator.getInstance(TR);
        // The Türkiye pseudo-continent sorts ahead of all others, and the rest follow in Turkish
        // collation order.
        list.sort((a, b) -> {
            boolean ta = same(a.continent, "Türkiye") || same(a.continent, "Turkey");
            boolean tb = same(b.continent, "Türkiye") || same(b.continent, "Turkey");
            if (ta != tb) return ta ? -1 : 1;
            return collator.compare(a.continent, b.continent);
        });
        return list;
    }

    /**
     * Selecting Türkiye ignores each country's continent field and applies the same name/id test
     * used in continentsFromCountries. Any other selection compares normalized continent names. A
     * blank selection or a null list yields an empty list.
     */
    public static List<RegionItem> filterCountriesByContinent(List<RegionItem> countries, String selectedContinent) {
        List<RegionItem> filtered = new ArrayList<>();
        String selected = cleanText(selectedContinent);
        if (selected.isEmpty() || countries == null) return filtered;
        boolean selectedTurkey = same(selected, "Türkiye") || same(selected, "Turkey");
        for (RegionItem country : countries) {
            if (country == null) continue;
            if (selectedTurkey) {
                if (same(country.country, "Türkiye") || same(country.country, "Turkey") || "2".equals(country.countryId)) {
                    filtered.add(country);
                }
                continue;
            }
            String continent = cleanText(country.continent);
            if (continent.isEmpty()) continent = "Kıta dışı / Diğer";
            if (same(continent, selected)) filtered.add(country);
        }
        return dedupeAndSort(filtered);
    }

    /**
     * The message comes from "mesaj", then "error_code", then fixed text. fetchProvinces and
     * fetchDistricts catch this exception so they can try the next query.
     */
    private static void ensureSuccess(JSONObject root) {
        if (root == null || !root.optBoolean("success", false)) {
            String msg;
            if (root == null) {
                msg = "Sunucudan boş cevap geldi.";
            } else {
                msg = root.optString("mesaj", root.optString("error_code", "Sunucu success=false döndürdü."));
            }
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Skips entries that are not objects and drops entries with no country name. Keys are tried in
     * order, so "gosterilen_ulke_adi" wins over "name", and the generic "id" is used only when no
     * specific id key has a value.
     */
    private static List<RegionItem> parseCountries(JSONArray data) {
        List<RegionItem> countries = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            Object item = data.opt(i);
            if (!(item instanceof JSONObject)) continue;
            JSONObject o = (JSONObject) item;
            String continent = first(o, "", "kita", "kıta", "kita_adi", "kıta_adı", "continent", "continent_name");
            String country = first(o, "", "gosterilen_ulke_adi", "gösterilen_ülke_adı", "ulke_adi", "ülke_adı", "diyanet_ulke_adi", "ulke", "ülke", "country", "name", "ad");
            String countryId = first(o, "", "diyanet_ulke_id", "ulke_id", "ülke_id", "country_id", "id");
            if (!country.isEmpty()) countries.add(new RegionItem(continent, country, "", "", "", countryId, "", ""));
        }
        return countries;
    }

    /**
     * Each field falls back to the parent country's value when the row lacks it.
     */
    private static List<RegionItem> parseProvinces(JSONArray data, RegionItem countryItem) {
        List<RegionItem> provinces = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            Object item = data.opt(i);
            if (!(item instanceof JSONObject)) continue;
            JSONObject o = (JSONObject) item;
            String continent = first(o, countryItem.continent, "kita", "kıta", "kita_adi", "kıta_adı", "continent", "continent_name");
            String country = first(o, countryItem.country, "gosterilen_ulke_adi", "ulke_adi", "ülke_adı", "diyanet_ulke_adi", "ulke", "ülke", "country");
            String countryId = first(o, countryItem.countryId, "diyanet_ulke_id", "ulke_id", "ülke_id", "country_id");
            String province = first(o, "", "sehir_adi", "şehir_adı", "il_adi", "il_adı", "diyanet_sehir_adi", "state_name", "sehir", "şehir", "il", "city", "province", "name", "ad", "yer_adi", "yer_adı");
            String provinceId = first(o, "", "diyanet_sehir_id", "sehir_id", "şehir_id", "il_id", "state_id", "city_id", "province_id", "id");
            // Drops rows that name a different country. Kept rows always store the parent's
            // country name rather than the row's own spelling.
            if ((country.isEmpty() || same(country, countryItem.country)) && !province.isEmpty()) {
                provinces.add(new RegionItem(continent, countryItem.country, province, "", "", countryId, provinceId, ""));
            }
        }
        return provinces;
    }

    /**
     * Country and province fall back to the parent province item, but unlike parseProvinces the
     * row's own matching values are stored.
     */
    private static List<RegionItem> parseDistricts(JSONArray data, RegionItem provinceItem) {
        List<RegionItem> districts = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            Object item = data.opt(i);
            if (!(item instanceof JSONObject)) continue;
            JSONObject o = (JSONObject) item;
            String continent = first(o, provinceItem.continent, "kita", "kıta", "kita_adi", "kıta_adı", "continent", "continent_name");
            String country = first(o, provinceItem.country, "gosterilen_ulke_adi", "ulke_adi", "ülke_adı", "diyanet_ulke_adi", "ulke", "ülke", "country");
            String province = first(o, provinceItem.province, "sehir_adi", "şehir_adı", "il_adi", "il_adı", "diyanet_sehir_adi", "state_name", "sehir", "şehir", "il", "city", "province");
            String countryId = first(o, provinceItem.countryId, "diyanet_ulke_id", "ulke_id", "ülke_id", "country_id");
            String provinceId = first(o, provinceItem.provinceId, "diyanet_sehir_id", "sehir_id", "şehir_id", "il_id", "state_id", "city_id", "province_id");
            String district = first(o, "", "ilce_adi", "ilçe_adı", "yer_adi", "yer_adı", "district", "district_name", "name", "ad");
            String slug = first(o, "", "slug", "yer_slug");
            String districtId = first(o, "", "diyanet_ilce_id", "ilce_id", "ilçe_id", "district_id", "id");
            // A row with no district name takes the province name. A row without a slug is dropped
            // even when it matches.
            if ((country.isEmpty() || same(country, provinceItem.country)) && (province.isEmpty() || same(province, provinceItem.province))) {
                if (district.isEmpty()) district = provinceItem.province;
                if (!slug.isEmpty()) {
                    districts.add(new RegionItem(continent, country, province, district, slug, countryId, provinceId, districtId));
                }
            }
        }
        return districts;
    }

    /**
     * Id-based parameters come before name-based ones, each under several alternative parameter
     * names. With both the id and the name empty the list is empty, so fetchProvinces makes no
     * request.
     */
    private static List<String> provinceQueries(RegionItem item) throws Exception {
        List<String> queries = new ArrayList<>();
        if (!item.countryId.isEmpty()) {
            queries.add("ulke_id=" + enc(item.countryId));
            queries.add("diyanet_ulke_id=" + enc(item.countryId));
            queries.add("country_id=" + enc(item.countryId));
        }
        if (!item.country.isEmpty()) {
            queries.add("ulke_adi=" + enc(item.country));
            queries.add("country=" + enc(item.country));
        }
        return queries;
    }

    /**
     * The final query sends both the country and the province name, for cases where a province
     * name alone is ambiguous.
     */
    private static List<String> districtQueries(RegionItem item) throws Exception {
        List<String> queries = new ArrayList<>();
        if (!item.provinceId.isEmpty()) {
            queries.add("sehir_id=" + enc(item.provinceId));
            queries.add("diyanet_sehir_id=" + enc(item.provinceId));
            queries.add("il_id=" + enc(item.provinceId));
            queries.add("state_id=" + enc(item.provinceId));
        }
        if (!item.province.isEmpty()) {
            queries.add("sehir_adi=" + enc(item.province));
            queries.add("il_adi=" + enc(item.province));
            queries.add("city=" + enc(item.province));
        }
        if (!item.country.isEmpty() && !item.province.isEmpty()) {
            queries.add("ulke_adi=" + enc(item.country) + "&sehir_adi=" + enc(item.province));
        }
        return queries;
    }

    /**
     * Accepts a bare array, or an object whose wrapper key holds an array. The first key in this
     * list that resolves to an array wins. When nothing matches, the empty array parses to an
     * empty list, which the fetch loops treat as "try the next query".
     */
    private static JSONArray extractArray(Object json) {
        if (json instanceof JSONArray) return (JSONArray) json;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            String[] keys = new String[]{"data", "items", "results", "list", "yerler", "kitalar", "ulkeler", "iller", "sehirler", "ilceler", "bolgeler", "vakitler"};
            for (String key : keys) {
                Object value = optByNormalizedKey(object, key);
                if (value instanceof JSONArray) return (JSONArray) value;
            }
        }
        return new JSONArray();
    }

    /**
     * Scans every key and compares normalized forms, returning the first match in the order of
     * names(). For example, "Ülke_Adı" and "ulke-adi" both normalize to "ulke_adi".
     */
    private static Object optByNormalizedKey(JSONObject object, String targetKey) {
        String target = normalizeKey(targetKey);
        JSONArray names = object.names();
        if (names == null) return null;
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, "");
            if (normalizeKey(key).equals(target)) return object.opt(key);
        }
        return null;
    }

    /**
     * Returns the first key whose value, turned into text and trimmed, is neither empty nor
     * "null". A number such as 34 becomes "34", and JSONObject.NULL is skipped because it turns
     * into "null". The fallback is cleaned the same way.
     */
    private static String first(JSONObject object, String fallback, String... keys) {
        for (String key : keys) {
            Object value = optByNormalizedKey(object, key);
            if (value != null) {
                String text = cleanText(String.valueOf(value));
                if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) return text;
            }
        }
        return cleanText(fallback);
    }

    /**
     * A null value is encoded as "". The charset-name overload declares a checked exception, which
     * is why this method throws Exception.
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    /**
     * The dedupe key is the normalized names plus slug, with ids ignored, and the first occurrence
     * is kept. Sorting puts items named "Türkiye" or with countryId "2" first, then orders the
     * rest by fullDisplayName using Turkish collation.
     */
    private static List<RegionItem> dedupeAndSort(List<RegionItem> list) {
        Map<String, RegionItem> map = new LinkedHashMap<>();
        for (RegionItem item : list) {
            if (item == null) continue;
            String key = normalizeValue(item.continent + "|" + item.country + "|" + item.province + "|" + item.district + "|" + item.slug);
            if (!map.containsKey(key)) map.put(key, item);
        }
        List<RegionItem> result = new ArrayList<>(map.values());
        Collator collator = Collator.getInstance(TR);
        result.sort((a, b) -> {
            boolean ta = same(a.country, "Türkiye") || "2".equals(a.countryId);
            boolean tb = same(b.country, "Türkiye") || "2".equals(b.countryId);
            if (ta != tb) return ta ? -1 : 1;
            return collator.compare(a.fullDisplayName(), b.fullDisplayName());
        });
        return result;
    }

    private static boolean same(String a, String b) {
        return normalizeValue(a).equals(normalizeValue(b));
    }

    /**
     * Also maps "-" and " " to "_", so "city-id" and "city id" both match "city_id".
     */
    private static String normalizeKey(String value) {
        return normalizeValue(value).replace("-", "_").replace(" ", "_");
    }

    /**
     * Lowercases with Turkish rules, folds Turkish letters to their ASCII base and collapses runs
     * of whitespace. For example, "  İSTANBUL  Şişli " becomes "istanbul sisli".
     */
    private static String normalizeValue(String value) {
        return cleanText(value).toLowerCase(TR)
                .replace('ı', 'i').replace('İ', 'i').replace('ğ', 'g').replace('ü', 'u')
                .replace('ş', 's').replace('ö', 'o').replace('ç', 'c')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The literal text "null" in any case counts as empty, which covers values produced from JSON
     * null.
     */
    private static String cleanText(String value) {
        if (value == null) return "";
        String text = value.trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }
}
