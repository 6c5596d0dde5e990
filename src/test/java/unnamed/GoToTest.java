/*
 * Drives the Go to menu, entry 2 of the canvas menu, through each of its entries and checks the
 * map position after each one. Invalid zoom or coordinate input is tried first, and the form must
 * show an error and stay open. The last check depends on zoom 12 and type 3 set earlier, because
 * both must survive the change of coordinates.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GoToTest {
    @Test
    void goToListZoomsChangesTypeAndMovesTheMap() throws Exception {
        final MapCanvas map = Emulator.restart(true).map;
        Emulator.command("Start");
        final int zoom = map.position.zoom;
        Emulator.menu(2);
        Emulator.select("Zoom In (#)");
        // A lower zoom number follows Zoom In, so each step in closer decreases the zoom by one.
        assertEquals(zoom - 1, map.position.zoom);
        Emulator.menu(2);
        Emulator.select("Zoom Out (*)");
        assertEquals(zoom, map.position.zoom);
        Emulator.menu(2);
        Emulator.select("Next Map Type (0)");
        assertEquals(1, map.position.type);

        Emulator.menu(2);
        Emulator.select("Set Zoom");
        Emulator.type("Zoom Level", "20");
        Emulator.command("OK");
        assertEquals("Invalid zoom level specified", Emulator.text());
        Emulator.dismiss();
        // After the error is dismissed, the same form is still open and can be retyped.
        Emulator.type("Zoom Level", "12");
        Emulator.command("OK");
        assertEquals(12, map.position.zoom);

        Emulator.menu(2);
        Emulator.select("Set Map Type");
        Emulator.choose("Map Type", 3, true);
        Emulator.command("OK");
        assertEquals(3, map.position.type);

        Emulator.menu(2);
        Emulator.select("Set Coords");
        Emulator.type("Latitude", "-");
        Emulator.command("OK");
        assertEquals("Invalid coordinates, please enter valid decimal numbers.", Emulator.text());
        Emulator.dismiss();
        Emulator.type("Latitude", "51.5");
        Emulator.type("Longitude", "-0.12");
        Emulator.command("OK");
        assertEquals(map, Emulator.current());
        // LatLon takes the longitude first, and both parts are in millionths of a degree: -0.12
        // becomes -120000 and 51.5 becomes 51500000.
        assertTrue(map.position.sameAs(LatLon.toPosition(new LatLon(-120000, 51500000), 12, 3)));
    }
}
