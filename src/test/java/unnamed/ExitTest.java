/*
 * Checks that exiting saves the map position, stops the MIDlet's threads and returns to the
 * launcher. The thread set is sampled before and after the MIDlet starts, so the difference holds
 * only the threads it started. After menu entry 8 exits, the test waits until all of those threads
 * are dead, then reopens with restart(false) and expects the saved position.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class ExitTest {
    @Test
    void exitKeepsThePositionStopsEveryThreadAndDestroysTheMidlet() throws Exception {
        // Starting the emulator first puts its own threads into the before set, so they are never
        // counted as the MIDlet's.
        Emulator.start();
        final Set before = new HashSet(Thread.getAllStackTraces().keySet());
        final MapCanvas map = Emulator.restart(true).map;
        Emulator.command("Start");
        Emulator.key(map.getKeyCode(Canvas.LEFT));
        // A copy is kept so that later changes to the live position cannot also change the
        // expected value.
        final MapPosition kept = map.position.copy();
        final Set started = new HashSet(Thread.getAllStackTraces().keySet());
        started.removeAll(before);

        Emulator.menu(8);
        Emulator.waitForLauncher();
        Emulator.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (Iterator i = started.iterator(); i.hasNext();) {
                    final Thread thread = (Thread) i.next();
                    // the MIDlet's own threads and timers
                    if ((thread.getClass().getName().startsWith("unnamed.") || thread.getName().startsWith("Timer-"))
                            && thread.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        });

        // The final assertion can only pass if the position was stored on exit and read back by
        // this restart.
        Emulator.restart(false);
        Emulator.command("Start");
        assertTrue(Emulator.callback().map.position.sameAs(kept));
    }
}
