/*
 * Checks that LocationList keeps its names in order while it inserts and removes entries, with the
 * startup entry always first. The List mirror has two fixed rows, New Bookmark and Current Pos,
 * before the bookmarks, so bookmark i is list row i + 2.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;

class LocationListTest {
    /**
     * Checks the names array, the count and every list row against the same expected names.
     */
    private static void assertRows(final LocationList profile, final List list, final String[] names) {
        assertArrayEquals(names, profile.names);
        assertEquals(names.length, profile.count);
        assertEquals(names.length + 2, list.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getString(i + 2));
        }
    }

    @Test
    void bookmarksStayInNameOrderAfterTheStartupEntry() throws Exception {
        Emulator.start();
        final LocationList profile = new LocationList();
        final List list = new List("Bookmarks", List.IMPLICIT, new String[] { "New Bookmark", "Current Pos",
                "Startup", "Dubai", "London", "U.K.", "U.S.", "Venice" }, null);
        final MapPosition bonn = LatLon.toPosition(new LatLon(7100000, 50730000), 8, 0);
        profile.insertLocation(null, "Bonn", bonn, list);
        profile.insertLocation(null, "Zurich", bonn, list);
        profile.insertLocation(null, "London", bonn, list);
        profile.insertLocation(null, "Aachen", bonn, list);
        // Equal names keep their insertion order: the new London goes after the default one, at
        // index 5.
        assertRows(profile, list, new String[] { "Startup", "Aachen", "Bonn", "Dubai", "London", "London", "U.K.",
                "U.S.", "Venice", "Zurich" });
        assertSame(LocationList.DEFAULT_LOCATIONS[2], profile.locations[4]);
        // Given index 4, the search finds the other London at 5, so the second argument is a match
        // that is skipped.
        assertEquals(5, profile.indexOfName("London", 4));

        // Removing index 4 shifts the later entries down one, so Zurich moves from 9 to 8 before
        // the second removal.
        profile.removeLocation(null, 4, list);
        profile.removeLocation(null, 8, list);
        assertRows(profile, list, new String[] { "Startup", "Aachen", "Bonn", "Dubai", "London", "U.K.", "U.S.",
                "Venice" });
        assertEquals(-1, profile.indexOfName("Zurich", -1));
        // The London left at index 4 is the inserted one, which carries Bonn's position.
        assertTrue(profile.locations[4].sameAs(bonn));
    }
}
