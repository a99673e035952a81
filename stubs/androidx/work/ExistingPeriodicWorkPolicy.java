/*
 * Stand-in for androidx.work's ExistingPeriodicWorkPolicy (see WorkManager here).
 */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP,
    UPDATE
}
