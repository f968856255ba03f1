/*
 * Exercises h by calling a(value) and b(exception) to complete a task, and by calling a(executor,
 * listener) to add listeners. Every executor and listener appends to one log, so each assertion on
 * the log checks both what ran and in what order. The tests expect listeners added before
 * completion to wait, listeners added after it to run at once, and a second completion to throw or
 * return false depending on which method is called.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** The task completes once and runs its listeners on their executors. */
public class TaskTest {
    /**
     * JUnit builds a new test instance for each test method, so the log starts empty in every
     * test.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * The executor logs its name and then runs the command on the calling thread, so its entry
     * always comes just before its listener's.
     */
    private Executor executor(final String name) {
        return command -> {
            log.add(name);
            command.run();
        };
    }

    private a<String> listener(final String name) {
        // Each listener entry records the listener's name together with task.a() as seen at that
        // moment.
        return task -> log.add(name + ":" + task.a());
    }

    @Test
    public void successRunsListenersBeforeAndAfterCompletion() {
        h<String> task = new h<>();
        task.a(executor("e1"), listener("early"));
        // Adding a listener before completion runs nothing.
        assertTrue(log.isEmpty());
        task.a("done");
        assertEquals(List.of("e1", "early:true"), log);
        // A listener added after completion is expected to run straight away, through its own
        // executor.
        task.a(executor("e2"), listener("late"));
        assertEquals(List.of("e1", "early:true", "e2", "late:true"), log);
        assertTrue(task.a());
        assertNull(task.b());
        try {
            task.a("again");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }
        // After a success, b(exception) is expected to return false instead of throwing, and b()
        // stays null.
        assertFalse(task.b(new Exception("late")));
        assertNull(task.b());
    }

    @Test
    public void failureReportsTheException() {
        h<String> task = new h<>();
        try {
            // The cast picks the a(Exception) overload, which is expected to reject null.
            task.a((Exception) null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Exception must not be null", e.getMessage());
        }
        Exception failure = new Exception("failed");
        assertTrue(task.b(failure));
        task.a(executor("e"), listener("after"));
        assertEquals(List.of("e", "after:false"), log);
        assertFalse(task.a());
        assertSame(failure, task.b());
        try {
            // The same second completion that b(exception) reports with false is expected to throw
            // here through a(exception).
            task.a(new Exception("second"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }
    }
}
