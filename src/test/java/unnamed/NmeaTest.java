/*
 * Checks that NMEA RMC and GGA sentences and JSR-179 location updates become positions in
 * millionths of a degree, speeds in metres per hour and in knots, course and altitude in
 * thousandths, and degree-minute text with a hemisphere letter. The first test feeds sentences one
 * at a time to a parser with no device, and checks that a lost fix or a broken sentence keeps the
 * last position. The second drives LocationTracker through locationUpdated and waits for its fix.
 * The third calls the static angle parser directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.jupiter.api.Test;

class NmeaTest {
    /**
     * A parser whose connect() returns false, so no device is needed and sentences are pushed in
     * by hand through parseSentence.
     */
    private static CoordinateParser parser() {
        return new CoordinateParser() {
            public boolean connect() {
                return false;
            }
        };
    }

    @Test
    void rmcAndGgaSentencesGivePositionSpeedCourseAltitudeAndFix() throws Exception {
        Emulator.start();
        final CoordinateParser gps = parser();
        // 4807.038 N is 48 + 7.038/60 = 48.1173 degrees, stored as 48117300. A speed of 22.4 knots
        // gives 22400 * 1852 / 1000 = 41484 for getSpeed and 22 whole knots, and course 084.4
        // gives 84400.
        gps.parseSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        assertTrue(gps.hasFix());
        assertEquals(48117300, gps.getPosition().lat);
        assertEquals(11516667, gps.getPosition().lon);
        assertEquals(22400 * 1852 / 1000, gps.getSpeed());
        assertEquals(22, gps.getSpeedKnots());
        assertEquals(84400, gps.getCourse());
        // The timestamp joins the day of the date field (23) with the hour and minute of the time
        // field (1235).
        assertEquals("231235", gps.getTimeStamp());
        assertEquals("4807.0380", gps.getLatitudeDms());
        assertEquals("N", gps.getLatitudeHemisphere());
        assertEquals("01131.0000", gps.getLongitudeDms());
        assertEquals("E", gps.getLongitudeHemisphere());

        // 3351.408 S is -(33 + 51.408/60) = -33.8568 degrees, and the altitude of 545.4 M gives
        // 545400.
        gps.parseSentence("$GPGGA,123520,3351.408,S,15112.900,W,1,08,0.9,545.4,M,46.9,M,,*47");
        assertEquals(545400, gps.getAltitude());
        assertEquals(-33856800, gps.getPosition().lat);
        assertEquals("S", gps.getLatitudeHemisphere());
        assertEquals("W", gps.getLongitudeHemisphere());

        // without a fix the last position stays, and a broken sentence changes nothing
        gps.parseSentence("$GPGGA,123521,,,,,0,00,,,M,,M,,*66");
        assertFalse(gps.hasFix());
        gps.parseSentence("$GPRMC,123522,A,48xx.038,N");
        assertFalse(gps.hasFix());
        assertEquals(-33856800, gps.getPosition().lat);
        // Status V in an RMC sentence also leaves hasFix false.
        gps.parseSentence("$GPRMC,123523,V,,,,,,,230394,,*6A");
        assertFalse(gps.hasFix());
    }

    @Test
    void anglesAreReadInEachHemisphere() {
        // The digits before the last two of the whole part are degrees: 4903.50 is 49 + 3.50/60 =
        // 49.058333, and S or W negates it.
        assertEquals(49058333, CoordinateParser.parse("4903.50", "N"));
        assertEquals(-49058333, CoordinateParser.parse("4903.50", "S"));
        // 07201.75 is 72 + 1.75/60 = 72.0291667, which comes back as 72029167, so the result is
        // rounded rather than cut.
        assertEquals(72029167, CoordinateParser.parse("07201.75", "E"));
        assertEquals(-72029167, CoordinateParser.parse("07201.75", "W"));
        // With no decimal point, 12030 still reads as 120 degrees 30 minutes, which is -120.5 in
        // the west.
        assertEquals(-120500000, CoordinateParser.parse("12030", "W"));
    }

    @Test
    void theLocationApiTrackerGivesDegreesAndMinutesText() throws Exception {
        Emulator.start();
        // The property is set only while the tracker is built and is cleared at once, so later
        // tests do not see it.
        System.setProperty("location.track", "no such track");
        final LocationTracker tracker = new LocationTracker();
        System.clearProperty("location.track");
        try {
            // Latitude -5.125, longitude 13.25, altitude 34 m, speed 10 m/s and course 90, with a
            // null provider.
            tracker.locationUpdated(null, new Location(new QualifiedCoordinates(-5.125, 13.25, 34f), 10f, 90f, true));
            // Polls until hasFix, since the update need not be visible as soon as locationUpdated
            // returns.
            Emulator.waitUntil(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return tracker.hasFix();
                }
            });
            // 5.125 degrees is 5 degrees 7.5 minutes and 13.25 is 13 degrees 15 minutes, with the
            // longitude text written to five decimals.
            assertEquals("0507.5000", tracker.getLatitudeDms());
            assertEquals("S", tracker.getLatitudeHemisphere());
            assertEquals("01315.00000", tracker.getLongitudeDms());
            assertEquals("E", tracker.getLongitudeHemisphere());
            // 10 m/s is 36000 per hour, and 36000 / 1852 = 19.4 gives 19 knots.
            assertEquals(36000, tracker.getSpeed());
            assertEquals(19, tracker.getSpeedKnots());
            assertEquals(90000, tracker.getCourse());
            assertEquals(34000, tracker.getAltitude());
            assertEquals(13250000, tracker.getPosition().lon);
        } finally {
            // In finally, so the tracker is stopped even when an assertion fails.
            tracker.requestStop();
        }
    }
}
