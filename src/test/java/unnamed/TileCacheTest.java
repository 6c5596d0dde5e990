/*
 * Checks the bounded tile cache: once it is full, enqueue drops the tile least recently added or
 * found. find matches tiles by position and zoom, and a tile that is already held is not added
 * twice.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TileCacheTest {
    /**
     * A pixel of x << 8 puts the tile in tile column x at zoom 10.
     */
    private static MapTile tile(final int x) {
        return new MapTile(x << 8, 0, 10, 0, null);
    }

    @Test
    void aFullCacheDropsItsOldestTile() {
        final SyncBoundedBuffer cache = new SyncBoundedBuffer(3);
        final MapTile[] tiles = { tile(1), tile(2), tile(3), tile(4) };
        for (int i = 0; i < tiles.length; i++) {
            cache.enqueue(tiles[i]);
        }
        assertEquals(3, cache.size);
        // Tile 1 was dropped and the rest keep their order, with the oldest at index 0.
        assertSame(tiles[1], cache.get(0));
        assertSame(tiles[3], cache.get(2));
        assertSame(tiles[2], cache.find(tile(3)));
        assertNull(cache.find(tile(1)));
        // The same column at zoom 11 does not match.
        assertNull(cache.find(new MapTile(3 << 8, 0, 11, 0, null)));
        assertThrows(NullPointerException.class, new org.junit.jupiter.api.function.Executable() {
            public void execute() {
                // A null tile is refused with NullPointerException.
                cache.enqueue(null);
            }
        });
    }

    @Test
    void aFullCacheKeepsTheTilesJustFoundAndHoldsEachTileOnce() {
        final SyncBoundedBuffer cache = new SyncBoundedBuffer(3);
        cache.enqueue(tile(1));
        cache.enqueue(tile(2));
        cache.enqueue(tile(3));
        // the view still shows tiles 1 and 2 and queues tile 4, which arrives twice
        cache.find(tile(1));
        cache.find(tile(2));
        cache.enqueue(tile(4));
        // The second tile 4 is already held, so the size stays 3.
        cache.enqueue(tile(4));
        assertEquals(3, cache.size);
        assertNull(cache.find(tile(3)));
        assertEquals(tile(1), cache.find(tile(1)));
        assertEquals(tile(2), cache.find(tile(2)));
        assertEquals(tile(4), cache.find(tile(4)));
    }
}
