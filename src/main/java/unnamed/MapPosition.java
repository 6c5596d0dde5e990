package unnamed;

/**
 * A point on the map: its global pixel x and y (held in tileX and tileY) at a zoom level, and the
 * map type it is shown in.
 */
public final class MapPosition extends TileKey {

    public MapPosition(final int x, final int y, final int zoom, final int type) {
        super(x, y, zoom, type);
    }

    /**
     * A new object with the same four fields, so changes made to one later leave the other as it
     * was.
     */
    public final MapPosition copy() {
        return new MapPosition(tileX, tileY, zoom, type);
    }

    /**
     * Equal only when all four fields match; a null other is never equal.
     */
    public final boolean sameAs(final MapPosition other) {
        return other != null && other.tileX == tileX && other.tileY == tileY
                && other.zoom == zoom && other.type == type;
    }
}
