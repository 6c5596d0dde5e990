/*
 * Overlays WikiMapia places on the map as outlined rectangles. The form sets App.infoVisible, and
 * turning it on adds the layer to App.uploader, which asks getUrl for the current view's bounds
 * and hands the reply to onDownloaded or onFailed. parsePlaces turns up to 10 reply lines into
 * places, swaps them in under the object's lock, fits them to the zoom and repaints the map.
 * paint, getData, resizePlaces and clear take the same lock, so none of them runs during a swap
 * and resize.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoLayer extends Service implements MapLayers, CommandListener, DownloadListener {
   private final Form mapForm = new Form("WikiMapia");
   private final ChoiceGroup enableChoice;
   /**
    * Current places, replaced as a whole by parsePlaces and by clear; never null.
    */
   private WikiPlace[] places;
   /**
    * Index into places of the highlighted one, or -1; reset whenever the array is replaced,
    * because old indices would point at other places.
    */
   public int selectedIndex;

   public InfoLayer(Callback callback) {
      super(callback);
      // One checkbox at index 0, with no image.
      this.enableChoice = new ChoiceGroup("WikiMapia: ", Choice.MULTIPLE, new String[]{"Enabled"}, new Image[1]);
      this.places = new WikiPlace[0];
      this.selectedIndex = -1;
      this.mapForm.append(this.enableChoice);
      this.mapForm.addCommand(MapCommands.saveCommand);
      this.mapForm.addCommand(MapCommands.backCommand);
      this.mapForm.setCommandListener(this);
   }

   public final void show() {
      // The checkbox mirrors App.infoVisible each time the form opens.
      this.enableChoice.setSelectedIndex(0, App.infoVisible);
      super.callback.showScreen(this.mapForm);
   }

   public final String getTitle() {
      return "WikiMapia";
   }

   public final Image getIcon() {
      return null;
   }

   public final void commandAction(Command cmd, Displayable disp) {
      if (cmd == MapCommands.backCommand) {
         super.callback.popScreen();
      } else if (cmd == MapCommands.saveCommand) {
         App.infoVisible = this.enableChoice.isSelected(0);
         if (App.infoVisible) {
            // Only turning the layer on schedules a fetch; turning it off adds nothing.
            App.uploader.addTask(this);
         }

         super.callback.showNotice("Saved", "Settings saved", true);
         // Settings are saved by the application's saveTask on the UI thread after the notice is
         // shown.
         super.callback.display.callSerially(super.callback.saveTask);
      }

   }

   public final String getUrl() {
      try {
         MapPosition pos = super.callback.getCurrentPosition();
         // The view spans centerX and centerY on each side of the centre. The max corner is
         // minus 1 so both corners are inside it.
         LatLon min = LatLon.fromPosition(new MapPosition(pos.tileX - App.centerX, pos.tileY - App.centerY, pos.zoom, pos.type));
         LatLon max = LatLon.fromPosition(new MapPosition(pos.tileX + App.centerX - 1, pos.tileY + App.centerY - 1, pos.zoom, pos.type));
         // Latitudes are swapped if needed so that y1 is never above y2; longitudes are used as
         // computed.
         if (max.lat < min.lat) {
            int tmp = min.lat;
            min.lat = max.lat;
            max.lat = tmp;
         }

         StringBuffer str = new StringBuffer("http://wikimapia.org/d/?noxml=1&lng=0");
         str.append("&x1=");
         // Coordinates are written with 6 decimals: 12345678 becomes "12.345678".
         str.append(HttpUtil.formatFixed(min.lon, 6));
         str.append("&x2=");
         str.append(HttpUtil.formatFixed(max.lon, 6));
         str.append("&y1=");
         str.append(HttpUtil.formatFixed(min.lat, 6));
         str.append("&y2=");
         str.append(HttpUtil.formatFixed(max.lat, 6));
         str.append("&z=");
         // The request's zoom runs the other way: map zoom 5 becomes z=12.
         str.append(17 - pos.zoom);
         str.append("&l=");
         str.append(10);
         return str.toString();
      } catch (Exception e) {
         // Any exception gives null.
         return null;
      }
   }

   public final void onDownloaded(byte[] data) {
      String content = HttpUtil.decodeUtf8(data);
      this.parsePlaces(content);
   }

   public final void onFailed() {
      // The places already shown stay until a fetch succeeds.
   }

   private void parsePlaces(String content) {
      Vector vec = new Vector();
      int count = 0;

      // one place per line, at most 10
      int lineEnd;
      // Only lines ending in '\n' are read, so text after the last newline is ignored. The first
      // line WikiPlace rejects ends parsing and keeps the places before it, and each place gets
      // its line number.
      while(count < 10 && (lineEnd = content.indexOf("\n")) >= 0) {
         try {
            WikiPlace w = new WikiPlace(content.substring(0, lineEnd), count);
            vec.addElement(w);
            content = content.substring(lineEnd + 1);
            ++count;
         } catch (Exception e) {
            break;
         }
      }

      int itemCount;
      // Built before the lock is taken, so paint waits only for the swap and resize.
      WikiPlace[] places = new WikiPlace[itemCount = vec.size()];

      for(int i = 0; i < itemCount; ++i) {
         places[i] = (WikiPlace)vec.elementAt(i);
      }

      synchronized(this) {
         this.places = places;
         this.selectedIndex = -1;
         this.resizePlaces();
      }

      // Repaints outside the lock, after the new places are in.
      super.callback.map.repaint();
   }

   public final void paint(Graphics g) {
      MapPosition pos = super.callback.getCurrentPosition();
      // The view spans the same tiles as getUrl's bounds.
      MapPosition min = new MapPosition(pos.tileX - App.centerX, pos.tileY - App.centerY, pos.zoom, pos.type);
      MapPosition max = new MapPosition(pos.tileX + App.centerX - 1, pos.tileY + App.centerY - 1, pos.zoom, pos.type);
      synchronized(this) {
         for(int i = 0; i < this.places.length; ++i) {
            // A place is drawn when its rectangle overlaps the view, even partly.
            if (this.places[i].topLeft.tileX <= max.tileX && this.places[i].topLeft.tileY <= max.tileY && this.places[i].bottomRight.tileX >= min.tileX && this.places[i].bottomRight.tileY >= min.tileY) {
               // Coordinates are relative to the view's min corner, so a place at that corner
               // starts at 0,0.
               int x = this.places[i].topLeft.tileX - min.tileX;
               int x2 = this.places[i].bottomRight.tileX - min.tileX;
               int y = this.places[i].topLeft.tileY - min.tileY;
               int y2 = this.places[i].bottomRight.tileY - min.tileY;
               int w = x2 - x;
               int h = y2 - y;
               // The selected place is outlined in RGB 0xFBA723 and the others in black, each with
               // a white line just inside.
               g.setColor(this.selectedIndex == i ? 16492323 : 0);
               g.drawRect(x, y, w, h);
               g.setColor(16777215);
               g.drawRect(x + 1, y + 1, w - 2, h - 2);
            }
         }

      }
   }

   public final synchronized void resizePlaces() {
      try {
         MapPosition pos = super.callback.getCurrentPosition();

         for(int i = 0; i < this.places.length; ++i) {
            // Each place refits to the current zoom and map type; any exception stops the refit
            // and is dropped.
            this.places[i].resize(pos.zoom, pos.type);
         }

      } catch (Exception e) {
      }
   }

   public final synchronized Icons[] getData() {
      try {
         Icons[] icons = new Icons[this.places.length];

         for(int i = 0; i < this.places.length; ++i) {
            // The icons keep the same index as their places.
            icons[i] = this.places[i].icon;
         }

         return icons;
      } catch (Exception e) {
         // On an exception an empty array is returned.
         return new Icons[0];
      }
   }

   public final synchronized void clear() {
      // Nothing is repainted here.
      this.places = new WikiPlace[0];
      this.selectedIndex = -1;
   }
}
