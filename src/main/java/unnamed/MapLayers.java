package unnamed;

/**
 * Counts and names of the map types, screen overlays and marker types.
 */
public interface MapLayers {
    /** Map types, in the type order of MapTile.getUrl. */
    String[] MAP_TYPE_NAMES = {
            "Google Map", "Google Satellite", "VE Road", "VE Aerial", "VE Hybrid",
            "Yahoo Map", "Yahoo Satellite", "Ask Map", "Ask Satellite"
    };
    /**
     * Must equal MAP_TYPE_NAMES.length, since MapOverlay indexes the names by map type.
     */
    int MAP_TYPE_COUNT = 9;
    /** One "Map Types Rotated" flag per map type. */
    int SECTION_COUNT = MAP_TYPE_COUNT;

    /** Screen overlays switched in the Screen settings (App.layerFlags). */
    String[] OVERLAY_NAMES = { "Scale", "Network Indicator", "GPS Information", "Coordinates" };
    /**
     * layerFlags indices follow OVERLAY_NAMES: 0 scale, 1 network, 2 GPS, 3 coordinates, as
     * MapOverlay.draw reads them.
     */
    int OVERLAY_COUNT = 4;
    int LAYER_COUNT = 4;

    /** Marker types shown on the map (OverlayManager.flags). */
    String[] MARKER_TYPE_NAMES = { "Bookmarks", "Selected Bookmark", "Search Results", "KML Places" };
    /**
     * BaseScreen.refresh reads indices 2 and 3 of this order.
     */
    int MARKER_TYPE_COUNT = 4;

    /** Parts of the GPS information overlay (App.featureFlags). */
    String[] GPS_OVERLAY_NAMES = { "Position", "Speed and Altitude" };
    int GPS_OVERLAY_COUNT = 2;
    int FEATURE_COUNT = GPS_OVERLAY_COUNT;

    String[] MONTH_NAMES = {
            "January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"
    };
}
