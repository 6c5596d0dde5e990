package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothGps extends CoordinateParser
{
    // Whether a connection error has already been written to the log
    private boolean warned = false;
  
    public BluetoothGps()
    {
        start();
    }

    public final synchronized boolean connect() {
            try {
                // Only Bluetooth serial URLs are accepted. Any other URL returns false without
                // touching the connection.
                if (App.gpsUrl.length() == 0 || !App.gpsUrl.startsWith("btspp://")) {
                  return false;
                }
                connection = (StreamConnection) Connector.open(App.gpsUrl);
                input = ((StreamConnection)connection).openDataInputStream();
                connected = true;
                Log.debug("(Re-)connected to GPS");
            }
            catch(Exception ex) {
                // Only the first failure is logged. Nothing here resets warned, so later failures
                // stay silent.
                if (!warned) {
                    warned = true;
                    Log.logException(ex, false, "Error connecting to GPS");
                }
                closeConnection(false);
            }

        return connected;
    }

}
