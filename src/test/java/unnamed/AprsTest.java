/*
 * Tests APRS against an AprsStandIn server that all tests share, with a station that listens
 * beside the MIDlet. The tests check the packet AprsClient sends, the parsing AprsReader does of
 * several position forms, and the timing of SmartBeacon sends. The APRS settings are set directly
 * on App statics after a first-run restart.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AprsStandIn;

class AprsTest {
    private static AprsStandIn server;

    @BeforeAll
    static void start() throws Exception {
        // The tests connect to whatever port getPort reports, not to a fixed one.
        server = new AprsStandIn(0);
        // A first-run restart clears the record stores before the APRS statics are set.
        Emulator.restart(true);
        App.aprsServer = "127.0.0.1:" + server.getPort();
        App.callsign = "N0CALL";
        App.passcode = "13023";
        App.aprsSymbol = ">";
        App.aprsComment = " c";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void thePositionReportPadsAndCutsCourseSpeedAndAltitude() throws Exception {
        // The station logs in before the client connects, so it hears each packet the client
        // sends.
        final AprsStation station = new AprsStation(server.getPort());
        final AprsClient client = new AprsClient(Emulator.callback());
        client.connect();
        assertTrue(client.isConnected());
        client.sendPosition("5130.0000", "N", "00007.8000", "W", 5, 45, 1234, "121200");
        // Latitude 5130.0000 is cut to 5130.00, course 45 is padded to 045 and speed 5 to 005, and
        // altitude 1234 becomes A=001234.
        assertEquals("N0CALL>APCL10,WIDE:@121200z5130.00N/00007.80W>045/005/A=001234 c", station.next(2000));
        client.sendPosition("5130.0000", "S", "00007.8000", "E", -3, 0, -12, "121201");
        // Negative speed and course become 000, and altitude -12 is padded to the six characters
        // 000-12.
        assertEquals("N0CALL>APCL10,WIDE:@121201z5130.00S/00007.80E>000/000/A=000-12 c", station.next(2000));
        client.sendPosition("5130.0000", "N", "00007.8000", "W", 4567, 1234, 12345678, "121202");
        // Course 1234 and speed 4567 keep their first three digits, 123 and 456, and altitude
        // 12345678 is capped at 999999.
        assertEquals("N0CALL>APCL10,WIDE:@121202z5130.00N/00007.80W>123/456/A=999999 c", station.next(2000));
        client.disconnect();
        station.close();
    }

    /**
     * Returns null when nothing has been heard under this name.
     */
    private static PositionReport heard(final String name) {
        App.gpsSource.selectedName = name;
        return App.gpsSource.getSelectedReport();
    }

    @Test
    void theReaderTakesEachPositionFormIncludingMicE() throws Exception {
        // run is called directly, so every line is parsed before the assertions start. The lines
        // cover @ with a z time, / with an h time, ! and = without a time, Mic-E, a compressed
        // position, and a path without TCPIP.
        new AprsReader(new ByteArrayInputStream(("N1AAA>APRS,TCPIP*:@092345z4903.50N/07201.75W>Timed\n"
                + "N1BBB>APRS,TCPIP*:/092346h4903.50S/07201.75E>\n"
                + "N1CCC>APRS,TCPIP*:!4903.50N/07201.75W-Plain\n"
                + "N1DDD>APRS,TCPIP*:=4903.50N/07201.75W-Messaging\n"
                + "N1EEE>332UVT,TCPIP*:`(#fnPO>/\"4{}Mic-E test\n"
                + "N1FFF>APRS,TCPIP*:!/5L!!<*e7>7P[compressed\n"
                + "N1GGG>APRS:!4903.50N/07201.75W-Heard directly\n").getBytes("ISO-8859-1"))).run();
        PositionReport report = heard("N1AAA");
        assertEquals("092345z", report.timeText);
        // 4903.50 means 49 degrees and 3.50 minutes, which is 49.058333 degrees, held in
        // millionths. The longitude 07201.75W is 72.029167 degrees with a minus sign.
        assertEquals(49058333, report.location.lat);
        assertEquals(-72029167, report.location.lon);
        // The comment keeps the line's trailing newline.
        assertEquals("Timed\n", report.comment);
        report = heard("N1BBB");
        assertEquals(-49058333, report.location.lat);
        assertEquals(72029167, report.location.lon);
        report = heard("N1CCC");
        assertEquals("", report.timeText);
        assertEquals("Plain\n", report.comment);
        assertEquals(-72029167, heard("N1DDD").location.lon);
        report = heard("N1EEE");
        // Mic-E results may differ by one millionth of a degree.
        assertEquals(33427333, report.location.lat, 1);
        assertEquals(-112129000, report.location.lon, 1);
        assertEquals(25, report.speed);
        assertEquals(251, report.course);
        assertEquals("Mic-E test\n", report.comment);
        // The compressed position yields no report.
        assertNull(heard("N1FFF"));
        assertEquals("Heard directly\n", heard("N1GGG").comment);
    }

    /** A GPS fix whose speed and course the test sets. */
    private static final class Fix implements GpsFix {
        /**
         * volatile because the listener thread reads these while the test changes them.
         */
        volatile int speed;
        volatile int course;

        public void reset() {
        }

        public boolean isAvailable() {
            return true;
        }

        public LatLon getPosition() {
            // LatLon takes longitude first: 0.13 W and 51.5 N, which matches the DMS strings below
            // (7.8 minutes is 0.13 degrees).
            return new LatLon(-130000, 51500000);
        }

        public int getAltitude() {
            return 0;
        }

        public boolean hasFix() {
            return true;
        }

        public int getCourse() {
            return course * 1000;
        }

        public int getSpeed() {
            return speed * 1000;
        }

        public String getLatitudeDms() {
            return "5130.0000";
        }

        public String getLatitudeHemisphere() {
            return "N";
        }

        public String getLongitudeDms() {
            return "00007.8000";
        }

        public String getLongitudeHemisphere() {
            return "W";
        }

        public String getTimeStamp() {
            return "121200";
        }

        public int getSpeedKnots() {
            // 36 * 1000 / 1852 gives 19, the speed that appears as /019/.
            return speed * 1000 / 1852;
        }

        public void requestStop() {
        }
    }

    /** Seconds until the next report is heard, or -1 when none comes within the time. */
    private static double gap(final AprsStation station, final int millis) throws Exception {
        final long start = System.currentTimeMillis();
        // Returns -1 when station.next times out.
        return station.next(millis) == null ? -1 : (System.currentTimeMillis() - start) / 1000.0;
    }

    @Test
    void smartBeaconSendsBySpeedAndOnTurns() throws Exception {
        final Callback c = Emulator.callback();
        final Fix fix = new Fix();
        // The test's fix replaces GpsService's private fix by reflection, so the listener reads
        // values the test controls.
        final Field running = GpsService.class.getDeclaredField("fix");
        running.setAccessible(true);
        running.set(c.gpsService, fix);
        App.gpsUrl = "Internal (JSR)";
        App.smartBeacon = true;
        App.minTurn = 30;
        App.turnSlope = 60;
        App.highSpeedInterval = 2;
        App.highSpeed = 30;
        App.lowSpeed = 8;
        App.lowSpeedInterval = 600;
        App.turnTime = 1;
        fix.speed = 36;
        final AprsStation station = new AprsStation(server.getPort());
        final AprsClient client = new AprsClient(c);
        final ConnectionListener listener = new ConnectionListener(c.gpsService, client, c);
        client.setListener(listener);
        listener.start();
        try {
            // The first report is sent when the listener starts: course 0 and 19 knots.
            assertTrue(station.next(6000).indexOf(">000/019/") > 0);
            // above the high speed, every high speed interval
            double gap = gap(station, 5000);
            assertTrue(gap > 1 && gap < 3.5, "" + gap);
            // between, the interval grows as the speed drops: 2 * (30 / 15) seconds
            fix.speed = 15;
            // Takes the report that may still be due under the old interval before timing the new
            // one.
            assertTrue(station.next(7000) != null);
            gap = gap(station, 7000);
            assertTrue(gap > 3.5 && gap < 6, "" + gap);
            // below the low speed, the low speed interval
            fix.speed = 5;
            // Takes one report that may be due; at the low speed, with a 600 s interval, none
            // should follow within 3.5 s.
            station.next(6000);
            assertEquals(-1, gap(station, 3500));
            // a turn of more than 30 + 60 / speed degrees sends at once
            fix.speed = 36;
            // A 100 s interval leaves only the turn able to trigger a send.
            App.highSpeedInterval = 100;
            fix.course = 90;
            // 30 + 60 / 36 is about 31.7 degrees, and the turn from 0 to 90 is larger.
            assertTrue(station.next(3000).indexOf(">090/019/") > 0);
            fix.course = 110;
            // A 20-degree turn from 90 is below the threshold, so nothing is sent.
            assertEquals(-1, gap(station, 3000));
        } finally {
            // Puts the fix field back to null, so later tests do not see the fake.
            listener.requestStop();
            running.set(c.gpsService, null);
            station.close();
        }
    }
}
