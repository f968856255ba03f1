package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * Stand-in for the task library's executor-bound listener (not served by any registry here).
 */
final class d<TResult> {
    private final Executor executor;
    private final a<TResult> listener;

    d(Executor executor, a<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void a(final b<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
