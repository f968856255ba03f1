package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * Stand-in for the task library's abstract task (not served by any registry here).
 */
public abstract class b<TResult> {

    /** Adds a completion listener that runs on the executor. */
    public abstract b<TResult> a(Executor executor, a<TResult> listener);

    /** True when the task completed without an exception. */
    public abstract boolean a();

    /** The exception the task failed with, or null. */
    public abstract Exception b();
}
