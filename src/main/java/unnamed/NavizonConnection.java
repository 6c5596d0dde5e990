/*
 * Feeds the inherited coordinate parser from a local socket on port 6284, but only when the
 * configured GPS source is exactly "Navizon". The constructor starts the parser's thread right
 * away.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NavizonConnection extends CoordinateParser {
	private boolean warned = false;

	public NavizonConnection( ) {
		this.start();
	}
	
	public boolean connect() {
		try {
			if (App.gpsUrl.length() == 0 || !App.gpsUrl.equals("Navizon")) {
				return false;
			}
			
			this.connection = (StreamConnection) Connector.open("socket://127.0.0.1:6284");
			this.input = this.connection.openDataInputStream();
			
			this.connected = true;
			
			unnamed.Log.debug("(Re-)connected to Navizon");
		} catch (final Exception e) {
			// warn once after first connection attempt
			if (!this.warned) {
				this.warned = true;
				Log.logException(e, false, "Error connecting to Navizon");
			}

			// Releases whatever the failed attempt opened before the connection state is returned.
			this.closeConnection(false);
		}
		return this.connected;
	}
}
