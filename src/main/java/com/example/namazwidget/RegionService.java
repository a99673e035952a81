/*
 * Loads country, province and district lists from the remote API through DuruMobileApi and turns
 * each JSON answer into RegionItem lists. Each fetch checks the success flag, finds the array
 * under one of several wrapper keys, and reads fields by trying many alternative key spellings.
 * Results then pass through dedupeAndSort, which makes them unique and orders Türkiye entries
 * first. Provinces and districts are requested with a series of query variants, from id-based to
 * name-based, stopping at the first that returns data. Continent lists and continent filtering are
 * derived locally from an already-fetched country list, and every name comparison goes through
 * normalizeValue.
 */
package com.example.namazwidget;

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

import com.jalrarex.duruvakit.DuruMobileApi;

public final class RegionService {
    /**
     * Turkish locale, used both for lowercasing (dotted and dotless I) and for collation order.
     */
    private static final Locale TR = new Locale("tr", "TR");

    private RegionService() {}

    /**
     * Walks the whole tree: one country request, then one province fetch per country and one
     * district fetch per province, so the request count grows with the number of provinces. Any
     * exception from a level aborts the whole walk. Only district-level items end up in the
     * result.
     */
    public static List<RegionItem> fetchRegions(Context ctx) throws Exception {
        List<RegionItem> result = new ArrayList<>();
        List<RegionItem> countries = fetchCountries(ctx);
        for (RegionItem country : countries) {
            List<RegionItem> provinces = fetchProvinces(ctx, country);
            for (RegionItem province : provinces) {
                List<RegionItem> districts = fetchDistricts(ctx, province);
                result.addAll(districts);
            }
        }
        return dedupeAndSort(result);
    }

    /**
     * Queries "ulkeler" with an empty query string. parseCountries drops entries without a country
     * name before dedupe and sort.
     */
    public static List<RegionItem> fetchCountries(Context ctx) throws Exception {
        JSONObject root = DuruMobileApi.get(ctx, "ulkeler", "");
        ensureSuccess(root);
        JSONArray data = extractArray(root);
        return dedupeAndSort(parseCountries(data));
    }

    /**
     * Makes no request despite its name; it derives continents from a country list the caller
     * already holds.
     */
    public static List<RegionItem> fetchContinents(List<RegionItem> countriesFromUlkelerPhp) {
        return continentsFromCountries(countriesFromUlkelerPhp);
    }

    public static List<RegionItem> fetchCountriesByContinent(String selectedContinent, List<RegionItem> countriesFromUlkelerPhp) {
        return filterCountriesByContinent(countriesFromUlkelerPhp, selectedContinent);
    }

    public static List<RegionItem> fetchProvinces(Context ctx, RegionItem countryItem) throws Exception {
        // A null country yields an empty list instead of an error.
        if (countryItem == null) return new ArrayList<>();
        List<String> queries = provinceQueries(countryItem);
        Exception last = null;
        // Tries each query variant until one yields results; rethrows the last error otherwise.
        for (String q : queries) {
            try {
                JSONObject root = DuruMobileApi.get(ctx, "iller", q);
                ensureSuccess(root);
                List<RegionItem> out = parseProvinces(extractArray(root), countryItem);
                if (!out.isEmpty()) return dedupeAndSort(out);
            } catch (Exception ex) {
                last = ex;
            }
        }
        // If any variant threw and none produced items, the last error is rethrown. An item with
        // neither id nor name has no variants and gets an empty list.
        if (last != null) throw last;
        return new ArrayList<>();
    }

    /**
     * Same strategy as fetchProvinces, against "ilceler" with the variants from districtQueries.
     */
    public static List<RegionItem> fetchDistricts(Context ctx, RegionItem provinceItem) throws Exception {
        if (provinceItem == null) return new ArrayList<>();
        List<String> queries = districtQueries(provinceItem);
        Exception last = null;
        for (String q : queries) {
            try {
                JSONObject root = DuruMobileApi.get(ctx, "ilceler", q);
                ensureSuccess(root);
                List<RegionItem> out = parseDistricts(extractArray(root), provinceItem);
                if (!out.isEmpty()) return dedupeAndSort(out);
            } catch (Exception ex) {
                last = ex;
            }
        }
        if (last != null) throw last;
        return new ArrayList<>();
    }

