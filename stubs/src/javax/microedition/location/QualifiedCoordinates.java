/*
 * Stand-in for the JSR-179 (Location API) class; the stand-in gives no accuracy figures.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    public QualifiedCoordinates(final double latitude, final double longitude, final float altitude) {
        super(latitude, longitude, altitude);
    }
}
