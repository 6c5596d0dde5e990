/*
 * Acts as the application's whole user interface and command dispatcher. startApp builds every
 * form, list and service once, and commandAction routes each command to a handler by command
 * identity and by which screen is current. Handlers read and write the static settings in App and
 * drive the MapCanvas. Navigation keeps the screens to return to on screenStack, which
 * showMainScreen empties. The starting flag stays true until the map is first shown, and while it
 * is set several map-dependent actions are refused. startApp must run before any other method,
 * because it creates display, screenStack and map, and saves are queued with
 * display.callSerially(saveTask).
 */
package unnamed;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Callback implements MapCommands, MapLayers, CommandListener, ItemStateListener {

    /**
     * Set only through markLoaded. Once true, startApp skips all construction and only fetches the
     * Display again and shows the main screen.
     */
    private boolean loaded;
    /**
     * True from startApp until returnToMap or showPosition(pos, true) first shows the map. While
     * it is true, showMainScreen shows mainForm instead of the map, getZoomLevel returns 0, and
     * current-position actions return without acting.
     */
    private boolean starting;
    /**
     * Holds the screens to go back to. pushScreen pushes the screen being left, popScreen restores
     * the top one, and showMainScreen clears it. handleOk peeks at it to learn which screen a
     * confirmation belongs to.
     */
    public Stack screenStack;
    public Display display;
    /**
     * One alert serves every validation failure, and its text is set just before it is made
     * current. The screen behind it stays on screenStack, so the user returns to the form being
     * edited.
     */
    public final Alert errorAlert = new Alert("Input Error");
    public MIDlet midlet;
    public MapCanvas map;
    /**
     * Handed to display.callSerially so App.save runs on the event thread after the current event
     * has finished.
     */
    public Runnable saveTask = new Runnable() {
        public final void run() {
            App.save();
        }
    };
    private BluetoothScreen bluetoothScreen;
    /**
     * Pending GPS device string for the GPS settings page. It holds "" for none, a marker string
     * for the internal or network device, or a Bluetooth service URL. It is copied into App.gpsUrl
     * only when the page is saved.
     */
    private String bluetoothUrl;
    /**
     * Copy of App.gpsUrl taken when the GPS page opens. saveGpsSettings compares against it to
     * decide whether the device must be restarted.
     */
    private String savedGpsUrl;
    /**
     * Records whether a running GPS was switched off to start Bluetooth discovery, so it can be
     * switched on again afterwards.
     */
    private boolean gpsPausedForDiscovery;
    /**
     * Items behind the menu rows after the two zoom rows. Menu row r maps to menuEntries[r - 2],
     * so row 2 is menuEntries[0].
     */
    private Icons[] menuEntries;
    /**
     * Exactly six slots are filled by initServices. The casts elsewhere depend on slot 4 being the
     * InfoLayer and slot 5 the TrackerScreen.
     */
    public Service[] services;
    /**
     * Stays null when initServices installs the unavailable placeholder, which happens only if
     * there is no Bluetooth, no location API and App.initialized is false. When App.hasBluetooth
     * is true it is always created, so the discovery path in itemStateChanged can call it.
     */
    public GpsService gpsService;
    public TrackerThread trackerThread;
    private final Form loadingForm = new Form("MGMaps");
    private final Form mainForm = new Form("MGMaps");
    private final StringItem titleItem = new StringItem("", "");
    private final Form zoomForm = new Form("Set Zoom");
    private final TextField zoomField = new TextField("Zoom Level (0-17): ", "", 2, TextField.NUMERIC);
    private final Form mapTypeForm = new Form("Set Map Type");
    private ChoiceGroup mapTypeChoice;
    private final Form coordsForm = new Form("Set Coords");
    private final TextField latField = new TextField("Latitude: ", "", 15, TextField.ANY);
    private final TextField lonField = new TextField("Longitude: ", "", 15, TextField.ANY);
    private final Form bookmarkForm = new Form("Edit Bookmark");
    private final TextField nameField = new TextField("Location Name: ", "", 100, TextField.ANY);
    private final TextField bookmarkLatField = new TextField("Latitude: ", "", 15, TextField.ANY);
    private final TextField bookmarkLonField = new TextField("Longitude: ", "", 15, TextField.ANY);
    private ChoiceGroup bookmarkMapTypeChoice;
    private final TextField bookmarkZoomField = new TextField("Zoom Level (0-17): ", "", 2, TextField.NUMERIC);
    private final Form infoForm = new Form("Show Info");
    private final StringItem infoNameItem = new StringItem("Location Name: ", "");
    private final StringItem infoMapTypeItem = new StringItem("Map Type: ", "");
    private final StringItem infoZoomItem = new StringItem("Zoom Level: ", "");
    private final StringItem infoLatItem = new StringItem("Latitude: ", "");
    private final StringItem infoLonItem = new StringItem("Longitude: ", "");
    private final Form receivedForm = new Form("Show Info");
    private final StringItem receivedNameItem = new StringItem("Location Name: ", "");
    private final StringItem receivedLatItem = new StringItem("Latitude: ", "");
    private final StringItem receivedLonItem = new StringItem("Longitude: ", "");
    private final StringItem receivedTimeItem = new StringItem("Time received: ", "");
    private final StringItem receivedCommentItem = new StringItem("Comment: ", "");
    private final StringItem receivedSinceItem = new StringItem("Since last heard (min:sec): ", "");
    private final Form settingsForm = new Form("Settings");
    /**
     * Row index of settingsList whose page is on settingsForm, from 0 to 6. saveSettings uses it
     * to choose which fields to store.
     */
    private int settingsPage;
    private final StringItem screenSettingsItem = new StringItem("Screen Settings: ", "Show a full-screen map, scale, network indicator, or GPS information");
    /**
     * Single-row MULTIPLE groups such as this one act as checkboxes, and row 0 is read with
     * isSelected(0). The Image arrays hold only nulls, so the rows show no icons.
     */
    private final ChoiceGroup fullScreenChoice = new ChoiceGroup("Full Screen: ", Choice.MULTIPLE, new String[]{
                "Enabled"
            }, new Image[1]);
    private final ChoiceGroup scaleUnitsChoice = new ChoiceGroup("Scale Units: ", Choice.EXCLUSIVE, new String[]{
                "U.S.", "Metric"
            }, new Image[2]);
    private ChoiceGroup fontSizeChoice;
    /**
     * Rows 0 to 2 are filled with cursor, title bar and hints in startApp. Row k + 3 carries
     * App.layerFlags[k].
     */
    private final ChoiceGroup overlaysChoice = new ChoiceGroup("Default Overlays: ", Choice.MULTIPLE);
    private final ChoiceGroup gpsOverlaysChoice = new ChoiceGroup("GPS Sync Overlays: ", Choice.MULTIPLE);
    private final ChoiceGroup backlightChoice = new ChoiceGroup("Backlight: ", Choice.MULTIPLE, new String[]{
                "Always On"
            }, new Image[1]);
    private final StringItem browsingItem = new StringItem("Map Browsing Settings: ", "");
    private final ChoiceGroup autoStartChoice = new ChoiceGroup("Auto-Start: ", Choice.MULTIPLE, new String[]{
                "Yes"
            }, new Image[1]);
    private final ChoiceGroup rememberPositionChoice = new ChoiceGroup("Remember Position: ", Choice.MULTIPLE, new String[]{
                "Yes"
            }, new Image[1]);
    private final ChoiceGroup panningModeChoice = new ChoiceGroup("Map Panning Mode: ", Choice.EXCLUSIVE, new String[]{
                "Basic", "Enhanced (Slower)"
            }, new Image[2]);
    private final ChoiceGroup lowMemoryChoice = new ChoiceGroup("Low Memory: ", Choice.MULTIPLE, new String[]{
                "Yes"
            }, new Image[1]);
    private final TextField cacheSizeField = new TextField("Cache Size: ", "", 5, TextField.NUMERIC);
    private final ChoiceGroup mapTypesRotatedChoice = new ChoiceGroup("Map Types Rotated: ", Choice.MULTIPLE);
    private final StringItem gpsItem = new StringItem("GPS Settings: ", "");
    /**
     * Row order fixes the meaning used in itemStateChanged and selectGpsDevice: 0 none, 1 internal
     * location API, 2 Bluetooth, 3 network positioning.
     */
    private final ChoiceGroup gpsDeviceChoice = new ChoiceGroup("GPS Device: ", Choice.EXCLUSIVE, new String[]{
                "None", "Internal (JSR)", "Bluetooth", "Navizon"
            }, new Image[4]);
    private ChoiceGroup autoSyncChoice;
    private final TextField refreshField = new TextField("Refresh (sec): ", "", 5, TextField.NUMERIC);
    private final TextField updateZoomField = new TextField("Zoom Level (0-17): ", "", 2, TextField.NUMERIC);
    private final StringItem markerItem = new StringItem("Marker Settings: ", "");
    private final ChoiceGroup rememberMarkersChoice = new ChoiceGroup("Remember Markers: ", Choice.MULTIPLE, new String[]{
                "Yes"
            }, new Image[1]);
    private final ChoiceGroup showMarkersChoice = new ChoiceGroup("Show Markers For: ", Choice.MULTIPLE);
    private final StringItem proxyItem = new StringItem("Proxy Settings: ", "");
    private final ChoiceGroup proxyEnabledChoice = new ChoiceGroup("Proxy Enabled: ", Choice.MULTIPLE, new String[]{
                "Yes"
            }, new Image[1]);
    private final TextField serverField = new TextField("Server: ", "", 40, TextField.ANY);
    private final TextField portField = new TextField("Port: ", "", 5, TextField.NUMERIC);
    private final TextField usernameField = new TextField("Username: ", "", 20, TextField.ANY);
    private final TextField passwordField = new TextField("Password: ", "", 20, TextField.PASSWORD);
    private final StringItem advancedItem = new StringItem("Advanced Settings: ", "Override auto-detected phone capabilities (you should restart the application after changing any of the following options)");
    private final ChoiceGroup gpsFixChoice = new ChoiceGroup("Nokia 6620/30 GPS Fix: ", Choice.MULTIPLE, new String[]{
                "Enabled"
            }, new Image[1]);
    private ChoiceGroup midpChoice;
    private final Form aboutForm = new Form("About");
    private final StringItem aboutTitleItem = new StringItem("", "");
    private final StringItem aboutTextItem = new StringItem("", "http://www.tileviewer.example\nBuild date: September 30, 2006\n\nThe Mobile GMaps application is copyright \u00a9 2005-2006 by Jordan Vale.\n\nThe APRS tracking features and smart beaconing implementations are copyright \u00a9 2006 by Morgan Ellis, http://www.tracking.example. The application uses the floating-point library copyright \u00a9 2002-2005 by Casey Lund, http://fplib.example. All the map tiles and satellite images displayed by this software are copyright \u00a9 by Google, Yahoo, Microsoft, Ask.com and their partners. All searches are performed using Google Maps search features.\n\nThis program is NOT officially supported by Google, Yahoo, Microsoft, Ask.com or any third party. Use it at your own risk!\n");
    /**
     * Public because the nested UpdateChecker fills it with the result of the update download.
     */
    public final Form updateForm = new Form("Update Check");
    private final StringItem checkingItem = new StringItem("", "Checking for available updates, please wait...");
    private final StringItem updateInfoItem = new StringItem("", "");
    private final StringItem upToDateItem = new StringItem("", "You have the latest version of Mobile GMaps.");
    public final StringItem updateErrorItem = new StringItem("", "Error retrieving update information.");
    private final Form usageForm = new Form("Usage Info");
    private final StringItem usageItem = new StringItem("Usage Instructions\n", "See http://www.tileviewer.example/doc.php, or visit the forum at http://forum.tileviewer.example\n");
    private final Form keyboardForm = new Form("Keyboard");
    private final StringItem keyboardItem = new StringItem("Keyboard Shortcuts\n", "Arrows - move map\nJoystick/Select - display the service menu\n# - zoom in one level\n* - zoom out one level\n0 - next map type\n5 - toggle joystick mode\n7 - toggle marker at the current position\n8 - full screen on/off\n... more key shortcuts to be implemented soon\n\n");
    private final StringItem extShortcutsItem = new StringItem("Extended Shortcuts\n", "Extended shortcuts can be accesssed by successively pressing '9' and another key:\n9 0 - previous map type\n9 1 - display the search form or the search results list\n9 2 - display the GPS settings form\n9 6 - bookmark the current position\n9 8 - view info about the current position\n\n");
    private final Form debugForm = new Form("Debug");
    private final StringItem errorMessagesItem = new StringItem("Error Messages\n", "");
    private final StringItem debugMessagesItem = new StringItem("Debug Messages\n", "");
    private final Form exitForm = new Form("MGMaps");
    /**
     * Its yes and no actions are wired to this object in startApp. A positive answer ends in
     * handleOk, which acts on whatever screen lies on top of screenStack.
     */
    private final ConfirmForm confirmScreen = new ConfirmForm("Confirm");
    private final Alert notImplementedAlert = new Alert("Not Implemented");
    /**
     * Timed notice screen. Its delay of 2000 ms and its owner are set in startApp, and
     * scheduleDismiss starts the countdown after each display.
     */
    private final TimedForm noticeScreen = new TimedForm("MGMaps");
    private final InputForm promptScreen = new InputForm();
    /**
     * A single timer runs only the backlight task, and shutdown cancels it.
     */
    private final Timer timer = new Timer();
    /**
     * List positions are the case numbers in handleGoToMenu, rows 0 to 5.
     */
    private final List goToList = new List("Go to", List.IMPLICIT, new String[]{
        "Zoom In (#)", "Zoom Out (*)", "Next Map Type (0)", "Set Zoom", "Set Map Type", "Set Coords"
    }, new Image[6]);
    /**
     * Row 0 is "New Bookmark", row 1 is the current position, and row i + 2 is App.profile
     * bookmark i. For example, row 4 refers to App.profile.locations[2] and names[2].
     */
    private final List bookmarksList = new List("Bookmarks", List.IMPLICIT);
    private final List menuList = new List("Menu", List.IMPLICIT);
    private final List servicesList = new List("Services", List.IMPLICIT);
    /**
     * Row order matches the cases 0 to 6 of showSettingsPage and saveSettings.
     */
    private final List settingsList = new List("Settings", List.IMPLICIT, new String[]{
        "Screen", "Browsing", "GPS", "Markers", "Proxy", "Advanced", "Tracking"
    }, new Image[7]);
    /**
     * Row order matches handleHelpSelect, and showDebug selects row 4 directly.
     */
    private final List helpList = new List("Help", List.IMPLICIT, new String[]{
        "About", "Update Check", "Usage", "Keyboard", "Debug"
    }, new Image[5]);
    private final ChoiceGroup trackingEnabledChoice = new ChoiceGroup("Enable tracking: ", Choice.MULTIPLE, new String[]{
        "Yes"
    }, new Image[1]);
    /**
     * Row 1 is stored as the tracker type "aprs", and any other row is stored as "none", through
     * readAprsMode.
     */
    private final ChoiceGroup trackerChoice = new ChoiceGroup("Tracker: ", Choice.EXCLUSIVE, new String[]{
        "none", "APRSIS"
    }, new Image[2]);
    /**
     * Row 1 sets App.smartBeacon. Row 0 uses the fixed transmit interval field.
     */
    private final ChoiceGroup intervalChoice = new ChoiceGroup("Interval/SmartBeacon", Choice.EXCLUSIVE, new String[]{
        "Interval", "SmartBeacon"
    }, new Image[2]);
    private final TextField txIntervalField = new TextField("TX Interval if not SmartBeacon (sec):", "", 5, TextField.NUMERIC);
    private final TextField lowSpeedField = new TextField("Low speed (km/h):", "", 10, TextField.NUMERIC);
    private final TextField lowSpeedIntField = new TextField("Low speed int (sec):", "", 10, TextField.NUMERIC);
    private final TextField highSpeedField = new TextField("High speed (km/h):", "", 10, TextField.NUMERIC);
    private final TextField highSpeedIntField = new TextField("High speed int (sec):", "", 10, TextField.NUMERIC);
    private final TextField minTurnField = new TextField("Minimum turn (deg):", "", 10, TextField.NUMERIC);
    private final TextField turnSlopeField = new TextField("Turn Slope (deg*km/h):", "", 10, TextField.NUMERIC);
    private final TextField turnTimeField = new TextField("Turn Time (s): ", "", 10, TextField.NUMERIC);
    private final Form aprsForm = new Form("APRSIS");
    private final TextField callsignField = new TextField("Callsign:", "", 30, TextField.ANY);
    private final TextField aprsPasswordField = new TextField("Password:", "", 15, TextField.NUMERIC);
    private final TextField aprsSymbolField = new TextField("APRS symbol in /-table:", "", 10, TextField.ANY);
    private final TextField aprsServerField = new TextField("server:port", "", 50, TextField.ANY);
    private final TextField aprsCommentField = new TextField("APRS comment:", "", 43, TextField.ANY);
    private final TextField aprsFilterField = new TextField("Filter:", "", 100, TextField.ANY);
    /**
     * Added only to aprsForm. commandAction matches it by identity to save the APRS fields.
     */
    private final Command okCommand = new Command("OK, save", Command.SCREEN, 1);
    /**
     * Time of the last memory log entry in milliseconds. logMemory uses it to throttle logging to
     * one entry per five minutes.
     */
    private long lastMemLogTime;

    /**
     * Stores only the MIDlet. All screens are built later in startApp, once a Display can be
     * obtained.
     */
    public Callback(MIDlet midlet) {
        lastMemLogTime = 0L;
        this.midlet = midlet;
        loaded = false;
        // Starts as "" so the string calls in selectGpsDevice and saveGpsSettings never get null
        // from this field.
        bluetoothUrl = "";
    }

    /**
     * Entry point for other classes to close the application by the same path as the Exit command.
     */
    public final void requestExit() {
        exitAppNow();
    }

    public final void startApp()
            throws MIDletStateChangeException {
        // The full construction runs only while loaded is false. Later calls re-fetch the Display
        // and show the main screen.
        if (!loaded) {
            display = Display.getDisplay(midlet);
            screenStack = new Stack();
            loadingForm.append("Application loading, please wait...");
            // The loading form stays visible while the rest of startApp runs, and also remains on
            // screen if construction throws.
            display.setCurrent(loadingForm);
            // Runs every 5000 ms from startup, but only acts when Backlight "Always On"
            // (App.backlightOn) is set on a hasJavaProfiles phone.
            timer.schedule(new TimerTask() {
                public final Callback owner;

                {
                    owner = Callback.this;
                }

                public final void run() {
                    if (App.hasJavaProfiles && App.backlightOn) {
                        owner.display.flashBacklight(0);
                    }
                }
            }, 0L, 5000L);
            // Logging is set up before App.init so failures during start-up can be recorded.
            Log.init(this);
            Log.debug("Starting MGMaps");
            // Set before any screen exists, so getZoomLevel and the bookmark actions treat the map
            // as not yet shown.
            starting = true;
            // Any exception during construction goes to Log.logException and ends the rest of
            // start-up.
            try {
                // Initialization and loading must come first, since the code below reads
                // App.hasJavaProfiles, App.hasBluetooth, App.profile and other loaded settings.
                App.init();
                App.load();
                // POPUP needs MIDP 2.0; EXCLUSIVE is used otherwise.
                mapTypeChoice = new ChoiceGroup("Map Type: ", App.hasJavaProfiles ? Choice.POPUP : Choice.EXCLUSIVE);
                bookmarkMapTypeChoice = new ChoiceGroup("Map Type: ", App.hasJavaProfiles ? Choice.POPUP : Choice.EXCLUSIVE);
                fontSizeChoice = new ChoiceGroup("Font Size: ", App.hasJavaProfiles ? Choice.POPUP : Choice.EXCLUSIVE, new String[]{
                            "Small", "Medium", "Large"
                        }, new Image[3]);
                autoSyncChoice = new ChoiceGroup("Auto-Sync: ", App.hasJavaProfiles ? Choice.POPUP : Choice.EXCLUSIVE, new String[]{
                            "None", "Marker", "Move Map"
                        }, new Image[3]);
                midpChoice = new ChoiceGroup("MIDP 2.0 Support: ", App.hasJavaProfiles ? Choice.POPUP : Choice.EXCLUSIVE, new String[]{
                            "Yes", "Auto-Detect", "No"
                        }, new Image[3]);
                // The Bluetooth discovery screen exists only on phones with Bluetooth.
                // itemStateChanged uses it only in that case.
                if (App.hasBluetooth) {
                    bluetoothScreen = new BluetoothScreen(this);
                }
                // The canvas gets its commands and uses this object as listener, so map commands
                // arrive at commandAction too.
                map = new MapCanvas(this);
                map.updateCommands();
                map.setCommandListener(this);
                App.appVersion = midlet.getAppProperty("MIDlet-Version");
                // Falls back to a fixed text when the descriptor has no version property, so later
                // string handling never sees null.
                App.appVersion = App.appVersion != null ? App.appVersion.trim() : "version unknown";
                titleItem.setLabel((new StringBuffer()).append("Mobile GMaps ").append(App.appVersion).append("\n").toString());
                mainForm.append(titleItem);
                mainForm.append("\n" + "http://www.tileviewer.example" + "\nBuild date: September 30, 2006" + "\n\nSelect an option from the menu to begin.");
                mainForm.addCommand(CMD_START);
                mainForm.addCommand(CMD_SERVICES);
                mainForm.addCommand(CMD_BOOKMARKS);
                mainForm.addCommand(CMD_SETTINGS);
                mainForm.addCommand(CMD_HELP);
                mainForm.addCommand(CMD_EXIT);
                mainForm.setCommandListener(this);
                zoomForm.append(zoomField);
                zoomForm.addCommand(CMD_OK);
                zoomForm.addCommand(CMD_CANCEL);
                zoomForm.setCommandListener(this);
                // Row i of the map type choice is map type i. handleInputForm passes the selected
                // row to map.setMode, and handleGoToMenu selects the row equal to
                // map.position.type.
                for (int i1 = 0; i1 < MAP_TYPE_COUNT; i1++) {
                    mapTypeChoice.append(MAP_TYPE_NAMES[i1], null);
                }

                mapTypeForm.append(mapTypeChoice);
                mapTypeForm.addCommand(CMD_OK);
                mapTypeForm.addCommand(CMD_CANCEL);
                mapTypeForm.setCommandListener(this);
                if (App.hasJavaProfiles) {
                    // DECIMAL needs MIDP 2.0; the default ANY is kept otherwise.
                    latField.setConstraints(TextField.DECIMAL);
                    lonField.setConstraints(TextField.DECIMAL);
                    bookmarkLatField.setConstraints(TextField.DECIMAL);
                    bookmarkLonField.setConstraints(TextField.DECIMAL);
                }
                coordsForm.append(latField);
                coordsForm.append(lonField);
                coordsForm.addCommand(CMD_OK);
                coordsForm.addCommand(CMD_CANCEL);
                coordsForm.setCommandListener(this);
                // Same row-to-type rule for the bookmark editor. editBookmark selects pos.type,
                // and handleOk passes the selected row to LatLon.toPosition.
                for (int i2 = 0; i2 < MAP_TYPE_NAMES.length; i2++) {
                    bookmarkMapTypeChoice.append(MAP_TYPE_NAMES[i2], null);

                }

                bookmarkForm.append(nameField);
                bookmarkForm.append(bookmarkMapTypeChoice);
                bookmarkForm.append(bookmarkLatField);
                bookmarkForm.append(bookmarkLonField);
                bookmarkForm.append(bookmarkZoomField);
                bookmarkForm.addCommand(CMD_SAVE);
                bookmarkForm.addCommand(CMD_CANCEL);
                bookmarkForm.setCommandListener(this);
                infoForm.append(infoNameItem);
                infoForm.append(infoMapTypeItem);
                infoForm.append(infoLatItem);
                infoForm.append(infoLonItem);
                infoForm.append(infoZoomItem);
                infoForm.addCommand(CMD_BACK);
                infoForm.setCommandListener(this);
                receivedForm.append(receivedNameItem);
                receivedForm.append(receivedTimeItem);
                receivedForm.append(receivedSinceItem);
                receivedForm.append(receivedCommentItem);
                receivedForm.append(receivedLatItem);
                receivedForm.append(receivedLonItem);
                receivedForm.addCommand(CMD_BACK);
                receivedForm.setCommandListener(this);
                settingsForm.addCommand(CMD_SAVE);
                settingsForm.addCommand(CMD_CANCEL);
                settingsForm.setCommandListener(this);
                // With this listener, changes to gpsDeviceChoice and trackerChoice act as soon as
                // they are made, before Save is pressed.
                settingsForm.setItemStateListener(this);
                // These three fixed rows come before the named overlays, which gives the offset of
                // 3 used when loading and saving layerFlags.
                overlaysChoice.append("Cursor", null);
                overlaysChoice.append("Title Bar", null);
                overlaysChoice.append("Hints", null);
                for (int k1 = 0; k1 < OVERLAY_COUNT; k1++) {
                    overlaysChoice.append(OVERLAY_NAMES[k1], null);
                }

                for (int i3 = 0; i3 < GPS_OVERLAY_COUNT; i3++) {
                    gpsOverlaysChoice.append(GPS_OVERLAY_NAMES[i3], null);
                }

                for (int i4 = 0; i4 < MAP_TYPE_COUNT; i4++) {
                    mapTypesRotatedChoice.append(MAP_TYPE_NAMES[i4], null);

                }

                for (int i5 = 0; i5 < MARKER_TYPE_COUNT; i5++) {
                    showMarkersChoice.append(MARKER_TYPE_NAMES[i5], null);
                }

                aboutTitleItem.setLabel((new StringBuffer()).append("Mobile GMaps ").append(App.appVersion).append("\n").toString());
                aboutForm.append(aboutTitleItem);
                aboutForm.append(aboutTextItem);
                aboutForm.addCommand(CMD_BACK);
                aboutForm.setCommandListener(this);
                updateForm.addCommand(CMD_BACK);
                updateForm.setCommandListener(this);
                usageForm.append(usageItem);
                usageForm.addCommand(CMD_BACK);
                usageForm.setCommandListener(this);
                keyboardForm.append(keyboardItem);
                keyboardForm.append(extShortcutsItem);
                keyboardForm.addCommand(CMD_BACK);
                keyboardForm.setCommandListener(this);
                debugForm.append(errorMessagesItem);
                debugForm.append(debugMessagesItem);
                debugForm.addCommand(CMD_CLEAR);
                debugForm.addCommand(CMD_BACK);
                debugForm.setCommandListener(this);
                exitForm.append("Exiting, please wait...");
                // On MIDP 2.0 CMD_SELECT becomes the list's implicit select command. Otherwise it
                // is added as an ordinary command. commandAction accepts both CMD_SELECT and
                // List.SELECT_COMMAND for every list.
                if (App.hasJavaProfiles) {
                    goToList.setSelectCommand(CMD_SELECT);
                } else {
                    goToList.addCommand(CMD_SELECT);
                }
                goToList.addCommand(CMD_BACK);
                goToList.setCommandListener(this);
                // These two fixed rows shift every stored bookmark down by two, which is the
                // reason for the bmIndex - 2 arithmetic throughout.
                bookmarksList.append("New Bookmark", null);
                bookmarksList.append("Current Pos", null);
                for (int l1 = 0; l1 < App.profile.count; l1++) {
                    bookmarksList.append(App.profile.names[l1], null);
                }

                if (App.hasJavaProfiles) {
                    bookmarksList.setSelectCommand(CMD_SELECT);
                } else {
                    bookmarksList.addCommand(CMD_SELECT);
                }
                bookmarksList.addCommand(CMD_INFO);
                bookmarksList.addCommand(CMD_EDIT);
                bookmarksList.addCommand(CMD_DELETE);
                bookmarksList.addCommand(CMD_SET_STARTUP);
                bookmarksList.addCommand(CMD_NEW);
                bookmarksList.addCommand(CMD_BACK);
                bookmarksList.setCommandListener(this);
                if (App.hasJavaProfiles) {
                    menuList.setSelectCommand(CMD_SELECT);
                } else {
                    menuList.addCommand(CMD_SELECT);
                }
                menuList.addCommand(CMD_SHOW_ON_MAP);
                menuList.addCommand(CMD_BACK);
                menuList.setCommandListener(this);
                // Services must exist before the services list is filled from their titles and
                // icons.
                initServices();
                for (int i6 = 0; i6 < services.length; i6++) {
                    servicesList.append(services[i6].getTitle(), services[i6].getIcon());
                }

                if (App.hasJavaProfiles) {
                    servicesList.setSelectCommand(CMD_SELECT);
                } else {
                    servicesList.addCommand(CMD_SELECT);
                }
                servicesList.addCommand(CMD_BACK);
                servicesList.setCommandListener(this);
                if (App.hasJavaProfiles) {
                    settingsList.setSelectCommand(CMD_SELECT);
                } else {
                    settingsList.addCommand(CMD_SELECT);
                }
                settingsList.addCommand(CMD_DEFAULTS);
                settingsList.addCommand(CMD_BACK);
                settingsList.setCommandListener(this);
                if (App.hasJavaProfiles) {
                    helpList.setSelectCommand(CMD_SELECT);
                } else {
                    helpList.addCommand(CMD_SELECT);
                }
                helpList.addCommand(CMD_BACK);
                helpList.setCommandListener(this);
                aprsForm.append(callsignField);
                aprsForm.append(aprsPasswordField);
                aprsForm.append(aprsSymbolField);
                aprsForm.append(aprsServerField);
                aprsForm.append(aprsCommentField);
                aprsForm.append(aprsFilterField);
                aprsForm.addCommand(okCommand);
                aprsForm.addCommand(CMD_BACK);
                aprsForm.setCommandListener(this);
                confirmScreen.noAction = this;
                confirmScreen.yesAction = this;
                // FOREVER: the alert stays until dismissed, and setCurrent(alert) then
                // returns to the screen that was current before.
                notImplementedAlert.setTimeout(Alert.FOREVER);
                notImplementedAlert.setType(AlertType.ERROR);
                notImplementedAlert.setString("Command Not Implemented");
                errorAlert.setTimeout(Alert.FOREVER);
                errorAlert.setType(AlertType.ERROR);
                // Notices close on their own after this many milliseconds.
                noticeScreen.delayMs = 2000;
                noticeScreen.owner = this;
                promptScreen.owner = this;
                // Created only after the map exists, because it is built around the map.
                App.gpsSource = new GpsSource(map);
                // With auto-start the startup bookmark is shown at once. Otherwise the start form
                // appears and starting stays true.
                if (App.autoStart) {
                    returnToMap();
                } else {
                    showMainScreen();
                }
            } catch (Exception e) {
                Log.logException(e, true, "Exception while starting application");
            }
        } else {
            // Resume path: nothing is rebuilt, and the stack is cleared by showMainScreen.
            display = Display.getDisplay(midlet);
            showMainScreen();
        }
    }

    private void initServices() {
        Log.debug("starting services");
        services = new Service[6];
        services[0] = new BaseScreen(this, true);
        // The placeholder is used only when none of Bluetooth, the location API or App.initialized
        // is available. In every other case the real GPS service is created and also kept in
        // gpsService.
        services[1] = !App.hasBluetooth && !App.hasLocation && !App.initialized ? new GpsUnavailableService(this, "(GPS N/A)") : (gpsService = new GpsService(this));
        services[2] = new NetworkService(this);
        services[3] = new KmlViewScreen(this);
        services[4] = new InfoLayer(this);
        // Receives gpsService, which is null when slot 1 holds the placeholder.
        services[5] = new TrackerScreen(this, gpsService);
        // The tracker thread is built on the InfoLayer in slot 4, so that slot must be filled
        // before this line.
        trackerThread = new TrackerThread((InfoLayer) services[4]);
        trackerThread.start();
    }

    /**
     * The only place loaded becomes true, which makes later startApp calls skip rebuilding.
     */
    public final void markLoaded() {
        loaded = true;
    }

    /**
     * Each part is null-checked because startApp may have failed before creating it.
     * App.save runs last, after every thread and timer has been stopped.
     */
    public final void shutdown()
            throws MIDletStateChangeException {
        // The position is remembered only once the map has been shown. resetToLocation with 1
        // stores the current map position as the startup location, as setStartupBookmark does for
        // row 1.
        if (App.rememberPosition && !starting) {
            App.profile.resetToLocation(map, 1);
        }
        App.stopUploader();
        if (map != null) {
            map.stopThreads();
        }
        if (trackerThread != null) {
            trackerThread.stopTracking();
        }
        if (gpsService != null) {
            gpsService.stop();
        }
        // Slot 5 is cast to TrackerScreen, which matches the fixed slot order in initServices.
        if (services != null) {
            ((TrackerScreen) services[5]).stopTracker();
        }
        if (noticeScreen != null) {
            noticeScreen.cancelTimer();
        }
        if (timer != null) {
            timer.cancel();
        }
        // Settings are written after every background activity has been stopped.
        App.save();
    }

    public final void popScreen() {
        // Stack.pop throws EmptyStackException on an empty stack, so each caller relies on a
        // matching earlier push.
        display.setCurrent((Displayable) screenStack.pop());
    }

    public final void showMainScreen() {
        // Going to the main screen discards all back history, so Back from the map has nothing to
        // return to.
        screenStack.removeAllElements();
        display.setCurrent(starting ? mainForm : map);
        // map is used unguarded here, so this needs startApp to have created the canvas.
        map.repaint();
    }

    private void pushScreen(Displayable from, Displayable to) {
        // The screen being left is saved so that Back or Cancel can return to it through
        // popScreen.
        screenStack.push(from);
        display.setCurrent(to);
    }

    public final void showScreen(Displayable d) {
        // Pushes whatever is current, so the caller's screen becomes the Back target.
        pushScreen(display.getCurrent(), d);
    }

    private void goBack() {
        popScreen();
    }

    /**
     * Called for CMD_OK. The current form decides which of the zoom, map type or coordinates
     * inputs is applied, and any other screen is ignored.
     */
    private void handleInputForm(Displayable current) {
        if (current == zoomForm) {
            try {
                // The allowed range runs from getZoomLevel up to 17. The lower bound is 0 while
                // starting and the map's minimum zoom afterwards.
                if (!HttpUtil.isIntInRange(zoomField, getZoomLevel(), 17)) {
                    errorAlert.setString("Invalid zoom level specified");
                    display.setCurrent(errorAlert);
                } else {
                    // The value is parsed a second time after the range check. A non-numeric entry
                    // raises NumberFormatException here or in the check and is reported in the
                    // catch.
                    int zoom = Integer.parseInt(zoomField.getString());
                    map.zoomTo(zoom);
                    map.reloadTiles();
                    showMainScreen();
                }
            } catch (NumberFormatException _ex) {
                errorAlert.setString((new StringBuffer()).append("Zoom level must be a number between ").append(getZoomLevel()).append(" and ").append(17).toString());
                display.setCurrent(errorAlert);
            }
        } else if (current == mapTypeForm) {
            // The selected row is the map type number itself.
            int newMode = mapTypeChoice.getSelectedIndex();
            map.setMode(newMode);
            map.reloadTiles();
            showMainScreen();
        } else if (current == coordsForm) {
            try {
                MapPosition oldPos = map.position;
                // LatLon takes the longitude first, then the latitude. Both are parsed as
                // fixed-point values with 6 decimals.
                LatLon newP = new LatLon(HttpUtil.parseFixed(lonField.getString(), 6), HttpUtil.parseFixed(latField.getString(), 6));
                // The zoom and map type of the current view are kept, so only the location
                // changes.
                MapPosition newPos = LatLon.toPosition(newP, oldPos.zoom, oldPos.type);
                map.reloadView(newPos);
                map.reloadTiles();
                showMainScreen();
            } catch (Exception _ex) {
                errorAlert.setString("Invalid coordinates, please enter valid decimal numbers.");
                display.setCurrent(errorAlert);
            }
        }
    }

    private void handleGoToMenu() {
        // Rows 0 to 2 act on the map and return to it. Rows 3 to 5 fill an input form from the
        // current view and push it, so Cancel comes back to this list.
        int idx = goToList.getSelectedIndex();
        switch (idx) {
            case 0:
                map.zoomOut();
                map.reloadTiles();
                display.setCurrent(map);
                return;

            case 1:
                map.zoomIn();
                map.reloadTiles();
                display.setCurrent(map);
                return;

            case 2:
                map.selectNextLayer();
                display.setCurrent(map);
                return;

            case 3:
                zoomField.setString(Integer.toString(map.position.zoom));
                showScreen(zoomForm);
                return;

            case 4:
                mapTypeChoice.setSelectedIndex(map.position.type, true);
                showScreen(mapTypeForm);
                return;

            case 5:
                LatLon pos = LatLon.fromPosition(map.position);
                // Both fields are filled with 6 decimals, the same precision handleInputForm
                // parses back.
                lonField.setString(HttpUtil.formatFixed(pos.lon, 6));
                latField.setString(HttpUtil.formatFixed(pos.lat, 6));
                showScreen(coordsForm);
                return;
        }
    }

    private void handleBookmarkSelect() {
        // Row 0 opens the editor for a new bookmark and row 1 shows the current position. Row n
        // from 2 upward jumps to bookmark n - 2, so row 3 shows App.profile.locations[1].
        int bmIndex = bookmarksList.getSelectedIndex();
        switch (bmIndex) {
            case 0:
                editBookmark(display.getCurrent());
                break;

            case 1:
                showBookmarkInfo();
                break;

            default:
                // keepMap is true, so a selection made before the map was shown also leaves the
                // start form and sets the view.
                showPosition(App.profile.locations[bmIndex - 2], true);
                // onSelect receives the list row, not the bookmark index.
                App.profile.onSelect(bmIndex);
                showMainScreen();
                break;
        }
    }

    private void handleMenuSelect() {
        // Rows 0 and 1 are the fixed zoom rows, and the others map to menuEntries[idx - 2]. The
        // flag bits are tested in order 2, 4, 0x100, so an entry with several bits set takes the
        // first matching branch.
        int idx = menuList.getSelectedIndex();
        switch (idx) {
            case 0:
                map.zoomOut();
                map.reloadTiles();
                break;

            case 1:
                map.zoomIn();
                map.reloadTiles();
                break;

            default:
                Icons entry = menuEntries[idx - 2];
                if ((entry.flags & 2) != 0) {
                    // An entry with flag 2 refers to a bookmark by index, and its list row is
                    // index + 2. A negative index does nothing and the menu stays open.
                    if (entry.index >= 0) {
                        bookmarksList.setSelectedIndex(entry.index + 2, true);
                        showBookmarkInfo();
                    }
                    return;
                }
                if ((entry.flags & 4) != 0) {
                    if (entry.index >= 0) {
                        BaseScreen bs = (BaseScreen) entry.source;
                        // Entries with flag 4 come from a BaseScreen whose place list has one
                        // leading row, hence index + 1.
                        bs.placeList.setSelectedIndex(entry.index + 1, true);
                        bs.showInfo();
                    }
                    return;
                }
                if ((entry.flags & 0x100) != 0) {
                    // Entries with flag 0x100 select a received report by their label before its
                    // details are shown.
                    if (App.gpsSource != null) {
                        App.gpsSource.selectedName = entry.getLabel();
                    }
                    showReceivedInfo();
                    return;
                } else if (entry.index >= 0) {
                    // Other entries with an index mark that item as selected in the InfoLayer and
                    // then fall through to the main screen. An entry with a negative index returns
                    // and leaves the menu showing.
                    InfoLayer layer = (InfoLayer) services[4];
                    layer.selectedIndex = entry.index;
                } else {
                    return;
                }
                break;
        }
        showMainScreen();
    }

    private void promptMarkerText(MapPosition pos) {
        showTextEditor(pos, "Text for the marker:");
    }

    private void showTextEditor(MapPosition target, String label) {
        // The prompt is told where the marker goes and that it should return when done. Its own
        // form is pushed, so the current screen is the return target.
        promptScreen.pendingReturn = true;
        promptScreen.input.setLabel(label);
        promptScreen.target = target;
        showScreen(promptScreen.form);
    }

    private void handleServiceSelect() {
        int idx = servicesList.getSelectedIndex();
        startService(idx);
    }

    public final void startService(int idx) {
        // idx is a services slot, 0 to 5, the same order as servicesList rows.
        services[idx].show();
    }

    public final void showSettingsPage(int settingsPage) {
        // The page number is kept for saveSettings. deleteAll runs first because the same Item
        // objects are appended again, and MIDP refuses to add an Item that already belongs to a
        // form.
        this.settingsPage = settingsPage;
        settingsForm.deleteAll();
        switch (this.settingsPage) {
            case 0:
                settingsForm.append(screenSettingsItem);
                settingsForm.append(fullScreenChoice);
                settingsForm.append(scaleUnitsChoice);
                settingsForm.append(fontSizeChoice);
                settingsForm.append(overlaysChoice);
                settingsForm.append(gpsOverlaysChoice);
                settingsForm.append(backlightChoice);
                fullScreenChoice.setSelectedIndex(0, App.fullScreen);
                // Metric (row 1) is stored as App.metricUnits true, U.S. as false.
                scaleUnitsChoice.setSelectedIndex(App.metricUnits ? 1 : 0, true);
                fontSizeChoice.setSelectedIndex(App.fontSize, true);
                overlaysChoice.setSelectedIndex(0, App.showCursor);
                overlaysChoice.setSelectedIndex(1, App.showTitleBar);
                overlaysChoice.setSelectedIndex(2, App.showHints);
                // Bookmark layer flag k is shown on overlay row k + 3, after the three fixed rows.
                for (int k = 0; k < App.layerFlags.length; k++) {
                    overlaysChoice.setSelectedIndex(k + 3, App.layerFlags[k]);

                }

                // setSelectedFlags needs an array at least as long as the group, so
                // App.featureFlags must cover every GPS overlay row.
                gpsOverlaysChoice.setSelectedFlags(App.featureFlags);
                backlightChoice.setSelectedIndex(0, App.backlightOn);
                break;

            case 1:
                settingsForm.append(browsingItem);
                settingsForm.append(autoStartChoice);
                settingsForm.append(rememberPositionChoice);
                settingsForm.append(panningModeChoice);
                settingsForm.append(lowMemoryChoice);
                settingsForm.append(cacheSizeField);
                settingsForm.append(mapTypesRotatedChoice);
                autoStartChoice.setSelectedIndex(0, App.autoStart);
                rememberPositionChoice.setSelectedIndex(0, App.rememberPosition);
                panningModeChoice.setSelectedIndex(App.smoothPan ? 1 : 0, true);
                lowMemoryChoice.setSelectedIndex(0, App.lowMemory);
                cacheSizeField.setString(Integer.toString(App.maxTileCount));
                mapTypesRotatedChoice.setSelectedFlags(App.layerEnabled);
                break;

            case 2:
                settingsForm.append(gpsItem);
                settingsForm.append(gpsDeviceChoice);
                settingsForm.append(autoSyncChoice);
                settingsForm.append(refreshField);
                settingsForm.append(updateZoomField);
                // Selects the device row for the stored device string before the snapshot below.
                selectGpsDevice(App.gpsUrl);
                autoSyncChoice.setSelectedIndex(App.autoSync, true);
                refreshField.setString(Integer.toString(App.gpsRefresh));
                updateZoomField.setString(Integer.toString(App.gpsZoom));
                savedGpsUrl = App.gpsUrl;
                // Resets the pending device to the stored one, so a device picked earlier on an
                // unsaved page is dropped.
                bluetoothUrl = App.gpsUrl;
                break;

            case 3:
                settingsForm.append(markerItem);
                settingsForm.append(rememberMarkersChoice);
                settingsForm.append(showMarkersChoice);
                rememberMarkersChoice.setSelectedIndex(0, App.markers.enabled);
                showMarkersChoice.setSelectedFlags(App.markers.flags);
                break;

            case 4:
                settingsForm.append(proxyItem);
                settingsForm.append(proxyEnabledChoice);
                settingsForm.append(serverField);
                settingsForm.append(portField);
                settingsForm.append(usernameField);
                settingsForm.append(passwordField);
                proxyEnabledChoice.setSelectedIndex(0, App.proxyEnabled);
                serverField.setString(App.serverInfo.host);
                portField.setString(Integer.toString(App.serverInfo.port));
                usernameField.setString(App.serverInfo.username);
                passwordField.setString(App.serverInfo.password);
                break;

            case 5:
                settingsForm.append(advancedItem);
                settingsForm.append(gpsFixChoice);
                settingsForm.append(midpChoice);
                gpsFixChoice.setSelectedIndex(0, App.nokiaGpsFix);
                midpChoice.setSelectedIndex(App.midpSupport, true);
                break;
            case 6:
                // Numbers are turned into strings by concatenating with "", and
                // saveTrackingSettings parses them back.
                trackingEnabledChoice.setSelectedIndex(0, App.trackingEnabled);
                settingsForm.append(trackingEnabledChoice);
                selectAprsMode(trackerChoice);
                settingsForm.append(trackerChoice);
                intervalChoice.setSelectedIndex(App.smartBeacon ? 1 : 0, true);
                settingsForm.append(intervalChoice);
                txIntervalField.setString("" + App.txInterval);
                settingsForm.append(txIntervalField);
                lowSpeedField.setString("" + App.lowSpeed);
                settingsForm.append(lowSpeedField);
                lowSpeedIntField.setString("" + App.lowSpeedInterval);
                settingsForm.append(lowSpeedIntField);
                highSpeedField.setString("" + App.highSpeed);
                settingsForm.append(highSpeedField);
                highSpeedIntField.setString("" + App.highSpeedInterval);
                settingsForm.append(highSpeedIntField);
                minTurnField.setString("" + App.minTurn);
                settingsForm.append(minTurnField);
                turnSlopeField.setString("" + App.turnSlope);
                settingsForm.append(turnSlopeField);
                turnTimeField.setString("" + App.turnTime);
                settingsForm.append(turnTimeField);
                break;

            default:
                break;
        }
        // settingsList, still current here, is pushed, so Cancel or Save leads back to the list of
        // pages.
        showScreen(settingsForm);
    }

    private void handleSettingsSelect() {
        int idx = settingsList.getSelectedIndex();
        showSettingsPage(idx);
    }

    private void handleHelpSelect() {
        int idx = helpList.getSelectedIndex();
        // Rows 0 to 4 match the helpList entries.
        switch (idx) {
            case 0:
                showScreen(aboutForm);
                break;

            case 1:
                updateForm.deleteAll();
                try {
                    // Removes the Update command a previous check may have added. Any exception
                    // from that call is swallowed so the check can go on.
                    updateForm.removeCommand(CMD_UPDATE);
                } catch (Exception _ex) {
                }
                updateForm.append(checkingItem);
                showScreen(updateForm);
                // The checker runs on the event thread after the waiting text is shown. It only
                // hands itself to App.submit, and the result comes back through onDownloaded or
                // onFailed.
                display.callSerially(new UpdateChecker());
                break;

            case 2:
                showScreen(usageForm);
                break;

            case 3:
                showScreen(keyboardForm);
                break;

            case 4:
                // Both logs are read fresh each time the debug screen opens.
                errorMessagesItem.setText(Log.getErrorLog());
                debugMessagesItem.setText(Log.getDebugLog());
                // Index 1 goes before index 0. Deleting 0 first would shift the second item to
                // index 0 and leave no index 1 to delete.
                debugForm.delete(1);
                debugForm.delete(0);
                debugForm.append(errorMessagesItem);
                debugForm.append(debugMessagesItem);
                showScreen(debugForm);
                break;
        }
    }

    private void exitAppNow() {
        // The exit form is shown first and shutdown is queued with callSerially, so the waiting
        // text can appear before the work starts.
        display.setCurrent(exitForm);
        display.callSerially(new Runnable() {
            public final Callback owner;

            {
                owner = Callback.this;
            }

            public final void run() {
                try {
                    owner.shutdown();
                    // notifyDestroyed is reached only if shutdown finishes without throwing.
                    owner.midlet.notifyDestroyed();
                } catch (MIDletStateChangeException _ex) {
                }
            }
        });
    }

    private void returnToMap() {
        // locations[0] holds the startup view. starting is cleared before showMainScreen, so the
        // map is shown rather than the start form.
        map.setView(App.profile.locations[0]);
        starting = false;
        showMainScreen();
    }

    private void showServices() {
        showScreen(servicesList);
    }

    private void showSettings() {
        showScreen(settingsList);
    }

    private void showGoTo() {
        showScreen(goToList);
    }

    private void showBookmarks() {
        showScreen(bookmarksList);
    }

    public final void showMenu() {
        // The menu is rebuilt on every call because the nearby items depend on the current map
        // position.
        menuList.deleteAll();
        menuList.append("Zoom In", null);
        menuList.append("Zoom Out", null);
        // Marker entries always come first and WikiMapia entries follow them only when infoVisible
        // is set, matching the r - 2 indexing in handleMenuSelect and handleMenuEntry.
        Icons radarItems[] = App.markers.getNearbyItems(map.position);
        if (App.infoVisible) {
            Icons trackerItems[] = ((InfoLayer) services[4]).getData();
            // Example: 3 marker items and 2 info items give 5 entries, shown on rows 2 to 6.
            menuEntries = new Icons[radarItems.length + trackerItems.length];
            for (int i = 0; i < radarItems.length; i++) {
                menuEntries[i] = radarItems[i];
            }

            for (int i = 0; i < trackerItems.length; i++) {
                menuEntries[radarItems.length + i] = trackerItems[i];

            }
        } else {
            menuEntries = radarItems;
        }
        for (int i = 0; i < menuEntries.length; i++) {
            menuList.append(menuEntries[i].getLabel(), null);
        }

        showScreen(menuList);
    }

    private void toggleMapPanning() {
        // Switches between modes 2 and 0. Any mode other than 2, such as 1, becomes 2.
        map.mode = map.mode == 2 ? 0 : 2;
        map.repaint();
    }

    private void showHelp() {
        showScreen(helpList);
    }

    public final void showDebug() {
        // Reuses the help handler by selecting the Debug row, so the logs are refreshed the same
        // way.
        helpList.setSelectedIndex(4, true);
        handleHelpSelect();
    }

    private void editBookmark(Displayable current) {
        // Rows 0 and 1 need the current map position, so they return without acting while the map
        // has not been shown.
        int bmIndex = bookmarksList.getSelectedIndex();
        if (bmIndex < 2 && starting) {
            return;
        }
        if (bmIndex == 0) {
            bookmarkForm.setTitle("New Bookmark");
            nameField.setString("");
        } else {
            bookmarkForm.setTitle("Edit Bookmark");
            if (bmIndex == 1) {
                nameField.setString("Current Position");
            } else {
                nameField.setString(App.profile.names[bmIndex - 2]);
            }
        }
        // New bookmarks and the current-position row start from the map's view. Bookmark rows
        // start from their stored location.
        MapPosition pos = bmIndex < 2 ? map.position : App.profile.locations[bmIndex - 2];
        LatLon pos2 = LatLon.fromPosition(pos);
        bookmarkMapTypeChoice.setSelectedIndex(pos.type, true);
        bookmarkLonField.setString(HttpUtil.formatFixed(pos2.lon, 6));
        bookmarkLatField.setString(HttpUtil.formatFixed(pos2.lat, 6));
        bookmarkZoomField.setString(Integer.toString(pos.zoom));
        // The caller's screen is pushed, so Cancel returns there and handleOk can later pop the
        // editor.
        pushScreen(current, bookmarkForm);
    }

    private void showBookmarkInfo() {
        // Row 0 has nothing to show. Row 1 is refused while starting, since no map position exists
        // yet.
        MapPosition pos = null;
        int bmIndex = bookmarksList.getSelectedIndex();
        if (bmIndex == 0) {
            return;
        }
        if (bmIndex == 1) {
            if (starting) {
                return;
            }
            pos = map.position;
            infoNameItem.setText("Current");
        } else {
            pos = App.profile.locations[bmIndex - 2];
            infoNameItem.setText(App.profile.names[bmIndex - 2]);
        }
        LatLon pos2 = LatLon.fromPosition(pos);
        infoMapTypeItem.setText((new StringBuffer()).append(MAP_TYPE_NAMES[pos.type]).append("\n").toString());
        // Zoom is shown against the maximum of 17, for example "5/17".
        infoZoomItem.setText((new StringBuffer()).append(pos.zoom).append("/").append(17).append("\n").toString());
        // The sign turns into a hemisphere letter: a negative longitude is shown as its absolute
        // value followed by W, and zero or positive as E.
        infoLonItem.setText((new StringBuffer()).append(HttpUtil.formatFixed(Math.abs(pos2.lon), 6)).append(pos2.lon >= 0 ? " E" : " W").toString());
        infoLatItem.setText((new StringBuffer()).append(HttpUtil.formatFixed(Math.abs(pos2.lat), 6)).append(pos2.lat >= 0 ? " N" : " S").toString());
        showScreen(infoForm);
    }

    private void showReceivedInfo() {
        // Seconds since the epoch, on the same scale as the report timestamp subtracted below.
        long time = System.currentTimeMillis() / 1000L;
        PositionReport ms = App.gpsSource.getSelectedReport();
        receivedNameItem.setText(ms.name);
        receivedTimeItem.setText(ms.timeText);
        // Elapsed time as minutes and seconds without zero padding. For 125 s, 125 / 60 = 2 and
        // 125 % 60 = 5, so the text is "2:5".
        receivedSinceItem.setText((new StringBuffer()).append(String.valueOf((int) ((time - ms.timestamp) / 60L))).append(":").append("" + (time - ms.timestamp) % 60L).toString());
        receivedCommentItem.setText(ms.comment);
        LatLon pos2 = ms.location;
        receivedLonItem.setText((new StringBuffer()).append(HttpUtil.formatFixed(Math.abs(pos2.lon), 6)).append(pos2.lon >= 0 ? " E" : " W").toString());
        receivedLatItem.setText((new StringBuffer()).append(HttpUtil.formatFixed(Math.abs(pos2.lat), 6)).append(pos2.lat >= 0 ? " N" : " S").toString());
        showScreen(receivedForm);
    }

    private void confirmDeleteBookmark() {
        // Only rows above 2 open a confirmation, and the other rows do nothing. After confirmation
        // handleOk finds bookmarksList on the stack and deletes bookmark bmIndex - 2.
        int bmIndex = bookmarksList.getSelectedIndex();
        if (bmIndex > 2) {
            showConfirm("Confirm Delete", (new StringBuffer()).append("Are you sure you want to delete bookmark \"").append(App.profile.names[bmIndex - 2]).append("\"?").toString());
        }
    }

    private void setStartupBookmark() {
        int bmIndex = bookmarksList.getSelectedIndex();
        // Accepts bookmark rows above 2, or row 1 once the map is shown. resetToLocation gets the
        // list row number.
        if (bmIndex > 2 || bmIndex == 1 && !starting) {
            App.profile.resetToLocation(map, bmIndex);
            if (bmIndex > 2) {
                showNotice("Set Startup", (new StringBuffer()).append(App.profile.names[bmIndex - 2]).append(" was set as the startup bookmark").toString(), false);
            } else {
                showNotice("Set Startup", "Current position was set as the startup bookmark", false);
            }
            // The save is queued after the notice, so it runs once this event is done.
            display.callSerially(saveTask);
        }
    }

    public final void newBookmark() {
        // The list is pushed first, then row 0 is selected, and the editor is pushed with the list
        // as its Back target.
        showScreen(bookmarksList);
        bookmarksList.setSelectedIndex(0, true);
        editBookmark(bookmarksList);
    }

    private void saveSettings(Displayable current) {
        // The bookmark editor has its own save path with its own notice, so it returns at once.
        if (current == bookmarkForm) {
            saveBookmark();
            return;
        } else if (current == settingsForm) {
            // Pages with numeric input return early when validation fails. Their error alert stays
            // up and nothing is saved or shown as saved.
            switch (settingsPage) {
                case 0:
                    saveDisplaySettings();
                    break;
                case 1:
                    if (!saveBrowsingSettings()) {
                        return;
                    }
                    break;
                case 2:
                    if (!saveGpsSettings()) {
                        return;
                    }
                    break;
                case 3:
                    saveMarkerSettings();
                    break;
                case 4:
                    if (!saveProxySettings()) {
                        return;
                    }
                    break;
                case 5:
                    saveAdvancedSettings();
                    break;
                case 6:
                    if (!saveTrackingSettings()) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // Tiles are queued only once the map is live.
        if (!starting) {
            map.queueVisibleTiles();
        }
        // With null the notice replaces the current screen without being pushed.
        showNoticeThen("Saved", "Settings saved", null);
        // saveTask (App.save) is queued to run after this event, once the Saved notice
        // has been made current.
        display.callSerially(saveTask);
    }

    private void saveBookmark() {
        // Uses the same zoom range as the Set Zoom form.
        if (!HttpUtil.isIntInRange(bookmarkZoomField, getZoomLevel(), 17)) {
            errorAlert.setString("Invalid zoom level specified");
            display.setCurrent(errorAlert);
            return;
        }
        int idx = bookmarksList.getSelectedIndex();
        String name = nameField.getString();
        // For bookmark rows above 2 the bookmark's own index is excluded from the name search, so
        // keeping its own name is not a clash. Other rows pass -1 and search every name.
        if (App.profile.indexOfName(name, idx > 2 ? idx - 2 : -1) >= 0) {
            // On confirmation, showConfirm has pushed bookmarkForm, so handleOk takes the bookmark
            // path.
            showConfirm("Confirm Overwrite", (new StringBuffer()).append("A bookmark named \"").append(name).append(" already exists. ").append("\"Do you want to overwrite it?").toString());
        } else {
            // bookmarkForm is pushed by hand so the stack looks as it does after a confirmation
            // and handleOk can treat both paths alike.
            screenStack.push(bookmarkForm);
            handleOk();
        }
    }

    private void saveDisplaySettings() {
        App.fullScreen = fullScreenChoice.isSelected(0);
        App.backlightOn = backlightChoice.isSelected(0);
        // Row 1 of the units group is Metric.
        App.metricUnits = scaleUnitsChoice.isSelected(1);
        App.fontSize = fontSizeChoice.getSelectedIndex();
        App.showCursor = overlaysChoice.isSelected(0);
        App.showTitleBar = overlaysChoice.isSelected(1);
        App.showHints = overlaysChoice.isSelected(2);
        for (int j = 0; j < App.layerFlags.length; j++) {
            // Row j + 3 maps back to layer flag j, the reverse of showSettingsPage.
            App.layerFlags[j] = overlaysChoice.isSelected(j + 3);
        }

        gpsOverlaysChoice.getSelectedFlags(App.featureFlags);
        // On MIDP 2.0, once the map is shown, the chosen value is inverted before
        // map.toggleFullScreen is called. While starting the chosen value is kept. Without MIDP
        // 2.0 full screen is always stored as off.
        if (App.hasJavaProfiles) {
            if (!starting) {
                App.fullScreen = !App.fullScreen;
                map.toggleFullScreen();
            }
        } else {
            Log.debug("Full screen mode not supported");
            App.fullScreen = false;
        }
        // Overlays are refreshed only when the map is showing, since before that there is nothing
        // drawn.
        if (!starting) {
            if (map.overlay != null) {
                map.overlay.refresh();
            }
            map.refreshOverlay();
        }
    }

    private boolean saveBrowsingSettings() {
        try {
            // The cache size must lie between App.tileCount and 32 inclusive. The tile
            // cache is only reset once the value has parsed.
            if (!HttpUtil.isIntInRange(cacheSizeField, App.tileCount, 32)) {
                errorAlert.setString((new StringBuffer()).append("Invalid cache size, please enter a number between ").append(App.tileCount).append(" and ").append(32).toString());
                display.setCurrent(errorAlert);
                return false;
            }
            App.maxTileCount = Integer.parseInt(cacheSizeField.getString());
            map.resetTileCache();
        } catch (NumberFormatException _ex) {
            errorAlert.setString("Please enter a number for the cache size");
            display.setCurrent(errorAlert);
            return false;
        }
        // These choices are stored only after the cache size has passed, so a bad size leaves them
        // all unchanged.
        App.autoStart = autoStartChoice.isSelected(0);
        App.rememberPosition = rememberPositionChoice.isSelected(0);
        // Row 1, the enhanced mode, turns smooth panning on.
        App.smoothPan = panningModeChoice.isSelected(1);
        App.lowMemory = lowMemoryChoice.isSelected(0);
        mapTypesRotatedChoice.getSelectedFlags(App.layerEnabled);
        return true;
    }

    private boolean saveGpsSettings() {
        // Both numeric fields are checked before anything is stored, so a failure changes no GPS
        // setting.
        if (!HttpUtil.isIntInRange(updateZoomField, getZoomLevel(), 17)) {
            errorAlert.setString("Invalid zoom level specified");
            display.setCurrent(errorAlert);
            return false;
        }
        // The refresh interval must be from 1 to 9999999 seconds.
        if (!HttpUtil.isIntInRange(refreshField, 1, 9999999)) {
            errorAlert.setString("Invalid update interval specified");
            display.setCurrent(errorAlert);
            return false;
        }
        // The pending device chosen on this page becomes the stored one.
        App.gpsUrl = bluetoothUrl;
        App.gpsZoom = Integer.parseInt(updateZoomField.getString());
        App.gpsRefresh = Integer.parseInt(refreshField.getString());
        App.autoSync = autoSyncChoice.getSelectedIndex();
        // savedGpsUrl was captured when the GPS page opened. Only when the device string really
        // changed is the old device stopped and the new one started. App.gpsUrl must be non-null,
        // because selectGpsDevice calls length() on it.
        if (!savedGpsUrl.equals(App.gpsUrl) && gpsService != null) {
            gpsService.stop();
            gpsService.toggle();
        }
        return true;
    }

    private void saveMarkerSettings() {
        App.markers.enabled = rememberMarkersChoice.isSelected(0);
        showMarkersChoice.getSelectedFlags(App.markers.flags);
        // Services are told to redraw so the changed marker visibility shows at once.
        App.refreshScreens(services);
    }

    private boolean saveProxySettings() {
        // Only the port is checked, by parsing it. A failure returns before any proxy field is
        // stored.
        try {
            App.serverInfo.port = Integer.parseInt(portField.getString());
        } catch (NumberFormatException _ex) {
            errorAlert.setString("Please enter a number for the proxy port");
            display.setCurrent(errorAlert);
            return false;
        }
        App.proxyEnabled = proxyEnabledChoice.isSelected(0);
        App.serverInfo.host = serverField.getString();
        App.serverInfo.username = usernameField.getString();
        App.serverInfo.password = passwordField.getString();
        // Passes the new server settings to the uploader and the map's tile loader so they take
        // effect without a restart.
        App.updateUploaderTarget();
        map.refreshLoaderSettings();
        return true;
    }

    private void saveAdvancedSettings() {
        App.nokiaGpsFix = gpsFixChoice.isSelected(0);
        App.midpSupport = midpChoice.getSelectedIndex();
        // Applies the chosen MIDP support mode right after storing it.
        App.applyDisplayMode();
    }

    /**
     * Tracking is restarted when it has just been switched on, or when the tracker type changed
     * while it is on. It is stopped whenever it is off. If both apply, stop wins. Every number is
     * checked before anything is stored, so a failed check changes nothing.
     */
    private boolean saveTrackingSettings() {
        // A range covering all int values makes this only a check that each field parses as a
        // number.
        TextField[] numbers = { txIntervalField, lowSpeedField, lowSpeedIntField, highSpeedField, highSpeedIntField, minTurnField, turnSlopeField, turnTimeField };
        for (int i = 0; i < numbers.length; i++) {
            if (!HttpUtil.isIntInRange(numbers[i], Integer.MIN_VALUE, Integer.MAX_VALUE)) {
                errorAlert.setString("Please enter a number in each tracking field");
                display.setCurrent(errorAlert);
                return false;
            }
        }
        // One element, since the enable group has a single row.
        boolean[] flags = new boolean[1];
        boolean restart = false;
        boolean stop = false;
        trackingEnabledChoice.getSelectedFlags(flags);
        // Restart only on a switch from off to on.
        if (flags[0] && !App.trackingEnabled) {
            restart = true;
        }
        App.trackingEnabled = flags[0];
        if (!App.trackingEnabled) {
            stop = true;
        }
        String tmp = readAprsMode(trackerChoice);
        // A type change counts only while tracking is on. The comparison ignores case.
        if (!App.trackerType.equalsIgnoreCase(tmp) && App.trackingEnabled) {
            restart = true;
        }
        App.trackerType = tmp;
        App.smartBeacon = (intervalChoice.getSelectedIndex() == 1);
        App.txInterval = Integer.parseInt(txIntervalField.getString());
        App.lowSpeed = Integer.parseInt(lowSpeedField.getString());
        App.lowSpeedInterval = Integer.parseInt(lowSpeedIntField.getString());
        App.highSpeed = Integer.parseInt(highSpeedField.getString());
        App.highSpeedInterval = Integer.parseInt(highSpeedIntField.getString());
        App.minTurn = Integer.parseInt(minTurnField.getString());
        App.turnSlope = Integer.parseInt(turnSlopeField.getString());
        App.turnTime = Integer.parseInt(turnTimeField.getString());
        Log.debug("Saved tracker settings");
        // The save is queued before the tracker is restarted or stopped.
        display.callSerially(saveTask);
        if (restart && !stop) {
            ((TrackerScreen) services[5]).restartTracker();
        }
        if (stop) {
            ((TrackerScreen) services[5]).stopTracker();
        }
        return true;
    }

    private void handleAprsSave(Displayable current) {
        // Only aprsForm carries okCommand, so this branch covers every real call.
        if (current == aprsForm) {
            App.callsign = callsignField.getString();
            App.passcode = aprsPasswordField.getString();
            App.aprsSymbol = aprsSymbolField.getString();
            App.aprsServer = aprsServerField.getString();
            App.aprsComment = aprsCommentField.getString();
            App.aprsFilter = aprsFilterField.getString();
            // The tracker is resumed only if one already exists, so saving these fields does not
            // start a new one.
            if (((TrackerScreen) services[5]).aprsTracker != null) {
                ((TrackerScreen) services[5]).resumeTracker();
            }
            Log.debug("Saved aprssettings");
        }
        display.callSerially(saveTask);
        // Returns to the settings form that itemStateChanged left underneath aprsForm.
        popScreen();
    }

    private void handleMenuEntry() {
        int idx = menuList.getSelectedIndex();
        // The two zoom rows are ignored. Other rows use the same row - 2 mapping as
        // handleMenuSelect.
        if (idx >= 2) {
            Icons entry = menuEntries[idx - 2];
            // Entries that are neither bookmark-based (flag 2) nor place-based (flag 4) have their
            // position set from the map and are selected in the InfoLayer.
            if ((entry.flags & 2) == 0 && (entry.flags & 4) == 0) {
                InfoLayer layer = (InfoLayer) services[4];
                entry.setPosition(map.position, false);
                layer.selectedIndex = entry.index;
            }
            // keepMap is false, so while starting the map is not moved and only the main screen is
            // shown.
            showPosition(entry.tile, false);
            showMainScreen();
        }
    }

    private void confirmLoadDefaults() {
        showConfirm("Load Defaults", "Are you sure you want to load default settings?");
    }

    private void clearLog() {
        // The shown log text is not updated here. It is re-read the next time the debug screen
        // opens.
        Log.clear();
        popScreen();
    }

    private void openDownloadPage() {
        try {
            // The descriptor's Branch property picks the file name to download, with a fixed
            // default when it is absent.
            String branch = midlet.getAppProperty("Branch");
            if (branch == null) {
                branch = "mgmaps";
            }
            // platformRequest hands the address to the phone's browser. Failures are logged and
            // the update form stays open.
            midlet.platformRequest((new StringBuffer()).append("http://wap.tileviewer.example/").append(branch).append(".jad").toString());
        } catch (Exception e) {
            Log.logException(e, false, "Error starting browser");
        }
    }

    /**
     * A null URL or any failure leaves bluetoothUrl as "", which selectGpsDevice maps to None.
     * A GPS that discovery switched off runs again, and saving the GPS page then starts the chosen
     * device in its place.
     */
    private void connectBluetooth() {
        try {
            String url = bluetoothScreen.getServiceUrl();
            if (url != null) {
                bluetoothUrl = url;
                Log.debug((new StringBuffer()).append("Bluetooth URL is ").append(url).toString());
            } else {
                bluetoothUrl = "";
            }
        } catch (Exception e) {
            Log.logException(e, false, "Could not connect to bluetooth device");
            bluetoothUrl = "";
        }
        resumeGpsAfterDiscovery();
        popScreen();
    }

    private void useBluetoothUrl() {
        // The choice is set back to match the current pending device, keeping bluetoothUrl as it
        // was.
        selectGpsDevice(bluetoothUrl);
        resumeGpsAfterDiscovery();
        popScreen();
    }

    /** Starts again the GPS that Bluetooth discovery switched off. */
    private void resumeGpsAfterDiscovery() {
        // gpsService is not null here, because discovery can only start when Bluetooth exists, and
        // then initServices always creates gpsService.
        if (gpsPausedForDiscovery && !gpsService.isRunning()) gpsService.toggle();
    }

    private void selectGpsDevice(String url) {
        // url must not be null. Any non-empty string that matches none of the cases leaves the
        // current selection unchanged.
        if (url.length() == 0) {
            gpsDeviceChoice.setSelectedIndex(0, true);
        } else if (url.equals("Internal (JSR)")) {
            gpsDeviceChoice.setSelectedIndex(1, true);
        } else if (url.equals("Navizon")) {
            gpsDeviceChoice.setSelectedIndex(3, true);
        } else if (url.startsWith("btspp://")) {
            gpsDeviceChoice.setSelectedIndex(2, true);
        }
    }

    private static void selectAprsMode(ChoiceGroup cg) {
        // Only the exact lowercase "aprs" selects row 1, while saveTrackingSettings compares types
        // ignoring case.
        cg.setSelectedIndex(App.trackerType.equals("aprs") ? 1 : 0, true);
    }

    private static String readAprsMode(ChoiceGroup cg) {
        int selected = cg.getSelectedIndex();
        if (selected == 1) {

            return "aprs";
        } else {
            return "none";
        }
    }

    public final void commandAction(Command command, Displayable current) {
        // Back and Cancel are checked first, so they pop the stack on every screen. The list
        // selections need both the matching screen and a select command, since CMD_SELECT is
        // shared by all lists.
        if (command == CMD_BACK || command == CMD_CANCEL) {
            goBack();
        } else if (command == CMD_OK) {
            handleInputForm(current);
        } else if (current == goToList && (command == CMD_SELECT || command == List.SELECT_COMMAND)) {
            handleGoToMenu();
        } else if (current == bookmarksList && (command == CMD_SELECT || command == List.SELECT_COMMAND)) {
            handleBookmarkSelect();
        } else if (current == menuList && (command == CMD_SELECT || command == List.SELECT_COMMAND)) {
            handleMenuSelect();
        } else if (current == servicesList && (command == CMD_SELECT || command == List.SELECT_COMMAND)) {
            handleServiceSelect();
        } else if (current == settingsList && (command == CMD_SELECT || command == List.SELECT_COMMAND)) {
            handleSettingsSelect();
        } else if (current == helpList && (command == CMD_SELECT || command == List.SELECT_COMMAND)) {
            handleHelpSelect();
        } else if (command == CMD_START) {
            returnToMap();
        } else if (command == CMD_GO_TO) {
            showGoTo();
        } else if (command == CMD_BOOKMARKS) {
            showBookmarks();
        } else if (command == CMD_MENU) {
            showMenu();
        } else if (command == CMD_PANNING_MODE) {
            toggleMapPanning();
        } else if (command == CMD_SERVICES) {
            showServices();
        } else if (command == CMD_SETTINGS) {
            showSettings();
        } else if (command == CMD_HELP) {
            showHelp();
        } else if (command == CMD_EXIT) {
            exitAppNow();
        } else if (command == CMD_EDIT) {
            editBookmark(current);
        } else if (command == CMD_INFO) {
            showBookmarkInfo();
        } else if (command == CMD_DELETE) {
            confirmDeleteBookmark();
        } else if (command == CMD_SET_STARTUP) {
            setStartupBookmark();
        } else if (command == CMD_NEW) {
            newBookmark();
        } else if (command == CMD_SAVE) {
            saveSettings(current);
        } else if (command == CMD_SHOW_ON_MAP) {
            handleMenuEntry();
        } else if (command == CMD_DEFAULTS) {
            confirmLoadDefaults();
        } else if (command == CMD_CLEAR) {
            clearLog();
        } else if (command == CMD_UPDATE) {
            openDownloadPage();
        } else if (command == CMD_BT_CONNECT) {
            connectBluetooth();
        } else if (command == CMD_BT_CANCEL) {
            useBluetoothUrl();
        } else if (command == okCommand) {
            handleAprsSave(current);
        }
    }

    public final void showNotice(String title, String message, boolean reopenOnOk) {
        // Title and message get the same newline layout as in showNoticeThen.
        noticeScreen.headerItem.setLabel((new StringBuffer()).append(title).append("\n").toString());
        noticeScreen.messageItem.setText((new StringBuffer()).append("\n").append(message).toString());
        // Passed on to the notice screen, which reads it when the notice is acknowledged.
        noticeScreen.reopenOnOk = reopenOnOk;
        // The current screen is pushed so the notice can return to it, and the timer starts only
        // once the notice is current.
        showScreen(noticeScreen.form);
        noticeScreen.scheduleDismiss();
    }

    private void showNoticeThen(String title, String message, Displayable behind) {
        noticeScreen.headerItem.setLabel((new StringBuffer()).append(title).append("\n").toString());
        noticeScreen.messageItem.setText((new StringBuffer()).append("\n").append(message).toString());
        noticeScreen.reopenOnOk = false;
        // Without a screen behind it, the notice replaces the current screen and nothing is
        // pushed. Otherwise behind is pushed as the screen to return to.
        if (behind == null) {
            display.setCurrent(noticeScreen.form);
        } else {
            pushScreen(behind, noticeScreen.form);
        }
        noticeScreen.scheduleDismiss();
    }

    public final void showConfirm(String title, String message) {
        confirmScreen.messageItem.setLabel((new StringBuffer()).append(title).append("\n").toString());
        confirmScreen.detailItem.setText((new StringBuffer()).append("\n").append(message).toString());
        // Pushes the screen the question concerns, and handleOk later peeks at that entry to
        // decide what Yes means.
        showScreen(confirmScreen.form);
    }

    public final void handleOk() {
        // Three confirmations end here, told apart by the screen on top of the stack:
        // bookmarksList for a delete, bookmarkForm for a bookmark save, and settingsList for
        // loading defaults.
        Displayable screen = (Displayable) screenStack.peek();
        if (screen == bookmarksList) {
            int bmIndex = bookmarksList.getSelectedIndex();
            // The name is read before removal so the notice can still show it.
            String name = App.profile.names[bmIndex - 2];
            App.profile.removeLocation(map, bmIndex - 2, bookmarksList);
            // Removes the list entry pushed by showConfirm. showNoticeThen pushes the list again
            // as the notice's return target.
            screenStack.pop();
            showNoticeThen("Delete", (new StringBuffer()).append("Deleted bookmark \"").append(name).append("\"").toString(), bookmarksList);
            display.callSerially(saveTask);
        } else if (screen == bookmarkForm) {
            // Pops bookmarkForm. It was pushed either by showConfirm or by hand in saveBookmark,
            // so both paths leave the same stack.
            screenStack.pop();
            int zoom = 0;
            try {
                zoom = Integer.parseInt(bookmarkZoomField.getString());
            } catch (NumberFormatException _ex) {
                errorAlert.setString("Zoom level must be a number between 0 and 17");
                display.setCurrent(errorAlert);
                return;
            }
            LatLon pos2;
            try {
                pos2 = new LatLon(HttpUtil.parseFixed(bookmarkLonField.getString(), 6), HttpUtil.parseFixed(bookmarkLatField.getString(), 6));
            } catch (NumberFormatException _ex) {
                errorAlert.setString("Invalid coordinates, please enter valid decimal numbers.");
                display.setCurrent(errorAlert);
                return;
            }
            MapPosition pos = LatLon.toPosition(pos2, zoom, bookmarkMapTypeChoice.getSelectedIndex());
            int bmIndex = bookmarksList.getSelectedIndex();
            String name = nameField.getString();
            // A new bookmark first drops any existing bookmark with the same name, then is
            // inserted.
            if (bmIndex == 0) {
                int index = App.profile.indexOfName(name, -1);
                if (index >= 0) {
                    App.profile.removeLocation(map, index, bookmarksList);
                }
                App.profile.insertLocation(map, name, pos, bookmarksList);
            } else if (bmIndex == 1) {
                // the current position is not stored as a bookmark
            } else if (bmIndex == 2) {
                App.profile.locations[0] = pos;
                App.refreshScreens(services);
            } else {
                // The edited bookmark is removed first and the name is searched afresh, because
                // the removal shifts later indexes.
                App.profile.removeLocation(map, bmIndex - 2, bookmarksList);
                int index = App.profile.indexOfName(name, -1);
                if (index >= 0) {
                    App.profile.removeLocation(map, index, bookmarksList);
                }
                App.profile.insertLocation(map, name, pos, bookmarksList);
            }
            // Pops the list entry that editBookmark pushed. Trace: [list, form] becomes [list]
            // after the first pop and [] after this one, and the notice then pushes the list back.
            screenStack.pop();
            showNoticeThen("Bookmark Saved", (new StringBuffer()).append("Saved bookmark named ").append(nameField.getString()).toString(), bookmarksList);
            display.callSerially(saveTask);
        } else if (screen == settingsList) {
            // Resets settings to their defaults, then queues the save and pushes the network
            // settings out.
            App.resetDefaults(false);
            display.callSerially(saveTask);
            App.updateUploaderTarget();
            map.refreshLoaderSettings();
            if (!starting) {
                map.queueVisibleTiles();
            }
            // Returns to settingsList, which confirmLoadDefaults left on the stack.
            popScreen();
        }
    }

    public final MapPosition getCurrentPosition() {
        // Returns null until startApp has created the map.
        return map == null ? null : map.position;
    }

    public final void showPosition(MapPosition pos, boolean keepMap) {
        // Only callers passing true can leave the starting state. With false, nothing happens
        // while starting.
        if (starting && keepMap) {
            map.setView(pos);
            starting = false;
        }
        if (!starting) {
            map.reloadView(pos);
            map.queueVisibleTiles();
        }
    }

    public final void updateInfo(String versionString, String yearString, String monthString, String dayString, String extraText) {
        try {
            // Versions are compared as plain strings, and equal or lower means up to date.
            if (versionString.compareTo(App.appVersion) <= 0) {
                updateForm.append(upToDateItem);
            } else {
                // monthString is 1-based, so month 3 reads MONTH_NAMES[2]. A bad number or index
                // throws and ends in the catch below.
                updateInfoItem.setText((new StringBuffer()).append("A new version is available:\nMobile GMaps ").append(versionString).append(", released on ").append(MONTH_NAMES[Integer.parseInt(monthString) - 1]).append(" ").append(Integer.parseInt(dayString)).append(", ").append(Integer.parseInt(yearString)).append(".\nTo update, visit http://www.tileviewer.example or select \"Update\" in this form.\n").append(extraText).toString());
                updateForm.append(updateInfoItem);
                // The Update command opens the browser through platformRequest, a MIDP 2.0 call,
                // so it is offered only there.
                if (App.hasJavaProfiles) {
                    updateForm.addCommand(CMD_UPDATE);
                }
            }
        } catch (Exception e) {
            Log.logException(e, false, "Error parsing update info");
            updateForm.append(updateErrorItem);
        }
    }

    public final void logMemory() {
        // Repaints on every call once the map is shown, whatever the memory throttle decides.
        if (!starting && map != null) {
            map.repaint();
        }
        long time = System.currentTimeMillis();
        // Memory is logged and garbage collection requested at most once every 300000 ms, that is
        // five minutes.
        if (time - lastMemLogTime > 300000L) {
            lastMemLogTime = time;
            Log.debug((new StringBuffer()).append("Free mem (B): ").append(Runtime.getRuntime().freeMemory()).toString());
            Log.debug((new StringBuffer()).append("Heap size (B): ").append(Runtime.getRuntime().totalMemory()).toString());
            Runtime.getRuntime().gc();
        }
    }

    public final void showCurrentPosition() {
        // Selects the current-position row and reuses showBookmarkInfo, so nothing is shown while
        // starting.
        bookmarksList.setSelectedIndex(1, true);
        showBookmarkInfo();
    }

    /**
     * Removes the markers (mask 25) at the current position; only when there were none does it
     * open the marker text prompt.
     */
    public final void promptIfNewMarker() {
        MapPosition pos = map.position;
        if (!App.markers.removeItemsNearByMask(pos, 25)) {
            promptMarkerText(pos);
        } else {
            map.repaint();
        }
    }

    public final int getZoomLevel() {
        // The lower zoom bound for every zoom check: 0 before the map exists or while starting,
        // and the map's minimum afterwards.
        return map == null || starting ? 0 : map.getMinZoom();
    }

    /**
     * Rows that cannot be used on this phone are set back to row 0 (None), which clears
     * bluetoothUrl, and a notice is shown. Only rows 0, 1 and 3 set bluetoothUrl directly.
     */
    public final void itemStateChanged(Item item) {
        if (item == gpsDeviceChoice) {
            // The device row takes effect here, but the device is stored only when the GPS page is
            // saved.
            switch (gpsDeviceChoice.getSelectedIndex()) {
                case 0:
                    bluetoothUrl = "";
                    break;

                case 1:
                    if (App.hasLocation) {
                        bluetoothUrl = "Internal (JSR)";
                    } else {
                        bluetoothUrl = "";
                        gpsDeviceChoice.setSelectedIndex(0, true);
                        showNotice("Internal GPS not available", "Internal GPS features are not available on this phone", false);
                    }
                    break;
                case 2:
                    if (!App.hasBluetooth) {
                        bluetoothUrl = "";
                        gpsDeviceChoice.setSelectedIndex(0, true);
                        showNotice("Bluetooth not available", "Bluetooth is not available on this phone", false);

                    } else {
                        // Any running GPS connection is toggled off before discovery starts, and
                        // on again when the result comes back through CMD_BT_CONNECT or
                        // CMD_BT_CANCEL.
                        gpsPausedForDiscovery = gpsService.isRunning();
                        if (gpsPausedForDiscovery) {
                            gpsService.toggle();
                        }
                        bluetoothScreen.startDiscovery();
                    }
                    break;
                case 3:
                    // Row 3 needs App.initialized. Otherwise the choice falls back to row 0 with a
                    // notice.
                    if (App.initialized) {
                        bluetoothUrl = "Navizon";
                    } else {
                        bluetoothUrl = "";
                        gpsDeviceChoice.setSelectedIndex(0, true);
                        showNotice("Navizon not available", "GPS features over Navizon are only available on Windows-Mobile and Symbian phones", false);
                    }
                    break;
                default:
                    return;
            }
        } else if ((item == trackerChoice) && (trackerChoice.getSelectedIndex() == 1)) {
            callsignField.setString(App.callsign);
            aprsPasswordField.setString(App.passcode);
            aprsSymbolField.setString(App.aprsSymbol);
            aprsServerField.setString(App.aprsServer);
            aprsCommentField.setString(App.aprsComment);
            aprsFilterField.setString(App.aprsFilter);
            this.showScreen(aprsForm);
            return;
        }
    }

    /**
     * Update check: run hands this object to App.submit, which calls getUrl and then reports the
     * downloaded bytes or a failure.
     */
    private final class UpdateChecker
            implements Runnable, DownloadListener {

        public final Callback owner;

        public UpdateChecker() {
            owner = Callback.this;
        }

        public final String getUrl() {
            return "http://www.tileviewer.example/rel.txt";
        }

        public final void onDownloaded(byte data[]) {
            // The reply is decoded as UTF-8 and split on spaces into at most five parts: version,
            // year, month, day and optional extra text.
            String content = HttpUtil.decodeUtf8(data);
            String parts[] = HttpUtil.split(content.trim(), ' ', 5);
            // Fewer than four parts counts as a failed check.
            if (parts.length < 4) {
                onFailed();
                return;
            }
            // Removes the waiting text before the result is added.
            owner.updateForm.deleteAll();
            owner.updateInfo(parts[0], parts[1], parts[2], parts[3], parts.length > 4 ? parts[4] : "");
        }

        public final void onFailed() {
            owner.updateForm.deleteAll();
            owner.updateForm.append(owner.updateErrorItem);
        }

        public final void run() {
            // Only submits the download. It is started from display.callSerially in
            // handleHelpSelect.
            App.submit(this);
        }
    }
}
