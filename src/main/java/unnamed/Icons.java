package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item on the map overlay. Flags: 1 user marker, 2 bookmark, 4 search or KML result, 8 picked
 * bookmark, 16 WikiMapia place, 128 GPS cursor, 0x100 received APRS station.
 */
public final class Icons {
    /** Images by style: marker, search result, bookmark, GPS cursor, KML place, station. */
    private static final String[] IMAGE_NAMES = { "marker", "result", "bookmark", "cursor", "place", "station" };
    /**
     * Null until load runs, so draw must wait for load.
     */
    private static Image[] images;
    public LatLon position;
    /** The item's pixel position at the zoom and map type it was last drawn in, or null. */
    public MapPosition tile;
    public int flags;
    public int style;
    public String name;
    public int index;
    public Service source;

    public Icons(final LatLon position, final int flags, final int style, final String name, final int index) {
        this(position, flags, style, name, index, null);
    }

    public Icons(final LatLon position, final int flags, final int style, final String name, final int index,
            final Service source) {
        this.position = position;
        this.flags = flags;
        this.style = style;
        this.name = name;
        this.index = index;
        this.source = source;
    }

    public static void load() throws IOException {
        images = new Image[IMAGE_NAMES.length];
        for (int i = 0; i < images.length; i++) {
            // The image index is the style number, so IMAGE_NAMES order fixes what each style
            // draws.
            images[i] = Image.createImage("/res/images/" + IMAGE_NAMES[i] + ".png");
        }
    }

    public final String getLabel() {
        return name;
    }

    /** Sets tile for the view's zoom and map type; with keep an up-to-date tile is left as is. */
    public final void setPosition(final TileKey view, final boolean keep) {
        // A tile is reused only at the same zoom and map type. A moved item must have tile set to
        // null to be placed again.
        if (keep && tile != null && tile.zoom == view.zoom && tile.type == view.type) {
            return;
        }
        tile = LatLon.toPosition(position, view.zoom, view.type);
    }

    /** Draws the style's image, and the name beside it, around the item's screen point. */
    public final void draw(final Graphics g, final TileKey centre) {
        setPosition(centre, true);
        final Image image = images[style];
        final int w = image.getWidth(), h = image.getHeight();
        // Screen x is the item's pixel minus the centre's, plus the screen centre: tile 1000,
        // centre 900 and centerX 120 give 220.
        final int x = tile.tileX - centre.tileX + App.centerX;
        final int y = tile.tileY - centre.tileY + App.centerY;
        // The box covers the image and the label, so an item off screen is skipped before anything
        // is drawn.
        if (!TileKey.overlaps(x - w / 2, y - h / 2, w + g.getFont().stringWidth(name) + 2, h)) {
            return;
        }
        g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        if (name.length() > 0) {
            g.setColor(0x000000);
            // The label starts 2 pixels right of the image, level with its top.
            g.drawString(name, x + w / 2 + 2, y - h / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
