/*
 * Stand-in for androidx.work's WorkRequest (see WorkManager here): which worker runs, under which
 * constraints, and for periodic work how often.
 */
package androidx.work;

public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final Constraints constraints;
    /** 0 for one-time work. */
    final long intervalMillis;

    WorkRequest(Class<? extends ListenableWorker> workerClass, Constraints constraints, long intervalMillis) {
        this.workerClass = workerClass;
        this.constraints = constraints;
        this.intervalMillis = intervalMillis;
    }
}
