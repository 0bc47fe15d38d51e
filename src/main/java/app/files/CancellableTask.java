package app.files;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class representing cancellable operations.
 *
 */
public abstract class CancellableTask
        implements Runnable {
    /**
     * Atomic, so a cancel() from one thread is seen by another thread calling isCancelled().
     * Subclasses have to poll the flag themselves.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Signals the task to cancel.
     */
    public final void cancel() {
        cancelled.set(true);
    }

    /**
     * Returns if this task has been canceled.
     *
     * @return {@code true} if the task has been canceled or {@code false} if not.
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }
}
