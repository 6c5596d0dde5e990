/*
 * Maintains one socket session with an APRS-IS server: connect opens the socket, skips the
 * greeting up to the line after '#', sends a login line built from App settings, checks the reply,
 * and only then starts an AprsReader on the input stream. sendPosition formats a timestamped
 * position packet and writes it through the shared output stream, and an I/O failure there closes
 * the whole session. isConnected is true only while the connected flag is set and the reader
 * reports running, so a stopped reader also blocks sending. connect and sendPosition are
 * synchronized on the client, and disconnect stops the reader and closes the streams and the
 * connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class AprsClient {

    /** Listener for dealing with connection break downs. */
    private ConnectionListener listener;

    /**
     * Set a connection listener for handling APRS-IS connection breakdowns.
     * 
     * @param inListener
     *            Pass null to unregister.
     */
    public final void setListener(final ConnectionListener inListener) {
        listener = inListener;
    }

    /**
     * MIDlet-Version from the application descriptor; it is sent in the login line, and its first
     * and third characters form callsignSuffix.
     */
    private String version;
    private String appName;
    private String callsignSuffix;
    /**
     * Destination field of every position packet: "APCL" plus callsignSuffix, so version "1.0.2"
     * gives "APCL10", and a version shorter than three characters gives "APCL00".
     */
    private String clientId;

    private StreamConnection connection;

    private InputStream input;
    private OutputStream output;

    /**
     * Background reader on input, created only after a successful login; its running flag is part
     * of isConnected.
     */
    private AprsReader reader;

    /** Reference to midlet. */
    public Callback midlet;

    /**
     * Reads the version once through midlet.midlet, so the client id derived here stays the same
     * for the life of the object.
     */
    public AprsClient(Callback midlet) {
        this.version = midlet.midlet.getAppProperty("MIDlet-Version");
        this.appName = midlet.midlet.getAppProperty("MIDlet-Name");
        this.appName = "MGMAPS";

        this.midlet = midlet;
        // first and third character of version, like 1.0.2.
        this.callsignSuffix = 
            (this.version.length() >= 3 ? 
                    this.version.substring(0, 1) + this.version.substring(2, 3)
                    : "00");
        
        this.clientId = "APCL" + this.callsignSuffix;
    }

    /**
     * Set true only at the end of a successful connect; it is cleared by disconnect and at the
     * start of connect.
     */
    private boolean connected = false;

    /** Sends a position report to the server. */
    public final synchronized boolean sendPosition(final String latD, 
            final String latDir, final String lonD, final String lonDir,
            final int speed, final int course, final int altitude,
            final String timestamp) {

        String sSpeed = null;
        String sAltitude = null;
        String sCourse = null;
        
        // Returns false without writing when the session is down; nothing in this method
        // reconnects, so connect has to be called again.
        if ((!isConnected())) return false;
            
        // result => ddd/sss/A=aaaaaa where,
        // ddd = direction, sss = speed, aaaaaa = altitude,
        // all zero padded

        // handle missing data
        {
            // Course and speed become exactly three digits: 0 or below becomes "000", 45 becomes
            // "045", and 1234 is cut to its first three digits, "123".
            sCourse = course > 0 ? (new StringBuffer()).append(course)
                    .toString() : "0";
            if (sCourse.length() == 0) sCourse = "0";
            if (sCourse.length() > 3) sCourse = sCourse.substring(0, 3);
            while (sCourse.length() < 3) sCourse = "0" + sCourse;

            sSpeed = speed > 0 ? (new StringBuffer()).append(speed)
                    .toString() : "0";
            if (sSpeed.length() == 0) sSpeed = "0";
            if (sSpeed.length() > 3) sSpeed = sSpeed.substring(0, 3);
            while (sSpeed.length() < 3) sSpeed = "0" + sSpeed;

            // Altitude is padded to six digits, so 150 becomes "000150"; any value whose decimal
            // text is longer than six characters is replaced by "999999".
            sAltitude = (new StringBuffer()).append(altitude)
            .toString();            
            if (sAltitude.length() > 6) sAltitude = "999999";
            while (sAltitude.length() < 6) sAltitude = "0" + sAltitude;
        }
        // Build string to send to APRS server
        {
        String sendString = "";
        // The timestamp is passed through as given, with a trailing z appended.
        String sPreHop = (timestamp+"z");
        
        // The packet is built only when latitude has at least 7 characters, longitude at least 8
        // and a symbol is set; latD and lonD are cut to exactly those lengths and only the first
        // symbol character is used. Otherwise sendString stays empty.
        if ((latD.length() >= 7) && (lonD.length() >= 8) && (App.aprsSymbol.length() >= 1)) {

            // Layout: callsign>clientId,WIDE:@, then the timestamp, latitude with its direction,
            // '/', longitude with its direction, the symbol, course/speed/A=altitude and the
            // comment, ended by a newline.
            sendString = App.callsign
            + ">" + clientId
            + ",WIDE:@" + sPreHop + latD.substring(0, 7) + latDir 
            + "/" + lonD.substring(0, 8) + lonDir + App.aprsSymbol.substring(0, 1)
            + sCourse + "/" + sSpeed + "/A=" + sAltitude 
            + App.aprsComment + "\n";


        }
        Log.debug(sendString);
        // A write failure closes the session, so isConnected turns false and later sends return
        // false until connect succeeds again.
        try {
            write(toBytes(sendString));
        }
        catch (IOException e) {
            final String msg = "APRS: failed sending, reinit + " + e.getMessage();
            Log.debug(msg);
            disconnect();
            return false;
        }
        return true;
        }

    }

    /** Connects to server. */
    public final synchronized void connect() {
        // Cleared first so that isConnected reports false for the whole time this method runs.
        connected = false;
        // Whatever an earlier call left open is closed, and its streams are not used again.
        disconnect();
        input = null;
        output = null;
        
        try {
            String url = "socket://" + App.aprsServer;
            
            Log.debug("APRS: Connecting to: " + url);
            try {
                // Any exception from open, not only an IOException, is shown to the user and ends
                // the attempt here.
                connection = (StreamConnection) Connector.open(url);
            }
            catch (Exception e) {
                Log.debug("failed connecting APRS " + e.getMessage());
                midlet.showNotice("Failed connecting", "Failed connecting to server: " + App.aprsServer, false);
                // The tracker thread set through setListener, if any, pauses until the setup is
                // saved again.
                if (listener != null) listener.pause();
                return;
            }
            
            if (connection != null) {
                Log.debug("APRS: Found server");
                try {
                    // If either stream cannot be opened, the error is only logged; connected stays
                    // false and the block at the end closes the connection.
                    input = ((InputConnection) connection).openInputStream();
                }
                catch (IOException e) {
                    final String msg = "openInputStream: " + e.getMessage();
                    Log.debug(msg);
                }
                if (input != null) {
                    Log.debug("APRS: Opened input");
                    try {
                        output = ((OutputConnection) connection).openOutputStream();
                    }
                    catch (IOException e) {
                        final String msg = "openOutputStream: " + e.getMessage();
                        Log.debug(msg);
                    }
                    if (output != null) {
                        Log.debug("APRS: Opened output");
                        // read until '#'
                        int c = -1;
                        // Skips the greeting up to and including the first '#'; end of stream also
                        // ends this loop.
                        while ((c = input.read()) != -1) {
                            System.out.print((char) c);
                            if ((char) c == '#') {
                                break;
                            }
                        }
                        Log.debug("APRS: Found #");
                        // read until '\n'
                        String res = "";
                        // Collects the rest of that line, which is then searched for the text
                        // "Port full".
                        while ((c = input.read()) != -1) {
                            System.out.print((char) c);
                            res += (char) c;
                            if ((char) c == '\n') {
                                break;
                            }
                        }
                        // check if server full
                        if (res.indexOf("Port full") != -1) {
                            
                            midlet.showNotice("Port full", 
                                    "Server port is full, retry or choose other server.  Will retry on next TX, "
                                            + "or enter APRSIS setup and save.", false);
                            
                            Log.debug("Server port is full, retry or choose other server");
                            // A full port ends the attempt with everything closed and connected
                            // still false.
                            disconnect();
                            return;
                        }
                        Log.debug("APRS: Connected");
                        
                        // The login line carries callsign, passcode, application name and version,
                        // then the filter after two spaces; the logged copy masks the passcode.
                        String loginStr = "user " + App.callsign 
                            + " pass " + App.passcode 
                            + " vers " +  appName
                            + " " + version + "  " + App.aprsFilter;
                        Log.debug("APRS: Logging in with: " + "user " + App.callsign
                            + " pass *****"
                            + " vers " + appName
                            + " " + version + "  " + App.aprsFilter);
                        write(toBytes(loginStr + '\n'));
                        // read until '\n'
                        res = "";
                        // Reads exactly one reply line after the login is sent.
                        while ((c = input.read()) != -1) {
                            System.out.print((char) c);
                            res += (char) c;
                            if ((char) c == '\n') {
                                break;
                            }
                        }
                        // check if authentication ok
                        if (res.indexOf("unverified") != -1) {
                            // "unverified" is tested first because it contains "verified" as a
                            // substring, so the later test on its own would accept it.
                            midlet.showNotice("Not authenticated", 
                                    "Probably wrong passcode: " + res, false);
                            Log.debug("Login may have failed: " + res);
                            disconnect();
                            return;
                        }
                        // A reply containing neither word only warns the user; the session is
                        // still marked as connected.
                        if (res.indexOf("verified") == -1) {
                            midlet.showNotice("Authenticated?", 
                                    "Login may have failed: " + res, false);
                            Log.debug("Login may have failed: " + res);
                            
                        }
                        else {
                            Log.debug("APRS: Authenticated");
                        }
                        
                        connected = true;
                    }
                }
            }
        }
        catch (IOException e) {
            // A read or write failure during the handshake ends up here, and the block below then
            // closes everything.
            final String msg = "APRS: aprs init " + e.getMessage();
            Log.debug(msg);
            connected = false;
        }
        // disconnect() at the start has already stopped any earlier reader. A new one is started
        // only on success, because isConnected needs a running reader; on failure the connection
        // is closed.
        if (connected) {
            reader = new AprsReader(input);
            reader.start();
        } else {
            disconnect();
        }
    }

    /** Disconnects and releases resources. */
    public final void disconnect() {
        // The reader is asked to stop and is dropped before the streams are closed; the stream and
        // connection references are kept, and connect sets the streams to null itself before it
        // reopens them.
        connected = false;
        if (reader != null) reader.requestStop();
        reader = null;
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (connection != null) {
                ((Connection) connection).close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** True if connected. */
    public final boolean isConnected() {
        // All four conditions are needed: a reader that has stopped makes the client report
        // disconnected even while the flag is still set.
        return (connection != null && connected && reader != null && reader.running);
    }

    /** Writes bytes to output stream. */
    private synchronized void write(final byte[] bytes) throws IOException {
        // Writes nothing when no output stream is open; the flush sends each packet out at once.
        if (output != null) {
            output.write(bytes);
            output.flush();
        }
    }

    /** Converts string to byte array. */
    private static byte[] toBytes(final String s) {
        // Each char is narrowed to its low 8 bits, so only characters up to U+00FF pass through
        // unchanged.
        final char[] cs = s.toCharArray();
        final byte[] bytes = new byte[cs.length];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) cs[i];
        return bytes;
    }

}
