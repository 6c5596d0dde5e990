/*
 * Draws the map's foreground on each paint and turns pointer presses on the open menu into
 * entries. refresh precomputes the title, centre coordinates and scale bar from the canvas
 * position when the view changes, so draw only reads them. draw paints in a fixed order, stacking
 * text lines up from the bottom edge, and drawMenu records the menu's bounds, which hit then uses
 * to turn a press into a menu index; hit therefore relies on the menu having been drawn at its
 * current size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws what lies over the map: the cursor, title bar, hints and the overlays chosen in the
 * Screen settings, and the canvas menu while it is open.
 */
public final class MapOverlay implements MapLayers {
    /**
     * Indexed by App.fontSize, which must be 0, 1 or 2.
     */
    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    /** Longest scale bar, in pixels. */
    private static final int SCALE_WIDTH = 80;
    private final MapCanvas canvas;
    private String title;
    private String coordinates;
    private String scaleText;
    private int scaleWidth;
    /** Where the menu was last drawn. */
    private int menuX, menuY, menuWidth, menuHeight, itemHeight;

    public MapOverlay(final MapCanvas canvas) {
        this.canvas = canvas;
        refresh();
    }

    /** Recomputes the texts that follow the view, then repaints. */
    public final void refresh() {
        final MapPosition p = canvas.position;
        title = MAP_TYPE_NAMES[p.type] + ", zoom " + p.zoom;
        final LatLon c = LatLon.fromPosition(p);
        coordinates = HttpUtil.formatFixed(c.lat, 6) + ", " + HttpUtil.formatFixed(c.lon, 6);
        // metres (or feet) per pixel at the centre latitude
        double perPixel = 40075017.0 * Math.cos(Math.toRadians(c.lat / 1e6)) / (256.0 * (1 << (17 - p.zoom)));
        final boolean metric = App.metricUnits;
        String unit = metric ? " m" : " ft";
        if (!metric) {
            perPixel /= 0.3048;
        }
        // Past 1000 m or 5280 ft across the bar the units switch to km or mi. At zoom 17 the world
        // is 256 px wide, so at the equator a pixel is about 156.543 km and the bar spans 12523
        // km.
        final int big = metric ? 1000 : 5280;
        if (perPixel * SCALE_WIDTH >= big) {
            perPixel /= big;
            unit = metric ? " km" : " mi";
        }
        // the largest 1, 2 or 5 times a power of ten that fits the bar
        final double most = perPixel * SCALE_WIDTH;
        long step = 1;
        while (step * 10 <= most) {
            step *= 10;
        }
        // Continuing the example, step climbs to 10000, neither 50000 nor 20000 fits, so the bar
        // is 10000 / 156.543 = 63 px labelled "10000 km".
        if (step * 5 <= most) {
            step *= 5;
        } else if (step * 2 <= most) {
            step *= 2;
        }
        scaleWidth = (int) (step / perPixel);
        scaleText = step + unit;
        canvas.repaint();
    }

