package com.google.android.gms.b;

import com.google.android.gms.common.internal.ac;

import java.util.concurrent.Executor;

/**
 * Completion state c, d and e is only read or written while holding a. The b.a(this) calls run
 * after the lock is released.
 */
final class h<TResult> extends b<TResult> {
    private final Object a = new Object();
    private final g<TResult> b = new g();
    private boolean c;
    private TResult d;
    private Exception e;

    h() {
    }

    /**
     * Passes false to ac.a once c is set. Both setters call it inside the lock, so the check and
     * the flag write cannot interleave with another completion.
     */
    private final void c() {
        boolean z = false;
        if (!this.c) {
            z = true;
        }
        ac.a(z, (Object) "Task is already complete");
    }

    private final void d() {
        synchronized (this.a) {
            if (this.c) {
            } else {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public final b<TResult> a(Executor executor, a<TResult> aVar) {
        this.b.a(new d(executor, aVar));
        d();
        return this;
    }

    public final void a(Exception exception) {
        ac.a((Object) exception, (Object) "Exception must not be null");
        synchronized (this.a) {
            c();
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
    }

    /**
     * A null result still counts as a success, because a() only tests c and e.
     */
    public final void a(TResult tResult) {
        synchronized (this.a) {
            c();
            this.c = true;
            this.d = tResult;
        }
        this.b.a(this);
    }

    @Override
    public final boolean a() {
        boolean z;
        synchronized (this.a) {
            // True only when the task is complete and has no exception.
            z = this.c && this.e == null;
        }
        return z;
    }

    @Override
    public final Exception b() {
        Exception exception;
        synchronized (this.a) {
            exception = this.e;
        }
        return exception;
    }

    /**
     * Unlike a(Exception), a second completion here returns false instead of going through c().
     */
    public final boolean b(Exception exception) {
        ac.a((Object) exception, (Object) "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }
}
