/*
 * Opens every entry of the Help list and returns to the list after each. The Debug page shows the
 * log, and its Clear command empties the log and goes straight back to Help. The update check has
 * no network here, so its error text appears later, and the test waits for it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class HelpTest {
    @Test
    void helpFormsAndAnUpdateCheckWithoutNetwork() throws Exception {
        Emulator.restart(true);
        Emulator.command("Help");
        Emulator.select("About");
        assertTrue(Emulator.text().indexOf(" 1.0.0\n") >= 0, Emulator.text());
        Emulator.command("Back");
        Emulator.select("Usage");
        assertEquals("Usage Info", Emulator.title());
        Emulator.command("Back");
        Emulator.select("Keyboard");
        assertTrue(Emulator.text().indexOf("7 - toggle marker") >= 0);
        Emulator.command("Back");
        Emulator.select("Debug");
        assertTrue(Emulator.text().indexOf("Starting ") >= 0);
        // Clear also leaves the page, which is why the title is Help again with no Back.
        Emulator.command("Clear");
        assertEquals("Help", Emulator.title());
        Emulator.select("Debug");
        assertTrue(Emulator.text().indexOf("Starting ") < 0);
        Emulator.command("Back");

        Emulator.select("Update Check");
        assertEquals("Update Check", Emulator.title());
        // The check runs in the background, so the text is polled until the error replaces it.
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Emulator.text().equals("Error retrieving update information.\n");
            }
        });
    }
}
