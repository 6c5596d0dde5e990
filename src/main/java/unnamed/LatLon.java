package unnamed;

/**
 * A longitude and latitude in millionths of a degree, and the spherical Mercator projection that
 * the tile URLs use to turn it into map pixels.
 */
public final class LatLon {
    public int lon;
    public int lat;

    /**
     * Longitude comes first, unlike the usual "lat, lon".
     */
    public LatLon(final int lon, final int lat) {
        this.lon = lon;
        this.lat = lat;
    }

    /** Pixels across the whole world at a zoom level. */
    private static double worldSize(final int zoom) {
        // The zoom counts down: 17 gives 256 pixels and 0 gives 256 << 17 = 33554432.
        return 256.0 * (1 << (17 - zoom));
    }

    public static MapPosition toPosition(final LatLon p, final int zoom, final int type) {
        final double size = worldSize(zoom);
        final double x = (p.lon / 1e6 + 180.0) / 360.0 * size;
        final double sin = Math.sin(Math.toRadians(p.lat / 1e6));
        // Latitude 0 gives y = size / 2. At ±90 degrees the log has no finite value.
        final double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new MapPosition((int) Math.floor(x), (int) Math.floor(y), zoom, type);
    }

    /** The coordinates of the centre of pixel (tileX, tileY) at the key's zoom. */
    public static LatLon fromPosition(final TileKey t) {
        final double size = worldSize(t.zoom);
        final double lon = (t.tileX + 0.5) / size * 360.0 - 180.0;
        final double n = Math.PI * (1 - 2 * (t.tileY + 0.5) / size);
        final double lat = Math.toDegrees(Math.atan((Math.exp(n) - Math.exp(-n)) / 2));
        // Adding 0.5 before floor rounds to the nearest millionth, negative values included.
        return new LatLon((int) Math.floor(lon * 1e6 + 0.5), (int) Math.floor(lat * 1e6 + 0.5));
    }

    /**
     * The larger of the x and y distances between two positions, in pixels at the given zoom
     * level.
     */
    public static int tileDistance(final TileKey a, final TileKey b, final int zoom) {
        return Math.max(Math.abs(scale(a.tileX, a.zoom, zoom) - scale(b.tileX, b.zoom, zoom)),
                Math.abs(scale(a.tileY, a.zoom, zoom) - scale(b.tileY, b.zoom, zoom)));
    }

    private static int scale(final int pixel, final int from, final int to) {
        // A lower zoom number has more pixels, so going from 12 to 10 turns pixel 100 into 400.
        return from >= to ? pixel << (from - to) : pixel >> (to - from);
    }
}
