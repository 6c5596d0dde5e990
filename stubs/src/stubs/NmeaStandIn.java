// Stands in for the Navizon GPS service: the NMEA socket on 127.0.0.1:6284 that the MIDlet's
// NavizonConnection reads. It replays an NMEA track file, one fix a second, to every client.
package stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NmeaStandIn {
    private final ServerSocket server;
    private final File track;
    private final Set<Socket> clients = new HashSet<Socket>();

    /** Listens on 127.0.0.1:port (0 for any free port) and streams track to each client. */
    public NmeaStandIn(int port, File track) throws IOException {
        if (!track.isFile()) {
            throw new FileNotFoundException(track.getPath());
        }
        this.track = track;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                accept();
            }
        }, "NmeaStandIn-accept").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the server socket and every client. */
    public void stop() {
        close(server);
        synchronized (clients) {
            for (Socket s : clients) {
                close(s);
            }
            clients.clear();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            synchronized (clients) {
                clients.add(s);
            }
            daemon(new Runnable() {
                public void run() {
                    try {
                        stream(track, s.getOutputStream());
                    } catch (IOException e) {
                        // the client has gone: drop it
                    } finally {
                        close(s);
                        synchronized (clients) {
                            clients.remove(s);
                        }
                    }
                }
            }, "NmeaStandIn-client").start();
        }
    }

    /**
     * Writes the track's lines to out, each ending "\r\n", pausing a second after each RMC
     * sentence, and starts again at the top at the end. Returns only by an exception, e.g. when
     * the reader has closed.
     */
    public static void stream(File track, OutputStream out) throws IOException {
        List<String> lines = Files.readAllLines(track.toPath(), StandardCharsets.US_ASCII);
        while (true) {
            for (String line : lines) {
                out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (line.startsWith("$") && line.regionMatches(3, "RMC,", 0, 4)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** Args: [port [trackFile]], default 6284 and stubs/track.nmea. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6284;
        File track = new File(args.length > 1 ? args[1] : "stubs/track.nmea");
        NmeaStandIn s = new NmeaStandIn(port, track);
        System.out.println("Navizon stand-in: streaming " + track + " on 127.0.0.1:" + s.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
