/*
 * Runs submitted tasks one at a time on a single background thread, in the order they were
 * enqueued. Each task gets the callback given with it and logs its name at FINE first.
 */
package app.tracking;

import com.unity3d.mediation.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs the queued tasks one after another on a thread of its own, handing each its callback.
 */
public class TaskQueue {

    /**
     * One worker thread makes the tasks strictly sequential; a task that blocks holds up all later
     * ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void enqueue(Function1<EventSender.ResponseCallback, Unit> task, String name,
                        EventSender.ResponseCallback callback) {
        // enqueue returns at once; the task runs later on the worker thread.
        executor.execute(() -> {
            Logger.fine("Running task " + name);
            task.invoke(callback);
        });
    }
}
