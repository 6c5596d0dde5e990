/*
 * Drives each Settings page through the emulator UI and checks that invalid input is refused with
 * a specific alert. It then restarts, checks that every value came back from the store, and checks
 * that Load Defaults asks for confirmation before resetting values. save and refused wrap the Save
 * command: save expects the confirmation alert and presses OK, and refused expects an exact alert
 * text and dismisses it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * Fails with the screen text when the Save confirmation does not appear.
     */
    private static void save() throws InterruptedException {
        Emulator.command("Save");
        assertTrue(Emulator.text().indexOf("Settings saved") >= 0, Emulator.text());
        Emulator.command("OK");
    }

    /**
     * The alert must match exactly, so any change in its wording fails the test.
     */
    private static void refused(final String alert) throws InterruptedException {
        Emulator.command("Save");
        assertEquals(alert, Emulator.text());
        Emulator.dismiss();
    }

    @Test
    void everyPageIsSavedAndReadBackAfterARestart() throws Exception {
        Emulator.restart(true);
        Emulator.command("Settings");
        Emulator.select("Screen");
        Emulator.choose("Full Screen", 0, false);
        Emulator.choose("Scale Units", 1, true);
        Emulator.choose("Font Size", 2, true);
        Emulator.choose("Default Overlays", 3, false);
        Emulator.choose("GPS Sync Overlays", 1, false);
        Emulator.choose("Backlight", 0, true);
        save();

        Emulator.select("Browsing");
        // 2 is below the allowed range of 4 to 32; the value is retyped as 9 before saving again.
        Emulator.type("Cache Size", "2");
        refused("Invalid cache size, please enter a number between 4 and 32");
        Emulator.type("Cache Size", "9");
        Emulator.choose("Remember Position", 0, false);
        Emulator.choose("Low Memory", 0, true);
        Emulator.choose("Map Types Rotated", 4, true);
        save();

        Emulator.select("GPS");
        // A zoom of 30 and a refresh of 0 are each refused; the accepted values 5 and 7 are read
        // back after the restart.
        Emulator.type("Zoom Level", "30");
        refused("Invalid zoom level specified");
        Emulator.type("Zoom Level", "5");
        Emulator.type("Refresh", "0");
        refused("Invalid update interval specified");
        Emulator.type("Refresh", "7");
        Emulator.choose("Auto-Sync", 2, true);
        save();

        Emulator.select("Markers");
        Emulator.choose("Remember Markers", 0, false);
        Emulator.choose("Show Markers For", 3, true);
        save();

        Emulator.select("Proxy");
        // An empty port is refused, and the page is saved only once the port is 8080.
        Emulator.type("Port", "");
        refused("Please enter a number for the proxy port");
        Emulator.type("Port", "8080");
        Emulator.choose("Proxy Enabled", 0, true);
        Emulator.type("Server", "127.0.0.1");
        Emulator.type("Username", "u");
        Emulator.type("Password", "p");
        save();

        Emulator.select("Advanced");
        Emulator.choose("Nokia", 0, true);
        Emulator.choose("MIDP 2.0 Support", 0, true);
        save();

        Emulator.select("Tracking");
        Emulator.choose("Interval/SmartBeacon", 1, true);
        // With one tracking field empty, the save is refused.
        Emulator.type("Turn Time", "");
        refused("Please enter a number in each tracking field");
        final String[] fields = { "TX Interval", "Low speed (", "Low speed int", "High speed (", "High speed int",
                "Minimum turn", "Turn Slope", "Turn Time" };
        // The fields get 100 to 107 in order, so each value read back shows which setting it
        // landed in, from txInterval 100 to turnTime 107.
        for (int i = 0; i < fields.length; i++) {
            Emulator.type(fields[i], Integer.toString(100 + i));
        }
        save();

        // restart(false) keeps what was saved, so each assertion below checks a value that went
        // through the store.
        Emulator.restart(false);
        assertFalse(App.fullScreen);
        assertTrue(App.metricUnits);
        assertEquals(2, App.fontSize);
        assertFalse(App.layerFlags[0]);
        assertFalse(App.featureFlags[1]);
        assertTrue(App.backlightOn);
        assertEquals(9, App.maxTileCount);
        assertFalse(App.rememberPosition);
        assertTrue(App.lowMemory);
        // Item 4 of Map Types Rotated sets layerEnabled[4].
        assertTrue(App.layerEnabled[4]);
        assertEquals(5, App.gpsZoom);
        assertEquals(7, App.gpsRefresh);
        assertEquals(2, App.autoSync);
        assertFalse(App.markers.enabled);
        // Item 3 of Show Markers For sets markers.flags[3].
        assertTrue(App.markers.flags[3]);
        assertTrue(App.proxyEnabled);
        assertEquals("127.0.0.1", App.serverInfo.host);
        assertEquals(8080, App.serverInfo.port);
        assertEquals("u", App.serverInfo.username);
        assertEquals("p", App.serverInfo.password);
        assertTrue(App.nokiaGpsFix);
        // Choosing item 0 of MIDP 2.0 Support stores 0.
        assertEquals(0, App.midpSupport);
        assertTrue(App.smartBeacon);
        final int[] ranges = { App.txInterval, App.lowSpeed, App.lowSpeedInterval, App.highSpeed, App.highSpeedInterval, App.minTurn, App.turnSlope, App.turnTime };
        for (int i = 0; i < ranges.length; i++) {
            assertEquals(100 + i, ranges[i]);
        }

        Emulator.command("Settings");
        // Load Defaults first shows a Confirm screen; only Yes applies the defaults and returns to
        // Settings.
        Emulator.command("Load Defaults");
        assertEquals("Confirm", Emulator.title());
        Emulator.command("Yes");
        assertEquals("Settings", Emulator.title());
        assertEquals(10, App.gpsRefresh);
        assertEquals("0.0.0.0", App.serverInfo.host);
        assertFalse(App.proxyEnabled);
        assertEquals(300, App.txInterval);
    }
}
