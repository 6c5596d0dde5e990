/*
 * Holds back requests for WikiMapia places until a second has passed since the last update call.
 * Each call moves the start of that second again. A forced call sets the start to 0, so the
 * request goes out on the next pass. Once the time is up, the request is cleared and the layer is
 * queued on App.uploader, but only while App.infoVisible is set.
 */
package unnamed;

/**
 * Asks for the WikiMapia places of the view once the map has stopped moving for a second, or at
 * once when forced.
 */
public final class TrackerThread extends Thread {
    private static final long DELAY = 1000;
    private final InfoLayer layer;
    private boolean requested;
    private boolean stopped;
    private long requestTime;

    public TrackerThread(final InfoLayer layer) {
        this.layer = layer;
    }

    public final synchronized void update(final boolean force) {
        requested = true;
        requestTime = force ? 0 : System.currentTimeMillis();
        notify();
    }

    public final synchronized void stopTracking() {
        stopped = true;
        notify();
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // Example: a request made at t=5000 and checked at t=5400 waits another 600 ms;
                // wait(0) blocks until notify.
                final long wait = requested ? requestTime + DELAY - System.currentTimeMillis() : 0;
                if (!requested || wait > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Cleared inside the lock, so an update that arrives during addTask starts a new
                // round.
                requested = false;
            }
            if (App.infoVisible) {
                App.uploader.addTask(layer);
            }
        }
    }
}
