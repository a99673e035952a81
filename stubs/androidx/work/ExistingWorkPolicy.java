/*
 * Stand-in for androidx.work's ExistingWorkPolicy (see WorkManager here).
 */
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE
}
