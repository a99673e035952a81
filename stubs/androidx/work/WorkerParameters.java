/*
 * Stand-in for androidx.work's WorkerParameters (see WorkManager here): the token that WorkManager
 * hands to each worker's constructor. The app reads nothing from it.
 */
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {
    }
}
