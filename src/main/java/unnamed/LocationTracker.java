package unnamed;

import java.util.Date;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * GPS position source based on JSR-179 (Location API for J2ME).
 */
public final class LocationTracker extends Thread implements LocationListener, GpsFix, MapLayers {
	/** Location provider object. */
	private LocationProvider provider;

	/**
	 * The newest location from the listener, not yet taken by run(). Guarded by this object's
	 * monitor. Only the latest is kept, so unread updates are overwritten.
	 */
	private Location pendingLocation;
	
	/** Stops the thread when set to true. */
	private boolean stopped = false;

	/**
	 * hasFix, lastLocation and lastCoordinates are written only by run() and read without locking.
	 */
	private boolean hasFix = false;

	private Location lastLocation = null;
	
	/** Holds the last valid coordinates retrieved from the GPS device. */
	private QualifiedCoordinates lastCoordinates = null;
	
	public LocationTracker() {
		try {
			// register this class as a location listener
			this.provider = LocationProvider.getInstance(null);
			
			// -1 for interval, timeout and maxAge selects the provider's defaults.
			this.provider.setLocationListener(this, -1, -1, -1);
		} catch (final Exception e) {
			Log.logException(e, false, "Error initializing location services");
		}
		
		// The thread starts even if provider setup failed. It then waits until requestStop().
		this.start();
	}

	public void locationUpdated(final LocationProvider aProvider, final Location location) {
		this.setPendingLocation(location);
	}

	public void providerStateChanged(final LocationProvider aProvider, final int newState) {
		// nothing to do here
	}
	
	private synchronized void setPendingLocation(final Location location) {
		this.pendingLocation = location;
		
		// wake up the worker thread
		this.notify();
	}

	public void reset() {
	}
	
	public boolean isAvailable() {
		return this.provider != null;
	}
	
	public LatLon getPosition() {
		if( this.lastCoordinates == null) {
			return null;
		} else {
			final double lat = this.lastCoordinates.getLatitude();
			final double lon = this.lastCoordinates.getLongitude();
			
			// Degrees become integer microdegrees with truncation, e.g. 52.5 gives 52500000.
			// Longitude comes first.
			return new LatLon((int) (lon*1000000),(int) (lat*1000000));
		}
	}
	
	public int getAltitude() {
		if (this.lastCoordinates == null) {
			// getCourse and getSpeed return this same value when no location is known.
			return -1000000000;
		}
		
		// Altitude in metres times 1000. An unknown (NaN) altitude casts to 0.
		return (int) (1000.0f * this.lastCoordinates.getAltitude());
	}
	
	public boolean hasFix() {
		return this.hasFix;
	}
	
	public int getCourse() {
		if (this.lastLocation == null) {
			return -1000000000;
		}
		
		return (int) (1000f * this.lastLocation.getCourse());
	}

	public int getSpeed() {
		if (this.lastLocation == null) {
			return -1000000000;
		}
		
		// Metres per second times 3600 gives metres per hour, e.g. 10 m/s gives 36000.
		return (int) (3600f * this.lastLocation.getSpeed());
	}
	
	/**
	 * Needs lastCoordinates to be non-null. Returns DDMM.MMMM, e.g. 52.5 gives "52" + "30.0000" =
	 * "5230.0000".
	 */
	public String getLatitudeDms() {
		final double lat = this.lastCoordinates.getLatitude();
		final double latMin = Math.abs(lat);
		
		int deg = (int) latMin;
		
		String degString = "" + deg;
		while (degString.length() < 2) { 
			degString = "0" + degString;
		}
		
		double min = 60.0 * (latMin - deg);
		
		String minString = "" + min;
		
		String latString;

		// append a decimal point if none was found
		if (minString.indexOf(".") == -1) {
			latString = minString + ".";
		} else {
			latString = minString;
		}
		
		// force two digits before the decimal point
		while (latString.indexOf(".") < 2) {
			latString = "0" + latString;
		}

		// the returned field should contain 
		// exactly seven characters
		
		if (latString.length() > 7) {
			latString = latString.substring(0, 7);
		} else {
			while (latString.length() < 7) { 
				latString = latString + "0";
			}
		}
		
		return degString + latString; 
	}
	
	public String getLatitudeHemisphere() {
		final double lat = this.lastCoordinates.getLatitude();
		
		return (lat >= 0.0) ? "N" : "S";
	}

	/**
	 * Needs lastCoordinates to be non-null. Returns DDDMM.MMMMM, e.g. 13.25 gives "013" +
	 * "15.00000".
	 */
	public String getLongitudeDms() {
		final double lon = this.lastCoordinates.getLongitude();
		final double lonMin = Math.abs(lon);
		
		int deg = (int) lonMin;
		
		String degString = "" + deg;
		while (degString.length() < 3) { 
			degString = "0" + degString;
		}
		
		final double min = 60.0 * (lonMin - deg);
		
		String minString = "" + min;
		
		String lonString;

		// append a decimal point if none was found
		if (minString.indexOf(".") == -1) {
			lonString = minString + ".";
		} else {
			lonString = minString;
		}
		
		// force two digits before the decimal point
		while (lonString.indexOf(".") < 2) {
			lonString = "0" + lonString;
		}

		// the returned field should contain 
		// exactly eight characters
		
		if (lonString.length() > 8) {
			lonString = lonString.substring(0, 8);
		} else {
			while (lonString.length() < 8) { 
				lonString = lonString + "0";
			}
		}
		
		return (degString + lonString); 
	}
	
	public String getLongitudeHemisphere() {
		final double lon = this.lastCoordinates.getLongitude();
		
		return (lon >= 0.0) ? "E" : "W";
	}
	
	public String getTimeStamp() {
		final Date now = new Date();
		
		final String nowS = now.toString();
		// Relies on Date.toString's fixed layout "EEE MMM dd HH:mm:ss zzz yyyy" and yields day,
		// hour and minute as "ddHHmm".
		final String str = nowS.substring(8, 10) + nowS.substring(11, 13) + nowS.substring(14, 16);
		
		return str;
	}

	public int getSpeedKnots() {
		// Integer division of metres per hour by 1852, e.g. 36000 gives 19.
		return this.getSpeed() / 1852;
	}
	
	public synchronized void requestStop() {
		// mark thread as stopped
		this.stopped = true;
		if (this.provider != null) {
			this.provider.setLocationListener(null, -1, -1, -1);
		}
		
		// allow it to terminate
		this.notify();
	}
	
	public void run() {
		Location curLocation = null;
		
		// requestStop() or a spurious wakeup leaves pendingLocation null, so the pass clears hasFix
		// before the loop test.
		while(!this.stopped) {
			synchronized (this) {
				if (this.pendingLocation == null && !this.stopped) {
					try {
						// sleep while waiting for new data
						this.wait();
					} catch (final InterruptedException e) {
						// nothing to do here
					}
				}
				
				// get the current location and reset the attribute
				curLocation = this.pendingLocation;
				
				this.pendingLocation = null;
			}

			// An invalid update clears hasFix but keeps the last coordinates, so getPosition still
			// returns the last valid position.
			if (curLocation != null && curLocation.isValid()) {
				this.lastLocation = curLocation;
				this.lastCoordinates = curLocation.getQualifiedCoordinates();

				this.hasFix = true;
			} else {
				this.hasFix = false;
			}
		}
	}
}
