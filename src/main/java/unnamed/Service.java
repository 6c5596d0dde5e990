package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An entry of the Services list.
 */
public abstract class Service {
    /**
     * Subclasses show their notices and screens through this.
     */
    public final Callback callback;

    public Service(final Callback callback) {
        this.callback = callback;
    }

    public abstract String getTitle();

    public abstract Image getIcon();

    /** Opens the service when it is chosen in the Services list. */
    public abstract void show();

    /** Puts the service's own places back on the map after the overlays were cleared. */
    public void refresh() {
    }
}
