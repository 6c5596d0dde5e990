/*
 * Owns the APRS tracking client and the ConnectionListener thread that drives it, and shows their
 * state on a status form. Both are built from App.trackerType and App.trackingEnabled, in the
 * constructor and again in restartTracker after the old client is disconnected and the old thread
 * is asked to stop. stopTracker and resumeTracker pause and reset the same thread, and
 * resumeTracker falls back to a full rebuild when there is none. updateStatus fills the form's
 * items from the thread, the client and App.gpsSource.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class TrackerScreen extends Service implements CommandListener {
   public AprsClient aprsTracker;
   private ConnectionListener trackerThread;
   private GpsService listener;
   /**
    * True between show and hide.
    */
   public boolean visible = false;
   private final Form statusForm = new Form("Tracker Status");
   private final StringItem timeItem = new StringItem("Time since last transmit: ", "");
   private final StringItem connectedItem = new StringItem("Is connected? ", "");
   private final StringItem stationsItem = new StringItem("# received stations: ", "");

   public TrackerScreen(Callback callback, GpsService listener) {
      super(callback);
      // The client exists only when App.trackerType is "aprs" (any case); the thread also needs
      // App.trackingEnabled.
      if (App.trackerType.equalsIgnoreCase("aprs")) {
         this.aprsTracker = new AprsClient(callback);
      }

      if (this.aprsTracker != null && App.trackingEnabled) {
         this.trackerThread = new ConnectionListener(listener, this.aprsTracker, callback);
         // The client reports to the thread, so the two are linked before the thread starts.
         this.aprsTracker.setListener(this.trackerThread);
         this.trackerThread.start();
         Log.debug("Started tracker thread");
      }

      this.listener = listener;
      this.statusForm.append(this.timeItem);
      this.statusForm.append(this.connectedItem);
      this.statusForm.append(this.stationsItem);
      this.statusForm.addCommand(MapCommands.backCommand);
      this.statusForm.setCommandListener(this);
   }

   public final void restartTracker() {
      if (this.aprsTracker != null) {
         this.aprsTracker.disconnect();
      }

      if (this.trackerThread != null) {
         this.trackerThread.requestStop();
         // A stopped thread is not kept, so resumeTracker() builds a new one.
         this.trackerThread = null;
      }

      // Settings are read again so a change takes effect: a type other than "aprs" leaves no
      // client and no thread.
      this.aprsTracker = App.trackerType.equalsIgnoreCase("aprs") ? new AprsClient(super.callback) : null;
      if (this.aprsTracker != null && App.trackingEnabled) {
         this.trackerThread = null;
         this.trackerThread = new ConnectionListener(this.listener, this.aprsTracker, super.callback);
         this.aprsTracker.setListener(this.trackerThread);
         this.trackerThread.start();
         Log.debug("Started tracker thread");
      }

   }

   public final void show() {
      super.callback.showScreen(this.statusForm);
      this.visible = true;
      this.updateStatus();
   }

   public final void updateStatus() {
      // Seconds are not padded: 125 seconds shows as "2:5".
      if (this.trackerThread != null) {
         // minutes:seconds since the last transmission
         this.timeItem.setText(new StringBuffer(String.valueOf((int)(this.trackerThread.secondsSinceSend() / 60L))).append(":").append(this.trackerThread.secondsSinceSend() % 60L).toString());
      } else {
         this.timeItem.setText("N/A");
      }

      StringItem item;
      String text;
      if (this.aprsTracker != null && this.aprsTracker.isConnected()) {
         item = this.connectedItem;
         text = "yes";
      } else {
         item = this.connectedItem;
         text = "no";
      }

      item.setText(text);
      // The station count is set only when App.gpsSource exists; otherwise the item keeps its last
      // text.
      if (App.gpsSource != null) {
         this.stationsItem.setText((new StringBuffer(String.valueOf(App.gpsSource.getStationCount()))).toString());
      }

   }

   public final String getTitle() {
      return "Tracking";
   }

   public final Image getIcon() {
      return null;
   }

   private void hide() {
      this.visible = false;
      super.callback.popScreen();
   }

   public final void commandAction(Command cmd, Displayable disp) {
      // Exit is handled like Back here.
      if (cmd == MapCommands.backCommand || cmd == MapCommands.exitCommand) {
         this.hide();
      }

   }

   public final void stopTracker() {
      // The thread reference is kept, so resumeTracker resets it rather than building a new one.
      if (this.trackerThread != null) {
         this.trackerThread.requestStop();
      }

   }

   public final void resumeTracker() {
      if (this.trackerThread != null) {
         this.trackerThread.reset();
      } else {
         // With no thread, both are built anew from the current settings, which can still leave
         // none.
         this.restartTracker();
      }

   }
}
