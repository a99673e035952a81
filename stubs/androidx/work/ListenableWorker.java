/*
 * Stand-in for androidx.work's ListenableWorker (see WorkManager here): the application context
 * and the Result a worker hands back.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;

    public ListenableWorker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public static final class Result {
        static final int SUCCESS = 0;
        static final int RETRY = 1;
        static final int FAILURE = 2;

        final int kind;

        private Result(int kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result(SUCCESS);
        }

        /** The work runs again after a backoff. */
        public static Result retry() {
            return new Result(RETRY);
        }

        static Result failure() {
            return new Result(FAILURE);
        }
    }
}
