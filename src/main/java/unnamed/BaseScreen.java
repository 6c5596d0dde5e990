package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Search: downloads the KML of the places matching a query near the map centre, lists them,
 * shows one on the map and puts them all on the map as markers. KmlViewScreen reads any KML file
 * the same way.
 */
public class BaseScreen extends Service implements CommandListener, DownloadListener {
    /**
     * With search false the screen lists KML places; the flag picks the list title, the first
     * row's label and the marker type index in refresh.
     */
    private final boolean search;
    private final Form queryForm = new Form("Search");
    private final TextField queryField = new TextField("Find: ", "", 100, TextField.ANY);
    /** Row 0 starts a new query; row i + 1 is places[i]. */
    public final List placeList;
    public PlaceInfo[] places = new PlaceInfo[0];
    public LatLon[] coords = new LatLon[0];
    public int placeCount;
    /** Style of the places' markers on the map. */
    public int listMode = 1;
    /** What Select in the list does: 0 shows the place on the map, 1 calls showInfo. */
    public int selectMode;
    /** Whether the query (or URL) form is the view shown rather than the list. */
    public boolean urlMode = true;

    public BaseScreen(final Callback callback, final boolean search) {
        super(callback);
        this.search = search;
        placeList = new List(search ? "Search Results" : "KML Places", List.IMPLICIT);
        // Either way commandAction gets CMD_SELECT. It also accepts List.SELECT_COMMAND for a
        // Select that comes from the list itself.
        if (App.hasJavaProfiles) {
            placeList.setSelectCommand(MapCommands.CMD_SELECT);
        } else {
            placeList.addCommand(MapCommands.CMD_SELECT);
        }
        placeList.addCommand(MapCommands.BACK);
        placeList.setCommandListener(this);
        queryForm.append(queryField);
        queryForm.addCommand(MapCommands.OK);
        queryForm.addCommand(MapCommands.BACK);
        queryForm.setCommandListener(this);
    }

    public String getTitle() {
        return "Search";
    }

    public final Image getIcon() {
        return null;
    }

    public final void show() {
        updateView();
    }

    /** Shows the query form. */
    public void prepareView() {
        urlMode = true;
        callback.showScreen(queryForm);
    }

    /** Shows the place list, or the query form while there are no places. */
    public void updateView() {
        // OK means "send the query" exactly while the form is shown, so urlMode must follow what
        // updateView puts on screen.
        urlMode = placeCount == 0;
        callback.showScreen(urlMode ? (Displayable) queryForm : placeList);
    }

    public void commandAction(final Command c, final Displayable d) {
        if (c == MapCommands.OK) {
            // On the form OK sends the query; getUrl builds it from the field at that moment.
            if (urlMode) {
                App.submit(this);
            } else {
                showOnMap();
            }
        } else if (c == MapCommands.BACK) {
            handleBack();
        } else if (c == MapCommands.CANCEL) {
            handleCancel();
        } else if (c == MapCommands.CMD_SELECT || c == List.SELECT_COMMAND) {
            // Row 0 is the "[New Search]" or "[Enter URL]" row, not a place, so it reopens the
            // form.
            if (placeList.getSelectedIndex() == 0) {
                prepareView();
            } else if (selectMode == 1) {
                showInfo();
            } else {
                showOnMap();
            }
        }
    }

    public final void handleBack() {
        callback.popScreen();
    }

    public final void handleCancel() {
        callback.showMainScreen();
    }

    /** A search result has no more to show than its place on the map. */
    public void showInfo() {
        showOnMap();
    }

    private void showOnMap() {
        // List rows are one ahead of places and coords. Row 0 gives -1 and no selection gives -2;
        // both return.
        final int index = placeList.getSelectedIndex() - 1;
        if (index < 0) {
            return;
        }
        final MapPosition view = view();
        // The map keeps its zoom and map type and only moves to the place.
        callback.showPosition(LatLon.toPosition(coords[index], view.zoom, view.type), true);
        callback.showMainScreen();
    }

