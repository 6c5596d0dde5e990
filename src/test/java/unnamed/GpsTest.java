/*
 * Tests the three GPS device choices on the Settings > GPS page: row 1 for the platform location
 * API, row 2 for Bluetooth, and row 3 for a network service. The setup starts the in-process
 * BluetoothGpsStandIn from the track file and sets microedition.location.version, so the app sees
 * a location API. The teardown clears that property again. Each test starts from a reset, picks a
 * device, saves and waits for a fix, then switches the device off so no reader keeps running.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BluetoothGpsStandIn;
import stubs.NmeaStandIn;

/** The GPS sources, fed from stubs/track.nmea by the stand-ins of stubs/. */
class GpsTest {
    /**
     * One NMEA track feeds both the Bluetooth device and the network server, so every source
     * reports positions near the same spot.
     */
    private static final File TRACK = new File("stubs/track.nmea");

    @BeforeAll
    static void devices() throws Exception {
        BluetoothGpsStandIn.startInProcess(TRACK);
        System.setProperty("microedition.location.version", "1.0");
    }

    @AfterAll
    static void noLocationApi() {
        System.clearProperty("microedition.location.version");
    }

    /** Opens Settings > GPS from the map and picks a device. */
    private static void device(final int row) throws Exception {
        // Entry 6 of the canvas menu opens Settings.
        Emulator.menu(6);
        Emulator.select("GPS");
        pick(row);
    }

    /** Picks a GPS device on the GPS page, and the form tells its listener. */
    private static void pick(final int row) throws Exception {
        Emulator.choose("GPS Device", row, true);
        Emulator.callback().itemStateChanged(Emulator.item("GPS Device"));
        Emulator.sync();
    }

    /**
     * Polls until the running source has a fix with a position, since fixes arrive on the source's
     * own thread.
     */
    private static void waitForFix(final Callback c) throws InterruptedException {
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                final GpsFix fix = c.gpsService.currentFix();
                return fix != null && fix.hasFix() && fix.getPosition() != null;
            }
        });
    }

    @Test
    void theInternalGpsMovesTheCursorOrTheMapAndServicesStartsAndStopsIt() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        Emulator.service("GPS");
        // Without a chosen device, the service only explains where to choose one and does not
        // start anything.
        assertTrue(Emulator.text().indexOf("Choose a GPS device in Settings > GPS first.") >= 0);
        Emulator.command("OK");
        Emulator.command("Back");

        device(1);
        Emulator.type("Refresh", "1");
        Emulator.saveSettings();
        assertTrue(c.gpsService.isRunning());
        waitForFix(c);
        final OverlayManager overlay = App.markers;
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return overlay.cursorItem.position != null;
            }
        });
        final LatLon first = overlay.cursorItem.position;
        // Latitude is in millionths of a degree, so 200 allows 0.0002 degrees of drift from the
        // first track point.
        assertEquals(51500000, first.lat, 200);
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // This compares references, so any newly delivered LatLon counts as movement, even
                // with the same coordinates.
                return overlay.cursorItem.position != first;
            }
        });
        // the GPS information overlay: a white band above the scale
        final int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        assertEquals(0xFFFFFF, Emulator.pixel(Emulator.screen(), 1, App.screenHeight - 2 - (fh + 4) - fh / 2));

        Emulator.menu(6);
        Emulator.select("GPS");
        Emulator.choose("Auto-Sync", 2, true);
        Emulator.type("Zoom Level", "3");
        Emulator.saveSettings();
        final MapCanvas map = c.map;
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                final LatLon centre = LatLon.fromPosition(map.position);
                // Longitude -0.13 degrees is -130000, so adding 130000 must leave less than 3000,
                // which is 0.003 degrees.
                return map.position.zoom == 3 && Math.abs(centre.lat - 51500000) < 3000 && Math.abs(centre.lon + 130000) < 3000;
            }
        });
        Emulator.key(Canvas.KEY_POUND);
        // Zooming in while Auto-Sync follows the GPS stores the new level as the GPS zoom, so 3
        // becomes 2.
        assertEquals(2, App.gpsZoom);

        Emulator.service("GPS");
        assertTrue(Emulator.text().indexOf("GPS stopped: Internal (JSR)") >= 0);
        assertFalse(c.gpsService.isRunning());
    }

    @Test
    void aBluetoothGpsIsListedConnectedAndReadInPlaceOfTheRunningOne() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        device(1);
        Emulator.saveSettings();
        assertTrue(c.gpsService.currentFix() instanceof LocationTracker);
        device(2);
        // Row 2 opens a device search list instead of taking effect at once.
        assertEquals("Bluetooth Devices", Emulator.title());
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Emulator.row("GPS Stand-in") >= 0;
            }
        });
        Emulator.command("Cancel");
        // Cancelling the search puts the selection back on the device that is still running.
        assertEquals(1, ((javax.microedition.lcdui.ChoiceGroup) Emulator.item("GPS Device")).getSelectedIndex());

        // The GPS page is still open here, so pick is used alone, without device.
        pick(2);
        Emulator.select("GPS Stand-in");
        Emulator.waitFor("Settings");
        Emulator.saveSettings();
        assertTrue(App.gpsUrl.startsWith("btspp://"), App.gpsUrl);
        assertTrue(c.gpsService.currentFix() instanceof BluetoothGps);
        waitForFix(c);
        device(0);
        Emulator.saveSettings();
        assertFalse(c.gpsService.isRunning());
    }

    @Test
    void navizonLogsOneErrorAndKeepsTryingUntilItsServiceAnswers() throws Exception {
        // The network device on row 3 must report a failed connection only once, however many
        // times it retries.
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        Log.clear();
        device(3);
        Emulator.saveSettings();
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Log.getErrorLog().indexOf("Error connecting to Navizon") >= 0;
            }
        });
        // The server is started only after the first error, so the client must have kept retrying
        // for a fix to arrive.
        final NmeaStandIn navizon = new NmeaStandIn(6284, TRACK);
        try {
            waitForFix(c);
            final String errors = Log.getErrorLog();
            // The same first and last index means the message appears exactly once in the log.
            assertEquals(errors.indexOf("Error connecting to Navizon"), errors.lastIndexOf("Error connecting to Navizon"));
        } finally {
            // Both are stopped in finally, so a failed assertion never leaves the reader or the
            // server running into later tests.
            c.gpsService.stop();
            navizon.stop();
        }
    }
}
