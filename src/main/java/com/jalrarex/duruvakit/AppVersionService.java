/*
 * Fetches the version endpoint through DuruMobileApi and maps its JSON fields into an immutable
 * Result. Missing fields become 0, false or empty strings, and the constructor also turns null
 * strings into empty ones. Callers such as AppUpdateNotifier can therefore read every string field
 * without null checks.
 */
package com.jalrarex.duruvakit;

import android.content.Context;

import org.json.JSONObject;

public final class AppVersionService {

    private AppVersionService() {}

    /**
     * A latestCode of 0 means the server gave no usable code. AppUpdateNotifier then relies on the
     * two boolean flags alone.
     */
    public static final class Result {
        public final int latestCode;
        public final String latestName;
        public final String latestDate;
        public final String updateUrl;
        public final boolean updateRequired;
        public final boolean updateAvailable;
        public final String status;
        public final String message;

        public Result(int latestCode, String latestName, String latestDate, String updateUrl,
                      boolean updateRequired, boolean updateAvailable, String status, String message) {
            this.latestCode = latestCode;
            this.latestName = latestName == null ? "" : latestName;
            this.latestDate = latestDate == null ? "" : latestDate;
            this.updateUrl = updateUrl == null ? "" : updateUrl;
            this.updateRequired = updateRequired;
            this.updateAvailable = updateAvailable;
            this.status = status == null ? "" : status;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * Whatever DuruMobileApi.get throws reaches the caller unchanged. AppUpdateNotifier catches
     * and ignores it, so a failed check changes no stored state.
     */
    public static Result check(Context context) throws Exception {
        JSONObject o = DuruMobileApi.get(context, "versiyon", "");
        return new Result(
                o.optInt("latest_version_code", 0),
                o.optString("latest_version_name", ""),
                o.optString("latest_version_date", ""),
                o.optString("update_url", ""),
                o.optBoolean("update_required", false),
                o.optBoolean("update_available", false),
                o.optString("version_status", ""),
                o.optString("mesaj", "")
        );
    }
}
