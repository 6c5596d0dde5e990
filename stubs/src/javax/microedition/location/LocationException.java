/*
 * Stand-in for the JSR-179 (Location API) exception.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(final String message) {
        super(message);
    }
}