    /**
     * Builds one RegionItem per distinct continent name, with only the continent field set. Keys
     * are normalized, so "Asya" and " ASYA " collapse into one entry and the first spelling wins.
     * Countries with a blank continent are grouped under a fixed fallback label.
     */
    public static List<RegionItem> continentsFromCountries(List<RegionItem> countries) {
        Map<String, RegionItem> map = new LinkedHashMap<>();
        boolean hasTurkey = false;
        if (countries != null) {
            for (RegionItem country : countries) {
                // A Türkiye or Turkey name, or countryId "2", is enough to add the extra "Türkiye"
                // entry.
                if (country != null && (same(country.country, "Türkiye")
                    || same(country.country, "Turkey")
                    || "2".equals(country.countryId))) {
                    hasTurkey = true;
                    break;
                }
            }
        }
        if (hasTurkey) {
            // Inserted before the continent loop, so a country whose continent is itself Türkiye
            // finds the key taken and adds no duplicate.
            RegionItem turkey = new RegionItem("Türkiye", "", "", "", "", "", "", "");
            map.put(normalizeValue(turkey.continent), turkey);
        }
        if (countries != null) {
            for (RegionItem country : countries) {
                if (country == null) continue;
                String continent = cleanText(country.continent);
                if (continent.isEmpty()) continent = "Kıta dışı / Diğer";
                String key = normalizeValue(continent);
                if (map.containsKey(key)) continue;
                map.put(key, new RegionItem(continent, "", "", "", "", "", "", ""));
            }
        }
        List<RegionItem> list = new ArrayList<>(map.values());
        Collator collator = Collator.getInstance(TR);
        // The Türkiye or Turkey entry always sorts first; the rest follow Turkish collation.
        list.sort((a, b) -> {
            boolean aTurkey = same(a.continent, "Türkiye") || same(a.continent, "Turkey");
            boolean bTurkey = same(b.continent, "Türkiye") || same(b.continent, "Turkey");
            if (aTurkey != bTurkey) return aTurkey ? -1 : 1;
            return collator.compare(a.continent, b.continent);
        });
        return list;
    }

    /**
     * Keeps countries whose continent, or the fallback label when it is blank, matches the
     * selection after normalization. Selecting Türkiye or Turkey instead picks the Türkiye, Turkey
     * or countryId "2" countries whatever their continent. A blank selection or a null list gives
     * an empty list.
     */
    public static List<RegionItem> filterCountriesByContinent(List<RegionItem> countries, String selectedContinent) {
        List<RegionItem> out = new ArrayList<>();
        String selected = cleanText(selectedContinent);
        if (selected.isEmpty() || countries == null) return out;
        boolean selectedTurkey = same(selected, "Türkiye") || same(selected, "Turkey");
        for (RegionItem country : countries) {
            if (country == null) continue;
            if (selectedTurkey) {
                if (same(country.country, "Türkiye") || same(country.country, "Turkey") || "2".equals(country.countryId)) {
                    out.add(country);
                }
                continue;
            }
            String continent = cleanText(country.continent);
            if (continent.isEmpty()) continent = "Kıta dışı / Diğer";
            if (same(continent, selected)) out.add(country);
        }
        return dedupeAndSort(out);
    }

    /**
     * A missing "success" key counts as failure. The message prefers "mesaj", then "error_code",
     * then a fixed text.
     */
    private static void ensureSuccess(JSONObject root) {
        if (root != null && root.optBoolean("success", false)) return;
        String msg = root == null ? "Sunucudan boş cevap geldi." : root.optString("mesaj", root.optString("error_code", "Sunucu success=false döndürdü."));
        throw new IllegalStateException(msg);
    }

