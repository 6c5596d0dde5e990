/*
 * Stand-in for the JSR-179 (Location API) class: a latitude and longitude in degrees and an
 * altitude in metres.
 */
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    /**
     * No range check here, unlike JSR-179, which throws IllegalArgumentException for latitude or
     * longitude out of range.
     */
    public Coordinates(final double latitude, final double longitude, final float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
