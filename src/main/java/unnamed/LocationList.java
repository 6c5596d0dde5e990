/*
 * Keeps named map positions in two parallel arrays plus count, with slot 0 holding the startup
 * position. Entries are loaded from record-store records or a data stream and written back with
 * writeTo. They can be inserted in name order or removed, with a List kept in step whose rows sit
 * two above the array indices. Each insert or remove calls App.refreshScreens.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LocationList implements MapLayers
{
    
    public static final String   DEFAULT_NAMES     [] = { "Startup", "Dubai", "London", "U.K.", "U.S.", "Venice" };
    public static final MapPosition DEFAULT_LOCATIONS [] = { LatLon.toPosition (new LatLon (-98350000, 39500000), 15, 0), LatLon.toPosition (new LatLon (55185291, 25141060), 4, 1), LatLon.toPosition (new LatLon (-119756, 51515625), 6, 1), LatLon.toPosition (new LatLon (-2448447, 53500000), 14, 0), LatLon.toPosition (new LatLon (-98350000, 39500000), 15, 0), LatLon.toPosition (new LatLon (12335586, 45438767), 2, 1) };
    /**
     * Until a load replaces them, these fields are the shared default arrays, so writes such as
     * resetToLocation's change DEFAULT_LOCATIONS itself.
     */
    public String          names     [] = DEFAULT_NAMES;
    public MapPosition        locations [] = DEFAULT_LOCATIONS;
    public int             count = DEFAULT_NAMES.length;
    
    /**
     * Record id+1 holds the count and records id+2 to id+1+count hold one entry each. The return
     * value is the number of records read, so three entries use four. Each record must fit the
     * 4096-byte buffer.
     */
    public final int loadFromStore(RecordStore rs, int id) throws Exception
    {
        // read "locations" data into temporary buffer
        byte recordData[] = new byte[4096];
        ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bais);
        rs.getRecord(id + 1, recordData, 0);
        count = dis.readInt();
        // reset rewinds to the buffer start, because every getRecord overwrites the same buffer
        // from offset 0.
        dis.reset();
        names = new String[count];
        locations = new MapPosition[count];
        for (int i = 0; i < count; i++)
        {
            rs.getRecord(id + 2 + i, recordData, 0);
            names[i] = dis.readUTF();
            int x = dis.readInt();
            int y = dis.readInt();
            LatLon latlon = new LatLon(x, y);
            int z = dis.readInt();
            int l = dis.readInt();
            dis.reset();
            locations[i] = LatLon.toPosition(latlon, z, l);
        }
        return count + 1;
    }

    public final void readFrom(DataInputStream dis, int version) throws Exception
    {
        count = dis.readInt();
        names = new String[count];
        locations = new MapPosition[count];
        for (int i = 0; i < count; i++)
        {
            names[i] = dis.readUTF();
            int x = dis.readInt();
            int y = dis.readInt();
            int z = dis.readInt();
            int l = dis.readInt();
            // Streams of version 7 or older stored layer values above 5 one lower, so a stored 6
            // becomes 7.
            if(version <= 7)
            {
                if (l > 5)
                {
                    l++;
                }
            }
            locations[i] = new MapPosition(x, y, z, l);
        }
    }
    
    public final void writeTo(DataOutputStream dos) throws IOException, RecordStoreException
    {
        dos.writeInt(count);
        // Slot 0 is always written under the default startup name, whatever it held.
        names[0] = DEFAULT_NAMES[0]; // startup pos name
        for (int i = 0; i < count; i++)
        {
            dos.writeUTF(names[i]);
            dos.writeInt(locations[i].tileX);
            dos.writeInt(locations[i].tileY);
            dos.writeInt(locations[i].zoom);
            dos.writeInt(locations[i].type);
        }
    }
    
    public final void onSelect(int item)
    {
        // List row item maps to entry item-2. Only when marker flag 1 is set, markers matching
        // mask 8 are removed and one marker for the entry is added.
        if (App.markers.flags[1])
        {
            App.markers.removeItemsByMask(8);
            App.markers.addItem(10, 2, locations[item - 2], names[item - 2]);
        }
    }
    
    public final void resetToLocation(MapCanvas canvas, int item)
    {
        // Rows above 2 copy that stored entry into slot 0; rows up to 2 copy the canvas's current
        // position instead.
        MapPosition position = (item > 2) ? locations[item - 2] : canvas.position;
        locations[0] = position.copy();
        App.refreshScreens(canvas.midlet.services);
    }
    
    public final void insertLocation(MapCanvas canvas, String locName, MapPosition position, List list)
    {
      int i; 
      String olds [] = names;
        MapPosition oldl [] = locations;
        names = new String [count + 1];
        locations = new MapPosition [count + 1];
        names     [0] = olds [0];
        locations [0] = oldl [0];
        // The loop stops at the first name ordered after locName by case-sensitive compareTo.
        // Inserting "Kiev" into Startup, Dubai, London stops at i=2, giving Startup, Dubai, Kiev,
        // London and list row 4; slot 0 never moves.
        for (i = 1; i < count; i++)
        {
            if (olds [i].compareTo (locName) > 0)
            {
                break;
            }
            names     [i] = olds [i];
            locations [i] = oldl [i];
        }
      names     [i] = locName;
      locations [i] = position.copy ();
        list.insert (i+2, locName, null);
        for (; i < count; i++)
        {
            names     [i+1] = olds [i];
            locations [i+1] = oldl [i];
        }
        count++;
        App.refreshScreens (canvas == null ? null : canvas.midlet.services);
    }
    
   public final void removeLocation (MapCanvas canvas, int location, List list)
   {
     int i; 
     String olds [] = names;
      MapPosition oldl [] = locations;
      names = new String [count - 1];
      locations = new MapPosition [count - 1];
      names     [0] = olds [0];
      locations [0] = oldl [0];
      // Slot 0 is always kept; entries after location move down by one, and list row location+2 is
      // deleted.
      for (i = 1; i < location; i++)
      {
          names     [i] = olds [i];
          locations [i] = oldl [i];
      }
      for (; i < count-1; i++)
      {
         names     [i] = olds [i+1];
         locations [i] = oldl [i+1];
      }
      list.delete (location+2);
      App.refreshScreens (canvas == null ? null : canvas.midlet.services);
      count--;
   }
   
   /**
    * Exact-match linear search that skips skipIndex (pass -1 to skip none) and returns -1 when no
    * other entry has the name.
    */
   public final int indexOfName (String name, int skipIndex)
   {
      for (int i = 0; i < count; i++)
      {
         if (i == skipIndex) continue;
         if (names [i].equals (name))
         {
            return i;
         }
      }
      return -1;
   }
    
}
