package unnamed;

import javax.microedition.lcdui.Display;

/*
 * Thread that sends the GPS position to the tracker service, either at a
 * fixed interval or at one adapted to the current speed and heading.
 */

public final class ConnectionListener extends Thread implements MapLayers {
  /**
   * Set by requestStop(); run() only checks it at the top of each pass, so the thread ends after
   * the current pass finishes.
   */
  public volatile boolean stopped;
  public Callback canvas;
  private volatile boolean paused = false;
  public Display display;
  private GpsService source;
  private long lastSendTime;
  private AprsClient tracker;
  private int failCount = 0;

  public ConnectionListener(GpsService src, AprsClient tracker, Callback screen) {
    source = src;
    stopped = false;
    this.tracker = tracker;
    canvas = screen;
    display = Display.getDisplay(screen.midlet);
  }

  public final void run() {
    int speed = 0;
    int lastCourse = 0;
    String latD = null;
    String lonD = null;
    String latDir = null, lonDir = null, timestamp = null;
    long currentTime = 0;
    long forced = App.txInterval;
    long now = System.currentTimeMillis();
    // wait a short period of time
    try { sleep(3000); }
    catch (InterruptedException e) { e.printStackTrace(); }

    Log.debug("Interval="+forced);
    while (!stopped && tracker != null) {
      // one pass a second
      try { sleep(1000); }
      catch (InterruptedException e) { }

      // Nothing is sent while paused
      if (!paused) {

        // The fix and the connection are both taken again on every pass, so a missing or changed
        // GPS or a dropped tracker link recovers without a restart.
        GpsFix gps = source.currentFix();
        if (!tracker.isConnected()) tracker.connect();

        // get the current speed and position from the GPS

        int course = 0;
        int elev = 0;
        LatLon p = null;
        boolean valid = false;

        if (gps != null) {
          // With an empty gpsUrl, p stays null and the check below skips every pass.
          if (App.gpsUrl.length() > 0) {
            speed = gps.getSpeed()/1000;
            course = gps.getCourse()/1000;
            elev = gps.getAltitude();
            p = gps.getPosition();
          }

          // ignore if coordinates unavailable
          if (p == null || !gps.hasFix()) { continue; }

          currentTime = System.currentTimeMillis();

          // seconds since the last position was sent
          long elapsed = (currentTime-lastSendTime) / 1000;

          if (App.smartBeacon) {
	     // Below lowSpeed the fixed slow interval lowSpeedInterval applies. lowSpeed must stay
	     // positive so that speed is never 0 in the divisions below.
	     if (speed < App.lowSpeed) {
               forced = App.lowSpeedInterval;
             } else {
	       // Integer division: with the defaults (highSpeedInterval 120, highSpeed 80), speed 40
	       // gives 120*2 = 240 s, and speed 50 gives 120*1 = 120 s.
	       forced = speed > App.highSpeed ? App.highSpeedInterval : App.highSpeedInterval*(App.highSpeed/speed);
    	       // The turn threshold shrinks as speed rises: with the defaults, speed 30 gives 30 +
    	       // 90/30 = 33 degrees.
    	       int turnThreshold = App.minTurn + (App.turnSlope/speed);
	       int headingChange = lastCourse - course;
               // Wraps the heading change into -180..180, e.g. last 350 and now 10 gives 340,
               // which becomes -20.
               if (headingChange < -180) headingChange += 360;
               if (headingChange > 180) headingChange -= 360;
    	       int turn = Math.abs(headingChange);
               // a large enough turn sends the position right away
               if (turn > turnThreshold && elapsed > App.turnTime) {
                 elapsed = forced;
               }
             }
             valid = true;
          } else {
            valid = p != null;
            forced = App.txInterval;
          }

          if (elapsed >= forced && valid) {
            Log.debug("time to send position");
            latD = gps.getLatitudeDms();
            lonD = gps.getLongitudeDms();
            latDir = gps.getLatitudeHemisphere();
            lonDir = gps.getLongitudeHemisphere();
            timestamp = gps.getTimeStamp();
            int ele = elev/305;
            boolean success = tracker.sendPosition(latD, latDir, lonD, lonDir, gps.getSpeedKnots(), course, ele, timestamp);
            if (success) {
              // The heading is kept only after a successful send, so turns are measured against
              // the last heading actually sent.
              lastCourse = course;
              lastSendTime = System.currentTimeMillis();
              display.flashBacklight(2000);
              failCount = 0;
            }
            else {
              failCount++;
              // This pauses after 11 failures in a row. Only a success or reset() clears the
              // count.
              if (failCount > 10) {
                canvas.showConfirm("Tracker Timeout", "Failed connecting 10 times to tracker service.  Rerun setup or restart application to try again");
                Log.debug("Failed connecting 10 times to tracker service.  Rerun setup or restart application to try again");
                pause();
              }
            }
          }

          // update the screen display about once a second
          if (currentTime-now > 1000) {
            now = currentTime;
            // Only update when visible
            if (((TrackerScreen)canvas.services[5]).visible) {
              ((TrackerScreen)canvas.services[5]).updateStatus();
            }
          }
        }
      }
    }
    tracker.disconnect();
  }

  public final void requestStop() {
    stopped = true;
  }

  public final void pause() {
    paused = true;
  }

  private void clearPause() {
    paused = false;
  }

  public final long secondsSinceSend() {
    return (System.currentTimeMillis()-lastSendTime) / 1000;
  }

  /**
   * Disconnecting here makes the next pass of run() reconnect, and clearing the pause lets sending
   * resume.
   */
  public final void reset() {
    failCount = 0;
    if (tracker != null) tracker.disconnect();
    clearPause();
  }
}
