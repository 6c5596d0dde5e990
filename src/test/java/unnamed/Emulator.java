package unnamed;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet from its JAD in a headless MicroEmulator, booted once per JVM, and drives it as
 * a user would: keys, commands, form fields, and what the screen shows.
 */
final class Emulator {
    private static boolean booted;
    /** Defaults that a run changes in place; a first run in a fresh JVM would have them as they were. */
    private static final MapPosition STARTUP = LocationList.DEFAULT_LOCATIONS[0].copy();
    /**
     * A clone, since runs change the array itself.
     */
    private static final boolean[] MARKER_TYPES = (boolean[]) OverlayManager.defaultFlags.clone();

    private Emulator() {
    }

    /**
     * The running MIDlet's controller, started when it is not running; the first call boots the
     * emulator with an empty store.
     */
    static synchronized Callback start() throws Exception {
        if (!booted) {
            // Set before booting, so the emulator reports MIDP 2.0 to the MIDlet.
            System.setProperty("microedition.profiles", "MIDP-2.0");
            // With record stores in memory every JVM starts empty. The JAD under target must be
            // built before the tests run.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "target/mapviewer-1.0.0.jad", "unnamed.MapMidlet" });
            booted = true;
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof MapMidlet)) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            // Already running: returns its controller without starting it again.
            return callback();
        }
        return started();
    }

    /**
     * Exits the MIDlet, unless it has exited already, and starts it again; with firstRun its
     * record store is deleted between, as on a first run.
     */
    static Callback restart(final boolean firstRun) throws Exception {
        if (!booted) {
            return start();
        }
        // Asks to exit only while the MIDlet still runs, so an exit the test already caused is not
        // repeated.
        if (MIDletBridge.getCurrentMIDlet() instanceof MapMidlet) {
            callback().requestExit();
        }
        waitForLauncher();
        if (firstRun) {
            // The store and both static defaults are reset together, so a first run sees none of
            // an earlier test's changes.
            clearRecordStores();
            // Copied again, so the next run's changes leave STARTUP as it was.
            LocationList.DEFAULT_LOCATIONS[0] = STARTUP.copy();
            System.arraycopy(MARKER_TYPES, 0, OverlayManager.defaultFlags, 0, MARKER_TYPES.length);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    /** Deletes the suite's record stores, found by listing them. */
    private static void clearRecordStores() throws Exception {
        final String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /**
     * Waits until the MIDlet has exited and the emulator has started its launcher; a MIDlet
     * started sooner loses its JAD properties.
     */
    static void waitForLauncher() throws InterruptedException {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The title alone is not enough, because startLauncher may still be running on
                // some thread.
                if (!"Launcher".equals(title())) {
                    return false;
                }
                // Scans every live thread's stack for startLauncher.
                for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
                    final StackTraceElement[] stack = (StackTraceElement[]) i.next();
                    for (int j = 0; j < stack.length; j++) {
                        if (stack[j].getMethodName().equals("startLauncher")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /** Waits until the MIDlet shows its main form or, with Auto-Start, the map. */
    private static Callback started() throws Exception {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                final Displayable d = current();
                // The main form is recognised by its "Select an option" text.
                return MIDletBridge.getCurrentMIDlet() instanceof MapMidlet && d != null
                        && (d instanceof MapCanvas || text().indexOf("Select an option") >= 0);
            }
        });
        return callback();
    }

    static Callback callback() throws Exception {
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // Reads a private field by reflection; the name must match the field in MapMidlet.
        final Field f = midlet.getClass().getDeclaredField("callback");
        f.setAccessible(true);
        return (Callback) f.get(midlet);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        final DisplayAccess display = display();
        // Null while the MIDlet has no display.
        return display == null ? null : display.getCurrent();
    }

    static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
        // 200 checks 50 ms apart, about ten seconds before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more, so a condition met during the last sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; showing " + title());
        }
    }

    /** Waits until the screen with this title is shown. */
    static void waitFor(final String title) throws InterruptedException {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return title.equals(title());
            }
        });
    }

    static String title() {
        final Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** Presses and releases a key; the screen is then drawn, as a phone's display would. */
    static void key(final int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        // sync first, so the key has been handled before the screen is drawn.
        sync();
        screen();
    }

    /** Waits until the events queued so far have been handled, or the MIDlet has exited. */
    static void sync() throws InterruptedException {
        final boolean[] done = new boolean[1];
        final DisplayAccess display = display();
        // callSerially runs after the events queued before it, so its flag marks them as handled.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // A different display means the MIDlet exited or started again, and the queued
                // runnable may never run.
                return done[0] || display() != display;
            }
        });
    }

    /** Fires the command of the current screen that has this label. */
    static void command(final String label) throws InterruptedException {
        final Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            final Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // The first command whose label matches exactly is fired.
            if (c.getLabel().equals(label)) {
                // Called directly, without a key press; sync waits for its effects.
                display().commandAction(c, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + title());
    }

    /** Dismisses the alert shown. */
    static void dismiss() throws InterruptedException {
        display().commandAction(Alert.DISMISS_COMMAND, current());
        sync();
    }

    /** Chooses a row of the current list. */
    static void select(final int row) throws InterruptedException {
        final List list = (List) current();
        // setSelectedIndex alone fires nothing; SELECT_COMMAND makes the list act as if the row
        // was chosen.
        list.setSelectedIndex(row, true);
        display().commandAction(List.SELECT_COMMAND, list);
        sync();
    }

    /** Moves the current list's selection to the row with this text, without choosing it. */
    static void highlight(final String row) {
        ((List) current()).setSelectedIndex(row(row), true);
    }

    /** Chooses the row of the current list that has this text. */
    static void select(final String row) throws InterruptedException {
        // An absent text gives row -1, which setSelectedIndex rejects with an exception.
        select(row(row));
    }

    static int row(final String text) {
        final List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                return i;
            }
        }
        // -1 when no row has this text, as the tests assert for rows that were removed.
        return -1;
    }

    /** Opens the canvas menu with a soft key (the map is in full screen) and picks an entry. */
    static void menu(final int entry) throws InterruptedException {
        key(-6);
        // The digit key of the entry: entry 3 presses '3'.
        key('0' + entry);
    }

    /** Centres the map on a place through Go to > Set Coords, and sets the zoom if given. */
    static void goTo(final String lat, final String lon, final String zoom) throws InterruptedException {
        if (zoom != null) {
            menu(2);
            select("Set Zoom");
            type("Zoom Level", zoom);
            command("OK");
        }
        menu(2);
        select("Set Coords");
        type("Latitude", lat);
        type("Longitude", lon);
        command("OK");
    }

    /** Saves a settings page, closes its notice and goes back from the Settings list to the map. */
    static void saveSettings() throws InterruptedException {
        command("Save");
        command("OK");
        command("Back");
    }

    /** Opens an entry of the Services list from the map. */
    static void service(final String name) throws InterruptedException {
        menu(1);
        select(name);
    }

    /** The colour the map shows at two points; -1 unless both are the same. */
    static int mapColour() {
        final Image screen = screen();
        // Two far-apart points must agree, so a line or marker at either one gives -1.
        final int colour = pixel(screen, 60, 40);
        return colour == pixel(screen, 150, 170) ? colour : -1;
    }

    /** The texts of the current form, or the string of the current alert. */
    static String text() {
        final Displayable d = current();
        if (d instanceof Alert) {
            return ((Alert) d).getString();
        }
        final StringBuffer text = new StringBuffer();
        // Anything other than an alert or a form has no text.
        if (!(d instanceof Form)) {
            return "";
        }
        final Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                // Only StringItems count, each as its label followed by its text on one line;
                // fields and choices are left out.
                text.append(form.get(i).getLabel()).append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The item of the current form whose label starts with the given text. */
    static Item item(final String label) {
        final Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            final String l = form.get(i).getLabel();
            // A prefix match, so a label with more after it still matches; the first such item
            // wins.
            if (l != null && l.startsWith(label)) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + title());
    }

    static void type(final String label, final String text) {
        ((TextField) item(label)).setString(text);
    }

    static void choose(final String label, final int row, final boolean selected) {
        ((ChoiceGroup) item(label)).setSelectedIndex(row, selected);
    }

    /** What the current screen draws. */
    static Image screen() {
        final Displayable d = current();
        // Paints into an off-screen image the size of the screen, so pixels can be read back.
        final Image image = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(image.getGraphics());
        return image;
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
