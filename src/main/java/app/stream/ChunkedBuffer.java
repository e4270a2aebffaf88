/*
 * Append-only buffer kept as a linked list of arrays: each chunk holds capacity items, and its
 * extra last slot points to the next chunk. add fills the tail chunk and links a new one when it
 * is full. accept walks from head, handing each stored notification to an observer until a
 * terminal one or a null slot.
 */
package app.stream;

import io.reactivex.Observer;
import io.reactivex.internal.util.NotificationLite;

public class ChunkedBuffer<T> {

    public final Object[] head;

    public Object[] tail;
    public int       size;

    public final int capacity;

    public ChunkedBuffer(int capacity) {
        this.capacity = capacity;
        // the extra last slot of each chunk links to the next chunk
        Object[] n = new Object[capacity + 1];
        head = n;
        tail = n;
    }

    public <U> boolean accept(Observer<? super U> consumer) {
        Object[] a = head;
        int c = capacity;
        while (true) {
            for (int i = 0; i < c; i++) {
                Object o = a[i];
                if (o == null) {
                    break;
                }
                // A true result means the notification was terminal, which ends the replay.
                if (NotificationLite.accept(o, consumer)) {
                    return true;
                }
            }
            Object[] b = (Object[])a[c];
            if (b == null) {
                break;
            }
            a = b;
        }
        return false;
    }

    public void add(T value) {
        int c = capacity;
        int s = size;
        // With capacity 4, the fifth add creates a chunk holding it at index 0 and links that
        // chunk from the old tail's slot 4.
        if (s == c) {
            Object[] next = new Object[c + 1];
            next[0] = value;
            size = 1;
            tail[c] = next;
            tail = next;
        } else {
            tail[s] = value;
            size = s + 1;
        }
    }

    public void setFirst(T value) {
        head[0] = value;
    }
}
