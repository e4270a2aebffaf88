package app.collections2;

public interface ElementQueue<T> {
    boolean offer(T t);

    T poll();

    /** Returns whether this queue is empty. */
    boolean isEmpty();

    void clear();
}
