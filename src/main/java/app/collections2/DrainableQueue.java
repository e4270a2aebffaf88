/*
 * An element queue that also declares requestFusion, which takes and returns an int mode.
 */
package app.collections2;

public interface DrainableQueue<T> extends ElementQueue<T> {
    int requestFusion(int mode);
}
