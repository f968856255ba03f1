package com.google.android.gms.b;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for the task library's listener queue (not served by any registry here). Listeners
 * wait until a flush hands them the task; each runs once.
 */
final class g<TResult> {
    private final Queue<d<TResult>> queue = new ArrayDeque<d<TResult>>();

    void a(d<TResult> listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    void a(b<TResult> task) {
        while (true) {
            d<TResult> listener;
            synchronized (queue) {
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.a(task);
        }
    }
}
