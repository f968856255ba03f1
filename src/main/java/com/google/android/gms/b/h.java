package com.google.android.gms.b;

import com.google.android.gms.common.internal.ac;

import java.util.concurrent.Executor;

/**
 * Completion state complete, result and exception is only read or written while holding lock. The
 * listeners.a(this) calls run after the lock is released.
 */
final class h<TResult> extends b<TResult> {
    private final Object lock = new Object();
    private final g<TResult> listeners = new g();
    private boolean complete;
    private TResult result;
    private Exception exception;

    h() {
    }

    /**
     * Passes false to ac.a once complete is set. Both setters call it inside the lock, so the check
     * and the flag write cannot interleave with another completion.
     */
    private final void checkNotComplete() {
        ac.a(!this.complete, "Task is already complete");
    }

    private final void flushIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listeners.a(this);
    }

    @Override
    public final b<TResult> a(Executor executor, a<TResult> listener) {
        this.listeners.a(new d(executor, listener));
        flushIfComplete();
        return this;
    }

    public final void a(Exception exception) {
        ac.a(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.a(this);
    }

    /**
     * A null result still counts as a success, because a() only tests complete and exception.
     */
    public final void a(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.result = result;
        }
        this.listeners.a(this);
    }

    @Override
    public final boolean a() {
        boolean successful;
        synchronized (this.lock) {
            // True only when the task is complete and has no exception.
            successful = this.complete && this.exception == null;
        }
        return successful;
    }

    @Override
    public final Exception b() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    /**
     * Unlike a(Exception), a second completion here returns false instead of going through
     * checkNotComplete().
     */
    public final boolean b(Exception exception) {
        ac.a(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.a(this);
        return true;
    }
}
