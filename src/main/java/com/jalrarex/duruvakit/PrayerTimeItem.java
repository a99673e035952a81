package com.jalrarex.duruvakit;

/**
 * One prayer time of a day: the server's field key (such as "aksam"), the name shown to the user
 * and the time as "HH:mm".
 */
public final class PrayerTimeItem {
    public final String key;
    public final String name;
    public final String time;

    public PrayerTimeItem(String key, String name, String time) {
        this.key = key;
        this.name = name;
        this.time = time;
    }
}
