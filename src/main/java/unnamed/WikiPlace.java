package unnamed;

/**
 * A WikiMapia place read from one line "west|south|east|north|name", the box edges in decimal
 * degrees.
 */
public final class WikiPlace {
    private final int west, south, east, north;
    public MapPosition topLeft;
    public MapPosition bottomRight;
    public final Icons icon;

    /** Throws on a line that does not hold the five fields. */
    public WikiPlace(final String line, final int index) {
        final String[] f = HttpUtil.split(line.trim(), '|', 5);
        west = HttpUtil.parseFixed(f[0], 6);
        south = HttpUtil.parseFixed(f[1], 6);
        east = HttpUtil.parseFixed(f[2], 6);
        north = HttpUtil.parseFixed(f[3], 6);
        // Each edge is halved before adding: edges 10 and 21 give 5 + 10 = 15.
        icon = new Icons(new LatLon(west / 2 + east / 2, south / 2 + north / 2), 16, 0, f[4], index);
    }

    /** Places the box in the pixels of a zoom level and map type. */
    public final void resize(final int zoom, final int type) {
        // North-west is the top left and south-east the bottom right, since pixel y grows
        // southward.
        topLeft = LatLon.toPosition(new LatLon(west, north), zoom, type);
        bottomRight = LatLon.toPosition(new LatLon(east, south), zoom, type);
    }
}
