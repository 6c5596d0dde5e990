/*
 * Stand-in for the JSR-179 (Location API) LocationProvider of a phone's internal GPS, which no
 * served package gives. It replays the NMEA track file that the system property
 * "location.track" names (stubs/track.nmea by default): each RMC sentence, with the altitude of
 * the GGA sentence before it, becomes one Location, handed to the listener once per interval, the
 * track repeating.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    private final Vector fixes;
    private LocationListener listener;
    private long interval;
    private Thread feeder;

    private LocationProvider(final Vector fixes) {
        this.fixes = fixes;
    }

    public static LocationProvider getInstance(final Criteria criteria) throws LocationException {
        final String track = System.getProperty("location.track", "stubs/track.nmea");
        try {
            return new LocationProvider(readTrack(track));
        } catch (IOException e) {
            throw new LocationException("Cannot read " + track + ": " + e.getMessage());
        }
    }

    /** Interval in seconds, -1 for one second; a null listener stops the updates. */
    public synchronized void setLocationListener(final LocationListener listener, final int interval,
            final int timeout, final int maxAge) {
        this.listener = listener;
        // Interval 0 still gives a fix every second here, and values below -1 are accepted.
        // JSR-179 sends only state changes for 0 and throws IllegalArgumentException below -1.
        // timeout and maxAge are ignored, and providerStateChanged is never called.
        this.interval = interval > 0 ? interval * 1000L : 1000L;
        if (listener != null && feeder == null && !fixes.isEmpty()) {
            feeder = new Thread() {
                public void run() {
                    feed();
                }
            };
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    private void feed() {
        for (int i = 0;; i = (i + 1) % fixes.size()) {
            final LocationListener current;
            final long wait;
            synchronized (this) {
                current = listener;
                wait = interval;
                if (current == null) {
                    feeder = null;
                    return;
                }
            }
            current.locationUpdated(this, (Location) fixes.elementAt(i));
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Vector readTrack(final String file) throws IOException {
        final Vector fixes = new Vector();
        final BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            float altitude = Float.NaN;
            String line;
            while ((line = in.readLine()) != null) {
                final int star = line.indexOf('*');
                final String[] f = (star >= 0 ? line.substring(0, star) : line).split(",", -1);
                if (f[0].endsWith("GGA") && f.length > 9 && f[9].length() > 0) {
                    altitude = Float.parseFloat(f[9]);
                } else if (f[0].endsWith("RMC") && f.length > 8) {
                    final boolean valid = f[2].equals("A");
                    final QualifiedCoordinates c = valid
                            ? new QualifiedCoordinates(angle(f[3], f[4]), angle(f[5], f[6]), altitude) : null;
                    final float knots = f[7].length() > 0 ? Float.parseFloat(f[7]) : Float.NaN;
                    final float course = f[8].length() > 0 ? Float.parseFloat(f[8]) : Float.NaN;
                    fixes.addElement(new Location(c, knots * 1852f / 3600f, course, valid));
                }
            }
        } finally {
            in.close();
        }
        return fixes;
    }

    /** DDMM.MM or DDDMM.MM and its hemisphere, in degrees. */
    private static double angle(final String value, final String hemisphere) {
        final double raw = Double.parseDouble(value);
        final double degrees = Math.floor(raw / 100) + (raw % 100) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }
}
