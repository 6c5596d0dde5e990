// Stands in for a Bluetooth GPS receiver (JSR-82 serial port, read by the MIDlet's BluetoothScreen
// and BluetoothGps), on BlueCove's emulated stack: a device named "GPS Stand-in" that offers the
// serial port service "GPS" and replays an NMEA track (NmeaStandIn.stream) to each connection.
package stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGpsStandIn {
    /** The device's Bluetooth address on the emulated stack, fixed so that its name can be set. */
    public static final String ADDRESS = "0B10000000A1";
    public static final String NAME = "GPS Stand-in";
    /** Serial Port Profile service; as an RFCOMM service its record also carries UUID 0x0003. */
    public static final String URL = "btspp://localhost:" + new UUID(0x1101).toString() + ";name=GPS";

    private static boolean started;

    private BluetoothGpsStandIn() {
    }

    /**
     * Runs the device in this JVM, beside a phone side on the calling thread: starts the in-process
     * emulator, gives the calling thread its own emulated device and makes that the default for
     * threads without one (MIDlet and callback threads), then starts the GPS device on a daemon
     * thread and returns once its service is registered. Call it before anything else touches
     * BlueCove; later calls do nothing.
     */
    public static synchronized void startInProcess(final File track) throws IOException {
        if (started) {
            return;
        }
        if (!track.isFile()) {
            throw new FileNotFoundException(track.getPath());
        }
        configureEmulator();
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

        final CountDownLatch registered = new CountDownLatch(1);
        final IOException[] failure = new IOException[1];
        // what EmulatorTestsHelper.runNewEmulatorStack does, with the device's fixed address
        NmeaStandIn.daemon(new Runnable() {
            public void run() {
                StreamConnectionNotifier notifier;
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
                    notifier = open();
                } catch (IOException e) {
                    failure[0] = e;
                    return;
                } finally {
                    registered.countDown();
                }
                try {
                    serve(notifier, track);
                } catch (IOException e) {
                    // BlueCove has shut down
                }
            }
        }, "BluetoothGpsStandIn").start();
        try {
            registered.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        started = true;
    }

    /**
     * Lets the emulator, in the JVM that hosts it, inquire in 2 s instead of about 11 and name
     * this device: writes the emulator's configuration to a temporary file and points the system
     * property bluecove.emulator.properties at it, unless that property is set already.
     */
    private static void configureEmulator() throws IOException {
        if (System.getProperty("bluecove.emulator.properties") != null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("deviceInquiryDuration", "2");
        p.setProperty("deviceInquiryRandomDelay", "false");
        p.setProperty(ADDRESS + ".deviceName", NAME);
        File f = File.createTempFile("bluecove.emulator", ".properties");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, "BluetoothGpsStandIn");
        } finally {
            out.close();
        }
        System.setProperty("bluecove.emulator.properties", f.getPath());
    }

    /** Registers the service on the calling thread's Bluetooth stack. */
    private static StreamConnectionNotifier open() throws IOException {
        // BlueCove's own Connector, whichever javax.microedition.io.Connector is on the classpath
        return (StreamConnectionNotifier) MicroeditionConnector.open(URL);
    }

    /** Accepts connections until the stack closes and streams the track to each on its own thread. */
    private static void serve(StreamConnectionNotifier notifier, final File track) throws IOException {
        while (true) {
            final StreamConnection c = notifier.acceptAndOpen();
            NmeaStandIn.daemon(new Runnable() {
                public void run() {
                    OutputStream out = null;
                    try {
                        out = c.openOutputStream();
                        NmeaStandIn.stream(track, out);
                    } catch (IOException e) {
                        // the phone has disconnected
                    } finally {
                        close(out, c);
                    }
                }
            }, "BluetoothGpsStandIn-client").start();
        }
    }

    private static void close(OutputStream out, StreamConnection c) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // already closed, or BlueCove shutting down
        }
        try {
            c.close();
        } catch (IOException | RuntimeException e) {
            // as above
        }
    }

    /**
     * Args: [rmiRegistryPort [trackFile]], default 8090 (BlueCove's default) and stubs/track.nmea.
     * Hosts the emulator's RMI registry on that port and serves the device until killed; phones
     * join with -Dbluecove.stack=emulator (and -Dbluecove.emu.rmiRegistryPort=PORT if not 8090).
     */
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("bluecove.emu.rmiRegistryPort", "8090");
        File track = new File(args.length > 1 ? args[1] : "stubs/track.nmea");
        if (!track.isFile()) {
            throw new FileNotFoundException(track.getPath());
        }
        configureEmulator();
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        setDefault("java.rmi.server.hostname", "127.0.0.1");
        setDefault("bluecove.stack", "emulator");
        setDefault("bluecove.emu.rmiRegistry", "true");
        setDefault("bluecove.deviceAddress", ADDRESS);
        StreamConnectionNotifier notifier = open();
        System.out.println("Bluetooth GPS stand-in: " + NAME + " (" + ADDRESS + ") serves " + URL
                + " streaming " + track + "; emulator RMI registry on port " + port);
        try {
            serve(notifier, track);
        } catch (IOException e) {
            System.err.println("BluetoothGpsStandIn: " + e);
            System.exit(1);
        }
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
