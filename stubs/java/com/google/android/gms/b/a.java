package com.google.android.gms.b;

/**
 * Stand-in for the task library's completion listener (not served by any registry here): called
 * once with the completed task.
 */
public interface a<TResult> {
    void a(b<TResult> task);
}
