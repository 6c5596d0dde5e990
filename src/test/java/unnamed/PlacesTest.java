/*
 * Checks two downloaded place formats: KML placemarks parsed by the screen at services[3], and
 * pipe-separated lines parsed by the InfoLayer at services[4] into boxes drawn on the map. For KML
 * the checks cover entity and markup cleanup, coordinate parsing and skipping placemarks without a
 * point. For the line format they cover which lines become icons and the colour of a drawn box
 * before and after it is selected.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PlacesTest {
    @Test
    void placemarksWithAPointAreReadWithTheirTextCleaned() throws Exception {
        final BaseScreen kml = (BaseScreen) Emulator.start().services[3];
        // Coordinates are lon,lat with optional spaces and a third value that is ignored; the
        // break tag becomes a newline and other tags are dropped.
        kml.onDownloaded(("<kml><Document><Placemark><name>A &amp; B</name><description><![CDATA[line<br/>two "
                + "<b>bold</b>]]></description><Point><coordinates> -0.1, 51.5 ,0</coordinates></Point></Placemark>"
                + "<Placemark><name>No point</name></Placemark><Placemark><name>C</name><address>Street 1</address>"
                + "<Point><coordinates>2.35,48.85</coordinates></Point></Placemark></Document></kml>").getBytes("UTF-8"));
        // The placemark with no Point is skipped, so two of the three are kept.
        assertEquals(2, kml.placeCount);
        assertEquals("A & B", kml.places[0].name);
        assertEquals("line\ntwo bold", kml.places[0].description);
        // -0.1 degrees is stored as -100000 millionths.
        assertEquals(-100000, kml.coords[0].lon);
        assertEquals(51500000, kml.coords[0].lat);
        assertEquals("Street 1", kml.places[1].address);
        assertEquals("", kml.places[1].description);
        // placeList holds one more row than placeCount, with the second place at index 2.
        assertEquals(3, kml.placeList.size());
        assertEquals("C", kml.placeList.getString(2));
    }

    @Test
    void wikimapiaLinesBecomeBoxesOnTheMap() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        // Centres the view on -0.1, 51.5 at zoom 2, inside the first box.
        c.showPosition(LatLon.toPosition(new LatLon(-100000, 51500000), 2, 0), false);
        final InfoLayer layer = (InfoLayer) c.services[4];
        // Fields are lon|lat|lon|lat|name. Only the first line yields an icon, placed at the box
        // centre of -0.1; the malformed line and the line after it give none.
        layer.onDownloaded("-0.101|51.499|-0.099|51.501|Inside\nnot a place\n-0.1|51.5|-0.09|51.51|After\n".getBytes("UTF-8"));
        final Icons[] icons = layer.getData();
        assertEquals(1, icons.length);
        assertEquals("Inside", icons[0].getLabel());
        assertEquals(-100000, icons[0].position.lon);
        assertEquals(16, icons[0].flags);

        final MapPosition view = c.map.position;
        final MapPosition topLeft = LatLon.toPosition(new LatLon(-101000, 51501000), 2, 0);
        final MapPosition bottomRight = LatLon.toPosition(new LatLon(-99000, 51499000), 2, 0);
        // Map pixels become screen pixels by subtracting the view position and adding the screen
        // centre.
        final int x = topLeft.tileX - view.tileX + App.centerX, y = topLeft.tileY - view.tileY + App.centerY;
        final int x2 = bottomRight.tileX - view.tileX + App.centerX;
        // A new mutable image starts white, so a white pixel just inside the corner shows that the
        // box is outlined, not filled.
        final Image image = Image.createImage(App.screenWidth, App.screenHeight);
        layer.paint(image.getGraphics());
        assertEquals(0x000000, Emulator.pixel(image, x, y));
        assertEquals(0x000000, Emulator.pixel(image, x2, y));
        assertEquals(0xFFFFFF, Emulator.pixel(image, x + 1, y + 1));
        layer.selectedIndex = 0;
        layer.paint(image.getGraphics());
        // Once the box is selected, its corner is drawn in 16492323 instead of black.
        assertEquals(16492323, Emulator.pixel(image, x, y));
        // At zoom 2, the box of 0.002 degrees spans more than 20 pixels.
        assertTrue(x2 - x > 20);

        assertThrows(Exception.class, new Executable() {
            public void execute() {
                // Three fields instead of five make the constructor throw.
                new WikiPlace("1|2|3", 0);
            }
        });
    }
}
