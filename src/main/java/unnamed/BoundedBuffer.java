package unnamed;

/**
 * A fixed number of slots filled in order. When it is full, the oldest item makes room for the
 * next one.
 */
public class BoundedBuffer {
    protected final Object[] items;
    protected final int capacity;
    protected int writeIndex;
    /** Number of items held. */
    public int size;

    public BoundedBuffer(final int capacity) {
        this.capacity = capacity;
        this.items = new Object[capacity];
    }

    /** Refuses null and counts the item in. */
    protected final void checkItem(final Object x) {
        if (x == null) {
            throw new NullPointerException();
        }
        // size stops at capacity. From then on the caller frees a slot with waitForSpace before
        // writing.
        if (size < capacity) {
            size++;
        }
    }

    /** Drops the oldest item to free the last slot. */
    protected final void waitForSpace() {
        // Every item moves one slot toward the front, losing items[0]. writeIndex moves back so
        // the next write lands in the last slot.
        System.arraycopy(items, 1, items, 0, capacity - 1);
        writeIndex--;
    }

    /** Returns the stored item equal to x, or null; a found item becomes the newest. */
    public final synchronized Object find(final Object x) {
        for (int i = 0; i < size; i++) {
            final Object item = items[i];
            if (item.equals(x)) {
                // The later items shift forward and the found one goes last, so the front stays
                // the oldest and is dropped first.
                System.arraycopy(items, i + 1, items, i, size - 1 - i);
                items[size - 1] = item;
                return item;
            }
        }
        return null;
    }

    public final Object get(final int i) {
        return items[i];
    }
}
