package app.collections2;

import app.stream.Source;

public interface QueueProvider<T> {
    Source<T> getQueue();
}
