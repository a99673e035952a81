/*
 * Stand-in for androidx.work's WorkManager (see README: the real library keeps its work in a
 * Room/SQLite database, which the Robolectric host here cannot run on every machine). Only the
 * members that the app calls are here, and they do the real job in memory: unique one-time and
 * periodic work, workers run on a background thread, periodic work runs again after its interval,
 * Result.retry() runs the work again after an exponential backoff, and cancelUniqueWork stops it.
 * Starts and delays are posted on the main looper, so a host that moves the clock moves the work too.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    /** WorkManager's own defaults: 30 s first backoff, doubled each retry, at most 5 h. */
    private static final long FIRST_BACKOFF_MS = 30_000L;
    private static final long MAX_BACKOFF_MS = 5L * 60L * 60L * 1000L;
    private static final long NETWORK_RECHECK_MS = 60_000L;

    /** One queue per application, as a process has one; a host that makes a new application gets a new queue. */
    private static final Map<Context, WorkManager> INSTANCES = new HashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Work> works = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), WorkManager::new);
    }

    /** REPLACE is the only policy the app uses: pending or running work under the name is dropped. */
    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        cancelUniqueWork(name);
        start(name, request);
    }

    /** KEEP leaves existing work alone; UPDATE keeps its schedule and swaps in the new request. */
    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        Work existing = works.get(name);
        if (existing == null) {
            start(name, request);
        } else if (policy == ExistingPeriodicWorkPolicy.UPDATE) {
            existing.request = request;
        }
    }

    public synchronized void cancelUniqueWork(String name) {
        Work work = works.remove(name);
        if (work != null) {
            work.cancelled = true;
            handler.removeCallbacks(work.trigger);
        }
    }

    private void start(String name, WorkRequest request) {
        Work work = new Work(name, request);
        works.put(name, work);
        // Like WorkManager, enqueueing returns at once; the worker starts once the main looper turns.
        later(work, 0);
    }

    private void run(Work work) {
        WorkRequest request;
        synchronized (this) {
            if (work.cancelled) return;
            request = work.request;
        }
        if (!constraintsMet(request)) {
            later(work, NETWORK_RECHECK_MS);
            return;
        }
        ListenableWorker.Result result;
        try {
            Worker worker = (Worker) request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            result = worker.doWork();
        } catch (Exception e) {
            result = ListenableWorker.Result.failure();
        }
        synchronized (this) {
            if (work.cancelled) return;
            if (result.kind == ListenableWorker.Result.RETRY) {
                work.attempts++;
                later(work, Math.min(MAX_BACKOFF_MS, FIRST_BACKOFF_MS << Math.min(work.attempts - 1, 20)));
            } else if (work.request.intervalMillis > 0) {
                work.attempts = 0;
                later(work, work.request.intervalMillis);
            } else {
                works.remove(work.name, work);
            }
        }
    }

    private void later(Work work, long delayMillis) {
        handler.postDelayed(work.trigger, delayMillis);
    }

    private boolean constraintsMet(WorkRequest request) {
        if (request.constraints == null || request.constraints.requiredNetworkType != NetworkType.CONNECTED) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private final class Work {
        final String name;
        final Runnable trigger = () -> executor.execute(() -> run(this));
        WorkRequest request;
        boolean cancelled;
        int attempts;

        Work(String name, WorkRequest request) {
            this.name = name;
            this.request = request;
        }
    }
}
