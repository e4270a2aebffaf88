package app.collections2;

import app.lifecycle.Disposable;

public interface SourceQueue<T> extends DrainableQueue<T>, Disposable {
}
