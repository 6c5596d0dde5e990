package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a 256x256 pixel map tile image.
 */
public final class MapTile extends TileKey implements MapLayers, DownloadListener {
	/**
	 * Indexed by quadrant 0..3, computed as x bit + 2 * y bit. Used only in type 1 URLs.
	 */
	private static final char[] quadKeyChars = {'q', 'r', 't', 's'};
	
	/** Image data (compressed image). */
	public byte[] imageData;
	
	/** Decompressed image ready to be drawn. */
	public Image image;
	
	/** The canvas to notify after loading. */
	private MapCanvas listener;

	/** Placeholder image that gets loaded if a map tile is not available. */
	private static Image notAvailableImage;
	
	public MapTile(final int pixelX, final int pixelY, final int zoom, final int type, final MapCanvas listener) {
		// Pixel coordinates are divided by 256 to get tile indices, e.g. 700 gives 2.
		super(pixelX >> 8, pixelY >> 8, zoom, type);
		
		this.listener = listener;
	}
	
	/**
	 * Must run before any tile is cleared or drawn without image data, otherwise the placeholder
	 * is null.
	 */
	public static void loadPlaceholder() throws IOException {
		MapTile.notAvailableImage = Image.createImage("/res/images/tile-na.png");
	}
	
	/**
	 * Constructs the map tile URL based on its values for <code>tileX</code>, <code>tileY</code>,
	 * <code>type</code> and <code>zoom</code>.
	 * 
	 * @return The constructed URL.
	 */
	public final String getUrl() {
        String customUrl;
        
        // A URL from serverConfig takes precedence. A null result falls back to the built-in
        // schemes. Unknown types give an empty string.
        if (App.serverConfig != null && (customUrl = App.serverConfig.tileUrl(tileX, tileY, zoom, type)) != null) {
            return customUrl;
        }
        
        final StringBuffer buffer = new StringBuffer();

		switch (type) {
			case 0:
				buffer.append("http://"); 
				buffer.append("mt");
				// The host digit is (x + y) % 4, e.g. x=5 and y=6 give "mt3".
				buffer.append((tileX + tileY) % 4);
				buffer.append(".google.com/mt?n=404&v=w2.25");
				buffer.append("&x=");
				buffer.append(tileX);
				buffer.append("&y=");
				buffer.append(tileY);
				buffer.append("&zoom=");
				buffer.append(zoom);
				break;
			case 1:
				buffer.append("http://");
				buffer.append("kh");
				buffer.append((tileX + tileY) % 4);
				buffer.append(".google.com/kh?v=10&n=404&t=t");

				// Writes 17 - zoom characters, most significant bit first, e.g. x=2 and y=1 at
				// zoom 15 give "rt".
				for (int i = 17 - zoom - 1; i >= 0; i--) {
					// translate row and column to position within the quadrant in the quad tree
					final int cellId = ((tileX >> i) & 1) + (((tileY >> i) & 1) << 1);
					
					// fetch appropriate character from lookup table
					buffer.append(quadKeyChars[cellId]);
				}
	
				break;
			case 2:
			case 3:
			case 4:
				buffer.append("http://"); 
				final char c = (type == 2) ? 'r' : (type == 3) ? 'a' : 'h'; 
				buffer.append(c);
				// The digit is 2 * (y & 1) + (x & 1), e.g. x=3 and y=2 give 1.
				buffer.append(((tileY & 0x1) << 1) + (tileX & 0x1));
				buffer.append(".ortho.tiles.virtualearth.net/tiles/");
				buffer.append(c);

				for (int i = 17 - zoom - 1; i >= 0; i--) {
					// translate row and column to position within the quadrant in the quad tree
					final int cellId = ((tileX >> i) & 1) + (((tileY >> i) & 1) << 1);
					
					// append the quadrant digit
					buffer.append(cellId);
				}
				
	            buffer.append(type == 2 ? ".png" : ".jpeg");
	
				buffer.append("?g=29");
				break;
			case 5:
			case 6:
				buffer.append(type == 5 ? 
					"http://png.maps.yimg.com/png?v=3.1.0" :
					"http://aerial.maps.yimg.com/tile?v=1.4&t=a");

				buffer.append("&x=");
				buffer.append(tileX);
				buffer.append("&y=");
				// y is flipped: half of 2^(17-zoom), minus 1, minus tileY. At zoom 15 this is 1 -
				// tileY.
				buffer.append(((1 << (17 - zoom)) >> 1) - 1 - tileY);
				buffer.append("&z=");
				buffer.append(zoom + 1);
				
				break;
			case 7:
			case 8:
				buffer.append("http://");
				buffer.append("tiles");
				buffer.append((tileX + tileY) % 4 + 1);
				buffer.append(type == 7 ? ".ask.com/map" : ".ask.com/sat");
				buffer.append('/');
				buffer.append(zoom + 2);
				buffer.append('/');
				// x and y are offset by half of 2^(17-zoom). At zoom 15 that is 2, so tile 5
				// becomes 3. The host number is 1 to 4.
				buffer.append(tileX - ((1 << (17 - zoom)) >> 1));
				buffer.append('/');
				buffer.append((tileY - ((1 << (17 - zoom)) >> 1)));
				
				break;
		}
		
		return buffer.toString();
	}
	
