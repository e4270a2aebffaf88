/*
 * An element queue that redeclares poll with the same signature.
 */
package app.collections2;

public interface PollableQueue<T> extends ElementQueue<T> {
    @Override
    T poll();
}
