/*
 * Stand-in for the JSR-179 (Location API) class: one fix of the stand-in provider.
 */
package javax.microedition.location;

/**
 * Unlike JSR-179, this has no timestamp or address info, and its constructor is public.
 */
public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final boolean valid;

    public Location(final QualifiedCoordinates coordinates, final float speed, final float course, final boolean valid) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.valid = valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Metres per second. */
    public float getSpeed() {
        return speed;
    }

    /** Degrees from true north. */
    public float getCourse() {
        return course;
    }

    public boolean isValid() {
        return valid;
    }
}
