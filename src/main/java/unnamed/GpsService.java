/*
 * Starts and stops one GPS source chosen by the text of App.gpsUrl and, while it runs, a timer
 * that calls sync each period. toggle and stop are synchronized with each other; sync runs on the
 * timer thread and reads the current fix once into a local, so a concurrent stop leaves it either
 * the source or null.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Runs the GPS source that App.gpsUrl names and, every App.gpsRefresh seconds, applies Auto-Sync:
 * the GPS cursor follows the fix (autoSync 1) or the map moves there at the GPS zoom (2).
 */
public final class GpsService extends Service {
    private GpsFix fix;
    private Timer timer;

    public GpsService(final Callback callback) {
        super(callback);
    }

    public final String getTitle() {
        return "GPS";
    }

    public final Image getIcon() {
        return null;
    }

    /** Starts or stops the chosen source, and says which. */
    public final void show() {
        if (App.gpsUrl.length() == 0) {
            callback.showNotice("GPS", "Choose a GPS device in Settings > GPS first.", false);
            return;
        }
        // When gpsUrl names no known source, toggle starts nothing and the notice reports GPS
        // stopped.
        toggle();
        callback.showNotice("GPS", (isRunning() ? "GPS started: " : "GPS stopped: ")
                + (App.gpsUrl.startsWith("btspp://") ? "Bluetooth" : App.gpsUrl), false);
    }

    public final synchronized void toggle() {
        if (fix != null) {
            stop();
            return;
        }
        if (App.gpsUrl.equals("Internal (JSR)")) {
            fix = new LocationTracker();
        } else if (App.gpsUrl.startsWith("btspp://")) {
            fix = new BluetoothGps();
        } else if (App.gpsUrl.equals("Navizon")) {
            fix = new NavizonConnection();
        } else {
            return;
        }
        Log.debug("GPS started: " + App.gpsUrl);
        // The first sync comes one period after start; a gpsRefresh of 5 gives 5000 ms.
        final long period = 1000L * App.gpsRefresh;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                sync();
            }
        }, period, period);
    }

    public final synchronized void stop() {
        // The timer is cancelled before the source stops so no more syncs are scheduled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (fix != null) {
            fix.requestStop();
            fix = null;
            Log.debug("GPS stopped");
        }
    }

    public final boolean isRunning() {
        return fix != null;
    }

    public final GpsFix currentFix() {
        return fix;
    }

    private void sync() {
        final GpsFix current = fix;
        final LatLon p = current == null || !current.hasFix() ? null : current.getPosition();
        if (p == null) {
            return;
        }
        // Any autoSync value other than 1 or 2 leaves the map as it is.
        if (App.autoSync == 1) {
            App.markers.setCursor(p);
            callback.map.repaint();
        } else if (App.autoSync == 2) {
            callback.showPosition(LatLon.toPosition(p, App.gpsZoom, callback.map.position.type), false);
        }
    }
}
