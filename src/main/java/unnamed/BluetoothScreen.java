/*
 * Finds nearby Bluetooth devices, lets the user pick one from a list and searches that device for
 * services, keeping the records for getServiceUrl. startDiscovery shows the list and runs an
 * inquiry only when no devices are cached; the deviceDiscovered and inquiryCompleted callbacks
 * fill devices and rebuild the rows. Choosing a row starts a service search on that device.
 * servicesDiscovered gathers the records, and serviceSearchCompleted posts the done command to the
 * application through the display's callSerially, as Cancel does. Row i of deviceList is devices
 * element i, which the select handling relies on.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BluetoothScreen implements DiscoveryListener, CommandListener, MapCommands {
   public Callback app;
   /**
    * Devices of the last inquiry, without duplicates; populateList lists them in this order.
    */
   private Vector devices;
   /**
    * Records from the last service search, emptied at each device selection; getServiceUrl reads
    * only the first.
    */
   private Vector services;
   private DiscoveryAgent discoveryAgent;
   /**
    * UUIDs given to the last inquiry, reused by Refresh and by each service search.
    */
   private UUID[] searchUuids;
   /** True from the start of an inquiry until it completes, while the list shows a wait row. */
   private boolean inquiring;
   private static final Command selectCommand;
   private static final Command refreshCommand;
   public final List deviceList;

   public BluetoothScreen(Callback app) {
      this.deviceList = new List("Bluetooth Devices", List.IMPLICIT);
      this.app = app;
      this.devices = new Vector();
      this.services = new Vector();
      // With App.hasJavaProfiles the select command becomes the list's implicit action, fired by
      // the select key; otherwise it is an ordinary menu command.
      if (App.hasJavaProfiles) {
         this.deviceList.setSelectCommand(selectCommand);
      } else {
         this.deviceList.addCommand(selectCommand);
      }

      this.deviceList.addCommand(refreshCommand);
      this.deviceList.addCommand(MapCommands.cancelCommand);
      this.deviceList.setCommandListener(this);
      // Shows "[No Device Found]" at first, since devices is still empty.
      this.populateList();
   }

   public final String getServiceUrl() throws Exception {
      if (this.services.size() > 0) {
         ServiceRecord rec = (ServiceRecord)this.services.elementAt(0);
         // Connection URL of the first record, asked for with no authentication or encryption (0)
         // and without requiring the master role.
         return rec.getConnectionURL(0, false);
      } else {
         // Reached when no search has run or the last one found nothing.
         throw new Exception("No Bluetooth Service Discovered");
      }
   }

   private void populateList() {
      this.deviceList.deleteAll();
      int count = this.devices.size();
      if (count == 0) {
         this.deviceList.append("[No Device Found]", null);
      } else {
         for(int i = 0; i < count; ++i) {
            RemoteDevice dev = (RemoteDevice)this.devices.elementAt(i);
            // A device whose name cannot be read is listed by its address, so rows stay in the
            // order of devices.
            try {
               this.deviceList.append(dev.getFriendlyName(false), null);
            } catch (IOException e) {
               Log.logException(e, false, "populateList()");
               this.deviceList.append(dev.getBluetoothAddress(), null);
            }
         }
      }

   }

   private void showMessage(String msg) {
      this.deviceList.deleteAll();
      this.deviceList.append(msg, null);
      // The message replaces all rows, so the list no longer matches devices until populateList
      // runs again; the inquiring flag keeps a select from using it.
      this.deviceList.setSelectedIndex(0, true);
   }

   public final void startDiscovery() {
      UUID[] uuids = new UUID[]{new UUID(3L)};
      this.startSearch(uuids);
   }

   private void startSearch(UUID[] uuids) {
      this.populateList();
      this.app.showScreen(this.deviceList);
      // Devices found before are reused without a new inquiry, and only Refresh clears them;
      // searchUuids then keeps the UUIDs of the earlier inquiry.
      if (this.devices.size() == 0) {
         this.startInquiry(uuids);
      }

   }

   private void startInquiry(UUID[] uuids) {
      this.searchUuids = uuids;
      // Cleared first so deviceDiscovered fills it from empty.
      this.devices.removeAllElements();

      try {
         LocalDevice localDevice = LocalDevice.getLocalDevice();
         localDevice.setDiscoverable(DiscoveryAgent.GIAC);
         this.discoveryAgent = localDevice.getDiscoveryAgent();
         // Set before startInquiry because inquiryCompleted may arrive on the stack's thread and
         // clear it; if it were set afterwards, it could stay true.
         this.inquiring = true;
         this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
         this.showMessage("[Please Wait...]");
      } catch (Exception e) {
         // If the start fails, the list keeps its earlier rows while devices is empty, so a select
         // is ignored.
         this.inquiring = false;
         Log.logException(e, false, "Error with device discovery");
      }

   }

   public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass devClass) {
      try {
         btDevice.getFriendlyName(false);
      } catch (IOException e) {
      }

      // indexOf compares with equals, so a device reported twice during one inquiry is kept once.
      if (this.devices.indexOf(btDevice) == -1) {
         this.devices.addElement(btDevice);
      }

   }

   public final void inquiryCompleted(int discType) {
      // Runs at the end of the inquiry whether it finished, was cancelled or failed, and replaces
      // the wait row with the devices found.
      this.inquiring = false;
      this.populateList();
   }

   public final void servicesDiscovered(int id, ServiceRecord[] servrec) {
      // Records add up over all calls within one search.
      for(int i = 0; i < servrec.length; ++i) {
         this.services.addElement(servrec[i]);
      }

   }

   public final void serviceSearchCompleted(int id, int responseCode) {
      // Posted for any responseCode, so an empty or failed search also ends with the done command,
      // and getServiceUrl then throws.
      this.app.display.callSerially(new CommandTask(MapCommands.doneCommand));
   }

   public final void commandAction(Command cmd, Displayable disp) {
      if (disp == this.deviceList) {
         if (cmd == refreshCommand) {
            // Refresh runs a new inquiry with the same UUIDs, emptying devices first.
            this.startInquiry(this.searchUuids);
         } else if (cmd == MapCommands.cancelCommand) {
            // Passed on through callSerially so the application handles Cancel on the UI thread,
            // like the done command.
            this.app.display.callSerially(new CommandTask(MapCommands.cancelCommand));
         } else if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {
            // The wait row of a running inquiry is no device either.
            if (this.devices.size() == 0 || this.inquiring) {
               return;
            }

            // The selected row index is the device index because populateList writes one row per
            // device, in order.
            RemoteDevice dev = (RemoteDevice)this.devices.elementAt(this.deviceList.getSelectedIndex());
            // Emptied before the search so records of a device chosen earlier are not returned by
            // getServiceUrl.
            this.services.removeAllElements();

            try {
               // A null attribute set fetches only the default attributes; results arrive through
               // servicesDiscovered and serviceSearchCompleted.
               this.discoveryAgent.searchServices((int[])null, this.searchUuids, dev, this);
            } catch (Exception e) {
               Log.logException(e, false, "Error with service discovery");
            }
         }
      }

   }

   // Hands a command to the application on the UI thread
   private final class CommandTask implements Runnable {
      private final Command command;

      CommandTask(Command command) {
         this.command = command;
      }

      public final void run() {
         BluetoothScreen.this.app.commandAction(this.command, BluetoothScreen.this.deviceList);
      }
   }

   static {
      // Select sorts ahead of Refresh among screen commands because its priority value is lower.
      selectCommand = new Command("Select", Command.SCREEN, 2001);
      refreshCommand = new Command("Refresh", Command.SCREEN, 2002);
   }
}
