package unnamed;

/**
 * A position received from another APRS station.
 */
public final class PositionReport {
    public final String name;
    public final LatLon location;
    /** The packet's own time stamp, empty when it has none. */
    public final String timeText;
    /** Seconds since the epoch when it was received. */
    public final long timestamp;
    public final String comment;
    public final int speed;
    public final int course;

    public PositionReport(final String name, final int lat, final int lon, final String timeText,
            final String comment, final int speed, final int course) {
        this.name = name;
        // LatLon takes longitude first, so the arguments swap against this constructor's lat, lon
        // order.
        this.location = new LatLon(lon, lat);
        this.timeText = timeText;
        // Set on arrival, not from the packet; timeText keeps the packet's own stamp.
        this.timestamp = System.currentTimeMillis() / 1000L;
        this.comment = comment;
        this.speed = speed;
        this.course = course;
    }
}
