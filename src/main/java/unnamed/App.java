package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static holder for all settings, saved to the "MGMaps" record store as numbered records (see
 * loadSettings and saveSettings).
 */
public final class App implements MapLayers {
  // ****************************************************************
  // Application Settings
  // ****************************************************************
  public static LocationList profile;
  public static OverlayManager radarOptions;
  public static MapTileProvider serverConfig;
  public static GpsSource gpsSource;
  public static ProxyConfig serverInfo;
  // Section flags
  public static boolean[] sectionEnabled;
  public static boolean[] layerFlags;
  public static boolean[] featureFlags;
  public static boolean autoSend, useTracking, sendDisabled;
  public static int minInterval, minIntervalFloor, retryLimit;
  public static int gpsMethod;
  public static String gpsUrl;
  public static int zoomLevel;
  public static boolean useBacklight;
  public static boolean useAlarm ;
  public static boolean notifyEnabled, notifyOnError, logEnabled, useCustomItems, verbose, vibrate;
  public static boolean keepAwake, showOverlay;
  public static int timeoutSeconds;
  public static String serverHost;
  public static String serverUser;
  public static String serverLogin;
  public static String serverFilter;
  public static String serverPath;
  public static String serverSuffix;
  public static int intervalA, intervalB, intervalC, intervalD;
  public static String statusText;
  public static int displayMode;
  // Capabilities detected.
  public static boolean hasJavaProfiles;
  public static boolean hasBluetooth;
  public static boolean hasLocation;
  public static boolean initialized;

  /**
   * resetDefaults copies these arrays, so changing a live flag never alters the defaults.
   */
  private static final boolean[] defaultSections = new boolean[] { true, true, false, false, false, false, false, false, false };
  private static final boolean[] defaultLayers = new boolean[] { true, true, true, false };
  private static final boolean[] defaultFeatures = new boolean[] { true, true };

  public static TileLoader uploader;

  public static boolean rangeEnabled, rangeFlag;
  public static int rangeA;
  public static int rangeB;
  public static int rangeC;
  public static int rangeD;
  public static int rangeE;
  public static int rangeF;
  public static int rangeG;
  public static int rangeH;
  public static String rangeName;

  private static RecordStore recordStore;

  private App() {
  }

  // Function to initialize global components
  public static void init() {

    // Detect capabilities
    detectJavaFeatures();
    try {
      MapTile.loadPlaceholder();
      Icons.load();
    } catch (IOException e) {
      Log.logException(e, true, "Error initializing images");
    }

    statusText = "";

    // This must come after detectJavaFeatures, because useCustomItems takes the detected
    // hasJavaProfiles.
    resetDefaults(true);
    // Start with no proxy
    uploader = startUploader();

  }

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
          // Throwable is caught so that NoClassDefFoundError, as well as ClassNotFoundException,
          // marks custom items as missing.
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

