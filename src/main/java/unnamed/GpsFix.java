package unnamed;

/**
 * The latest position of a GPS source, in the units of LocationTracker.
 */
public interface GpsFix {
    void reset();

    boolean isAvailable();

    /** Null until a position is known. */
    LatLon getPosition();

    /** Metres times 1000. */
    int getAltitude();

    /**
     * In CoordinateParser this turns false without clearing the last position, so callers check
     * both.
     */
    boolean hasFix();

    /** Degrees times 1000. */
    int getCourse();

    /** Metres per hour. */
    int getSpeed();

    /** DDMM.MM... */
    String getLatitudeDms();

    String getLatitudeHemisphere();

    /** DDDMM.MM... */
    String getLongitudeDms();

    String getLongitudeHemisphere();

    /** Day, hour and minute as "ddHHmm". */
    String getTimeStamp();

    /**
     * speed / 1852, rounded down to whole knots.
     */
    int getSpeedKnots();

    /** Ends the source's thread. */
    void requestStop();
}
