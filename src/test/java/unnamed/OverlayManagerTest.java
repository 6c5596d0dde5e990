/*
 * Checks which overlay items count as near a map position, removal by flag mask and by mask near a
 * point, and which items survive a save and load. Items are placed a given number of pixels east
 * of a centre, and the radius depends on the zoom: 64 pixels at zoom 11 and 8 at zoom 0. save
 * writes into a byte buffer, and load reads it back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class OverlayManagerTest {
    /**
     * Adds an item dx pixels east of at, at the same zoom, then calls setPosition with at so that
     * its offset from the centre is known.
     */
    private static Icons add(final OverlayManager overlay, final int flags, final MapPosition at, final int dx, final String name) {
        final Icons item = overlay.addPointItem(flags, 0, LatLon.fromPosition(new MapPosition(at.tileX + dx, at.tileY, at.zoom, 0)), name, -1);
        item.setPosition(at, false);
        return item;
    }

    @Test
    void nearbyItemsAreMarkersBookmarksResultsAndStationsWithinSixtyFourPixelsAtZoomEleven() {
        final OverlayManager overlay = new OverlayManager();
        final MapPosition centre = LatLon.toPosition(new LatLon(13400000, 52500000), 11, 0);
        // 63 pixels is inside the 64-pixel radius and 64 is outside, so of these two only near is
        // returned; flag 128 is not one of the nearby kinds.
        final Icons near = add(overlay, 1, centre, 63, "near");
        add(overlay, 2, centre, 64, "far");
        add(overlay, 128, centre, 0, "cursor");
        final Icons station = add(overlay, 0x100, centre, -10, "station");
        // Added with flag 4 but never given setPosition, and it is left out of the result.
        overlay.addPointItem(4, 0, LatLon.fromPosition(centre), "not drawn yet", -1);
        // Results come in the order the items were added, near before station.
        final Icons[] nearby = overlay.getNearbyItems(centre);
        assertEquals(2, nearby.length);
        assertSame(near, nearby[0]);
        assertSame(station, nearby[1]);
        // A null position gives an empty array, not null.
        assertEquals(0, overlay.getNearbyItems(null).length);
    }

    @Test
    void theItemsOfAMaskAreRemovedWithinEightPixelsAtZoomZero() {
        final OverlayManager overlay = new OverlayManager();
        final MapPosition centre = LatLon.toPosition(new LatLon(13400000, 52500000), 0, 0);
        // At zoom 0 the radius is 8, so the item 7 pixels away is removed and the one 8 pixels
        // away is kept.
        add(overlay, 1, centre, 7, "here");
        final Icons beside = add(overlay, 1, centre, 8, "beside");
        add(overlay, 2, centre, 0, "bookmark");
        // Mask 25 includes bit 1 but not bit 2, so the bookmark stays; the second call finds
        // nothing left to remove and returns false.
        assertTrue(overlay.removeItemsNearByMask(centre, 25));
        assertFalse(overlay.removeItemsNearByMask(centre, 25));
        assertEquals(2, overlay.getNearbyItems(centre).length);
        // Mask 6 covers flags 2 and 4, so the bookmark goes and beside, with flag 1, remains.
        assertTrue(overlay.removeItemsByMask(6));
        assertEquals(1, overlay.getNearbyItems(centre).length);
        assertSame(beside, overlay.getNearbyItems(centre)[0]);
    }

    @Test
    void onlyUserMarkersAreSavedAndNoneWhenNotRemembered() throws Exception {
        final OverlayManager overlay = new OverlayManager();
        final MapPosition centre = LatLon.toPosition(new LatLon(0, 0), 11, 0);
        add(overlay, 1, centre, 0, "marker");
        add(overlay, 4, centre, 1, "result");
        final OverlayManager loaded = new OverlayManager();
        // The flag 4 result is not saved, and the flag 1 marker is.
        loaded.load(read(overlay));
        assertFalse(loaded.removeItemsByMask(4));
        assertTrue(loaded.removeItemsByMask(1));
        // With enabled cleared, save records that state and writes no markers.
        overlay.enabled = false;
        final OverlayManager none = new OverlayManager();
        none.load(read(overlay));
        assertFalse(none.enabled);
        assertFalse(none.removeItemsByMask(1));
    }

    /**
     * Saves overlay into a memory buffer and returns a stream over those bytes for load.
     */
    private static DataInputStream read(final OverlayManager overlay) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        overlay.save(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
