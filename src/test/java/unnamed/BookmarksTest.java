/*
 * Drives the Bookmarks list through the emulator as a user would, from a first run. It adds,
 * overwrites, renames, views, deletes and sets the startup bookmark, and opens one on the map. It
 * then restarts without clearing the store and checks the saved list.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BookmarksTest {
    @Test
    void bookmarksAreMadeEditedDeletedShownAndKept() throws Exception {
        // A first-run restart starts the list from the default bookmarks.
        final MapCanvas map = Emulator.restart(true).map;
        Emulator.command("Start");
        Emulator.menu(3);
        Emulator.select("New Bookmark");
        assertEquals("New Bookmark", Emulator.title());
        Emulator.type("Location Name", "Home");
        Emulator.command("Save");
        assertTrue(Emulator.text().indexOf("Saved bookmark named Home") >= 0);
        Emulator.command("OK");
        // Named bookmarks are sorted after the three fixed rows, and Dubai < Home < London puts
        // Home at row 4.
        assertEquals(4, Emulator.row("Home"));

        // an existing name asks to overwrite
        Emulator.select("New Bookmark");
        Emulator.type("Location Name", "London");
        Emulator.command("Save");
        assertEquals("Confirm", Emulator.title());
        Emulator.command("Yes");
        Emulator.command("OK");
        // 3 fixed rows plus Dubai, Home, London, U.K., U.S. and Venice make 9, so overwriting
        // London added no row.
        assertEquals(9, ((javax.microedition.lcdui.List) Emulator.current()).size());

        Emulator.highlight("Home");
        Emulator.command("Edit");
        assertEquals("Edit Bookmark", Emulator.title());
        Emulator.type("Location Name", "Cottage");
        Emulator.command("Save");
        Emulator.command("OK");
        // Saving an edit renames the entry in place rather than adding a new one.
        assertEquals(-1, Emulator.row("Home"));
        Emulator.highlight("Cottage");
        Emulator.command("Info");
        assertTrue(Emulator.text().startsWith("Location Name: Cottage"), Emulator.text());
        Emulator.command("Back");
        Emulator.select("Current Pos");
        assertTrue(Emulator.text().startsWith("Location Name: Current"), Emulator.text());
        Emulator.command("Back");

        Emulator.highlight("Cottage");
        Emulator.command("Delete");
        assertEquals("Confirm", Emulator.title());
        Emulator.command("Yes");
        Emulator.command("OK");
        assertEquals(-1, Emulator.row("Cottage"));

        Emulator.highlight("Venice");
        Emulator.command("Set Startup");
        // sameAs compares x, y, zoom and type, so the startup entry now holds Venice's position.
        assertTrue(App.profile.locations[0].sameAs(App.profile.locations[App.profile.indexOfName("Venice", -1)]));
        Emulator.command("OK");
        Emulator.select("Dubai");
        assertEquals(map, Emulator.current());
        assertTrue(map.position.sameAs(App.profile.locations[App.profile.indexOfName("Dubai", -1)]));

        // A restart without firstRun keeps the record store, so the list below is what was saved.
        Emulator.restart(false);
        Emulator.command("Bookmarks");
        final String[] rows = { "New Bookmark", "Current Pos", "Startup", "Dubai", "London", "U.K.", "U.S.", "Venice" };
        final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.current();
        assertEquals(rows.length, list.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], list.getString(i));
        }
    }
}