    /** The map view, or the startup bookmark before the map is shown. */
    private MapPosition view() {
        final MapPosition view = callback.getCurrentPosition();
        return view != null ? view : App.profile.locations[0];
    }

    /** The search asks for KML of the places matching the query near the map centre. */
    public String getKmlUrl() {
        // The centre is read when the request is built, so a later pan changes the next query, not
        // this one.
        final LatLon centre = LatLon.fromPosition(view());
        return "http://maps.google.com/maps?output=kml&q=" + HttpUtil.urlEncode(queryField.getString())
                + "&sll=" + HttpUtil.formatFixed(centre.lat, 6) + "," + HttpUtil.formatFixed(centre.lon, 6);
    }

    public final String getUrl() {
        return getKmlUrl();
    }

    public final void onDownloaded(final byte[] data) {
        // Parsing replaces the old places before the screens refresh. With no places found they
        // are still cleared.
        readPlaces(HttpUtil.decodeUtf8(data));
        App.refreshScreens(callback.services);
        if (placeCount == 0) {
            callback.showNotice(getTitle(), "No places found.", false);
        } else {
            updateView();
        }
    }

    public final void onFailed() {
        callback.showNotice(getTitle(), "Could not retrieve the places.", false);
    }

    /** Reads each Placemark that has a point; the list then holds their names. */
    private void readPlaces(String kml) {
        // found and points grow in step: a Placemark is dropped before its PlaceInfo is made, so
        // places[i] always belongs to coords[i].
        final Vector found = new Vector();
        final Vector points = new Vector();
        int start;
        // kml is cut at each end tag, so every indexOf finds the next Placemark. An unclosed
        // Placemark ends the scan.
        while ((start = kml.indexOf("<Placemark")) >= 0) {
            final int end = kml.indexOf("</Placemark>", start);
            if (end < 0) {
                break;
            }
            final String mark = kml.substring(start, end);
            kml = kml.substring(end);
            try {
                // KML gives "lon,lat[,alt]"; only the first two are used, in LatLon's lon-first
                // order. A missing element or a short list throws and skips the place.
                final String[] c = HttpUtil.split(HttpUtil.getXmlElement(mark, "coordinates").trim(), ',');
                points.addElement(new LatLon(HttpUtil.parseFixed(c[0].trim(), 6), HttpUtil.parseFixed(c[1].trim(), 6)));
            } catch (Exception e) {
                continue;
            }
            final PlaceInfo place = new PlaceInfo();
            place.name = text(mark, "name");
            place.address = text(mark, "address");
            place.description = text(mark, "description");
            found.addElement(place);
        }
        // Each read replaces all earlier places. With none, the list holds only its first row.
        placeCount = found.size();
        places = new PlaceInfo[placeCount];
        coords = new LatLon[placeCount];
        found.copyInto(places);
        points.copyInto(coords);
        placeList.deleteAll();
        placeList.append(search ? "[New Search]" : "[Enter URL]", null);
        for (int i = 0; i < placeCount; i++) {
            placeList.append(places[i].name, null);
        }
    }

    /**
     * A missing or unreadable element gives "", so the place is kept without that text.
     */
    private static String text(final String xml, final String tag) {
        try {
            return HttpUtil.htmlToText(HttpUtil.stripCdata(HttpUtil.getXmlElement(xml, tag)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Puts the places on the map when their marker type is shown. */
    public final void refresh() {
        // Indices 2 and 3 are "Search Results" and "KML Places" in MARKER_TYPE_NAMES. While that
        // type is off, nothing is inserted.
        if (App.markers.flags[search ? 2 : 3]) {
            final String[] names = new String[placeCount];
            for (int i = 0; i < placeCount; i++) {
                names[i] = places[i].name;
            }
            App.markers.insertPointItems(4, listMode, coords, names, placeCount, this);
        }
    }
}
