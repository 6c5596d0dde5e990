/*
 * Forwards the MIDlet life cycle to a single Callback created with the MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: hands its life cycle to Callback.
 */
public final class MapMidlet extends MIDlet {
    private final Callback callback = new Callback(this);

    protected final void startApp() throws MIDletStateChangeException {
        // The device also calls startApp on each resume after a pause, so both calls run again
        // then.
        callback.startApp();
        callback.markLoaded();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        callback.shutdown();
    }
}
