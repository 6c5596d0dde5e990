/*
 * Reads NMEA text from a connection that a subclass opens, and keeps the latest fix for the GpsFix
 * getters. run loops on its own thread: it connects through the subclass, waits RETRY_DELAY after
 * a failed attempt, splits the bytes into lines for parseSentence, and closes and reconnects when
 * the stream ends or fails. The fields are written by that thread and read by callers of the
 * getters. requestStop from another thread sets stopped, closes the stream and wakes a waiting
 * retry so the loop ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * A GPS source that reads NMEA sentences (RMC and GGA) from a stream connection. The thread
 * connects, reads until the stream ends, and connects again until requestStop.
 */
public abstract class CoordinateParser extends Thread implements GpsFix {
    /** Milliseconds between connection attempts. */
    private static final long RETRY_DELAY = 5000;
    /**
     * Starting value of speed, course and altitude, kept until a sentence with a fix sets them;
     * reset does not restore it.
     */
    private static final int UNKNOWN = -1000000000;
    public StreamConnection connection;
    public DataInputStream input;
    public boolean connected;
    private boolean stopped;
    private boolean fix;
    private LatLon position;
    private int speed = UNKNOWN;
    private int course = UNKNOWN;
    private int altitude = UNKNOWN;
    private String timeStamp = "";

    /** Opens connection and input; returns whether it is connected. */
    public abstract boolean connect();

    /** Closes the stream; with stop set the thread ends too. */
    public final void closeConnection(final boolean stop) {
        // stopped is set before the stream closes, so the run loop, woken by the closed stream,
        // ends instead of reconnecting.
        if (stop) {
            stopped = true;
        }
        connected = false;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        input = null;
        connection = null;
    }

    public final void requestStop() {
        closeConnection(true);
        // The notify wakes run from its retry wait, so a stop takes effect at once rather than
        // after up to five seconds.
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        while (!stopped) {
            if (!connected && !connect()) {
                synchronized (this) {
                    try {
                        // stopped is checked under the lock that requestStop notifies on, so a
                        // stop that came before the wait skips it.
                        if (!stopped) {
                            wait(RETRY_DELAY);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }
            try {
                // A local copy, because closeConnection on another thread sets input to null
                // during the read.
                final DataInputStream in = input;
                final StringBuffer line = new StringBuffer();
                int c;
                // Bytes are taken as single-byte characters; a line ends at LF and CR is dropped,
                // so CRLF and LF endings both work.
                while (!stopped && (c = in.read()) != -1) {
                    if (c == '\n') {
                        parseSentence(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
            } catch (Exception e) {
                if (!stopped) {
                    Log.debug("GPS connection lost: " + e.getMessage());
                }
            }
            closeConnection(false);
        }
    }

    /** Reads an RMC or GGA sentence into the fix; other and malformed sentences are skipped. */
    public final void parseSentence(String sentence) {
        final int end = sentence.indexOf('*');
        if (end >= 0) {
            sentence = sentence.substring(0, end);
        }
        final String[] f = HttpUtil.split(sentence.trim(), ',');
        try {
            // f.length > 9 makes fields 0 to 9 exist; status A in field 2 marks a valid fix,
            // otherwise the earlier position, speed and course stay.
            if (f[0].endsWith("RMC") && f.length > 9) {
                fix = f[2].equals("A");
                if (fix) {
                    // LatLon takes longitude first. An empty speed or course field counts as 0; a
                    // speed of "12.5" knots gives 12500 * 1852 / 1000 = 23150 metres per hour, the
                    // long product keeping large readings from overflowing.
                    position = new LatLon(parse(f[5], f[6]), parse(f[3], f[4]));
                    // knots times 1000, times 1852 metres, gives metres per hour times 1000
                    speed = f[7].length() == 0 ? 0 : (int) ((long) HttpUtil.parseFixed(f[7], 3) * 1852 / 1000);
                    course = f[8].length() == 0 ? 0 : HttpUtil.parseFixed(f[8], 3);
                    // The day from the DDMMYY date in field 9 and hour and minute from the hhmmss
                    // time in field 1 form "ddHHmm".
                    timeStamp = f[9].substring(0, 2) + f[1].substring(0, 4);
                }
            } else if (f[0].endsWith("GGA") && f.length > 9) {
                fix = f[6].length() > 0 && Integer.parseInt(f[6]) > 0;
                if (fix) {
                    position = new LatLon(parse(f[4], f[5]), parse(f[2], f[3]));
                    altitude = HttpUtil.parseFixed(f[9], 3);
                }
            }
        } catch (Exception e) {
            Log.debug("Bad NMEA sentence: " + sentence);
        }
    }

    /**
     * Turns an NMEA or APRS angle, DDMM.MM or DDDMM.MM, and its hemisphere into millionths of a
     * degree; S and W are negative.
     */
    public static int parse(final String value, final String hemisphere) {
        int dot = value.indexOf('.');
        if (dot < 0) {
            dot = value.length();
        }
        final int degrees = Integer.parseInt(value.substring(0, dot - 2));
        final int minutes = HttpUtil.parseFixed(value.substring(dot - 2), 6);
        // Minutes arrive in millionths of a minute; adding 30 before dividing by 60 rounds to the
        // nearest millionth of a degree. For "4807.038" N: degrees 48, minutes 7038000, (7038000 +
        // 30) / 60 = 117300, result 48117300.
        final int result = degrees * 1000000 + (minutes + 30) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
    }

    /** Degrees padded to degreeDigits, then minutes with four decimals, as LocationTracker gives. */
    private static String toDms(final int value, final int degreeDigits) {
        final int abs = Math.abs(value);
        String degrees = Integer.toString(abs / 1000000);
        while (degrees.length() < degreeDigits) {
            degrees = "0" + degrees;
        }
        String minutes = HttpUtil.formatFixed((abs % 1000000) * 60L / 100, 4);
        // Pads the minutes to two whole digits. For 48117300: 117300 * 60 / 100 = 70380, "7.0380"
        // becomes "07.0380", giving "4807.0380".
        if (minutes.indexOf('.') < 2) {
            minutes = "0" + minutes;
        }
        return degrees + minutes;
    }

    public final void reset() {
        fix = false;
        position = null;
    }

    public final boolean isAvailable() {
        return connected;
    }

    public final LatLon getPosition() {
        return position;
    }

    public final int getAltitude() {
        return altitude;
    }

    public final boolean hasFix() {
        return fix;
    }

    public final int getCourse() {
        return course;
    }

    public final int getSpeed() {
        return speed;
    }

    public final String getLatitudeDms() {
        // position must be non-null here, so callers need a position from getPosition first.
        return toDms(position.lat, 2);
    }

    public final String getLatitudeHemisphere() {
        return position.lat >= 0 ? "N" : "S";
    }

    public final String getLongitudeDms() {
        return toDms(position.lon, 3);
    }

    public final String getLongitudeHemisphere() {
        return position.lon >= 0 ? "E" : "W";
    }

    public final String getTimeStamp() {
        return timeStamp;
    }

    public final int getSpeedKnots() {
        return speed / 1852;
    }
}
