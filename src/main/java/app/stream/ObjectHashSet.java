/*
 * Open-addressing hash set with linear probing over a power-of-two table, where mask picks the
 * slot and null marks an empty one. add probes from the mixed hash until it finds the key or a
 * gap, and doubles the table through rehash once size reaches threshold. remove uses
 * backward-shift deletion so probe chains stay unbroken. Keys must be non-null.
 */
package app.stream;

public final class ObjectHashSet<T> {

    public T[] table;

    public int mask;

    public int size;

    public int threshold;

    public final float loadFactor;

    public ObjectHashSet() {
        this(16, 0.75f);
    }

    public ObjectHashSet(int capacity, float loadFactor) {
        this.loadFactor = loadFactor;
        int c = PowerOfTwos.roundUpPowerOfTwo(capacity);
        mask = c - 1;
        // With the defaults, 16 slots at 0.75 give a threshold of 12, so the twelfth add rehashes
        // to 32 slots.
        threshold = (int)(loadFactor * c);
        table = (T[])new Object[c];
    }

    public boolean add(T key) {
        T[] a = table;
        int m = mask;
        int pos = mixHash(key.hashCode()) & m;

        T curr = a[pos];
        if (curr != null) {
            if (curr.equals(key)) {
                return false;
            }
            for (;;) {
                pos = pos + 1 & m;
                curr = a[pos];
                if (curr == null) {
                    break;
                }
                if (curr.equals(key)) {
                    return false;
                }
            }
        }
        a[pos] = key;
        if (++size >= threshold) {
            rehash();
        }
        return true;
    }

    /**
     * Returns the live backing table, null slots included, rather than a compacted copy.
     */
    public Object[] toArray() {
        return table;
    }

    public void rehash() {
        T[] v = table;
        int n = v.length;
        int newCap = n << 1;
        int m = newCap - 1;
        Object[] data = new Object[newCap];

        // Walks the old table down from its end, skipping nulls, exactly size times to reinsert
        // every key.
        for (int i = size; i-- != 0;) {
            while (v[--n] == null);
            int pos = mixHash(v[n].hashCode()) & m;
            if (data[pos] != null) {
                do {
                    pos = pos + 1 & m;
                } while (data[pos] != null);
            }
            data[pos] = v[n];
        }

        mask = m;
        threshold = (int)(newCap * loadFactor);
        table = (T[])data;
    }

    public boolean remove(T key) {
        T[] a = table;
        int m = mask;
        int pos = mixHash(key.hashCode()) & m;
        T curr = a[pos];
        if (curr == null) {
            return false;
        }
        if (curr.equals(key)) {
            return backwardShift(pos, a, m);
        }

        for (;;) {
            pos = pos + 1 & m;
            curr = a[pos];
            if (curr == null) {
                break;
            }
            if (curr.equals(key)) {
                return backwardShift(pos, a, m);
            }
        }

        return false;
    }

    public boolean backwardShift(int removeIdx, T[] a, int m) {
        size--;
        // shift elements backwards until hitting an empty slot or whose
        // natural position is cyclically between removeIdx and the current pos
        for (int pos = removeIdx + 1 & m;; pos = pos + 1 & m) {
            T current = a[pos];
            if (current == null) { // no more moving, clear the slot
                a[removeIdx] = null;
                return true;
            }
            // shift allowed when removeIdx is cyclically between the natural position and current pos
            int n = mixHash(current.hashCode()) & m;

            // With no wraparound (cond1), the entry moves unless its home n lies in (removeIdx,
            // pos]; with wraparound, it moves only if n is in (pos, removeIdx]. Example: removeIdx
            // 3, pos 5, n 4 stays, because slot 3 precedes its home.
            boolean cond1 = removeIdx <= pos;
            boolean cond2 = removeIdx >= n || n > pos;

            if (cond1 ? cond2 : removeIdx >= n && n > pos) {
                // shift so pos becomes empty
                a[removeIdx] = current;
                removeIdx = pos;
            }
        }
    }

    /**
     * Multiplies the hash, then folds the high 16 bits into the low bits that the mask keeps.
     */
    public static int mixHash(int x) {
        int h = x * 0x9e3779b9;
        return h ^ h >>> 16;
    }
}
