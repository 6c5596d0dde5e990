package unnamed;

public final class SyncBoundedBuffer extends BoundedBuffer {

    public SyncBoundedBuffer(int n) { super(n); }

    /**
     * Drops the oldest item to make room when writeIndex reaches capacity.
     */
    public final synchronized void enqueue(Object x) {
	// a tile already held (downloaded twice) keeps its one slot
	if (find(x) != null) return;
	checkItem(x);
	if (capacity == writeIndex) 
	    waitForSpace();
	items[writeIndex++] = x;
    }

}
