package unnamed;

/**
 * Keeps panning the map while a direction is held (Map Panning Mode: Enhanced).
 */
public final class PanController extends Thread {
    /** Pixels moved per step for each unit of setX or setY. */
    private static final int STEP = 4;
    /**
     * Milliseconds between steps: at setX(1) the map moves 4 pixels every 50 ms.
     */
    private static final long DELAY = 50;
    public boolean stopRequested;
    private final MapCanvas canvas;
    private int x;
    private int y;

    public PanController(final MapCanvas canvas) {
        this.canvas = canvas;
    }

    public final synchronized void setX(final int x) {
        this.x = x;
        notify();
    }

    public final synchronized void setY(final int y) {
        this.y = y;
        notify();
    }

    public final void run() {
        while (!stopRequested) {
            final int dx;
            final int dy;
            synchronized (this) {
                // With nothing held, the thread sleeps until setX or setY notifies, then checks
                // again, so it takes no steps while idle.
                if (x == 0 && y == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Copied under the lock, so pan runs outside it and setX and setY never wait on
                // drawing.
                dx = x;
                dy = y;
            }
            canvas.pan(dx * STEP, dy * STEP);
            try {
                sleep(DELAY);
            } catch (InterruptedException e) {
            }
        }
    }
}
