/*
 * Drives the map canvas with keys, a pointer drag and the full-screen canvas menu, and checks the
 * tile coordinates, zoom, type, mode and full-screen flag after each step. One key step moves the
 * map by 16 units, and zooming in one level doubles the coordinates. The test ends by switching on
 * enhanced panning, which keeps moving the map while a key is held, and then exits through menu
 * entry 8.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class MapTest {
    /**
     * Reads the eight pixel rows starting at y = 2 across the whole width, where the title bar
     * draws the type name.
     */
    private static int[] titleBar() {
        final Image screen = Emulator.screen();
        final int[] rgb = new int[screen.getWidth() * 8];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 2, screen.getWidth(), 8);
        return rgb;
    }

    @Test
    void keysPointerAndCanvasMenuDriveTheMap() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        final MapCanvas map = c.map;
        assertTrue(map.position.sameAs(App.profile.locations[0]));
        // no network: the tiles show the 'not available' image
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                final Image screen = Emulator.screen();
                return Emulator.pixel(screen, 60, 40) == 0xE0E0E0 && Emulator.pixel(screen, 150, 60) == 0xE0E0E0
                        && Emulator.pixel(screen, 60, 170) == 0xE0E0E0;
            }
        });

        final MapPosition p = map.position;
        final int x = p.tileX, y = p.tileY, zoom = p.zoom;
        Emulator.key(map.getKeyCode(Canvas.RIGHT));
        Emulator.key(map.getKeyCode(Canvas.UP));
        assertEquals(x + 16, map.position.tileX);
        assertEquals(y - 16, map.position.tileY);
        Emulator.key(Canvas.KEY_POUND);
        assertEquals(zoom - 1, map.position.zoom);
        // Zooming in one level doubles the tile coordinates, so x + 16 becomes 2 * (x + 16).
        assertEquals(2 * (x + 16), map.position.tileX);
        Emulator.key(Canvas.KEY_STAR);
        assertEquals(zoom, map.position.zoom);

        // map types 0 and 1 are rotated by default; the title bar names the new type at once
        final int[] title = titleBar();
        Emulator.key('0');
        assertEquals(1, map.position.type);
        assertFalse(Arrays.equals(title, titleBar()));
        Emulator.key('0');
        assertEquals(0, map.position.type);
        Emulator.key('9');
        Emulator.key('0');
        assertEquals(1, map.position.type);

        Emulator.key('5');
        assertEquals(2, map.mode);
        Emulator.key('6');
        // Zooming back out restored x + 16, and '6' moves right one step, giving x + 32.
        assertEquals(x + 32, map.position.tileX);
        Emulator.key('5');
        assertEquals(0, map.mode);

        assertTrue(App.fullScreen);
        Emulator.key('8');
        assertFalse(App.fullScreen);
        Emulator.key('8');
        assertTrue(App.fullScreen);

        // The drag goes from (100, 100) to (90, 95), and the map moves the opposite way: tileX
        // goes from x + 32 to x + 42 and tileY from y - 16 to y - 11.
        Emulator.display().pointerPressed(100, 100);
        Emulator.display().pointerDragged(90, 95);
        Emulator.display().pointerReleased(90, 95);
        Emulator.sync();
        assertEquals(x + 42, map.position.tileX);
        assertEquals(y - 11, map.position.tileY);

        // the soft key opens the canvas menu in full screen
        final String[] titles = { "Services", "Go to", "Bookmarks", "Menu", null, "Settings", "Help" };
        for (int i = 1; i <= titles.length; i++) {
            Emulator.menu(i);
            // Entry 5 opens no screen: it switches the canvas to mode 2, and a second press
            // switches back to 0.
            if (titles[i - 1] == null) {
                assertEquals(2, map.mode);
                Emulator.menu(i);
                assertEquals(0, map.mode);
            } else {
                assertEquals(titles[i - 1], Emulator.title());
                Emulator.command("Back");
                assertEquals(map, Emulator.current());
            }
        }

        // Enhanced panning keeps moving while the key is held
        Emulator.menu(6);
        Emulator.select("Browsing");
        Emulator.choose("Map Panning Mode", 1, true);
        Emulator.command("Save");
        // Saving is asynchronous, and the settings list comes back only when the save is done.
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Emulator.current() instanceof javax.microedition.lcdui.List;
            }
        });
        Emulator.command("Back");
        final int held = map.position.tileX;
        Emulator.display().keyPressed(map.getKeyCode(Canvas.RIGHT));
        Thread.sleep(500);
        Emulator.display().keyReleased(map.getKeyCode(Canvas.RIGHT));
        Emulator.sync();
        final int released = map.position.tileX;
        // Held for 500 ms, the map must travel more than the 16 units of a single press.
        assertTrue(released > held + 16, held + " -> " + released);
        Thread.sleep(200);
        // 200 ms after release the position must not change, so the repeat stops on release.
        assertEquals(released, map.position.tileX);

        Emulator.menu(8);
        Emulator.waitForLauncher();
    }
}
