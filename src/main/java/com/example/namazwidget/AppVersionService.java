/*
 * Asks the app's mobile API endpoint "versiyon" for update information and turns the JSON reply
 * into an immutable Result. Missing keys fall back to empty strings or false, so callers can read
 * every field without null checks.
 */
package com.example.namazwidget;

import android.content.Context;

import org.json.JSONObject;

import com.jalrarex.duruvakit.DuruMobileApi;

public final class AppVersionService {

    private AppVersionService() {
    }

    /**
     * Any exception from the API call propagates to the caller, and no Result is built in that
     * case. The opt getters do not throw on absent keys, so a reply with none of these keys yields
     * a Result of empty strings and two false flags.
     */
    public static Result check(Context context) throws Exception {
        JSONObject obj = DuruMobileApi.get(context, "versiyon", "");
        return new Result(
                obj.optString("latest_version_name", ""),
                obj.optString("latest_version_date", ""),
                obj.optString("update_url", ""),
                obj.optBoolean("update_required", false),
                obj.optBoolean("update_available", false),
                obj.optString("version_status", ""),
                obj.optString("mesaj", "")
        );
    }

    public static final class Result {
        public final String latestName;
        public final String latestDate;
        public final String updateUrl;
        public final boolean updateRequired;
        public final boolean updateAvailable;
        public final String status;
        public final String message;

        /**
         * Null string arguments are stored as empty strings; the two booleans are kept as given.
         */
        public Result(String latestName, String latestDate, String updateUrl, boolean updateRequired, boolean updateAvailable, String status, String message) {
            this.latestName = latestName == null ? "" : latestName;
            this.latestDate = latestDate == null ? "" : latestDate;
            this.updateUrl = updateUrl == null ? "" : updateUrl;
            this.updateRequired = updateRequired;
            this.updateAvailable = updateAvailable;
            this.status = status == null ? "" : status;
            this.message = message == null ? "" : message;
        }
    }
}
