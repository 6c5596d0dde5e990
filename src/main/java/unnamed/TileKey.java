package unnamed;

/**
 * Identifies a map tile by its column, row, zoom level and map type. Zoom 17 shows the whole
 * world in one 256-pixel tile, and each level below doubles the pixels across it.
 */
public class TileKey {
    /**
     * MapPosition holds global pixels here, not tile numbers.
     */
    public int tileX;
    public int tileY;
    public int zoom;
    public int type;

    public TileKey(final int tileX, final int tileY, final int zoom, final int type) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.type = type;
    }

    /**
     * Whether a w x h rectangle at screen offset (dx, dy) meets the screen (screenWidth x
     * screenHeight).
     */
    public static boolean overlaps(final int dx, final int dy, final int w, final int h) {
        // The tests are strict, so a rectangle that only touches an edge (dx == screenWidth or dx
        // + w == 0) does not count.
        return dx < App.screenWidth && dy < App.screenHeight && dx + w > 0 && dy + h > 0;
    }
}
