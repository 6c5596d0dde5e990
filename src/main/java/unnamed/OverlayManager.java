package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the overlay icons drawn on the map, plus a separate GPS cursor icon. The record written by
 * save is the one load expects.
 */
public final class OverlayManager implements MapLayers { 
	/**
	 * flags starts out as this same array, not a copy, so writing into flags before load also
	 * changes these defaults.
	 */
	public static final boolean[] defaultFlags = {true, false, true, false};

	/** Collection of overlay items. */
	private Vector items = new Vector();
    
    /**
     * The cursor lives outside items, so save, draw's marker loop and the remove methods never
     * touch it.
     */
    public Icons cursorItem = new Icons(null, 128, 3, "", -1);
    
    /** Whether the icons should be drawn on the map being viewed. */
    public boolean enabled = true;
    
    public boolean[] flags = defaultFlags;
    
    public void load(final DataInputStream in) throws Exception {
    	// read enabled flag
		this.enabled = in.readBoolean();
		
		// If the stream ends before LAYER_COUNT flags are read, the remaining flags stay false and
		// the read error is swallowed.
		this.flags = new boolean[LAYER_COUNT];
		
		try {
			for (int i = 0; i < LAYER_COUNT; i++) {
				this.flags[i] = in.readBoolean();
			}
		} catch (final Exception e) {
			// expected
		}
		
    	// read places
		final int count = in.readInt();
		// Each record holds lon, lat, flags and style as ints, then the name as UTF, in the same
		// order save writes them.
		for (int i = 0; i < count; i++) {
    		final int lon = in.readInt();
    		final int lat = in.readInt();

    		final int flags = in.readInt();
            final int style = in.readInt();
            final String name = in.readUTF();
    		
    		// Records without bit 0 in flags are still read in full, which keeps the stream
    		// aligned, but they are not restored.
    		if ((flags & 1) != 0) {
        		final LatLon coordinates = new LatLon(lon, lat);
            	final Icons overlayItem = new Icons(coordinates, flags, style, name, -1);
        		
            	// add overlay item to collection
            	this.items.addElement(overlayItem);
    		}
    	}
    }
    
	public void save(final DataOutputStream out) throws IOException, RecordStoreException {
    	// write enabled flag
    	out.writeBoolean(this.enabled);
		
		for (int i = 0; i < LAYER_COUNT; i++) {
			out.writeBoolean(this.flags[i]);
		}
    	
    	// When disabled, the layer flags are still written, but a count of 0 follows, so the saved
    	// data holds no items.
    	if (this.enabled) {
	    	// write all icons
			final int size = this.items.size();
			out.writeInt(size);
			for (int i = 0; i < size; i++) {
		    	final Icons aItem = (Icons) this.items.elementAt(i);
				
				// The field order must match what load reads.
				out.writeInt(aItem.position.lon);
				out.writeInt(aItem.position.lat);

		    	out.writeInt(aItem.flags);
                out.writeInt(aItem.style);

		    	out.writeUTF(aItem.name);
			}
    	} else {
			out.writeInt(0);
    	}
    }
    
    public final void draw(final Graphics aGraphics, final TileKey centreTile) {
    	// draw the gps cursor
    	if (App.gpsUrl.length() > 0 && App.autoSync == 1) {
    		if (this.cursorItem.position != null) {
    			this.cursorItem.draw(aGraphics, centreTile);
    		}
    	}
    	
    	final int size = this.items.size();
    	
    	// draw location marks
    	for (int i = 0; i < size; i++) {
    		final Icons aItem = (Icons) this.items.elementAt(i);

    		aItem.draw(aGraphics, centreTile);
    	}
    }
    
    /**
     * Removes every item that shares any bit with aMask. Returns true if at least one item was
     * removed.
     */
    public final boolean removeItemsByMask(final int aMask) {
		boolean removed= false;
		int size = this.items.size();
		
    	for (int i = 0; i < size; i++) {
    		final Icons aItem = (Icons) this.items.elementAt(i);
    		
    		if ((aItem.flags & aMask)  != 0) {
                removed = true;
    			// remove overlay item from collection
    			this.items.removeElementAt(i);
    			// Stepping back rechecks slot i, which now holds the element shifted in from i +
    			// 1; size shrinks to match.
    			i--;
    			size--;
    		}
    	}
    	
    	return removed;
    }
    
