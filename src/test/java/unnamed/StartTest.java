/*
 * Checks a first start, which shows the version text and loads six default locations with
 * Auto-Start off, and a restart after Auto-Start is saved, which opens the map screen at once.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void firstRunTakesTheDefaultsAndALaterRunWhatWasSaved() throws Exception {
        // restart(true) is the first run, so the defaults apply.
        Emulator.restart(true);
        assertTrue(Emulator.text().indexOf(" 1.0.0\n") >= 0, Emulator.text());
        assertEquals(6, App.profile.count);
        assertFalse(App.autoStart);

        // saved with Auto-Start, the next run opens the map at once
        Emulator.command("Settings");
        Emulator.select("Browsing");
        Emulator.choose("Auto-Start", 0, true);
        Emulator.command("Save");
        // restart(false) keeps the saved settings, so Auto-Start takes effect.
        final Callback later = Emulator.restart(false);
        assertTrue(App.autoStart);
        assertEquals(later.map, Emulator.current());
    }
}
