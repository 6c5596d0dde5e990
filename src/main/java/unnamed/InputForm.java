/*
 * A form with one text field; on OK a marker labelled with the entered text is added at target,
 * and control goes back to the owner screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm implements CommandListener
{
    public Form form;
    /**
     * Holds up to 250 characters of any text.
     */
    public final TextField input = new TextField("", "", 250, TextField.ANY);
    public final Command okCommand = new Command("OK", Command.OK, 104);
    public final Command cancelCommand = new Command("Cancel", Command.CANCEL, 105);
    public boolean pendingReturn;
    public Callback owner;
    public MapPosition target;

    public InputForm()
    {
        form = new Form("Input");
        form.append(input);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        pendingReturn = false;
    }

    /**
     * owner and target must be set before a command arrives. The marker is added before the
     * navigation checks, so it is kept even when screenStack is null and the form stays shown.
     * Cancel, or OK without pendingReturn, pops one screen.
     */
    public final void commandAction(Command c, Displayable d) {
        if(c == okCommand) {
            App.markers.addItem(1, 0, target, input.getString());
            if(owner.screenStack == null)
                return;
            if(pendingReturn) {
                owner.showMainScreen();
                return;
            }
        }
        owner.popScreen();
    }


}