    /**
     * Removes all items matching the given <code>mask</code> whose tile distance
     * to the given <code>centre</code> is less than 8.
     */
    public final boolean removeItemsNearByMask(final TileKey centre, final int mask) {
        boolean removed = false; 
    	
		int size = this.items.size();
		
		final int range = 8;
		
    	for (int i = 0; i < size; i++) {
    		final Icons aItem = (Icons) this.items.elementAt(i);
    		
    		if ((aItem.flags & mask) != 0) {
    			// Items at the given flags are kept when their tile distance is 8 or more.
    			if (LatLon.tileDistance(centre, aItem.tile, 0) < range) {
                    removed = true;
    				
                    this.items.removeElementAt(i);
                    i--;
                    size--;
    			}
    		}
    	}
    	
    	return removed;
    }

    /**
     * Returns a list of all overlay items whose tile distance to the given
     * <code>centreTile</code> is less than 64.
     */
    public final Icons[] getNearbyItems(final TileKey centreTile) {
    	if (centreTile == null) {
    		return new Icons[0];
    	}
    	
    	// create vector for storing the result
    	final Vector result = new Vector();
    	
		final int size = this.items.size();
		
    	// find all items within a distance of 64
    	for (int i = 0; i < size; i++) {
    		final Icons aItem = (Icons) this.items.elementAt(i);
    		
    		// Entries without a tile cannot be measured, so they are skipped.
    		if (aItem == null || aItem.tile == null) continue;

    		// determine whether to include the given item in the result set
    		if (((aItem.flags & 0x1f) != 0 || (aItem.flags & 0x100) != 0) 
    			&& LatLon.tileDistance(centreTile, aItem.tile, 11) < 64) {
    			result.addElement(aItem);
    		}
    	}
    	
    	// construct array from vector
    	final Icons[] items = new Icons[result.size()];
    	for (int i = 0; i < items.length; i++) {
    		items[i] = (Icons) result.elementAt(i);
    	}

    	return items;
    }

    public final void addItem(final int flags, final int style, final TileKey aTile, final String name) {
    	this.addItemWithCallback(flags, style, aTile, name, null);
    }
    
    public final Icons addPointItem(final int flags, final int style, final LatLon p, final String name, final int id) {
        return this.createItem(flags, style, p, name, id, null);
    }

    /**
     * Creates a new overlay item object and adds it to the collection.
     */
    public final void addItemWithCallback(final int flags, final int style, final TileKey aTile, final String name, final Service callback) {
    	final Icons item = new Icons(LatLon.fromPosition(aTile), flags, style, name, -1, callback);
    	
    	// add overlay item to collection
    	this.items.addElement(item);
    }
    
    private Icons createItem(final int flags, final int style, final LatLon p, final String name, final int id, final Service callback) {
        final Icons item = new Icons(p, flags, style, name, id, callback);
        
        // add it to the collection right away
        this.items.addElement(item);
        
        return item;
    }

    /**
     * Inserts tiles[firstPos..] at the front in array order, so tiles[firstPos] ends up at index
     * 0. Each id is the array index, and names must be at least as long as tiles.
     */
    public final void insertItems(final int type, final int style, final TileKey[] tiles, final String[] names, final int firstPos) {
        for (int i = firstPos; i < tiles.length; i++) {
            final Icons item = new Icons(LatLon.fromPosition(tiles[i]), type, style, names[i], i);
            this.items.insertElementAt(item, i - firstPos);
        }
    }
    
    /**
     * Places points[0..count-1] ahead of existing items in order, with ids 0..count-1.
     */
    public final void insertPointItems(final int flags, final int style, final LatLon[] points, final String[] names, final int count, final Service callback) {
        for (int i = 0; i < count; i++) {
            final Icons item = new Icons(points[i], flags, style, names[i], i, callback);
            
            this.items.insertElementAt(item, i);
        }
    }
    
    public void setCursor(final LatLon position) {
        this.cursorItem.position = position;
        // The tile is cleared so that no tile from the old position stays paired with the new one.
        this.cursorItem.tile = null; 
    }
}
