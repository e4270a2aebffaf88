/*
 * Runs TaskQueue tasks one by one on this thread until interrupted, exposing the running one in
 * current.
 */
package app.payment2;

/**
 * Simple task worker
 */
public class TaskWorker extends Thread {
    public TaskQueue queue;
    public volatile Runnable current = null;

    public TaskWorker(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                current = queue.dequeue();
                // Null comes from an interrupted dequeue, which re-sets the flag and so ends the
                // loop.
                if (current != null) {
                    current.run();
                }
            } finally {
                current = null;
            }
        }
    }
}
