package app.collections2;

public interface DrainableQueue<T> extends ElementQueue<T> {
    int drain(int remaining);
}