    // Set only after all capability checks, since loadSettings reads it when picking gpsMethod.
    initialized = true;

  }

  public static void applyDisplayMode() {
    // Mode 0 forces custom items on, mode 2 forces them off, and mode 1 keeps the detected value.
    if (displayMode == 0) {
      hasJavaProfiles = true;
    } else if (displayMode == 2) {
      hasJavaProfiles = false;
    }
  }

  public static void resetDefaults(boolean isFirstTime) {
    // Application options
    useBacklight = false;
    useAlarm = false;
    notifyEnabled = true;
    notifyOnError = true;
    logEnabled = true;
    useCustomItems = hasJavaProfiles;
    verbose = false;
    vibrate = false;
    timeoutSeconds = 0;
    keepAwake = false;
    
    sendDisabled = false;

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
      radarOptions = new OverlayManager();
      // Setup service configuration
      serverConfig = new MapTileProvider();
    }


    minInterval = minIntervalFloor = 4;
    // Map sections
    sectionEnabled = new boolean[defaultSections.length];
    for (int i = 0; i < defaultSections.length; i++) {
      sectionEnabled[i] = defaultSections[i];
    }
    autoSend = false;
    useTracking = true;
    gpsMethod = 1;
    gpsUrl = "";
    retryLimit = 10;
    zoomLevel = 2;
    showOverlay = true;
    layerFlags = new boolean[defaultLayers.length];
    for (int i = 0; i < defaultLayers.length; i++) {
      layerFlags[i] = defaultLayers[i];
    }
    featureFlags = new boolean[defaultFeatures.length];
    for (int i = 0; i < defaultFeatures.length; i++) {
      featureFlags[i] = defaultFeatures[i];
    }
    displayMode = 1;

    rangeEnabled = false;
    rangeA = 30;
    rangeB = 90;
    rangeC = 120;
    rangeD = 80;
    rangeE = 8;
    rangeF = 600;
    rangeG = 5;
    rangeH = 300;
    rangeFlag = true;
    rangeName = "none";

    serverLogin = "";
    serverUser = "";

    serverFilter = "filter m/20";
    serverHost = "rotate.aprs2.net:14580";
    serverLogin = "";
    serverPath = "www.tileserver.example";
    serverSuffix = "$";
  }

  private static boolean openStore() {
    try {
      closeStore();
      // Closing first means at most one handle to the store is held.
      recordStore = RecordStore.openRecordStore("MGMaps", true);
      return true;
    } catch (RecordStoreException e) {
      Log.logException(e, true, "Error opening record store");
      return false;
    }
  }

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
    int c = 1, version = 0;
    /* Order of record data:
      1.  Version number
      2.  Locations
      3.  Proxy settings
      4.  Alarm
      5.  Backlight, interval, auto send, tracking, display mode
      6.  Section flags
      7.  Overlay options
      8.  Notification and display options
      9.  GPS URL and settings
      10. Map display flags
      11. Interval settings
      12. Server settings
    */

    try {

      // Get the version number
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      version = ds.readInt();
      Log.debug("propsVersion="+version);
      // Older versions use the legacy record layout.
      if (version < 2) {
        // Versions below 2 use the one-value-per-record layout read by loadFallbackSettings.
        throw new Exception("Old version");
      }
    } catch (Exception e) {
      Log.logException(e, false, "Error loading settings - loading version 1.");
      boolean loaded = loadFallbackSettings();
      // Every exit path refreshes the overlays and the uploader proxy from whatever was loaded.
      refreshScreens(null);
      updateUploaderTarget();
      return loaded;
    }

    try {

      c++;
      // Read locations
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      profile.readFrom(ds, version);

      c++;
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      // Proxy settings
      sendDisabled = ds.readBoolean();
      serverInfo.host = ds.readUTF();
      serverInfo.port = ds.readInt();
      serverInfo.username = ds.readUTF();
      serverInfo.password = ds.readUTF();

      // Only if this property exists.
      if (version > 19) {
        c++;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));

        useAlarm = ds.readBoolean();
      }

      c = 5;
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      // Backward compatibility
      if (version <= 12) ds.readInt();

      useBacklight = ds.readBoolean();
      minInterval = ds.readInt();
      // Enforce minimum interval
      if (minInterval  < minIntervalFloor) {
        minInterval = minIntervalFloor;
      }
      if (version > 13) autoSend = ds.readBoolean();
      if (version > 2) useTracking = ds.readBoolean();
      if (version > 6) {
        displayMode = ds.readInt();

        // Backward compatibility...
        if (version <= 12) {
          ds.readInt();
          ds.readInt();
        }
        applyDisplayMode();

      }

      c++;
      data = recordStore.getRecord(c);
      ds = new DataInputStream(new ByteArrayInputStream(data));
      sectionEnabled = new boolean[SECTION_COUNT];
      for (int i = 0; i < SECTION_COUNT; i++) {
       try {
         // Backward compatability...
          int j = i;
          // Versions 7 and below lack flag 6, so their later flags shift up one slot and slot 6
          // stays false.
          if (version <= 7 && i > 5) j = i+1;
          sectionEnabled[j] = ds.readBoolean();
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
        radarOptions.load(ds);
      }

      if (version > 3) {
        c = 8;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));
        notifyEnabled = ds.readBoolean();
        if (version > 15) notifyOnError = ds.readBoolean();
        if (version > 20) logEnabled = ds.readBoolean();

        useCustomItems = ds.readBoolean();
        // Custom items are forced off without profile support, and forced on for versions 12 and
        // below.
        if (!hasJavaProfiles) { useCustomItems = false; }
        else if (version <= 12) useCustomItems = true;

        if (version > 4) vibrate = ds.readBoolean();

        if (version > 20) timeoutSeconds = ds.readInt();

        if (version > 8) {
          verbose = ds.readBoolean();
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
        retryLimit = ds.readInt();
        // Fall back to the default on invalid values
        if (retryLimit < 0) retryLimit = 10;
        zoomLevel = ds.readInt();
        if (zoomLevel < 0 || zoomLevel > 17) zoomLevel = 2;

        if (version > 9) {
          gpsMethod = ds.readInt();
          // Disable if no GPS support is available.
          if (!hasBluetooth && !hasLocation && initialized) {
            gpsMethod = 0;
          }
        }

        if (version > 10) keepAwake = ds.readBoolean();
      }

      if (version > 9) {
        c = 10;
        data = recordStore.getRecord(c);
        ds = new DataInputStream(new ByteArrayInputStream(data));

        showOverlay = ds.readBoolean();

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
          // Older records may hold fewer than six flags; any not read stay false.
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

      if (version > 18) {
        c = 11;
        loadDisplaySettings(recordStore, c);

        c++;
        loadServerSettings(recordStore, c);
      }

    } catch (Exception e) {
      Log.logException(e, false, "Error loading settings, loading defaults.");
      // Any read failure discards everything loaded so far and replaces the lists and overlays
      // with fresh defaults.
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
   * The read order must match saveDisplaySettings exactly.
   */
  private static void loadDisplaySettings(RecordStore store, int c) throws IOException,
      RecordStoreException {
    byte[] data;
    DataInputStream ds;
    data = store.getRecord(c);
    ds = new DataInputStream(new ByteArrayInputStream(data));

    rangeEnabled = ds.readBoolean();
    rangeA = ds.readInt();
    rangeB = ds.readInt();
    rangeC = ds.readInt();
    rangeD = ds.readInt();
    rangeE = ds.readInt();
    rangeF = ds.readInt();
    rangeG = ds.readInt();
    rangeH = ds.readInt();
    rangeFlag = ds.readBoolean();
    rangeName = ds.readUTF();
  }

  private static void loadServerSettings(RecordStore store, int c) throws IOException, RecordStoreException {
    byte[] data;
    DataInputStream ds;
    data = store.getRecord(c);
    ds = new DataInputStream(new ByteArrayInputStream(data));

    serverLogin = ds.readUTF();

    // Skipped value
    ds.readUTF();
    serverUser = ds.readUTF();
    serverSuffix = ds.readUTF();
    serverHost = ds.readUTF();
    serverPath = ds.readUTF();

    serverFilter = ds.readUTF();
  }

  // Legacy layout: one value per record
  private static boolean loadFallbackSettings() {
    // Every legacy record is copied into this buffer at offset 0, and reset() rewinds the stream
    // to its start. A record longer than 4096 bytes fails the whole load.
    byte[] buf = new byte[4096];
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DataInputStream ds = new DataInputStream(bais);

      recordStore.getRecord(1,buf,0);
      sendDisabled = ds.readBoolean();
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
      // The overlay flag is optional in this record, and the old value stays if it is absent.
      boolean hasOverlay = recordStore.getRecord(7,buf,0) > 1;
      useBacklight = ds.readBoolean();
      try {
        if (hasOverlay) showOverlay = ds.readBoolean();
      } catch (Exception e) {
      }

      ds.reset();
      recordStore.getRecord(8,buf,0);
      minInterval = ds.readInt();

      ds.reset();
      // Record 6 is never read here. Records from 9 on are passed to the location list.
      profile.loadFromStore(recordStore, 9);
      // Enforce minimum interval
      if (minInterval  < minIntervalFloor) {
        minInterval = minIntervalFloor;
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
      commitRecord(ds, bos, 1);

      profile.writeTo(ds);
      commitRecord(ds, bos, 2);

      ds.writeBoolean(sendDisabled);
      // Proxy settings
      ds.writeUTF(serverInfo.host);
      ds.writeInt(serverInfo.port);
      ds.writeUTF(serverInfo.username);
      ds.writeUTF(serverInfo.password);
      commitRecord(ds, bos, 3);

      ds.writeBoolean(useAlarm);
      commitRecord(ds, bos, 4);

      ds.writeBoolean(useBacklight);
      ds.writeInt(minInterval);
      ds.writeBoolean(autoSend);
      ds.writeBoolean(useTracking);
      ds.writeInt(displayMode);
      commitRecord(ds, bos, 5);

      // Section enabled settings
      for (int i = 0; i < SECTION_COUNT; i++) {
        ds.writeBoolean(sectionEnabled[i]);
      }
      commitRecord(ds, bos, 6);

      // Radar options
      radarOptions.save(ds);
      commitRecord(ds, bos, 7);

      // Misc options
      ds.writeBoolean(notifyEnabled);
      ds.writeBoolean(notifyOnError);
      ds.writeBoolean(logEnabled);
      ds.writeBoolean(useCustomItems);
      ds.writeBoolean(vibrate);
      ds.writeInt(timeoutSeconds);
      ds.writeBoolean(verbose);
      commitRecord(ds, bos, 8);

      // GPS Settings
      ds.writeUTF(gpsUrl);
      ds.writeInt(retryLimit);
      ds.writeInt(zoomLevel);
      ds.writeInt(gpsMethod);
      ds.writeBoolean(keepAwake);
      commitRecord(ds, bos, 9);

      // Map display items
      ds.writeBoolean(showOverlay);
      for (int i = 0; i < LAYER_COUNT; i++) {
        ds.writeBoolean(layerFlags[i]);
      }
      for (int i = 0; i < FEATURE_COUNT; i++) {
        ds.writeBoolean(featureFlags[i]);
      }
      for (int i = 0; i < 6; i++) {
        ds.writeBoolean(serverConfig.mapEnabled[i]);
      }

      commitRecord(ds, bos, 10);

      saveDisplaySettings(ds, bos, 11);
      saveServerSettings(ds, bos, 12);

    } catch (Exception e) {
      if (!saveRetry) {
        Log.logException(e, false, "Error saving settings to record store. Saving defaults.");
        resetDefaults(true);
        // The retry flag limits this to one further attempt, so a store that keeps failing cannot
        // recurse.
        saveSettings(true);
      } else {
        Log.logException(e, false, "Error saving default settings to record store.");
      }
      return false;
    }
    if (saveRetry) {
      trimRecords(12);
    }
    return true;
  }

  private static void saveDisplaySettings(DataOutputStream ds, ByteArrayOutputStream bos, int c) throws IOException,
      RecordStoreException {
    // Range options
    ds.writeBoolean(rangeEnabled);
    ds.writeInt(rangeA);
    ds.writeInt(rangeB);
    ds.writeInt(rangeC);
    ds.writeInt(rangeD);
    ds.writeInt(rangeE);
    ds.writeInt(rangeF);
    ds.writeInt(rangeG);
    ds.writeInt(rangeH);
    ds.writeBoolean(rangeFlag);
    ds.writeUTF(rangeName);

    commitRecord(ds, bos, c);
  }

  private static void saveServerSettings(DataOutputStream ds, ByteArrayOutputStream bos, int c) throws IOException,
      RecordStoreException {
    ds.writeUTF(serverLogin);
    ds.writeUTF("h");
    ds.writeUTF(serverUser);
    ds.writeUTF(serverSuffix);
    ds.writeUTF(serverHost);
    ds.writeUTF(serverPath);
    ds.writeUTF(serverFilter);
    commitRecord(ds, bos, c);
  }

  /**
   * Writes the buffered bytes as record cc, then empties the buffer for the next record. When the
   * record does not exist, addRecord takes the next free id, which equals cc only if records are
   * written in ascending order.
   */
  private static void commitRecord(DataOutputStream ds, ByteArrayOutputStream bos, int cc) throws
      RecordStoreException, IOException {
    ds.flush();
    byte[] data = bos.toByteArray();
    try {
      recordStore.setRecord(cc, data, 0, data.length);
    } catch (InvalidRecordIDException e) {
      recordStore.addRecord(data, 0, data.length);
    }

    // Clear the buffer
    bos.reset();
  }

  /**
   * Treats the record count as the highest id, which holds only while ids run from 1 without gaps.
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
  public static void wipeSettings() {
    // The store is deleted and recreated, so the records added by saveSettings start again from id
    // 1.
    deleteStore();
    openStore();
    saveSettings(false);
    closeStore();

  }

  private static TileLoader startUploader() {
    // serverInfo becomes the uploader's proxy only while sendDisabled is true; otherwise the proxy
    // is null.
    uploader = new TileLoader(sendDisabled ? serverInfo : null);
    uploader.start();
    return uploader;
  }

  public static void submit(DownloadListener task) {
    uploader.addTask(task);
  }

  // Refresh the overlays and, if given, the first and fourth screens
  public static void refreshScreens(Screen2[] scrs) {
    radarOptions.removeItemsByMask(6);
    if (radarOptions.flags[0])
      radarOptions.insertItems(2, 2, profile.locations, profile.names, 1);
    // Passing null refreshes only the overlays. Otherwise scrs needs at least four entries.
    if (scrs == null) return;

    scrs[0].refresh();
    scrs[3].refresh();
  }

  public static void updateUploaderTarget() {
    // If proxies need restarting
    if (uploader != null) {
      uploader.proxy = (sendDisabled ? serverInfo : null);
    }
  }

  // Shut down proxy connections
  public static void stopUploader() {
    if (uploader != null) {
      uploader.shutdown();
      try {
        // Waits for the uploader thread to end. An interrupt just stops the wait.
        uploader.join();
      } catch (InterruptedException e) {}
    }
  }
}
