/*
 * Stand-in for the JSR-179 (Location API) interface of a phone's GPS, which no served package
 * gives; see LocationProvider.
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
