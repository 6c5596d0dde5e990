/*
 * Checks the tile addresses built for each of the nine map types, then how a transit map that is
 * switched on serves tiles only inside its bounds and zoom range. Tile coordinates are kept in
 * 256ths, so 5 << 8 and 6 << 8 give x=5 and y=6 in the address.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MapTileTest {
    private static String url(final int type) {
        return new MapTile(5 << 8, 6 << 8, 14, type, null).getUrl();
    }

    @Test
    void eachMapTypeHasItsUrl() {
        final MapTileProvider config = App.serverConfig;
        // With no server configuration, the built-in address patterns are used, and finally puts
        // the configuration back for later tests.
        App.serverConfig = null;
        try {
            assertEquals("http://mt3.google.com/mt?n=404&v=w2.25&x=5&y=6&zoom=14", url(0));
            assertEquals("http://kh3.google.com/kh?v=10&n=404&t=tstr", url(1));
            assertEquals("http://r1.ortho.tiles.virtualearth.net/tiles/r321.png?g=29", url(2));
            assertEquals("http://a1.ortho.tiles.virtualearth.net/tiles/a321.jpeg?g=29", url(3));
            assertEquals("http://h1.ortho.tiles.virtualearth.net/tiles/h321.jpeg?g=29", url(4));
            // The address for this type counts zoom differently, so zoom 14 is written as z=15.
            assertEquals("http://png.maps.yimg.com/png?v=3.1.0&x=5&y=-3&z=15", url(5));
            assertEquals("http://aerial.maps.yimg.com/tile?v=1.4&t=a&x=5&y=-3&z=15", url(6));
            assertEquals("http://tiles4.ask.com/map/16/1/2", url(7));
            assertEquals("http://tiles4.ask.com/sat/16/1/2", url(8));
        } finally {
            App.serverConfig = config;
        }
    }

    @Test
    void anEnabledTransitMapServesTheTilesItCovers() {
        final MapTileProvider provider = new MapTileProvider();
        provider.mapEnabled[1] = true;
        // The third argument counts the other way from z: 3 gives z=14 and 4 gives z=13.
        assertEquals("http://tubejp.co.uk/image.php?x=8170&y=5440&z=14", provider.tileUrl(8170, 5440, 3, 0));
        // One level further out halves the coordinates: 8170 becomes 4085 and 5440 becomes 2720.
        assertEquals("http://tubejp.co.uk/image.php?x=4085&y=2720&z=13", provider.tileUrl(4085, 2720, 4, 0));
        // its top row at zoom 4 is half inside the bounds kept at zoom 3
        assertEquals("http://tubejp.co.uk/image.php?x=4085&y=2716&z=13", provider.tileUrl(4085, 2716, 4, 0));
        // x=8204 lies outside the bounds, zoom argument 6 is outside the range, and type 1 is not
        // served, so each of these gives null.
        assertEquals(null, provider.tileUrl(8204, 5440, 3, 0));
        assertEquals(null, provider.tileUrl(8170, 5440, 6, 0));
        assertEquals(null, provider.tileUrl(8170, 5440, 3, 1));
    }
}
