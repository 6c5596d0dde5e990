/*
 * Sends one HTTP/1.0 GET through an HTTP proxy over a raw socket. The constructor opens the socket
 * to the configured host and port. fetch writes the request with the absolute URL, reads the
 * status line and headers, and leaves input positioned at the body for the caller. close releases
 * the streams and then the socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class ProxyConnection
{
    private StreamConnection connection;
    public InputStream input;
    private OutputStream output;
    public int responseCode;
    public int contentLength;
    private ProxyConfig config;
    
    public ProxyConnection (ProxyConfig config) throws IOException 
    {
      this.config = config;
        connection = (StreamConnection) Connector.open ("socket://" + config.host + ":" + config.port);
    }
    
    public final void fetch (String url) throws IOException 
    {
        byte bu [] = HttpUtil.toBytes (url);
        int beginpath = 7;
        while (bu [beginpath] != '/') { beginpath++; }
        String host = url.substring (7, beginpath);
        
        String request = "GET " + url + " HTTP/1.0\r\n"
           + "Host: " + host + "\r\n"
           + "Proxy-Connection: close\r\n";
        
        String auth = HttpUtil.basicAuth (config.username, config.password);
        // The credentials header is added only when basicAuth returns non-null.
        if (auth != null) request += "Proxy-Authorization: Basic " + auth + "\r\n";
        
        request += "User-Agent: Nokia6600/1.0 (4.09.1) SymbianOS/7.0s Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0\r\n";
        
        if (url.indexOf (".ask.com/") >= 0) request += "Referer: http://maps.ask.com/maps\r\n";
        
        request += "\r\n";
          
        output = ((OutputConnection) connection).openOutputStream ();
           
        byte [] bytes = HttpUtil.toBytes (request);
        output.write (bytes);
        output.flush ();

        input = ((InputConnection) connection).openInputStream ();
        
        // In a status line such as "HTTP/1.0 200 OK", characters 9 to 11 hold the code.
        String response = HttpUtil.readLine (input).substring (9, 12);
        responseCode = Integer.parseInt (response);

      /* Headers  */
        while (true)
        {
            // Header lines are lowercased and read up to the first empty one. An unparsable length
            // is logged and reading continues, while an I/O error aborts fetch; contentLength
            // stays 0 if no header sets it.
            try
            {
        	      String header = HttpUtil.readLine (input).toLowerCase ();
                if (header.length () == 0)
                {
                  break;
                }
                
                if (header.startsWith("content-length:"))
                {
                    contentLength = Integer.parseInt(header.substring (15).trim ());
                }
                else if (header.startsWith("content-type:"))
                {
                    String contentType = header.substring (13).trim ();
                }
            }
            catch (NumberFormatException e) { Log.logException (e, false, "Invalid content length"         ); }
            catch (IOException e) { throw e; }
            catch (Exception e)   { Log.logException (e, true , "Exception with proxy connection"          ); }
        }
    }

  public final void close () throws IOException
  {
    // Streams are closed before the socket, and the null checks let close run even if fetch never
    // opened them.
    if (input      != null) input.close ();
    if (output     != null) output.close ();
    if (connection != null) connection.close ();
  }    
    
}
