/*
 * Key 7 toggles a marker at the map centre, and the Menu screen, entry 4 of the canvas menu, lists
 * it among the locations. The marker can be shown again on the map, removed by a second 7 at the
 * same spot, and is still listed after a restart that keeps the stored data.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class MarkersTest {
    @Test
    void keySevenTogglesAMarkerThatTheMarkersMenuLists() throws Exception {
        final MapCanvas map = Emulator.restart(true).map;
        Emulator.command("Start");
        // The test zooms in four levels first.
        for (int i = 0; i < 4; i++) {
            Emulator.key(Canvas.KEY_POUND);
        }
        // The copy records where the marker goes, before the map is moved away.
        final MapPosition camp = map.position.copy();
        Emulator.key('7');
        Emulator.type("Text for the marker", "Camp");
        Emulator.command("OK");
        assertEquals(map, Emulator.current());

        Emulator.key(map.getKeyCode(Canvas.RIGHT));
        Emulator.menu(4);
        assertEquals("Menu", Emulator.title());
        // Camp is expected at row 3, after the entries that come before markers.
        assertEquals(3, Emulator.row("Camp"));
        Emulator.select("U.S.");
        assertTrue(Emulator.text().startsWith("Location Name: U.S."), Emulator.text());
        Emulator.command("Back");
        Emulator.highlight("Camp");
        Emulator.command("Show on Map");
        assertEquals(map, Emulator.current());
        // Show on Map must return to the marker's exact position and undo the move to the right.
        assertTrue(map.position.sameAs(camp));

        // 7 on the marker removes it
        Emulator.key('7');
        assertEquals(map, Emulator.current());
        Emulator.menu(4);
        assertEquals(-1, Emulator.row("Camp"));
        Emulator.command("Back");

        // markers are remembered
        Emulator.key('7');
        Emulator.type("Text for the marker", "Well");
        Emulator.command("OK");
        Emulator.restart(false);
        Emulator.command("Start");
        Emulator.menu(4);
        // restart(false) keeps the stored marker, and it takes the same row 3 that Camp had.
        assertEquals(3, Emulator.row("Well"));
    }
}