    public final void draw(final Graphics g) {
        // The font is built on each paint from the current setting, so a size change shows on the
        // next repaint.
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[App.fontSize]);
        g.setFont(font);
        final int fh = font.getHeight();
        final int cx = App.centerX, cy = App.centerY;
        if (App.showCursor) {
            g.setColor(0xFF0000);
            g.drawLine(cx - 6, cy, cx + 6, cy);
            g.drawLine(cx, cy - 6, cx, cy + 6);
        }
        if (App.showTitleBar) {
            g.setColor(0x000000);
            g.fillRect(0, 0, App.screenWidth, fh + 2);
            g.setColor(0xFFFFFF);
            g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (App.layerFlags[1]) {
            // A filled green square while the tile loader or uploader is busy, a grey outline
            // otherwise; it sits below the title bar when that is shown.
            final boolean busy = (canvas.tileLoader != null && canvas.tileLoader.busy)
                    || (App.uploader != null && App.uploader.busy);
            final int x = App.screenWidth - 10, y = App.showTitleBar ? fh + 4 : 2;
            g.setColor(busy ? 0x00C000 : 0x808080);
            if (busy) {
                g.fillRect(x, y, 8, 8);
            } else {
                g.drawRect(x, y, 7, 7);
            }
        }
        // text lines stack up from the bottom edge
        int bottom = App.screenHeight - 2;
        if (App.layerFlags[0]) {
            g.setColor(0x000000);
            g.fillRect(2, bottom - 3, scaleWidth, 3);
            g.drawString(scaleText, 2, bottom - 4, Graphics.BOTTOM | Graphics.LEFT);
            bottom -= fh + 4;
        }
        if (App.layerFlags[3]) {
            bottom = line(g, coordinates, bottom, fh);
        }
        // GPS lines appear only while the GPS service runs; the speed line is drawn first, so it
        // sits below the position line.
        if (App.layerFlags[2] && canvas.midlet.gpsService != null && canvas.midlet.gpsService.isRunning()) {
            final GpsFix fix = canvas.midlet.gpsService.currentFix();
            if (fix == null || !fix.hasFix() || fix.getPosition() == null) {
                bottom = line(g, "GPS: no fix", bottom, fh);
            } else {
                // Metres per hour, and course and altitude in thousandths, divide by 1000 into
                // km/h, degrees and metres, truncated.
                if (App.featureFlags[1]) {
                    bottom = line(g, "GPS: " + fix.getSpeed() / 1000 + " km/h, " + fix.getCourse() / 1000
                            + " deg, " + fix.getAltitude() / 1000 + " m", bottom, fh);
                }
                if (App.featureFlags[0]) {
                    final LatLon p = fix.getPosition();
                    bottom = line(g, "GPS: " + HttpUtil.formatFixed(p.lat, 6) + ", "
                            + HttpUtil.formatFixed(p.lon, 6), bottom, fh);
                }
            }
        }
        if (App.showHints && canvas.mode != 0) {
            // The hint is the last text line, so its returned bottom is not kept.
            line(g, canvas.mode == 2 ? "Joystick mode: 1-9 pan, 5 ends" : "9: press the second key", bottom, fh);
        }
        if (canvas.menuOpen) {
            // Drawn last so the menu covers everything else.
            drawMenu(g, font);
        }
    }

    /** Draws one text line on a white band ending at bottom; returns the bottom of the next line. */
    private static int line(final Graphics g, final String text, final int bottom, final int fh) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, bottom - fh, g.getFont().stringWidth(text) + 4, fh);
        g.setColor(0x000000);
        g.drawString(text, 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        return bottom - fh;
    }

    private void drawMenu(final Graphics g, final Font font) {
        final String[] items = canvas.menuItems;
        // The bounds are kept in fields for hit; the menu is the widest label plus 8 px wide and
        // centred on the screen.
        itemHeight = font.getHeight() + 2;
        menuWidth = 0;
        for (int i = 0; i < items.length; i++) {
            menuWidth = Math.max(menuWidth, font.stringWidth(items[i]));
        }
        menuWidth += 8;
        menuHeight = items.length * itemHeight + 4;
        menuX = App.centerX - menuWidth / 2;
        menuY = App.centerY - menuHeight / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(menuX, menuY, menuWidth, menuHeight);
        g.setColor(0x000000);
        g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
        for (int i = 0; i < items.length; i++) {
            final int y = menuY + 2 + i * itemHeight;
            // menuIndex counts from 1
            if (canvas.menuIndex == i + 1) {
                g.setColor(0x3060C0);
                g.fillRect(menuX + 2, y, menuWidth - 4, itemHeight);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.drawString(items[i], menuX + 4, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Takes a pointer press while the menu is open: a press on an entry selects it, one outside
     * the menu closes it. Returns whether the overlay took the press.
     */
    public final boolean hit(final int x, final int y) {
        if (!canvas.menuOpen) {
            return false;
        }
        // Only the item area counts, without the 2 px margins; with itemHeight 16, a press 20 px
        // below menuY + 2 gives 20 / 16 + 1 = 2, the second entry.
        if (x >= menuX && x < menuX + menuWidth && y >= menuY + 2 && y < menuY + menuHeight - 2) {
            canvas.selectMenuItem((y - menuY - 2) / itemHeight + 1);
        } else {
            // Any other press passes -13 to selectMenuItem.
            canvas.selectMenuItem(-13);
        }
        // True for every press while the menu is open, including ones outside it.
        return true;
    }
}
