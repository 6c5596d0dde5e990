/*
 * Stand-in for an APRS-IS server (such as rotate.aprs2.net:14580), which this machine cannot
 * reach. It listens on 127.0.0.1, greets each client with a '#' banner, answers the login line
 * "user CALL pass PASSCODE ..." with a verified or unverified logresp, and relays every packet
 * line a client sends to all other logged-in clients.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsStandIn {
    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    public AprsStandIn(final int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        startDaemon(new Runnable() {
            public void run() {
                acceptLoop();
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the server socket and every client. */
    public void stop() {
        closeQuietly(server);
        for (final Client c : clients) {
            closeQuietly(c.socket);
        }
        clients.clear();
    }

    private static void startDaemon(final Runnable r) {
        final Thread t = new Thread(r, "aprs-standin");
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(final Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** APRS-IS passcode of a callsign; the SSID is ignored. */
    static int passcode(final String callsign) {
        final int dash = callsign.indexOf('-');
        final String call = (dash < 0 ? callsign : callsign.substring(0, dash)).toUpperCase();
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) {
                hash ^= call.charAt(i + 1);
            }
        }
        return hash & 0x7fff;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Client c = new Client(server.accept());
                clients.add(c);
                if (server.isClosed()) { // stop() ran while this client was accepted
                    stop();
                    return;
                }
                startDaemon(c);
            } catch (IOException e) {
                // server socket closed by stop()
            }
        }
    }

    /** Sends a packet line to every other logged-in client. */
    private void relay(final Client from, final String line) {
        // Every logged-in client gets every line, and lines from unverified logins are relayed
        // too. An APRS-IS server drops packets from unverified logins, and on port 14580 sends a
        // client only what its filter matches.
        System.out.println("APRS stand-in: relay from " + from.call + ": " + line);
        for (final Client c : clients) {
            if (c != from && c.loggedIn) {
                c.send(line + "\r\n");
            }
        }
    }

    /** One connected client; run() reads its lines until it closes. */
    private final class Client implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        volatile boolean loggedIn;
        String call = "?";

        Client(final Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            System.out.println("APRS stand-in: connect " + socket.getRemoteSocketAddress());
            try {
                // ISO-8859-1 keeps every byte as it is, so lines are relayed unchanged.
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // Only this banner is sent; an APRS-IS server also sends '#' keepalive lines while
                // the connection is idle.
                send("# aprs-is stand-in\r\n");
                String line = in.readLine();
                if (line != null) {
                    login(line);
                }
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        relay(this, line);
                    }
                }
            } catch (IOException e) {
                // connection dropped
            }
            clients.remove(this);
            closeQuietly(socket);
            System.out.println("APRS stand-in: closed " + call);
        }

        /** Parses "user CALL pass PASSCODE ..." and answers with a logresp line. */
        private void login(final String line) {
            final String[] w = line.trim().split("\\s+");
            int pass = -1;
            if (w.length >= 2 && w[0].equals("user")) {
                call = w[1];
            }
            if (w.length >= 4 && w[2].equals("pass")) {
                try {
                    pass = Integer.parseInt(w[3]);
                } catch (NumberFormatException e) { // stays unverified
                }
            }
            final String state = pass == passcode(call) ? "verified" : "unverified";
            send("# logresp " + call + " " + state + ", server STANDIN\r\n");
            loggedIn = true;
            System.out.println("APRS stand-in: login " + call + " " + state);
        }

        synchronized void send(final String text) {
            try {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                closeQuietly(socket); // its reader thread then drops it
            }
        }
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        final AprsStandIn standIn = new AprsStandIn(port);
        System.out.println("APRS stand-in listening on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join(); // keep running
    }
}
