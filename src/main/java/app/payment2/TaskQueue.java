package app.payment2;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Simple task queue using blocking queue
 */
public class TaskQueue {
    public final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public void enqueue(Runnable task) {
        try {
            tasks.put(task);
        } catch (InterruptedException ignored) {

        }
    }

    /**
     * Blocks until a task is available; returns null only when interrupted.
     */
    public Runnable dequeue() {
        try {
            return tasks.take();
        } catch (InterruptedException e) {
            // keep the interrupt so a waiting worker can stop
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
