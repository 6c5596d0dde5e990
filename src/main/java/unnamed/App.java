/*
 * Holds the application's global settings in static fields, detects what the device supports and
 * persists the settings in a record store. init detects capabilities, loads images, applies
 * defaults and then starts the tile loader. load opens the store, reads it and closes it again;
 * save deletes the store and writes records 1 to 12 afresh. Each settings group lives in its own
 * numbered record, so the read order in loadSettings must match the write order in saveSettings,
 * and version checks gate fields added later. After every load the overlays are rebuilt and the
 * loader's proxy is set to follow proxyEnabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class App implements MapLayers {
  // ****************************************************************
  // Application Settings
  // ****************************************************************
  public static LocationList profile;
  public static OverlayManager markers;
  public static MapTileProvider serverConfig;
  public static GpsSource gpsSource;
  public static ProxyConfig serverInfo;
  // Map type flags
  public static boolean[] layerEnabled;
  public static boolean[] layerFlags;
  public static boolean[] featureFlags;
  public static boolean autoStart, rememberPosition, proxyEnabled;
  public static int maxTileCount, tileCount, gpsRefresh;
  public static int autoSync;
  public static String gpsUrl;
  public static int gpsZoom;
  public static boolean lowMemory;
  public static boolean infoVisible ;
  public static boolean showCursor, showTitleBar, showHints, fullScreen, backlightOn, smoothPan;
  public static boolean nokiaGpsFix, metricUnits;
  public static int fontSize;
  public static String aprsServer;
  public static String passcode;
  public static String callsign;
  public static String aprsFilter;
  public static String aprsComment;
  public static String aprsSymbol;
  public static int screenWidth, screenHeight, centerX, centerY;
  public static String appVersion;
  public static int midpSupport;
  // Capabilities detected.
  public static boolean hasJavaProfiles;
  public static boolean hasBluetooth;
  public static boolean hasLocation;
  /**
   * Set true at the end of detectJavaFeatures; loadSettings only zeroes autoSync for a device
   * without GPS support once this is true.
   */
  public static boolean initialized;

  /**
   * Default templates, copied element by element into new arrays by resetDefaults so that later
   * edits to the live flags never change them.
   */
  private static final boolean[] defaultSections = new boolean[] { true, true, false, false, false, false, false, false, false };
  private static final boolean[] defaultLayers = new boolean[] { true, true, true, false };
  private static final boolean[] defaultFeatures = new boolean[] { true, true };

  public static TileLoader uploader;

  public static boolean trackingEnabled, smartBeacon;
  public static int minTurn;
  public static int turnSlope;
  public static int highSpeedInterval;
  public static int highSpeed;
  public static int lowSpeed;
  public static int lowSpeedInterval;
  public static int turnTime;
  public static int txInterval;
  public static String trackerType;

  /**
   * Open only between openStore and closeStore; the load and save helpers read and write through
   * it without opening it themselves.
   */
  private static RecordStore recordStore;

  private App() {
  }

  // Function to initialize global components
  public static void init() {

    // Detect capabilities
    detectJavaFeatures();
    try {
      // An image load failure is logged and init goes on with the remaining steps.
      MapTile.loadPlaceholder();
      Icons.load();
    } catch (IOException e) {
      Log.logException(e, true, "Error initializing images");
    }

    appVersion = "";

    // This must come after detectJavaFeatures, because fullScreen takes the detected
    // hasJavaProfiles.
    resetDefaults(true);
    // Start with no proxy
    uploader = startUploader();

  }

  /**
   * Fills hasJavaProfiles, hasBluetooth and hasLocation. Classes are probed with Class.forName and
   * Throwable is caught, so a missing class (for example a NoClassDefFoundError) counts as no
   * support rather than ending init.
   */
  private static void detectJavaFeatures() {

    // Microedition profile
    // Check for custom item support (MIDP 2.0).

    String profiles = System.getProperty("microedition.profiles");
    if (profiles != null) {
      String[] profileList = HttpUtil.split(profiles, ' ');
      hasJavaProfiles = false;
      for (int i = 0; i < profileList.length; i++) {
        // See if an MIDP2 profile or higher exists
        if (profileList[i].length() > 5 && profileList[i].charAt(5) >= '2') {
          hasJavaProfiles = true;
          break;
        }
      }

      // Check if custom controls exist
      if (hasJavaProfiles) {
        try {
          Class.forName("javax.microedition.lcdui.CustomItem");
        } catch (Throwable t) {
          hasJavaProfiles = false;
        }
      }
    } else {
      hasJavaProfiles = false;
    }

    // Check Bluetooth support.
    try {
      Class.forName("javax.bluetooth.LocalDevice");
      hasBluetooth = true;
    } catch (Throwable t) {
      hasBluetooth = false;
    }

    // Check Location support.
    if (hasJavaProfiles) {
      // Location support needs three things: the MIDP 2 result above, a non-empty location version
      // property and a loadable Location class.
      String version = System.getProperty("microedition.location.version");
      hasLocation = (version != null && version.length() > 0);
      if (hasLocation) {
        try {
          Class.forName("javax.microedition.location.Location");
        } catch (Throwable t) {
          hasLocation = false;
        }
      }
    } else {
      hasLocation = false;
    }

    // Set only after all capability checks, since loadSettings reads it when picking autoSync.
    initialized = true;

  }

  /**
   * midpSupport 0 forces the MIDP 2 path on and 2 forces it off; 1, the default, keeps the
   * detected value. loadSettings calls this before reading fullScreen, which depends on the
   * result.
   */
  public static void applyDisplayMode() {
    if (midpSupport == 0) {
      hasJavaProfiles = true;
    } else if (midpSupport == 2) {
      hasJavaProfiles = false;
    }
  }

  /**
   * With isFirstTime false the existing profile, markers and serverConfig objects are kept; only
   * true replaces them. serverInfo is replaced on every call, so the uploader keeps the previous
   * object as its proxy until updateUploaderTarget runs.
   */
  public static void resetDefaults(boolean isFirstTime) {
    // Application options
    lowMemory = false;
    infoVisible = false;
    showCursor = true;
    showTitleBar = true;
    showHints = true;
    fullScreen = hasJavaProfiles;
    backlightOn = false;
    smoothPan = false;
    fontSize = 0;
    nokiaGpsFix = false;
    
    proxyEnabled = false;

    // Proxy settings
    serverInfo = new ProxyConfig();
    serverInfo.host = "0.0.0.0";
    serverInfo.port = 0;
    serverInfo.username = "";
    serverInfo.password = "";

    // First time run or resetting
    if (isFirstTime) {
      // Setup location list
      profile = new LocationList();
      // Setup overlays
      markers = new OverlayManager();
      // Setup service configuration
      serverConfig = new MapTileProvider();
    }


    // tileCount stays 4 and is the floor that both loaders clamp a stored maxTileCount to.
    maxTileCount = tileCount = 4;
    // Map types rotated
    layerEnabled = new boolean[defaultSections.length];
    for (int i = 0; i < defaultSections.length; i++) {
      layerEnabled[i] = defaultSections[i];
    }
    autoStart = false;
    rememberPosition = true;
    autoSync = 1;
    gpsUrl = "";
    gpsRefresh = 10;
    gpsZoom = 2;
    metricUnits = true;
    layerFlags = new boolean[defaultLayers.length];
    for (int i = 0; i < defaultLayers.length; i++) {
      layerFlags[i] = defaultLayers[i];
    }
    featureFlags = new boolean[defaultFeatures.length];
    for (int i = 0; i < defaultFeatures.length; i++) {
      featureFlags[i] = defaultFeatures[i];
    }
    midpSupport = 1;

    trackingEnabled = false;
    minTurn = 30;
    turnSlope = 90;
    highSpeedInterval = 120;
    highSpeed = 80;
    lowSpeed = 8;
    lowSpeedInterval = 600;
    turnTime = 5;
    txInterval = 300;
    smartBeacon = true;
    trackerType = "none";

    callsign = "";
    passcode = "";

    aprsFilter = "filter m/20";
    aprsServer = "rotate.aprs2.net:14580";
    callsign = "";
    aprsComment = "www.tileserver.example";
    aprsSymbol = "$";
  }

  /**
   * Closes any store that is still open, then opens "MGMaps" and creates it if absent. load and
   * save ignore the result; after a failure recordStore stays null, so the next record access
   * throws and ends up in the callers' catch paths.
   */
  private static boolean openStore() {
    try {
      closeStore();
      recordStore = RecordStore.openRecordStore("MGMaps", true);
      return true;
    } catch (RecordStoreException e) {
      Log.logException(e, true, "Error opening record store");
      return false;
    }
  }

  /**
   * Errors while closing are ignored, but the field is always cleared so the next openStore starts
   * fresh.
   */
  private static void closeStore() {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      recordStore = null;
    }
  }

  // Load application settings and locations from the rms
  private static boolean loadSettings() {
    // Loading location data
    byte[] data;
    DataInputStream ds;
    // c is the record id being read, and record ids begin at 1.
    int c = 1, version = 0;
    /* Order of record data:
      1.  Version number
      2.  Locations
      3.  Proxy settings
      4.  WikiMapia
      5.  Low memory, cache size, auto-start, remember position, MIDP support
      6.  Map types rotated
      7.  Overlay options
      8.  Screen and panning options
      9.  GPS URL and settings
      10. Map display flags
      11. Tracking settings
      12. APRS-IS settings
    */

    try {

      // Get the version number
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      version = ds.readInt();
      Log.debug("propsVersion="+version);
      // Older versions use the legacy record layout.
      if (version < 2) {
        throw new Exception("Old version");
      }
    } catch (Exception e) {
      Log.logException(e, false, "Error loading settings - loading version 1.");
      boolean loaded = loadFallbackSettings();
      // Even after the legacy load, overlays are rebuilt and the loader's proxy is updated, the
      // same as after a normal load.
      refreshScreens(null);
      updateUploaderTarget();
      return loaded;
    }

    try {

      c++;
      // Read locations
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      // The version is passed on so LocationList can read older record formats.
      profile.readFrom(ds, version);

      c++;
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      // Proxy settings
      proxyEnabled = ds.readBoolean();
      serverInfo.host = ds.readUTF();
      serverInfo.port = ds.readInt();
      serverInfo.username = ds.readUTF();
      serverInfo.password = ds.readUTF();

      // Only if this property exists.
      if (version > 19) {
        c++;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));

        infoVisible = ds.readBoolean();
      }

      // Set absolutely rather than incremented, because record 4 may have been skipped above.
      c = 5;
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      // Backward compatibility
      if (version <= 12) ds.readInt();

      lowMemory = ds.readBoolean();
      maxTileCount = ds.readInt();
      // Enforce minimum interval
      if (maxTileCount  < tileCount) {
        maxTileCount = tileCount;
      }
      if (version > 13) autoStart = ds.readBoolean();
      if (version > 2) rememberPosition = ds.readBoolean();
      if (version > 6) {
        midpSupport = ds.readInt();

        // Backward compatibility...
        if (version <= 12) {
          ds.readInt();
          ds.readInt();
        }
        // Must run before record 8 is read, because the fullScreen rule there checks
        // hasJavaProfiles.
        applyDisplayMode();

      }

      c++;
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      layerEnabled = new boolean[SECTION_COUNT];
      for (int i = 0; i < SECTION_COUNT; i++) {
       try {
         // Backward compatability...
          int j = i;
          // Version 7 and older stored one flag fewer, so flags from index 6 on move up one slot:
          // i = 6 is stored at j = 7.
          if (version <= 7 && i > 5) j = i+1;
          layerEnabled[j] = ds.readBoolean();
        } catch (Exception e) {
          // Older records may hold fewer flags
          if (i < 2) throw e;
          else break;
        }
      }

      if (version > 2) {
        c = 7;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));
        markers.load(ds);
      }

      if (version > 3) {
        c = 8;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));
        showCursor = ds.readBoolean();
        if (version > 15) showTitleBar = ds.readBoolean();
        if (version > 20) showHints = ds.readBoolean();

        fullScreen = ds.readBoolean();
        // Without MIDP 2 features fullScreen is always off; for version 12 or older with them it
        // is forced on, whatever was stored.
        if (!hasJavaProfiles) { fullScreen = false; }
        else if (version <= 12) fullScreen = true;

        if (version > 4) smoothPan = ds.readBoolean();

        if (version > 20) fontSize = ds.readInt();

        if (version > 8) {
          backlightOn = ds.readBoolean();
        }
      }

      if (version > 5) {
        c = 9;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));
        // Backward compatability.
        if (version <= 12) ds.readBoolean();
        gpsUrl = ds.readUTF();
        if (gpsUrl == null) gpsUrl = "";
        gpsRefresh = ds.readInt();
        // Fall back to the default on invalid values
        if (gpsRefresh < 0) gpsRefresh = 10;
        gpsZoom = ds.readInt();
        // Zoom is accepted in 0..17; anything else, for example 20, falls back to 2.
        if (gpsZoom < 0 || gpsZoom > 17) gpsZoom = 2;

        if (version > 9) {
          autoSync = ds.readInt();
          // Disable if no GPS support is available.
          if (!hasBluetooth && !hasLocation && initialized) {
            autoSync = 0;
          }
        }

        if (version > 10) nokiaGpsFix = ds.readBoolean();
      }

      if (version > 9) {
        c = 10;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));

        metricUnits = ds.readBoolean();

        layerFlags = new boolean[LAYER_COUNT];
        for (int i = 0; i < LAYER_COUNT; i++) {
          layerFlags[i] = ds.readBoolean();
        }

        featureFlags = new boolean[FEATURE_COUNT];
        for (int i = 0; i < FEATURE_COUNT; i++) {
          featureFlags[i] = ds.readBoolean();
        }

        // Backward compatability.
        if (version <= 11) ds.readBoolean();

        if (version > 14) {
          // A new 6-entry array replaces the old one; if the record ends early the loop stops and
          // the remaining entries stay false.
          serverConfig.mapEnabled = new boolean[6];
          for (int i = 0; i < 6; i++) {
            try {
              serverConfig.mapEnabled[i] = ds.readBoolean();
            } catch (Exception e) {
              break;
            }
          }
        }
      }

      // Records 11 and 12 exist only from version 19; older data keeps the defaults for tracking
      // and APRS.
      if (version > 18) {
        c = 11;
        loadTrackingSettings(recordStore, c);

        c++;
        loadAprsSettings(recordStore, c);
      }

    } catch (Exception e) {
      // Any failure after the version check discards partly loaded values: resetDefaults(true)
      // also replaces the profile, markers and serverConfig.
      Log.logException(e, false, "Error loading settings, loading defaults.");
      resetDefaults(true);
      refreshScreens(null);
      updateUploaderTarget();
      return false;
    }

    refreshScreens(null);
    updateUploaderTarget();
    return true;
  }

  /**
   * The read order must match saveTrackingSettings exactly.
   */
  private static void loadTrackingSettings(RecordStore store, int c) throws IOException,
      RecordStoreException {
    // Reads record c; an IOException or RecordStoreException passes up to the catch in
    // loadSettings, which restores the defaults.
    byte[] data;
    DataInputStream ds;
    data = store.getRecord(c);
    ds = new DataInputStream(new ByteArrayInputStream(data));

    trackingEnabled = ds.readBoolean();
    minTurn = ds.readInt();
    turnSlope = ds.readInt();
    highSpeedInterval = ds.readInt();
    highSpeed = ds.readInt();
    lowSpeed = ds.readInt();
    lowSpeedInterval = ds.readInt();
    turnTime = ds.readInt();
    txInterval = ds.readInt();
    smartBeacon = ds.readBoolean();
    trackerType = ds.readUTF();
  }

  /**
   * Field order is callsign, an unused string, passcode, symbol, server, comment, filter, matching
   * saveAprsSettings, which writes "h" into the unused slot.
   */
  private static void loadAprsSettings(RecordStore store, int c) throws IOException, RecordStoreException {
    byte[] data;
    DataInputStream ds;
    data = store.getRecord(c);
    ds = new DataInputStream(new ByteArrayInputStream(data));

    callsign = ds.readUTF();

    // Skipped value
    ds.readUTF();
    passcode = ds.readUTF();
    aprsSymbol = ds.readUTF();
    aprsServer = ds.readUTF();
    aprsComment = ds.readUTF();

    aprsFilter = ds.readUTF();
  }

  // Legacy layout: one value per record
  private static boolean loadFallbackSettings() {
    // One 4096-byte buffer is reused for every record: getRecord copies the record to offset 0 and
    // ds.reset rewinds the stream to the start, so each read begins at byte 0. A record longer
    // than the buffer makes getRecord throw, which leads to the defaults.
    byte[] buf = new byte[4096];
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DataInputStream ds = new DataInputStream(bais);

      recordStore.getRecord(1,buf,0);
      proxyEnabled = ds.readBoolean();
      ds.reset();
      recordStore.getRecord(2,buf,0);
      serverInfo.host = ds.readUTF();
      ds.reset();
      recordStore.getRecord(3,buf,0);
      serverInfo.port = ds.readInt();
      ds.reset();
      recordStore.getRecord(4,buf,0);
      serverInfo.username = ds.readUTF();
      ds.reset();
      recordStore.getRecord(5,buf,0);
      serverInfo.password = ds.readUTF();
      ds.reset();
      // Record 7 holds lowMemory and, when it is longer than one byte, metricUnits; a failed
      // metricUnits read is ignored.
      boolean hasOverlay = recordStore.getRecord(7,buf,0) > 1;
      lowMemory = ds.readBoolean();
      try {
        if (hasOverlay) metricUnits = ds.readBoolean();
      } catch (Exception e) {
      }

      ds.reset();
      recordStore.getRecord(8,buf,0);
      maxTileCount = ds.readInt();

      ds.reset();
      // Locations are read from record 9 onward by LocationList itself.
      profile.loadFromStore(recordStore, 9);
      // Enforce minimum interval
      if (maxTileCount  < tileCount) {
        maxTileCount = tileCount;
      }
    } catch (Exception e) {
      Log.logException(e, false, "Error loading settings, loading defaults.");
      resetDefaults(true);
      return false;
    }
    return true;
  }

  // Save settings; on failure the defaults are saved instead
  private static boolean saveSettings(boolean saveRetry) {
    ByteArrayOutputStream bos;
    DataOutputStream ds;
    try {
      bos = new ByteArrayOutputStream();
      ds = new DataOutputStream(bos);

      // Version number
      ds.writeInt(21); // current version
      // Each commitRecord call stores the bytes gathered so far under the given id and empties the
      // buffer, so every group starts in a record of its own.
      commitRecord(ds, bos, 1);

      profile.writeTo(ds);
      commitRecord(ds, bos, 2);

      ds.writeBoolean(proxyEnabled);
      // Proxy settings
      ds.writeUTF(serverInfo.host);
      ds.writeInt(serverInfo.port);
      ds.writeUTF(serverInfo.username);
      ds.writeUTF(serverInfo.password);
      commitRecord(ds, bos, 3);

      ds.writeBoolean(infoVisible);
      commitRecord(ds, bos, 4);

      ds.writeBoolean(lowMemory);
      ds.writeInt(maxTileCount);
      ds.writeBoolean(autoStart);
      ds.writeBoolean(rememberPosition);
      ds.writeInt(midpSupport);
      commitRecord(ds, bos, 5);

      // Map types rotated
      for (int i = 0; i < SECTION_COUNT; i++) {
        ds.writeBoolean(layerEnabled[i]);
      }
      commitRecord(ds, bos, 6);

      // Markers
      markers.save(ds);
      commitRecord(ds, bos, 7);

      // Misc options
      ds.writeBoolean(showCursor);
      ds.writeBoolean(showTitleBar);
      ds.writeBoolean(showHints);
      ds.writeBoolean(fullScreen);
      ds.writeBoolean(smoothPan);
      ds.writeInt(fontSize);
      ds.writeBoolean(backlightOn);
      commitRecord(ds, bos, 8);

      // GPS Settings
      ds.writeUTF(gpsUrl);
      ds.writeInt(gpsRefresh);
      ds.writeInt(gpsZoom);
      ds.writeInt(autoSync);
      ds.writeBoolean(nokiaGpsFix);
      commitRecord(ds, bos, 9);

      // Map display items
      ds.writeBoolean(metricUnits);
      for (int i = 0; i < LAYER_COUNT; i++) {
        ds.writeBoolean(layerFlags[i]);
      }
      for (int i = 0; i < FEATURE_COUNT; i++) {
        ds.writeBoolean(featureFlags[i]);
      }
      // Writes six entries, the size loadSettings gives mapEnabled; a shorter array throws here
      // and leads to the retry below.
      for (int i = 0; i < 6; i++) {
        ds.writeBoolean(serverConfig.mapEnabled[i]);
      }

      commitRecord(ds, bos, 10);

      saveTrackingSettings(ds, bos, 11);
      saveAprsSettings(ds, bos, 12);

    } catch (Exception e) {
      // saveRetry limits this to one retry: the defaults are saved with saveRetry true, and a
      // second failure is only logged.
      if (!saveRetry) {
        Log.logException(e, false, "Error saving settings to record store. Saving defaults.");
        resetDefaults(true);
        saveSettings(true);
      } else {
        Log.logException(e, false, "Error saving default settings to record store.");
      }
      return false;
    }
    // Only after defaults were saved successfully are records above 12 deleted.
    if (saveRetry) {
      trimRecords(12);
    }
    return true;
  }

  private static void saveTrackingSettings(DataOutputStream ds, ByteArrayOutputStream bos, int c) throws IOException,
      RecordStoreException {
    // Tracking options
    ds.writeBoolean(trackingEnabled);
    ds.writeInt(minTurn);
    ds.writeInt(turnSlope);
    ds.writeInt(highSpeedInterval);
    ds.writeInt(highSpeed);
    ds.writeInt(lowSpeed);
    ds.writeInt(lowSpeedInterval);
    ds.writeInt(turnTime);
    ds.writeInt(txInterval);
    ds.writeBoolean(smartBeacon);
    ds.writeUTF(trackerType);

    commitRecord(ds, bos, c);
  }

  private static void saveAprsSettings(DataOutputStream ds, ByteArrayOutputStream bos, int c) throws IOException,
      RecordStoreException {
    ds.writeUTF(callsign);
    ds.writeUTF("h");
    ds.writeUTF(passcode);
    ds.writeUTF(aprsSymbol);
    ds.writeUTF(aprsServer);
    ds.writeUTF(aprsComment);
    ds.writeUTF(aprsFilter);
    commitRecord(ds, bos, c);
  }

  private static void commitRecord(DataOutputStream ds, ByteArrayOutputStream bos, int cc) throws
      RecordStoreException, IOException {
    // Flushing moves any buffered output into bos before its bytes are taken.
    ds.flush();
    byte[] data = bos.toByteArray();
    try {
      recordStore.setRecord(cc, data, 0, data.length);
    } catch (InvalidRecordIDException e) {
      // setRecord throws InvalidRecordIDException when record cc does not exist yet, and addRecord
      // then appends it with the store's next id. save deletes the store first, so ids are
      // assigned from 1 in write order and match cc while records are written in ascending order.
      recordStore.addRecord(data, 0, data.length);
    }

    // Clear the buffer
    bos.reset();
  }

  /**
   * Assumes ids are contiguous from 1: with 14 records and a maximum of 12, records 14 and 13 are
   * deleted in that order.
   */
  private static void trimRecords(int maxRecordCount) {
    try {
      int recordCount = recordStore.getNumRecords();
      while (recordCount > maxRecordCount) {
        recordStore.deleteRecord(recordCount--);
      }
    } catch (Exception e) {
      Log.logException(e, false, "Error clearing record store");
    }
  }

  private static void deleteStore() {
    try {
      // A failure, for example when the store does not exist yet, is only logged, and save goes on
      // to open and write a new store.
      RecordStore.deleteRecordStore("MGMaps");
    } catch (Exception e) {
      Log.logException(e, false, "Error deleting record store");
    }
  }

  public static void load() {
    openStore();
    loadSettings();
    closeStore();
  }

  // Recreate the store with the current settings and close it
  public static void save() {
    // Deleting first makes every record id new, so commitRecord adds the records in order from id
    // 1.
    deleteStore();
    openStore();
    saveSettings(false);
    closeStore();

  }

  private static TileLoader startUploader() {
    // serverInfo becomes the uploader's proxy only while proxyEnabled is true; otherwise the proxy
    // is null.
    uploader = new TileLoader(proxyEnabled ? serverInfo : null);
    uploader.start();
    return uploader;
  }

  /**
   * uploader is set by init; until then it is null and this call throws.
   */
  public static void submit(DownloadListener task) {
    uploader.addTask(task);
  }

  // Refresh the overlays and, if given, the first and fourth screens
  public static void refreshScreens(Service[] scrs) {
    // Items matching mask 6 are removed, and the saved locations are added again only while flag 0
    // of the overlay manager is set. A non-null scrs needs at least four entries, since indexes 0
    // and 3 are refreshed.
    markers.removeItemsByMask(6);
    if (markers.flags[0])
      markers.insertItems(2, 2, profile.locations, profile.names, 1);
    if (scrs == null) return;

    scrs[0].refresh();
    scrs[3].refresh();
  }

  public static void updateUploaderTarget() {
    // If proxies need restarting
    if (uploader != null) {
      // Sets the loader's proxy to the current serverInfo, which resetDefaults may have replaced,
      // or to null when proxyEnabled is false.
      uploader.proxy = (proxyEnabled ? serverInfo : null);
    }
  }

  // Shut down proxy connections
  public static void stopUploader() {
    if (uploader != null) {
      // shutdown is followed by join, so this returns only after the loader thread has ended,
      // unless the wait is interrupted, which is ignored.
      uploader.shutdown();
      try {
        uploader.join();
      } catch (InterruptedException e) {}
    }
  }
}
