/*
 * Lets the user type a KML file address, then shows the loaded places in the inherited place list,
 * with a detail form for the selected place. updateView shows the place list when placeCount is
 * above zero and the URL form otherwise, setting urlMode to match. showInfo reads the chosen entry
 * from the parallel places and coords arrays. getKmlUrl wraps the typed address as an encoded
 * query parameter of a fixed proxy address. Both forms send their commands to commandAction, which
 * passes any command it does not handle to the base class.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class KmlViewScreen extends BaseScreen {
	private final Form kmlForm = new Form("View KML");
	private final TextField url = new TextField("Enter the address of the KML file:", "http://", 250, TextField.URL);
	
	private final Form infoForm = new Form("View Info");
	private final StringItem nameItem = new StringItem("Name: ", "");
	private final StringItem latitudeItem = new StringItem("Latitude: ", "");
	private final StringItem longitudeItem = new StringItem("Longitude: ", "");
	private final StringItem descriptionItem = new StringItem("Description: ", "");

	public KmlViewScreen(final Callback aController) {
		super(aController, false);
		
		// initialize form containing the URL entry TextField
		this.kmlForm.append(this.url);
		this.kmlForm.addCommand(MapCommands.BACK);
		this.kmlForm.addCommand(MapCommands.CANCEL);
		this.kmlForm.addCommand(MapCommands.OK);
		this.kmlForm.setCommandListener(this);

        this.infoForm.append (this.nameItem);
        this.infoForm.append (this.latitudeItem);
        this.infoForm.append (this.longitudeItem);
        this.infoForm.append (this.descriptionItem);
		
        this.infoForm.addCommand(MapCommands.OK);
        this.infoForm.setCommandListener(this);

		super.listMode = 4;
		super.selectMode = 1;
		// Once places are listed, this command leads back to the URL form through prepareView.
		super.placeList.addCommand(MapCommands.ENTER_URL);
	}

	/**
	 * Selects the appropriate type of UI component for showing the results.
	 */
	public final void updateView() {
		Displayable view;
		
		if (super.placeCount > 0) {
			super.urlMode = false;
			
			view = super.placeList;
		} else {
			super.urlMode = true;
			
			view = this.kmlForm;
		}
		
		this.callback.showScreen(view);
	}

    public final void showInfo() {
        // list index 0 is not a place entry, hence the offset
        final int index = super.placeList.getSelectedIndex() - 1;
        
        // Selecting the header entry at 0 gives -1, and no selection (-1) gives -2, so both leave
        // the form unchanged.
        if (index < 0) return;

        final String name = super.places[index].name + "\n";

        // display latitude/longitude in decimal degrees
        final LatLon p = super.coords[index];
        // The magnitude is formatted with six as the precision argument, and the sign becomes a
        // hemisphere letter, with zero counted as east.
        final String lon = HttpUtil.formatFixed(Math.abs(p.lon), 6) + ((p.lon >= 0) ? " E" : " W"); 
        final String lat = HttpUtil.formatFixed(Math.abs(p.lat), 6) + ((p.lat >= 0) ? " N" : " S"); 

        final String description = super.places[index].description;
        
        // name field
        this.nameItem.setText(name);
        
        this.longitudeItem.setText(lon);
        this.latitudeItem.setText(lat);

        // description field
        this.descriptionItem.setText(description);
        
        // show the info form
        this.callback.showScreen(this.infoForm);
    }
	
	public final String getTitle() {
		return "View KML";
	}
	
	/**
	 * Handles the commands of the URL form and the place list.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		if (c == MapCommands.BACK) {
			this.handleBack();
		} else if (c == MapCommands.CANCEL) {
			this.handleCancel();
		} else if(c == MapCommands.ENTER_URL)  {
			this.prepareView();
		} else {
			// Any other command, such as OK, is handled by the base screen.
			super.commandAction(c, d);
		}
	}
	
	public final String getKmlUrl() {
        // The typed address is URL-encoded so that its own '?', '&' and '=' cannot split the outer
        // query string.
        return "http://www.kmlproxy.example/unzipkml.php?url=" + HttpUtil.urlEncode(this.url.getString());
	}

	/**
	 * Shows the URL entry dialog.
	 */
	public final void prepareView() {
		// The base preparation runs first, and then the URL form becomes the current screen.
		super.prepareView();
		super.callback.display.setCurrent(this.kmlForm);
	}
}
