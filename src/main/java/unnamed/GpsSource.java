package unnamed;

import java.util.Hashtable;

/**
 * The APRS stations heard so far: one marker per station, moved when it reports again.
 */
public final class GpsSource {
    private final MapCanvas canvas;
    private final Hashtable reports = new Hashtable();
    private final Hashtable markers = new Hashtable();
    /** The station picked in the Markers menu. */
    public String selectedName;

    public GpsSource(final MapCanvas canvas) {
        this.canvas = canvas;
    }

    public final synchronized void add(final PositionReport report) {
        // Stations are keyed by name, so a repeat report moves the existing marker instead of
        // adding one.
        final Icons marker = (Icons) markers.get(report.name);
        if (marker == null) {
            // markers.size() before the put numbers new stations 0, 1, 2 in the order first heard.
            markers.put(report.name, App.markers.addPointItem(0x100, 5, report.location, report.name, markers.size()));
        } else {
            marker.position = report.location;
            // Clearing tile makes Icons.draw compute the pixel position from the new location.
            marker.tile = null;
        }
        // Only the latest report per station is kept.
        reports.put(report.name, report);
        canvas.repaint();
    }

    public final synchronized PositionReport getSelectedReport() {
        return selectedName == null ? null : (PositionReport) reports.get(selectedName);
    }

    public final synchronized int getStationCount() {
        return reports.size();
    }
}
