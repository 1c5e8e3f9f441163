/*
 * Exercises TaskImpl's completion contract. Listeners are dispatched only through the executor
 * each was registered with, in registration order and exactly once, including listeners added
 * after completion. A task may complete only once. The Queue executor holds submitted runnables
 * until run() is called, which lets the test count what each executor received before any callback
 * runs.
 */
package com.google.android.gms.tasks;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TaskTest {

    /**
     * An executor that holds its work until it is run, and names itself in the log.
     */
    private static class Queue implements Executor {
        final List<Runnable> work = new ArrayList<>();

        @Override
        public void execute(Runnable command) {
            work.add(command);
        }

        /**
         * Runs held work in submission order and then forgets it, so a second run() does not
         * repeat earlier callbacks.
         */
        void run() {
            for (Runnable r : work) r.run();
            work.clear();
        }
    }

    /**
     * Each callback appends name:isSuccessful, so the log shows both delivery order and the
     * outcome seen.
     */
    private static OnCompleteListener<String> listener(final List<String> log, final String name) {
        return new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                log.add(name + ":" + task.isSuccessful());
            }
        };
    }

    @Test
    public void listenersRunOnceInOrderOnTheirExecutors() {
        TaskImpl<String> task = new TaskImpl<>();
        List<String> log = new ArrayList<>();
        Queue first = new Queue();
        Queue second = new Queue();
        task.addOnCompleteListener(first, listener(log, "a"));
        task.addOnCompleteListener(second, listener(log, "b"));
        task.addOnCompleteListener(first, listener(log, "c"));
        assertFalse(task.isSuccessful());
        assertTrue(first.work.isEmpty());

        // Completion queues a and c on first and b on second; because first is drained before
        // second, the log reads a, c, b instead of a, b, c.
        task.setResult("done");
        assertEquals(2, first.work.size());
        assertEquals(1, second.work.size());
        first.run();
        second.run();
        assertEquals("[a:true, c:true, b:true]", log.toString());

        // A listener added after completion is queued at once and the earlier ones are not queued
        // again, so the log grows by exactly one entry.
        task.addOnCompleteListener(first, listener(log, "late"));
        first.run();
        assertEquals("late:true", log.get(3));
        assertEquals(4, log.size());
    }

    @Test
    public void secondCompletionIsRefused() {
        TaskImpl<String> task = new TaskImpl<>();
        Exception failure = new Exception("boom");
        task.setException(failure);
        assertFalse(task.isSuccessful());
        assertSame(failure, task.getException());
        // setResult and setException throw IllegalStateException on a completed task, while the
        // try variants return false and keep the first exception.
        try {
            task.setResult("late");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }
        try {
            task.setException(new Exception());
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(task.trySetResult("late"));
        assertFalse(task.trySetException(new Exception()));
        assertSame(failure, task.getException());

        // A null result still counts as success, but a null exception is rejected with
        // NullPointerException and its message.
        TaskImpl<String> other = new TaskImpl<>();
        assertTrue(other.trySetResult(null));
        assertTrue(other.isSuccessful());
        assertNull(other.getException());
        try {
            other.setException(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Exception must not be null", e.getMessage());
        }
    }
}
