/*
 * Checks the HTTP request ProxyConnection sends to a proxy and how it reads the status and length
 * of the reply. exchange runs a one-shot loopback server on a thread that records the header
 * lines, sends a canned reply and closes. The test then inspects the recorded head and the
 * connection's fields.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ProxyConnectionTest {
    /** Answers one request with the given reply and returns the request's head. */
    private static String exchange(final ProxyConfig config, final String url, final String reply, final ProxyConnection[] out)
            throws Exception {
        // Port 0 takes a free port, and a backlog of 1 is enough for the single connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final StringBuffer request = new StringBuffer();
        final Thread proxy = new Thread() {
            public void run() {
                try {
                    final Socket socket = server.accept();
                    final InputStream in = socket.getInputStream();
                    String line;
                    // Reads header lines until the blank line that ends the head, storing each
                    // with a newline so that assertions can match whole lines.
                    while ((line = HttpUtil.readLine(in)).length() > 0) {
                        request.append(line).append('\n');
                    }
                    final OutputStream o = socket.getOutputStream();
                    o.write(reply.getBytes("ISO-8859-1"));
                    socket.close();
                } catch (Exception e) {
                    // Errors land in the recorded text, where a failing assertion prints them.
                    request.append(e);
                }
            }
        };
        proxy.start();
        config.host = "127.0.0.1";
        config.port = server.getLocalPort();
        // config points at the loopback server before the connection is built from it.
        out[0] = new ProxyConnection(config);
        out[0].fetch(url);
        // Joined before returning, so the recorded head is complete when it is read.
        proxy.join();
        out[0].close();
        server.close();
        return request.toString();
    }

    @Test
    void theRequestNamesTheWholeUrlAndTheReplyGivesCodeAndLength() throws Exception {
        Emulator.start();
        final ProxyConfig config = new ProxyConfig();
        config.username = "ab";
        config.password = "c";
        final ProxyConnection[] connection = new ProxyConnection[1];
        final String request = exchange(config, "http://tiles4.ask.com/map/16/1/2",
                "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nnope!", connection);
        // Through a proxy, the request line carries the absolute URL, followed by a Host header
        // taken from that URL.
        assertTrue(request.startsWith("GET http://tiles4.ask.com/map/16/1/2 HTTP/1.0\nHost: tiles4.ask.com\n"), request);
        // Basic credentials are the Base64 of username:password, here ab:c.
        assertTrue(request.indexOf("Proxy-Authorization: Basic YWI6Yw==\n") > 0, request);
        assertTrue(request.indexOf("Referer: http://maps.ask.com/maps\n") > 0, request);
        // A 404 is reported as the code, not thrown.
        assertEquals(404, connection[0].responseCode);
        assertEquals(5, connection[0].contentLength);
    }

    @Test
    void noLoginSendsNoAuthorizationAndABadLengthIsLogged() throws Exception {
        Emulator.start();
        final ProxyConfig config = new ProxyConfig();
        config.username = "";
        config.password = "";
        final ProxyConnection[] connection = new ProxyConnection[1];
        final String request = exchange(config, "http://mt0.google.com/mt?x=1",
                "HTTP/1.0 200 OK\r\nContent-Length: many\r\nX-Other: 1\r\n\r\nbody", connection);
        // An empty username and password send no Proxy-Authorization header, and this host gets no
        // Referer.
        assertFalse(request.indexOf("Proxy-Authorization") >= 0, request);
        assertFalse(request.indexOf("Referer") >= 0, request);
        assertEquals(200, connection[0].responseCode);
        // A non-numeric Content-Length leaves contentLength at 0 and writes the message to the
        // error log.
        assertEquals(0, connection[0].contentLength);
        assertTrue(Log.getErrorLog().indexOf("Invalid content length") >= 0);
    }
}
