/*
 * Checks that App.save and App.load round-trip settings, markers and saved locations through the
 * record store, and that records left by a failed save load cleanly. It also checks that a store
 * in an older layout, with one value per record, is still read. Calling App.resetDefaults(true)
 * between save and load means every checked value must come from the store.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SettingsStoreTest {
    @Test
    void settingsAreWrittenAndReadBack() throws Exception {
        Emulator.start();
        App.resetDefaults(true);
        App.gpsRefresh = 33;
        App.layerEnabled[7] = true;
        App.layerFlags[3] = true;
        App.maxTileCount = 12;
        App.aprsServer = "aprs.example:14580";
        App.aprsFilter = "filter r/50/10/100";
        App.trackerType = "aprs";
        App.infoVisible = true;
        App.serverConfig.mapEnabled[5] = true;
        App.markers.addPointItem(1, 0, new LatLon(1000000, 2000000), "kept", -1);
        // Adds one location, which after loading gives a count of 7 with the new entry at index 1.
        App.profile.insertLocation(null, "Bonn", LatLon.toPosition(new LatLon(7100000, 50730000), 8, 3),
                new javax.microedition.lcdui.List("", javax.microedition.lcdui.List.IMPLICIT, new String[] { "", "", "", "", "", "", "", "" }, null));
        App.save();

        // Clears memory, so the assertions below pass only if load reads the values back.
        App.resetDefaults(true);
        App.load();
        assertEquals(33, App.gpsRefresh);
        assertTrue(App.layerEnabled[7]);
        assertTrue(App.layerFlags[3]);
        assertEquals(12, App.maxTileCount);
        assertEquals("aprs.example:14580", App.aprsServer);
        assertEquals("filter r/50/10/100", App.aprsFilter);
        assertEquals("aprs", App.trackerType);
        assertTrue(App.infoVisible);
        assertTrue(App.serverConfig.mapEnabled[5]);
        // The marker with flag 1 was saved, so removing by mask 1 finds it.
        assertTrue(App.markers.removeItemsByMask(1));
        assertEquals(7, App.profile.count);
        assertTrue(App.profile.locations[1].sameAs(LatLon.toPosition(new LatLon(7100000, 50730000), 8, 3)));

        // a save that fails stores the defaults in every record, and they load without an error
        App.aprsFilter = new String(new char[70000]).replace('\0', 'x');
        // The 70000-character filter is longer than the 65535 bytes that a writeUTF string may
        // take.
        App.save();
        // Clears the log, so only errors from this load are checked.
        Log.clear();
        App.load();
        assertEquals("", Log.getErrorLog());
    }

    @Test
    void theOneValuePerRecordLayoutIsStillRead() throws Exception {
        Emulator.start();
        // Replaces the first listed store with records written in the older layout.
        final String name = RecordStore.listRecordStores()[0];
        RecordStore.deleteRecordStore(name);
        final RecordStore store = RecordStore.openRecordStore(name, true);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Records 1 to 11 each hold one value: the proxy flag, host, port, user and password in 1
        // to 5, two flags in 7, a cache size of 2 in 8, a 1 in 10, and a location's name, lon,
        // lat, zoom and type in 11. Records 6 and 9 hold a single zero byte.
        for (int record = 1; record <= 11; record++) {
            switch (record) {
                case 1: out.writeBoolean(true); break;
                case 2: out.writeUTF("proxy.example"); break;
                case 3: out.writeInt(3128); break;
                case 4: out.writeUTF("user"); break;
                case 5: out.writeUTF("secret"); break;
                case 7: out.writeBoolean(true); out.writeBoolean(true); break;
                case 8: out.writeInt(2); break;
                case 10: out.writeInt(1); break;
                case 11: out.writeUTF("Old"); out.writeInt(13400000); out.writeInt(52500000); out.writeInt(9); out.writeInt(1); break;
                default: out.writeByte(0);
            }
            /**
             * reset after each add, so every record holds only its own value.
             */
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            bytes.reset();
        }
        store.closeRecordStore();

        App.resetDefaults(true);
        App.load();
        // Records 1 to 5 come back as the proxy flag and server details, and record 7's two flags
        // as lowMemory and metricUnits.
        assertTrue(App.proxyEnabled);
        assertEquals("proxy.example", App.serverInfo.host);
        assertEquals(3128, App.serverInfo.port);
        assertEquals("user", App.serverInfo.username);
        assertEquals("secret", App.serverInfo.password);
        assertTrue(App.lowMemory);
        assertTrue(App.metricUnits);
        // below the floor, the cache size is raised to it
        assertEquals(App.tileCount, App.maxTileCount);
        // Records 10 and 11 give one location, Old, at zoom 9 with type 1.
        assertEquals(1, App.profile.count);
        assertEquals("Old", App.profile.names[0]);
        assertTrue(App.profile.locations[0].sameAs(LatLon.toPosition(new LatLon(13400000, 52500000), 9, 1)));
        assertFalse(App.infoVisible);
    }
}
