/*
 * Shows a title, a header and a message with an OK command, and can close itself. scheduleDismiss
 * marks the form pending and, when delayMs is above 0, arms a timer task that fires OK after that
 * many milliseconds unless OK was pressed already. OK, pressed or fired, clears pending and
 * returns either to the main screen or to the previous one, as reopenOnOk says. owner must be set
 * before any OK, since commandAction reads it.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class TimedForm implements CommandListener {
   public Form form;
   public final StringItem headerItem = new StringItem("", "");
   public final StringItem messageItem = new StringItem("", "");
   public final Command okCommand;
   public int delayMs;
   public Callback owner;
   public boolean reopenOnOk;
   private final Timer timer;
   /**
    * True from scheduleDismiss until OK; the timer task acts only while it holds.
    */
   public boolean pending;

   public TimedForm(String title) {
      this.timer = new Timer();
      this.okCommand = new Command("OK", Command.OK, 100);
      this.form = new Form(title);
      this.form.append(this.headerItem);
      this.form.append(this.messageItem);
      this.form.addCommand(this.okCommand);
      this.form.setCommandListener(this);
      this.delayMs = 0;
      this.pending = false;
      this.reopenOnOk = false;
      this.owner = null;
   }

   public final void commandAction(Command cmd, Displayable disp) {
      this.pending = false;
      // With no screen stack, nothing is shown.
      if (this.owner.screenStack != null) {
         if (this.reopenOnOk) {
            this.owner.showMainScreen();
         } else {
            this.owner.popScreen();
         }

      }
   }

   public final void scheduleDismiss() {
      this.pending = true;
      // A delayMs of 0 or less leaves the form open until OK is pressed.
      if (this.delayMs > 0) {
         // presses OK automatically once the delay has passed
         this.timer.schedule(new TimerTask() {
            public final void run() {
               if (TimedForm.this.pending) {
                  TimedForm.this.commandAction(TimedForm.this.okCommand, TimedForm.this.form);
               }

            }
         }, (long)this.delayMs);
      }

   }

   public final void cancelTimer() {
      // After Timer.cancel, a later scheduleDismiss with a delay throws IllegalStateException, so
      // this is for when the form is no longer used.
      this.timer.cancel();
   }
}
