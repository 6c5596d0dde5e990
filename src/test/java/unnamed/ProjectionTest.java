/*
 * Checks the pixel projection of LatLon: the world is 256 pixels wide at zoom 17 and doubles with
 * each level down. It also checks that positions round-trip to the pixel centre, that tile
 * distances are compared after scaling both tiles to one zoom, and that tile rectangles are tested
 * against the screen.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProjectionTest {
    @Test
    void zoomSeventeenIsOneTileAndEachLevelBelowDoublesThePixels() {
        // The origin is the middle of a 256-pixel world.
        MapPosition p = LatLon.toPosition(new LatLon(0, 0), 17, 0);
        assertEquals(128, p.tileX);
        assertEquals(128, p.tileY);
        // 17 doublings give a world of 2^25 pixels with its centre at 2^24.
        p = LatLon.toPosition(new LatLon(0, 0), 0, 0);
        assertEquals(1 << 24, p.tileX);
        p = LatLon.toPosition(new LatLon(-127600, 51507200), 0, 5);
        assertEquals(16765322, p.tileX);
        assertEquals(11157734, p.tileY);
        // The type argument passes through unchanged.
        assertEquals(5, p.type);
        // the whole world at zoom -4 still fits an int
        assertEquals(1 << 28, LatLon.toPosition(new LatLon(0, 0), -4, 1).tileX);
    }

    @Test
    void fromPositionGivesThePixelsCentreBack() {
        final LatLon london = new LatLon(-127600, 51507200);
        final LatLon back = LatLon.fromPosition(LatLon.toPosition(london, 0, 0));
        // Allows an error of up to 6 millionths of a degree on the round trip.
        assertTrue(Math.abs(back.lon - london.lon) <= 6 && Math.abs(back.lat - london.lat) <= 6, back.lon + "," + back.lat);
        final MapPosition pixel = new MapPosition(1000, 700, 9, 0);
        assertTrue(LatLon.toPosition(LatLon.fromPosition(pixel), 9, 0).sameAs(pixel));
        assertFalse(pixel.sameAs(null));
    }

    @Test
    void tileDistanceComparesAtTheGivenZoom() {
        final TileKey a = new TileKey(100, 100, 5, 0);
        final TileKey b = new TileKey(26, 25, 7, 1);
        // Scaled from zoom 7 to zoom 5, b is 104,100, which is 4 from a. At zoom 7, a becomes
        // 25,25, 1 from b. At zoom 3 they are 400,400 and 416,400, which are 16 apart.
        assertEquals(4, LatLon.tileDistance(a, b, 5));
        assertEquals(1, LatLon.tileDistance(a, b, 7));
        assertEquals(16, LatLon.tileDistance(a, b, 3));
    }

    @Test
    void tilesCoverPixelsAndOverlapTheScreen() {
        // Pixels map to 256-pixel tiles rounded down: pixel -1 lies in tile -1 and pixel 511 in
        // tile 1.
        final MapTile tile = new MapTile(-1, 511, 3, 0, null);
        assertEquals(-1, tile.tileX);
        assertEquals(1, tile.tileY);
        final int width = App.screenWidth, height = App.screenHeight;
        App.screenWidth = 176;
        App.screenHeight = 220;
        try {
            // On a 176x220 screen, a tile at -255 still covers column 0 and one at -256 ends at
            // -1; 175,219 is the last pixel and 176 is past it.
            assertTrue(TileKey.overlaps(-255, 0, 256, 256));
            assertFalse(TileKey.overlaps(-256, 0, 256, 256));
            assertTrue(TileKey.overlaps(175, 219, 256, 256));
            assertFalse(TileKey.overlaps(176, 0, 256, 256));
        } finally {
            // Restored in finally, so other tests keep the real screen size.
            App.screenWidth = width;
            App.screenHeight = height;
        }
    }
}