    /**
     * Skips non-object entries. For each field the first key with a non-blank value wins, so the
     * key order sets the priority.
     */
    private static List<RegionItem> parseCountries(JSONArray data) {
        List<RegionItem> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            Object raw = data.opt(i);
            if (!(raw instanceof JSONObject)) continue;
            JSONObject o = (JSONObject) raw;
            String continent = first(o, "", "kita", "kıta", "kita_adi", "kıta_adı", "continent", "continent_name");
            String country = first(o, "", "gosterilen_ulke_adi", "gösterilen_ülke_adı", "ulke_adi", "ülke_adı", "diyanet_ulke_adi", "ulke", "ülke", "country", "name", "ad");
            String countryId = first(o, "", "diyanet_ulke_id", "ulke_id", "ülke_id", "country_id", "id");
            if (!country.isEmpty()) out.add(new RegionItem(continent, country, "", "", "", countryId, "", ""));
        }
        return out;
    }

    /**
     * Continent, country and country id fall back to the parent's values when absent. Rows naming
     * another country are dropped. Kept items store countryItem.country rather than the row's
     * spelling, so later comparisons with the parent match.
     */
    private static List<RegionItem> parseProvinces(JSONArray data, RegionItem countryItem) {
        List<RegionItem> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            Object raw = data.opt(i);
            if (!(raw instanceof JSONObject)) continue;
            JSONObject o = (JSONObject) raw;
            String continent = first(o, countryItem.continent, "kita", "kıta", "kita_adi", "kıta_adı", "continent", "continent_name");
            String country = first(o, countryItem.country, "gosterilen_ulke_adi", "ulke_adi", "ülke_adı", "diyanet_ulke_adi", "ulke", "ülke", "country");
            String countryId = first(o, countryItem.countryId, "diyanet_ulke_id", "ulke_id", "ülke_id", "country_id");
            // Generic keys such as "name", "ad" and "id" come late, so they are read only when no
            // specific province key is present.
            String province = first(o, "", "sehir_adi", "şehir_adı", "il_adi", "il_adı", "diyanet_sehir_adi", "state_name", "sehir", "şehir", "il", "city", "province", "name", "ad", "yer_adi", "yer_adı");
            String provinceId = first(o, "", "diyanet_sehir_id", "sehir_id", "şehir_id", "il_id", "state_id", "city_id", "province_id", "id");
            if (country.isEmpty() || same(country, countryItem.country)) {
                if (!province.isEmpty()) out.add(new RegionItem(continent, countryItem.country, province, "", "", countryId, provinceId, ""));
            }
        }
        return out;
    }

    /**
     * Keeps a row when its country and province are blank or match the parent. Rows without a slug
     * are dropped.
     */
    private static List<RegionItem> parseDistricts(JSONArray data, RegionItem provinceItem) {
        List<RegionItem> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            Object raw = data.opt(i);
            if (!(raw instanceof JSONObject)) continue;
            JSONObject o = (JSONObject) raw;
            String continent = first(o, provinceItem.continent, "kita", "kıta", "kita_adi", "kıta_adı", "continent", "continent_name");
            String country = first(o, provinceItem.country, "gosterilen_ulke_adi", "ulke_adi", "ülke_adı", "diyanet_ulke_adi", "ulke", "ülke", "country");
            String province = first(o, provinceItem.province, "sehir_adi", "şehir_adı", "il_adi", "il_adı", "diyanet_sehir_adi", "state_name", "sehir", "şehir", "il", "city", "province");
            String countryId = first(o, provinceItem.countryId, "diyanet_ulke_id", "ulke_id", "ülke_id", "country_id");
            String provinceId = first(o, provinceItem.provinceId, "diyanet_sehir_id", "sehir_id", "şehir_id", "il_id", "state_id", "city_id", "province_id");
            String district = first(o, "", "ilce_adi", "ilçe_adı", "yer_adi", "yer_adı", "district", "district_name", "name", "ad");
            String slug = first(o, "", "slug", "yer_slug");
            String districtId = first(o, "", "diyanet_ilce_id", "ilce_id", "ilçe_id", "district_id", "id");
            if ((country.isEmpty() || same(country, provinceItem.country)) && (province.isEmpty() || same(province, provinceItem.province))) {
                // A row without a district name is labelled with its province name.
                if (district.isEmpty()) district = provinceItem.province;
                if (!slug.isEmpty()) out.add(new RegionItem(continent, country, province, district, slug, countryId, provinceId, districtId));
            }
        }
        return out;
    }

    /**
     * Id-based variants come before name-based ones, and each value is URL-encoded.
     */
    private static List<String> provinceQueries(RegionItem item) throws Exception {
        List<String> qs = new ArrayList<>();
        if (!item.countryId.isEmpty()) {
            qs.add("ulke_id=" + enc(item.countryId));
            qs.add("diyanet_ulke_id=" + enc(item.countryId));
            qs.add("country_id=" + enc(item.countryId));
        }
        if (!item.country.isEmpty()) {
            qs.add("ulke_adi=" + enc(item.country));
            qs.add("country=" + enc(item.country));
        }
        return qs;
    }

    /**
     * Tries up to eight variants: four id keys, three province-name keys, then country and
     * province together.
     */
    private static List<String> districtQueries(RegionItem item) throws Exception {
        List<String> qs = new ArrayList<>();
        if (!item.provinceId.isEmpty()) {
            qs.add("sehir_id=" + enc(item.provinceId));
            qs.add("diyanet_sehir_id=" + enc(item.provinceId));
            qs.add("il_id=" + enc(item.provinceId));
            qs.add("state_id=" + enc(item.provinceId));
        }
        if (!item.province.isEmpty()) {
            qs.add("sehir_adi=" + enc(item.province));
            qs.add("il_adi=" + enc(item.province));
            qs.add("city=" + enc(item.province));
        }
        if (!item.country.isEmpty() && !item.province.isEmpty()) {
            qs.add("ulke_adi=" + enc(item.country) + "&sehir_adi=" + enc(item.province));
        }
        return qs;
    }

    /**
     * A top-level array is returned as is. Otherwise the first listed wrapper key holding an array
     * wins. With no match an empty array is returned, so parsers yield empty lists instead of
     * failing.
     */
    private static JSONArray extractArray(Object json) {
        if (json instanceof JSONArray) return (JSONArray) json;
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            String[] keys = new String[]{"data", "items", "results", "list", "yerler", "kitalar", "ulkeler", "iller", "sehirler", "ilceler", "bolgeler", "vakitler"};
            for (String key : keys) {
                Object v = optByNormalizedKey(o, key);
                if (v instanceof JSONArray) return (JSONArray) v;
            }
        }
        return new JSONArray();
    }

    /**
     * Linear scan over the object's own names, so "Data" or "İller" still match "data" or "iller".
     * Returns null for an object with no keys or no match.
     */
    private static Object optByNormalizedKey(JSONObject o, String targetKey) {
        String target = normalizeKey(targetKey);
        JSONArray names = o.names();
        if (names == null) return null;
        for (int i = 0; i < names.length(); i++) {
            String name = names.optString(i, "");
            if (normalizeKey(name).equals(target)) return o.opt(name);
        }
        return null;
    }

    /**
     * "Ülke Adı" becomes "ulke_adi" and "il-id" becomes "il_id", so "ülke_adı" and "ulke_adi" in
     * key lists are equivalent.
     */
    private static String normalizeKey(String s) {
        return normalizeValue(s).replace("-", "_").replace(" ", "_");
    }

    /**
     * Values go through String.valueOf, so a numeric id 2 reads as "2". JSON null reads as the
     * text "null" and is skipped, and the fallback is cleaned too.
     */
    private static String first(JSONObject o, String fallback, String... keys) {
        for (String key : keys) {
            Object v = optByNormalizedKey(o, key);
            if (v != null) {
                String s = cleanText(String.valueOf(v));
                if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
            }
        }
        return cleanText(fallback);
    }

    /**
     * Null encodes as an empty value. Form encoding turns spaces into "+".
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    /**
     * The key joins the five text fields with "|" and normalizes them, ignoring ids, so items
     * differing only in id collapse and the first is kept. Sorting puts Türkiye-named or countryId
     * "2" items first, then uses Turkish collation on fullDisplayName.
     */
    private static List<RegionItem> dedupeAndSort(List<RegionItem> list) {
        Map<String, RegionItem> map = new LinkedHashMap<>();
        for (RegionItem item : list) {
            if (item == null) continue;
            String ck = item.continent + "|" + item.country + "|" + item.province + "|" + item.district + "|" + item.slug;
            String key = normalizeValue(ck);
            if (!map.containsKey(key)) map.put(key, item);
        }
        List<RegionItem> out = new ArrayList<>(map.values());
        Collator collator = Collator.getInstance(TR);
        out.sort((a, b) -> {
            boolean aTr = same(a.country, "Türkiye") || "2".equals(a.countryId);
            boolean bTr = same(b.country, "Türkiye") || "2".equals(b.countryId);
            if (aTr != bTr) return aTr ? -1 : 1;
            return collator.compare(a.fullDisplayName(), b.fullDisplayName());
        });
        return out;
    }

    /**
     * same("TÜRKİYE", "Turkiye") is true: Turkish lowercasing gives "türkiye", then ü maps to u.
     */
    private static boolean same(String a, String b) {
        return normalizeValue(a).equals(normalizeValue(b));
    }

    /**
     * Lowercases under Turkish rules, maps the Turkish letters to ASCII and collapses runs of
     * whitespace to one space.
     */
    private static String normalizeValue(String s) {
        return cleanText(s)
            .toLowerCase(TR)
            .replace('ı', 'i').replace('İ', 'i')
            .replace('ğ', 'g').replace('ü', 'u')
            .replace('ş', 's').replace('ö', 'o').replace('ç', 'c')
            .replaceAll("\\s+", " ")
            .trim();
    }

    private static String cleanText(String value) {
        if (value == null) return "";
        String s = value.trim();
        // Literal "null" text in any case counts as empty.
        return "null".equalsIgnoreCase(s) ? "" : s;
    }
}
