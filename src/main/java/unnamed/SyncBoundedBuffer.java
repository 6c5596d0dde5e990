package unnamed;

public final class SyncBoundedBuffer extends BoundedBuffer {

    public SyncBoundedBuffer(int n) { super(n); }

    /**
     * Blocks the caller until there is room when writeIndex reaches capacity.
     */
    public final synchronized void enqueue(Object x) {
	checkItem(x);
	if (capacity == writeIndex) 
	    waitForSpace();
	items[writeIndex++] = x;
    }

}
