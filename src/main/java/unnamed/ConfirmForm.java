/*
 * Shows a form with a message, a detail line and Yes/No commands, and passes the user's choice to
 * two Callback objects that the caller sets after construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ConfirmForm implements CommandListener
{
    public Form form;
    public final StringItem messageItem = new StringItem("","");
    public final StringItem detailItem = new StringItem("","");
    public final Command yesCommand = new Command("Yes",Command.OK,102);
    public final Command noCommand = new Command("No",Command.CANCEL,103);
    /**
     * Both callbacks start null and must be assigned before any command fires, because
     * commandAction calls them directly.
     */
    public Callback yesAction;
    public Callback noAction;
    
    public ConfirmForm(String title)
    {
        this.form = new Form(title);
        this.form.append(messageItem);
        this.form.append(detailItem);
        this.form.addCommand(yesCommand);
        this.form.addCommand(noCommand);
        this.form.setCommandListener(this);
        this.noAction = null;
        this.yesAction = null;
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        // Any command other than noCommand counts as Yes.
        if(c == noCommand)
        {
            noAction.popScreen();
        }
        else
        {
            yesAction.handleOk();
        }
    }

}
