package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Another APRS-IS client of the APRS-IS stand-in: it hears what the MIDlet sends and sends packets of its own. */
final class AprsStation {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    AprsStation(final int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Skips one line before the login and one after it, allowing two seconds for each.
        next(2000);
        // Passcode -1 is the APRS-IS form of an unverified login.
        send("user N9TEST pass -1");
        next(2000);
    }

    /** The next line heard, or null when none comes within the time. */
    String next(final int millis) throws IOException {
        // The timeout applies to each read, so a line that arrives a byte at a time may take
        // longer overall.
        socket.setSoTimeout(millis);
        final StringBuffer line = new StringBuffer();
        try {
            int c;
            // At end of stream the text read so far is returned, possibly empty, not null.
            while ((c = in.read()) != -1 && c != '\n') {
                // CR is dropped, so lines ending in CRLF or in LF read the same.
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    void send(final String line) throws IOException {
        // ISO-8859-1 writes each char as one byte, the same way next reads them back.
        out.write((line + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    void close() throws IOException {
        socket.close();
    }
}
