/*
 * Shows the map: it keeps the current MapPosition, whose tileX/tileY are the map pixel at the
 * screen centre, and draws cached MapTile objects, the info layer, markers and a menu overlay over
 * a white background. setView must run first, because it sizes the screen, creates the tile cache,
 * starts the PanController and TileLoader threads and queues the visible tiles. Key presses, soft
 * keys and pointer drags pan, zoom, switch layers or drive the numbered menu, and after a move the
 * visible tiles that are missing from the cache are queued again. Loaded tiles come back through
 * addTile, and stopThreads ends both worker threads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class MapCanvas extends Canvas implements 
        MapLayers, MapCommands {
    
    /**
     * Started by setView; keyPressed sets its per-axis speeds when App.smoothPan is on, and
     * keyReleased sets them back to 0.
     */
    private PanController panner;

    /** Creates map canvas. */
    public MapCanvas(final Callback aMidlet) {
        // Only stores the callback; nothing else is usable until setView has run.
        midlet = aMidlet;
    }
    
    /** Key codes that toggle the menu in full screen mode. */
    private int[] softKeyCodes = {
            -6,
            -7,
            -20,
            -21,
            -22,
            -51,
            -52,
            57345,
            57346,
            65529,
            65530
    };
    
    /* Menu Entries */
    public String[] menuItems = {
            " 1. Services ",
            " 2. Go to ",
            " 3. Bookmarks ",
            " 4. Markers ",
            " 5. Joystick Mode ",
            " 6. Settings ",
            " 7. Help ",
            " 8. Exit "
    };
    
    /* Corresponding commands */
    private Command[] menuCommands = {
            CMD_1,
            CMD_2,
            CMD_3,
            CMD_4,
            CMD_5,
            CMD_6,
            CMD_7,
            CMD_8
    };
    
    /** Position on map. */
    public MapPosition position;
    
    /** Position saving. */
    private MapPosition savedPosition;
    /**
     * LatLon computed from savedPosition by getTileSet; it is recomputed only when position no
     * longer matches savedPosition.
     */
    private LatLon savedTileSet;
    
    /** Reference to midlet. */
    public Callback midlet;
    
    /** Reference to tile caching and loading layer. */
    public TileLoader tileLoader;
    
    /** Menu graphics */
    public MapOverlay overlay;
    
    /** Tile cache. */
    private SyncBoundedBuffer tileCache;
    
    /** Is menu open? */
    public boolean menuOpen;
    
    /** Touching overlay busy? */
    private boolean overlayTouched;
    
    /** Selected menu item. */
    public int menuIndex;
    
    /** Operation mode: 0 normal, 1 number keys select items, 2 number keys pan. */
    public int mode;
    
    /** When pointer was pressed. */
    private int lastPointerX;
    /**
     * pointerPressed sets the last pointer point; pointerDragged moves the map by the difference
     * to the new point and then stores that point.
     */
    private int lastPointerY;

    /**
     * Turns on / off full screen mode.
     * Use only when pixelX/Y is set.
     * Make sure fullScreen already has
     * the toggled value.
     */
    private void applyFullScreen() {
        // Without full screen support the flag is forced off, and only the screen size and the
        // tile cache are reset.
        if (App.hasJavaProfiles) {
            // dx and dy hold the view's top-left map pixel (position minus centre), so the same
            // map area stays at the top-left after the centre moves; for example tileX 1000 with
            // centerX 120 gives dx 880, and a new centerX of 160 sets tileX to 1040.
            int dx = 0, dy = 0;

            // if position is null, we're at start up
            // and don't need to compute pixel offset
            if (position != null) {
                dx = (position.tileX - App.centerX);
                dy = (position.tileY - App.centerY);
            }
            // Full screen is switched on first so that maxTileCount, and with it the new cache
            // bound, covers the larger full screen area; normal mode is restored afterwards if
            // App.fullScreen is off.
            setFullScreenMode(true);
            
            // have to run atleast once
            updateScreenSize();
            resetTileCache();
            
            // re-run to set correct for unset
            if (!App.fullScreen) {
                setFullScreenMode(false);
                updateScreenSize();
            }
            
            // update pixel pos if we were already
            // at some position
            if (position != null) {
                position.tileX = dx + App.centerX;
                position.tileY = dy + App.centerY;
                refreshOverlay();
                sendUpdate(true, false);
            }
        }
        else {
            // sanitize
            App.fullScreen = false;
            Log.debug("Full screen mode not supported.");
            updateScreenSize();
            resetTileCache();
        }
    }
    
    /** Updates screen size info. */
    private void updateScreenSize() {
        App.screenWidth = getWidth();
        App.screenHeight = getHeight();
        App.centerX = App.screenWidth >> 1;
        App.centerY = App.screenHeight >> 1;
        // Tiles are 256 px; for a 240x320 screen this gives (2 + (238 >> 8)) * (2 + (318 >> 8)) =
        // 2 * 3 = 6 tiles.
        App.tileCount = (2 + ((App.screenWidth-2) >> 8)) * 
                (2 + ((App.screenHeight-2) >> 8));
        // maxTileCount only grows, so a cache built by resetTileCache is never smaller than the
        // largest screen seen so far needs.
        if (App.tileCount > App.maxTileCount)
            App.maxTileCount = App.tileCount;
    }
    
    public final void updateCommands() {
        // remove commands
        try {
            // Commands are removed and then added back only outside full screen, where the menu is
            // opened through soft keys instead; errors while removing are ignored.
            removeCommand(CMD_1);
            removeCommand(CMD_2);
            removeCommand(CMD_3);
            removeCommand(CMD_4);
            removeCommand(CMD_6);
            removeCommand(CMD_7);
            removeCommand(CMD_8);
        }
        catch (Exception e) {}
        
        // add all on normal, remove on full screen
        if (!App.fullScreen) {
            addCommand(CMD_1);
            addCommand(CMD_2);
            addCommand(CMD_3);
            addCommand(CMD_4);
            addCommand(CMD_6);
            addCommand(CMD_7);
            addCommand(CMD_8);
        }
    }
    
    /** Sets view position. */
    public final void setView(final MapPosition aPosition) {
        // Order matters: applyFullScreen creates the tile cache that queueVisibleTiles uses, and
        // TileLoader.instance is set before the loader is created.
        applyFullScreen();
        position = aPosition.copy();
        getTileSet();
        mode = 0;
        menuOpen = false;
        panner = new PanController(this);
        panner.start();
        TileLoader.instance = this;
        // The loader gets the proxy server only when App.proxyEnabled is set;
        // refreshLoaderSettings changes it later.
        tileLoader = new TileLoader(App.proxyEnabled ? App.serverInfo : null);
        tileLoader.start();
        overlay = new MapOverlay(this);
        queueVisibleTiles();
        sendUpdate(true, true);
    }
    
    /** Queues visible tiles for loading. */
    public final synchronized void queueVisibleTiles() {
        int pixelX = position.tileX - App.centerX;
        int pixelY = position.tileY - App.centerY;
        // offset is the screen x of the first partly visible tile's left edge: pixelX 300 gives
        // 300 % 256 = 44, so -44; pixelX -300 gives 256 - 44 = 212, so -212; pixelX -512 gives
        // 256, so -256, which the next lines turn into 0.
        int offsetX = pixelX >= 0 ? pixelX % 256 : 256 - -pixelX % 256;
        int offsetY = pixelY >= 0 ? pixelY % 256 : 256 - -pixelY % 256;
        offsetX = -offsetX;
        if (offsetX == -256) offsetX = 0;
        offsetY = -offsetY;
        if (offsetY == -256) offsetY = 0;
        // Steps one tile at a time from the first partly visible tile until the screen width is
        // covered. The point pixelX + i - offsetX lies in the tile whose origin is pixelX + i, and
        // MapTile keeps only the tile index (pixel >> 8).
        for (int i = offsetX; i < App.screenWidth; i += 256) {
            for (int j = offsetY; j < App.screenHeight; j += 256) {
                final MapTile tile = new MapTile(
                        pixelX + i - offsetX, pixelY + j - offsetY,
                        position.zoom, position.type, this);
                // A tile that find already locates in the cache is not queued again.
                if (tileCache.find(tile) == null) tileLoader.load(tile);
            }
        }
        repaint();
    }
    
    /** Adds a tile to cache. Called when download complete. */
    public final synchronized void addTile(final MapTile tile) {
        // Synchronized on the canvas together with queueVisibleTiles and resetTileCache, while
        // paint locks the cache object itself while it draws.
        tileCache.enqueue(tile);
        repaint();
    }
    
    /** Creates new empty tile cache. */
    public final synchronized void resetTileCache() {
        // Drops every cached tile; the new bound is App.maxTileCount at the time of the call.
        tileCache = new SyncBoundedBuffer(App.maxTileCount);
    }

    /** Update loader settings. */
    public final void refreshLoaderSettings() {
        if (tileLoader != null) {
            // enable / disable proxy
            tileLoader.proxy = App.proxyEnabled ? App.serverInfo : null;
        }
    }
    
    /** Repaints canvas. */
    public final void paint(final Graphics g) {
        final int w = getWidth(), h = getHeight();
        // A size change makes this flip App.fullScreen, and toggleFullScreen flips it back when
        // App.hasJavaProfiles is set, so the mode stays the same while the screen size, the
        // commands and the tile queue are redone for the new size.
        if (w != App.screenWidth || h != App.screenHeight) {
            App.fullScreen = !App.fullScreen;
            toggleFullScreen();
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        // Tiles are drawn in cache order, each placed against position; the info layer, markers
        // and overlay are then painted on top in that order.
        synchronized (tileCache) {
            for (int i = 0, l = tileCache.size; i < l; i++) {
                final MapTile tile = (MapTile) tileCache.get(i);
                tile.draw(g, position);
            }
        }
        if (App.infoVisible)
            ((InfoLayer) midlet.services[4]).paint(g);
        App.markers.draw(g, position);
        if (overlay != null) overlay.draw(g);
    }
    
    public final void keyPressed(int keyCode) {
        // number keys select menu items while menu is open
        boolean competing = menuOpen && isNumericKey(keyCode);
    	// The incoming code is kept because keyCode is replaced by its game action in the default
    	// branch, and the mode reset at the end compares against KEY_NUM9.
    	final int tmp = keyCode;
        if (competing) {
    		selectMenuItem(keyCode - 48); // number key with '0' offset
    		return;
    	}
        switch (keyCode) {
            case KEY_POUND:
                // '#' and '*' zoom only when neither the menu nor item-select mode is active, and
                // reloadTiles drops pending loads for the old level.
                if (menuOpen || mode == 1) break;
                zoomOut();
                reloadTiles();
                break;
            case KEY_STAR:
                if (menuOpen || mode == 1) break;
                zoomIn();
                reloadTiles();
                break;
            case KEY_NUM0:
                // In mode 1 the '0' key walks through the layers backwards.
                if (mode != 1) selectNextLayer();
                else selectPreviousLayer();
                reloadTiles();
                break;
            case KEY_NUM1:
                // In mode 2, digits 1 to 9 except 5 pan like a keypad (1 up-left, 2 up, 9
                // down-right): with smoothPan they set a panner speed of 2, otherwise they jump 16
                // pixels.
                switch (mode) {
                    case 1:
                        midlet.startService(0);
                        break;
                    case 2:
                        if (App.smoothPan) {
                            panner.setX(-2);
                            panner.setY(-2);
                        }
                        else pan(-16, -16);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_NUM2:
                switch (mode) {
                    case 1:
                        midlet.showSettingsPage(2);
                        break;
                    case 2:
                        if (App.smoothPan) {
                            panner.setY(-2);
                        }
                        else pan(0, -16);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_NUM3:
                if (mode == 2) {
                    if (App.smoothPan) {
                        panner.setX(2);
                        panner.setY(-2);
                    }
                    else pan(16, -16);
                }
                break;
            case KEY_NUM4:
                if (mode == 2) {
                    if (App.smoothPan) {
                        panner.setX(-2);
                    }
                    else pan(-16, 0);
                }
                break;
            case KEY_NUM5:
                if (mode != 1) {
                    // 2 - mode swaps 0 and 2, and mode 1 is excluded, so '5' switches pan mode on
                    // and off.
                    mode = 2 - mode;
                    repaint();
                }
                break;
            case KEY_NUM6:
                switch (mode) {
                    case 1:
                        midlet.newBookmark();
                        break;
                    case 2:
                        if (App.smoothPan) {
                            panner.setX(2);
                        }
                        else pan(16, 0);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_NUM7:
                switch (mode) {
                    case 0:
                        midlet.promptIfNewMarker();
                        break;
                    case 2:
                        if (App.smoothPan) {
                            panner.setX(-2);
                            panner.setY(2);
                        }
                        else pan(-16, 16);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_NUM8:
                switch (mode) {
                    case 0:
                        toggleFullScreen();
                        break;
                    case 1:
                        midlet.showCurrentPosition();
                        break;
                    case 2:
                        if (App.smoothPan) {
                            panner.setY(2);
                        }
                        else pan(0, 16);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_NUM9:
                switch (mode) {
                    case 0:
                        // '9' enters mode 1 from normal mode; pressed again in mode 1, it returns
                        // to mode 0 and toggles the menu.
                        mode = 1;
                        repaint();
                        break;
                    case 1:
                        mode = 0;
                        // display menu
                        toggleMenu();
                        break;
                    case 2:
                        if (App.smoothPan) {
                            panner.setX(2);
                            panner.setY(2);
                        }
                        else pan(16, 16);
                        break;
                    default:
                        break;
                }
                break;
            default:
                if (App.fullScreen) {
                    // get softkeys pressed
                    boolean pressed = false;
                    // In full screen, any code listed in softKeyCodes toggles the menu and skips
                    // the game action handling.
                    for (int i = 0; i < softKeyCodes.length; i++) {
                        if (keyCode == softKeyCodes[i]) {
                            toggleMenu();
                            pressed = true;
                            break;
                        }
                    }
                    if (pressed) break;
                }
                switch (keyCode = getGameAction(keyCode)) {
                    case UP:
                        // menuIndex runs from 1 to menuItems.length; with 8 items UP maps 1 to (1
                        // + 6) % 8 + 1 = 8 and 5 to 4.
                        if (menuOpen) {
                            // loop last -> first
                            menuIndex = ((menuIndex + menuItems.length - 2)
                                    % menuItems.length) + 1;
                            repaint();
                            break;
                        }
                        if (App.smoothPan) panner.setY(-2);
                        else pan(0, -16);
                        break;
                    case LEFT:
                        if (menuOpen) break;
                        if (App.smoothPan) panner.setX(-2);
                        else pan(-16, 0);
                        break;
                    case RIGHT:
                        if (menuOpen) break;
                        if (App.smoothPan) panner.setX(2);
                        else pan(16, 0);
                        break;
                    case DOWN:
                        // DOWN maps 8 to 8 % 8 + 1 = 1 and 3 to 4.
                        if (menuOpen) {
                            // loop first -> last
                            menuIndex = ((menuIndex % 
                                    menuItems.length) + 1);
                            repaint();
                            break;
                        }
                        if (App.smoothPan) panner.setY(2);
                        else pan(0, 16);
                        break;
                    case FIRE: // joystick press
                        // FIRE picks the highlighted item when the menu is open, and otherwise
                        // asks the midlet to show its menu.
                        if (menuOpen) selectMenuItem(menuIndex);
                        else midlet.showMenu();
                        break;
                    default:
                        break;
                }
                break;
        }
        // Mode 1 lasts for one key: any key other than '9', with the menu closed, returns to
        // normal mode.
        if (!menuOpen && tmp != KEY_NUM9 && mode == 1) 
        	mode = 0;
    }
    
    public final void selectMenuItem(final int pressed) {
    	// pressed is 1-based; menuItems and menuCommands are parallel arrays, so item n runs
    	// menuCommands[n-1] through the midlet's commandAction.
    	if (pressed >= 1 && pressed <= menuItems.length) {
            // direct keypress for menu item
            menuOpen = false;
            repaint();
            midlet.commandAction(menuCommands[pressed-1], this);
        }
        else if (pressed == -13) {
        	menuOpen = false;
        	repaint();
        	midlet.showMainScreen();
        }
    }
    
    /** Checks if key code is for number key. */
    private static boolean isNumericKey(final int keyCode) {
    	// Relies on KEY_NUM0 to KEY_NUM9 being consecutive codes (48 to 57).
    	if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ||
    			keyCode == KEY_STAR ||
    			keyCode == KEY_POUND) {
    		return true;
        }
        return false;
    }


    public final void keyReleased(int keyCode) {
        // keys work in normal mode if menu is not open
        if (isNumericKey(keyCode)) {
	    	// Releasing a digit does nothing while the menu is open; in pan mode, releasing any
	    	// pan digit stops both axes, because the diagonal keys set both.
	    	if (menuOpen)
	    		return;
	    	else if (mode == 2 &&
	        		keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9 && keyCode != KEY_NUM5) {
	    			panner.setX(0);
	                panner.setY(0);
	            return;
	        }
    	}
    	// Other keys, digits outside pan mode included, stop the axis of their game action; a key
    	// with no such action changes nothing.
    	keyCode = getGameAction(keyCode);
    	switch (keyCode) {
		case UP:
		case DOWN:
			panner.setY(0);
			break;
		case RIGHT:
		case LEFT:
			panner.setX(0);
			break;
		}
    }
    
    /**  Called when pointer pushed. */
    public final void pointerPressed(final int x, final int y) {
        // Pointer events are ignored unless this canvas is the screen being shown.
        if (midlet.display.getCurrent() != this) return;
        // check overlay grabbing
        if (overlay.hit(x, y)) {
            overlayTouched = true;
            return;
        }
        lastPointerX = x;
        lastPointerY = y;
    }

    /** Called when pointer moves. */
    public final void pointerDragged(final int x, final int y) {
        if (overlayTouched) return;
        if (midlet.display.getCurrent() != this) return;
        // The map follows the finger: dragging 10 px right lowers tileX by 10; tiles are queued on
        // every move, while the overlay and tracker updates wait for the release.
        position.tileX += lastPointerX - x;
        position.tileY += lastPointerY - y;
        lastPointerX = x;
        lastPointerY = y;
        queueVisibleTiles();
    }

    /** Called when pointer released. */
    public final void pointerReleased(final int x, final int y) {
        if (midlet.display.getCurrent() != this) return;
        // check overlay grabbing
        
        if (overlayTouched) {
            overlayTouched = false;
            return;
        }
        
        // After a drag, the overlay and the tracker are updated once here instead of on every
        // move.
        overlay.refresh();
        sendUpdate(true, false);
        queueVisibleTiles();
   }
    
    /** Pans map view by specified pixel amount.
     * @param x - how many pixels to move view right
     * @param y - how many pixels to move view down
     */
    public final void pan(final int x, final int y) {
        // Positive x moves the view right, e.g. pan(16, 0) with tileX 1000 gives 1016; the
        // overlay, tracker and tile queue then follow.
        position.tileX += x;
        position.tileY += y;
        overlay.refresh();
        sendUpdate(true, false);
        queueVisibleTiles();
    }
    
    /** Clears loader queue and queues tiles that are in view again. */
    public final synchronized void reloadTiles() {
        // Pending loads are dropped first, so tiles for an earlier zoom or layer are not fetched
        // after the change.
        tileLoader.clear();
        queueVisibleTiles();
    }

    /** Reloads view at specified position. */
    public final void reloadView(final MapPosition position) {
        // Unlike pan, this does not queue tiles itself.
        this.position = position.copy();
        overlay.refresh();
        sendUpdate(true, false); 
        // store zoom level
        if (App.gpsUrl.length() > 0 && App.autoSync == 2 &&
                midlet.gpsService.isRunning()) 
            App.gpsZoom = this.position.zoom;
    }
    
    /** Zooms map to specified level. */
    public final void zoomTo(final int zoom) {
        // Moves one level per step, and each step stops at zoomIn's limit of 17 or at getMinZoom,
        // so a target beyond either bound ends at that bound.
        final int current = position.zoom;
        if (zoom > current) {
            for (int i = current; i < zoom; i++) {
                zoomIn();
            }
        } else {
            for (int i = zoom; i < current; i++) {
                zoomOut();
            }
        }
    }

    /** Sets new view mode. */
    public final void setMode(final int mode) {
        // getMinZoom depends on the new type, so a zoom below that minimum is raised to it;
        // sendUpdate(false, false) refreshes the info layer without a tracker update.
        position.type = mode;
        if (position.zoom < getMinZoom())
            zoomTo(getMinZoom());
        refreshOverlay();
        sendUpdate(false, false); 
    }
    
    /** Returns min zoom level for the mode. */
    public final int getMinZoom() {
        // Minimum levels: type 1 allows -4, types 0, 5 and 6 allow 0, and any other type allows
        // -2.
        if (position.type == 1) {
            return -4;
        }
        else if (position.type == 0 ||
        		 position.type == 5 || 
        		 position.type == 6) {
            return 0;
        }
        else return -2; 
    }
    
    /** Zooms out one level. */
    public final void zoomOut() {
        if (position.zoom == getMinZoom())
            return;
        // Lowering zoom doubles the centre pixel, e.g. tileX 1000 becomes 2000, so the same map
        // point stays centred on a map twice as wide.
        position.zoom--;
        position.tileX <<= 1;
        position.tileY <<= 1;
        overlay.refresh();
        sendUpdate(true, false); 
        // With a GPS URL set, autoSync at 2 and the GPS service running, the new zoom is stored in
        // App.gpsZoom.
        if (App.gpsUrl.length() > 0 && App.autoSync == 2 &&
                midlet.gpsService.isRunning()) 
            App.gpsZoom = position.zoom;
    }
    
    /** Zooms in one level. */
    public final void zoomIn() {
        if (position.zoom == 17)
            return;
        position.zoom++;
        // Raising zoom halves the centre pixel, rounding down: tileX 1001 becomes 500.
        position.tileX >>= 1;
        position.tileY >>= 1;
        overlay.refresh();
        sendUpdate(true, false); 
        if (App.gpsUrl.length() > 0 && App.autoSync == 2 &&
                midlet.gpsService.isRunning()) 
            App.gpsZoom = position.zoom;
    }
    
    /** Refreshes overlay. */
    public final void refreshOverlay() {
        if (overlay != null) overlay.refresh();
    }
    
    /** Sends updated position to map updater. */
    private void sendUpdate(final boolean map, final boolean force) {
        // Does nothing unless the info layer is visible; then it resizes its places and, when map
        // is true, asks the tracker thread for an update with force passed through. Any exception
        // is swallowed, so a failure here never stops panning or zooming.
        try {
            InfoLayer info = null;
            if (App.infoVisible) {
                info = (InfoLayer) midlet.services[4];
                info.resizePlaces();
                if (map) midlet.trackerThread.update(force);
            }
        }
        catch (Exception e) {}
    }
    
    /** Determines are there any active map layers. */
    private static boolean hasActiveLayers() {
        // Guards the two layer searches, whose loops end only on an enabled layer.
        boolean enabled = false;
        for (int i = 0; i < MAP_TYPE_COUNT; i++) {
            if (App.layerEnabled[i]) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }
    
    /** Toggles menu. */
    public final void toggleMenu() {
        menuOpen = !menuOpen;
        if (menuOpen) menuIndex = 1;
        repaint();
    }
    
    /** Selects first active layer from current one onwards.
     *  If not active layers, skip layer set. */
    public final void selectNextLayer() {
        if (!hasActiveLayers()) return;
        // Starts after the current type and wraps to 0 past MAP_TYPE_COUNT - 1; if only the
        // current layer is enabled, the search comes back to it.
        for (int layer = position.type + 1; ; layer++) {
            if (layer >= MAP_TYPE_COUNT)
                layer = layer % MAP_TYPE_COUNT;
            if (!App.layerEnabled[layer]) continue;
            setMode(layer);
            queueVisibleTiles();
            break;
        }
    }
    
    /** Toggles full screen mode. */
    public final void toggleFullScreen() {
        // Keeps the top-left map pixel as applyFullScreen does, but leaves the tile cache as it is
        // and rebuilds the commands for the new mode; without full screen support it does nothing.
        if (App.hasJavaProfiles) {
            int dx = 0, dy = 0;
    
            // if position is null, we're at start up
            // and don't need to compute pixel offset
            if (position != null) {
                dx = (position.tileX - App.centerX);
                dy = (position.tileY - App.centerY);
            }
    
            // toggle full screen
            App.fullScreen = !App.fullScreen;
            setFullScreenMode(App.fullScreen);
            updateScreenSize();
            updateCommands();
            
            // update pixel pos if we were already
            // at some position
            if (position != null) {
                position.tileX = dx + App.centerX;
                position.tileY = dy + App.centerY;
            }
            queueVisibleTiles();
        }
    }
    
    /** Selects first active layer from the one
     *  before current layer. 
     *  If no active layers, skip layer set. */
    private void selectPreviousLayer() {
        if (!hasActiveLayers()) return;
        // Mirror of selectNextLayer: it starts before the current type and wraps from -1 to
        // MAP_TYPE_COUNT - 1.
        for (int layer = position.type - 1; ; layer--) {
            if (layer < 0)
                layer += MAP_TYPE_COUNT;
            if (!App.layerEnabled[layer]) continue;
            setMode(layer);
            queueVisibleTiles();
            break;
        }
    }

    /** Stops loader threads. */
    public final void stopThreads() {
        if (panner != null) {
            // The flag is set before notify, so a panner waiting on its own monitor wakes and sees
            // it; join then waits for the thread to end, and an interrupt just stops the wait.
            panner.stopRequested = true;
            synchronized (panner) {
                panner.notify();
            }
            try {
                panner.join();
            }
            catch (InterruptedException e) {}
        }
        if (tileLoader != null) {
            // The loader is shut down and joined the same way, after the panner.
            tileLoader.shutdown();
            try {
                tileLoader.join();
            }
            catch (InterruptedException e) {}
        }
    }
    
    public final LatLon getTileSet() {
        // Recomputes the LatLon from a stored copy() of position only when position no longer
        // matches that stored copy.
        if (!position.sameAs(savedPosition)) {
            savedPosition = position.copy();
            savedTileSet = LatLon.fromPosition(savedPosition);
        }
        return savedTileSet;
    }

}