	public final void onDownloaded(final byte[] data) {
		// With lowMemory the bytes are stored and decoded on every draw. Otherwise they are
		// decoded once here. A failed decode leaves image null, and the listener is still
		// notified.
		if (App.lowMemory) {
			// keep the compressed data; it gets decoded when drawing
			this.imageData = data;
		} else {
			try {
				// decompress image data into drawable image
				this.image = Image.createImage(data, 0, data.length);
			} catch (final Exception e) {
				Log.logException(e, false, "Invalid image data");
			}
		}
		
		if (this.listener != null) {
			this.listener.addTile(this);
		}
	}
	
	public final void onFailed() {
		// not available, so use the placeholder image
		this.image = MapTile.notAvailableImage;
		
		if (this.listener != null) {
			this.listener.addTile(this);
		}
	}
	
	public final boolean equals(final Object object) {
		// compare classes
		if (!(object instanceof MapTile))
			return false;

		final MapTile mapTile = (MapTile) object; 
		
		// compare tile types, coordinates and zoom levels
		if (( this.tileX != mapTile.tileX) 
				|| (this.tileY != mapTile.tileY) 
				|| (this.zoom != mapTile.zoom)
				|| (this.type != mapTile.type)
		   ) 
			return false;

		return true;
	}

	/**
	 * Checks whether this tile overlaps with the tile specified by <code>aTile</code>.
	 * 
	 * @param aTile The tile to check the overlap state of to this tile
	 * @return <code>true</code> if the tiles overlap, <code>false</code> if not
	 */
	private boolean isOverlapping(final TileKey aTile) {
		// find out whether this tile is within the viewport by checking the
		// coordinates of its bounding rectangle
		final int deltaX = ((tileX << 8) - aTile.tileX) + App.centerX;
		final int deltaY = ((this.tileY << 8) - aTile.tileY) + App.centerY;

		// Tiles of a different type or zoom never overlap. tileX << 8 is a pixel offset, e.g.
		// index 3 gives 768.
		return type == aTile.type 
			&& zoom == aTile.zoom 
			&& TileKey.overlaps(deltaX, deltaY, 256, 256); 
	}
	
	public final void draw(final Graphics aGraphics, final TileKey centerTile) {
		// determine the virtual position within the image based on the
		// difference between the tile and center tile coordinates
		final int deltaX = ((tileX << 8) - centerTile.tileX) + App.centerX;
		final int deltaY = ((this.tileY << 8) - centerTile.tileY) + App.centerY;
		
		if (!isOverlapping(centerTile)) {
			return;
		}
		
		// draw the tile
		Image image;
		// An image set by clearImage takes precedence. The decoded image is not stored, so each
		// draw decodes again.
		if (App.lowMemory && this.image == null) {
			// decode the stored image data on demand
			try {
				image = Image.createImage(this.imageData, 0, this.imageData.length);
			} catch (final Exception e) {
				Log.logException(e, false, "Invalid image data");
				
				// error loading the image, so use placeholder
				image = MapTile.notAvailableImage;
			}
		} else if (this.image != null) {
			image = this.image;
		} else {
			image = MapTile.notAvailableImage;
		}
		
		aGraphics.drawImage(image, deltaX, deltaY, Graphics.TOP | Graphics.LEFT);
	}

}
