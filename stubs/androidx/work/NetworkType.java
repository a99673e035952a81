/*
 * Stand-in for androidx.work's NetworkType (see WorkManager here).
 */
package androidx.work;

public enum NetworkType {
    CONNECTED
}
