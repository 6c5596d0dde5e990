/*
 * Runs APRS-IS tracking end to end in the emulator: a GPS source feeds positions, the tracker
 * sends reports to the AprsStandIn server, and station packets sent back are decoded and shown.
 * AprsStation reads the tracker's reports from that server and injects packets. The steps switch
 * the GPS device while tracking, turn tracking off, enable it with no tracker, and try an
 * unreachable server, a wrong passcode and a server that says its port is full. The server and the
 * location version property are set once for the class and removed after all tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AprsStandIn;
import stubs.NmeaStandIn;

/** APRS-IS tracking with the GPS of the JSR-179 stand-in and the APRS-IS stand-in of stubs/. */
class TrackingTest {
    private static AprsStandIn server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, which is read back with getPort.
        server = new AprsStandIn(0);
        // Cleared again in stop, so other test classes do not see it.
        System.setProperty("microedition.location.version", "1.0");
    }

    @AfterAll
    static void stop() {
        System.clearProperty("microedition.location.version");
        server.stop();
    }

    /** Opens the APRSIS form from Settings > Tracking, as choosing the tracker does. */
    private static void aprsForm(final String server, final String passcode) throws Exception {
        Emulator.choose("Tracker", 1, true);
        // The item event is sent by hand to mirror what the form does on a choice, and sync lets
        // the APRSIS form appear before it is filled.
        Emulator.callback().itemStateChanged(Emulator.item("Tracker"));
        Emulator.sync();
        Emulator.type("Callsign", "N0CALL");
        Emulator.type("Password", passcode);
        Emulator.type("APRS symbol", ">");
        Emulator.type("server:port", server);
        Emulator.type("APRS comment", " phone");
        Emulator.type("Filter", "filter m/50");
        Emulator.command("OK, save");
    }

    private static void waitForText(final String text) throws InterruptedException {
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Polls the screen text until it contains text.
                return Emulator.text().indexOf(text) >= 0;
            }
        });
    }

    @Test
    void trackingSendsThePositionAndShowsTheStationsHeard() throws Exception {
        final Callback c = Emulator.restart(true);
        Emulator.command("Start");
        Emulator.goTo("51.5", "-0.13", "11");
        Emulator.menu(6);
        Emulator.select("GPS");
        // Item 1 of GPS Device, announced through itemStateChanged as a user choice would be.
        Emulator.choose("GPS Device", 1, true);
        c.itemStateChanged(Emulator.item("GPS Device"));
        Emulator.saveSettings();

        // Connects to the server to receive the reports the tracker sends.
        final AprsStation station = new AprsStation(server.getPort());
        Emulator.menu(6);
        Emulator.select("Tracking");
        Emulator.choose("Enable tracking", 0, true);
        aprsForm("127.0.0.1:" + server.getPort(), "13023");
        Emulator.choose("Interval/SmartBeacon", 0, true);
        // A TX interval of 2 makes reports arrive within the waits below.
        Emulator.type("TX Interval", "2");
        Emulator.saveSettings();
        final String report = station.next(8000);
        // The report carries a six-digit timestamp ending in z, a latitude of 51 degrees 30
        // minutes N, a longitude of 0 degrees and under 10 minutes W, symbol table / and symbol >,
        // course 045 or 135, speed 019, an altitude field and the comment typed in the form.
        assertTrue(report.matches("N0CALL>APCL10,WIDE:@\\d{6}z5130\\.\\d\\dN/0000\\d\\.\\d\\dW>(045|135)/019/A=000\\d{3} phone"),
                report);
        assertNotNull(station.next(4000));

        // the GPS device changed and saved while tracking runs: the reports carry the new device's fix
        final File track = File.createTempFile("track", ".nmea");
        track.deleteOnExit();
        Files.write(track.toPath(), "$GPRMC,130000.00,A,4000.0000,N,00300.0000,E,010.0,090.0,131226,,,\n".getBytes("US-ASCII"));
        // Serves the track file's single RMC sentence on port 6284 for GPS device item 3.
        final NmeaStandIn navizon = new NmeaStandIn(6284, track);
        Emulator.menu(6);
        Emulator.select("GPS");
        Emulator.choose("GPS Device", 3, true);
        c.itemStateChanged(Emulator.item("GPS Device"));
        Emulator.saveSettings();
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return c.gpsService.currentFix() != null && c.gpsService.currentFix().hasFix();
            }
        });
        // Drains reports already queued, so the next one is made from the new fix.
        while (station.next(500) != null) {
        }
        final String moved = station.next(5000);
        // RMC time 130000 on date 131226 gives the timestamp 131300z (day 13, 13:00), and
        // 4000.0000 N becomes 4000.00N.
        assertTrue(moved != null && moved.indexOf(":@131300z4000.00N/00300.00E") > 0, moved);

        // Five formats: timestamped with z, timestamped with h, plain, with messaging, and Mic-E.
        station.send("N1AAA>APRS,TCPIP*:@121200z5130.50N/00007.50W>Timed");
        station.send("N1BBB>APRS,TCPIP*:/121200h5131.00N/00008.00W>");
        station.send("N1CCC>APRS,TCPIP*:!5129.50N/00007.00W-Plain");
        station.send("N1DDD>APRS,TCPIP*:=5129.00N/00006.50W-Messaging");
        station.send("N1EEE>513PQR,TCPIP*:`v#NnPO>/Mic-E");
        // All five must be decoded for the count to reach 5.
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return App.gpsSource.getStationCount() == 5;
            }
        });
        Emulator.menu(4);
        assertTrue(Emulator.row("N1EEE") > 1);
        Emulator.select("N1CCC");
        final String info = Emulator.text();
        // 5129.50N is 51 + 29.5/60 = 51.491667 and 00007.00W is 7/60 = 0.116667; the plain format
        // has no timestamp, so Time received is empty.
        assertTrue(info.startsWith("Location Name: N1CCC\nTime received: \nSince last heard (min:sec): 0:")
                && info.indexOf("Comment: Plain") > 0 && info.indexOf("Latitude: 51.491667 N\nLongitude: 0.116667 W") > 0, info);
        Emulator.command("Back");
        Emulator.command("Back");
        Emulator.service("Tracking");
        final String status = Emulator.text();
        // The status shows a connection and the five stations heard.
        assertTrue(status.startsWith("Time since last transmit: 0:") && status.indexOf("Is connected? yes") > 0
                && status.indexOf("# received stations: 5") > 0, status);
        Emulator.command("Back");
        Emulator.command("Back");

        // turned off, it sends no more
        Emulator.menu(6);
        Emulator.select("Tracking");
        Emulator.choose("Enable tracking", 0, false);
        Emulator.saveSettings();
        // Drains anything sent before the switch took effect, then expects nothing for 3 seconds.
        while (station.next(2500) != null) {
        }
        assertNull(station.next(3000));
        station.close();
        // Stops the GPS service and the NMEA server, so no more fixes reach the tracker.
        c.gpsService.stop();
        navizon.stop();

        // switched on with no tracker, the status has no tracker thread to report on
        Emulator.menu(6);
        Emulator.select("Tracking");
        Emulator.choose("Enable tracking", 0, true);
        // Tracker item 0 selects no tracker.
        Emulator.choose("Tracker", 0, true);
        Emulator.saveSettings();
        Emulator.service("Tracking");
        assertTrue(Emulator.text().startsWith("Time since last transmit: N/A"), Emulator.text());
        Emulator.command("Back");
        Emulator.command("Back");

        // an unreachable server pauses the tracker until the setup is saved again, here with a wrong passcode
        Emulator.menu(6);
        Emulator.select("Tracking");
        Emulator.choose("Enable tracking", 0, true);
        aprsForm("127.0.0.1:1", "13023");
        Emulator.saveSettings();
        // Port 1 on loopback refuses the connection, and the failure alert must appear before the
        // setup is saved again.
        waitForText("Failed connecting to server: 127.0.0.1:1");
        Emulator.command("OK");
        Emulator.menu(6);
        Emulator.select("Tracking");
        // Saving the form again starts the tracker against the working server, where passcode 1 is
        // reported as probably wrong.
        aprsForm("127.0.0.1:" + server.getPort(), "1");
        waitForText("Probably wrong passcode");

        // a server whose port is full is left at once
        final ServerSocket full = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The test answers this listener itself. accept gives up after 10 seconds instead of
        // hanging, and setting App.aprsServer directly points the tracker at the port without
        // going through the form.
        full.setSoTimeout(10000);
        App.aprsServer = "127.0.0.1:" + full.getLocalPort();
        final Socket client = full.accept();
        client.getOutputStream().write("# Port full\r\n".getBytes("ISO-8859-1"));
        client.setSoTimeout(5000);
        // The tracker must close the connection after the port-full line, so read returns -1;
        // otherwise the 5-second timeout fails the test.
        assertEquals(-1, client.getInputStream().read());
        client.close();
        full.close();
    }
}
