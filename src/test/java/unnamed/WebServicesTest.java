/*
 * Drives the emulated app through its map tiles, place search, KML viewer, WikiMapia layer and
 * update check, all answered by one WebStandIn that is started once for the class. startStandIn
 * copies stubs/web into a temporary directory, starts the server on it and points the JVM's HTTP
 * proxy properties at it, so the app's HTTP requests go through it; stopStandIn clears those
 * properties and stops it. Each test restarts the emulator, drives it with menu, select, type and
 * command calls, and polls with waitUntil or waitFor wherever a result arrives asynchronously.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebStandIn;

/** The web services, answered by the web stand-in of stubs/ through the JVM's proxy or the Proxy setting. */
class WebServicesTest {
    /**
     * Shared by every test; its port goes into the proxy properties, the Proxy setting and the KML
     * address.
     */
    private static WebStandIn web;
    /**
     * The copy of stubs/web handed to WebStandIn; release rewrites rel.txt here, so stubs/web
     * itself is never changed.
     */
    private static File data;

    @BeforeAll
    static void startStandIn() throws Exception {
        data = Files.createTempDirectory("web").toFile();
        final File[] files = new File("stubs/web").listFiles();
        for (int i = 0; i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(data, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The test that uses the Proxy setting must type this user and password; with any other
        // password the map is expected to stay at 0xE0E0E0.
        web = new WebStandIn(0, data, "user", "secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(web.getPort()));
    }

    @AfterAll
    static void stopStandIn() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        web.stop();
    }

    /**
     * Polls until the map colour is none of -1, 0xE0E0E0, 0xFFFFFF and other, so a caller can
     * require a colour different from the previous one.
     */
    private static void waitForColour(final int other) throws InterruptedException {
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                final int colour = Emulator.mapColour();
                return colour != -1 && colour != 0xE0E0E0 && colour != 0xFFFFFF && colour != other;
            }
        });
    }

    @Test
    void everyMapTypeShowsItsTilesThroughTheJvmProxyOrTheProxySetting() throws Exception {
        Emulator.restart(true);
        Emulator.command("Start");
        int previous = 0;
        // previous starts at 0, and each later type must show a colour that differs from the type
        // before it, so two adjacent map types cannot pass with the same tiles.
        for (int type = 0; type < MapLayers.MAP_TYPE_COUNT; type++) {
            Emulator.menu(2);
            Emulator.select("Set Map Type");
            Emulator.choose("Map Type", type, true);
            Emulator.command("OK");
            waitForColour(previous);
            previous = Emulator.mapColour();
        }

        // the Proxy setting with its login, and the JVM proxy off
        System.clearProperty("http.proxyHost");
        Emulator.menu(6);
        Emulator.select("Proxy");
        Emulator.choose("Proxy Enabled", 0, true);
        Emulator.type("Server", "127.0.0.1");
        Emulator.type("Port", Integer.toString(web.getPort()));
        Emulator.type("Username", "user");
        Emulator.type("Password", "wrong");
        Emulator.saveSettings();
        Emulator.key('0');
        // A fixed half-second pause stands in for a wait here: the map must still be 0xE0E0E0
        // afterwards, since the wrong password should have loaded nothing.
        Thread.sleep(500);
        assertEquals(0xE0E0E0, Emulator.mapColour());
        Emulator.menu(6);
        Emulator.select("Proxy");
        Emulator.type("Password", "secret");
        Emulator.saveSettings();
        Emulator.key(javax.microedition.lcdui.Canvas.KEY_POUND);
        waitForColour(0);
        // Restores the host property so that the later tests go through the JVM proxy again.
        System.setProperty("http.proxyHost", "127.0.0.1");

        Emulator.service("Network");
        // The pattern requires a non-zero whole part, so at least 1.0 KB must be counted, for
        // example "Downloaded: 12.3 KB".
        assertTrue(Emulator.text().matches("(?s).*Downloaded: [1-9][0-9]*\\.[0-9] KB.*"), Emulator.text());
    }

    @Test
    void searchListsThePlacesNearTheMapCentreAndMarksThem() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        Emulator.goTo("51.5", "-0.12", "11");
        Emulator.service("Search");
        Emulator.type("Find", "london");
        Emulator.command("OK");
        Emulator.waitFor("Search Results");
        assertEquals(1, Emulator.row("London Eye"));
        assertEquals(2, Emulator.row("London Zoo"));
        Emulator.select("London Eye");
        // Choosing a result returns to the map screen, centred on the place at the map zoom of 11.
        assertEquals(c.map, Emulator.current());
        assertTrue(c.map.position.sameAs(LatLon.toPosition(new LatLon(-119600, 51503300), 11, 0)));
        Emulator.menu(4);
        assertTrue(Emulator.row("London Eye") > 1 && Emulator.row("London Zoo") > 1);
        Emulator.command("Back");

        Emulator.service("Search");
        Emulator.select("[New Search]");
        Emulator.type("Find", "atlantis");
        Emulator.command("OK");
        // An unknown query must end in this message rather than a results list.
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Emulator.text().indexOf("No places found.") >= 0;
            }
        });
    }

    @Test
    void aKmlFileListsItsPlacemarksWithTheirInfo() throws Exception {
        Emulator.restart(true);
        Emulator.command("Start");
        Emulator.service("View KML");
        Emulator.type("Enter the address", "http://127.0.0.1:" + web.getPort() + "/files/sample.kmz");
        Emulator.command("OK");
        Emulator.waitFor("KML Places");
        Emulator.select("Trafalgar Square");
        assertEquals("View Info", Emulator.title());
        assertEquals("Name: Trafalgar Square\n\nLatitude: 51.508000 N\nLongitude: 0.128100 W\n"
                + "Description: Public square with Nelson's Column.\n", Emulator.text());

        Emulator.command("OK");
        Emulator.service("View KML");
        Emulator.command("Enter URL");
        assertEquals("View KML", Emulator.title());
        // The test starts nothing on port 1, so this fetch fails and must produce the retrieval
        // error.
        Emulator.type("Enter the address", "http://127.0.0.1:1/nothing.kml");
        Emulator.command("OK");
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Emulator.text().indexOf("Could not retrieve the places.") >= 0;
            }
        });
    }

    @Test
    void wikimapiaPlacesFollowTheMapAndTheMarkersMenuHighlightsThem() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        Emulator.goTo("51.5055", "-0.0754", "2");
        Emulator.service("WikiMapia");
        Emulator.choose("WikiMapia", 0, true);
        Emulator.command("Save");
        Emulator.command("OK");
        // Index 4 of the callback's services is cast to InfoLayer here, and its data is polled
        // directly.
        final InfoLayer layer = (InfoLayer) c.services[4];
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return layer.getData().length > 0 && layer.getData()[0].getLabel().equals("Tower Bridge");
            }
        });
        final MapPosition box = LatLon.toPosition(new LatLon(-77400, 51506700), 2, 0);
        // The tile offset of the box from the map centre, added to the screen centre, gives its
        // pixel on screen; that pixel must be black.
        final int x = box.tileX - c.map.position.tileX + App.centerX;
        final int y = box.tileY - c.map.position.tileY + App.centerY;
        assertEquals(0x000000, Emulator.pixel(Emulator.screen(), x, y));

        Emulator.goTo("51.5007", "-0.1246", null);
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return layer.getData().length > 0 && layer.getData()[0].getLabel().equals("Palace of Westminster");
            }
        });
        Emulator.menu(4);
        Emulator.select("Palace of Westminster");
        assertEquals(c.map, Emulator.current());
        assertEquals(0, layer.selectedIndex);
    }

    /**
     * Writes the release line where WebStandIn serves its files, then runs Help, Update Check and
     * waits until "Checking" has left the screen.
     */
    private static void release(final String line) throws Exception {
        final FileOutputStream out = new FileOutputStream(new File(data, "rel.txt"));
        out.write(line.getBytes("UTF-8"));
        out.close();
        Emulator.command("Help");
        Emulator.select("Update Check");
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Emulator.text().indexOf("Checking") < 0;
            }
        });
    }

    @Test
    void theUpdateCheckComparesTheReleaseLine() throws Exception {
        Emulator.restart(true);
        // 1.1.0 with date fields 2026 11 30 must be reported as newer, and the date is written out
        // as "November 30, 2026".
        release("1.1.0 2026 11 30 Faster tile loading");
        assertTrue(Emulator.text().startsWith("A new version is available:\n")
                && Emulator.text().indexOf(" 1.1.0, released on November 30, 2026.") >= 0,
                Emulator.text());
        Emulator.command("Update");
        Emulator.command("Back");
        Emulator.command("Back");
        // A line giving 1.0.0 must be reported as the latest version.
        release("1.0.0 2026 1 2");
        assertTrue(Emulator.text().startsWith("You have the latest version of "), Emulator.text());
        Emulator.command("Back");
        Emulator.command("Back");
        // With the month and day left out, the line must produce the error message instead of a
        // comparison.
        release("1.2.0 2027");
        assertEquals("Error retrieving update information.\n", Emulator.text());
    }
}
