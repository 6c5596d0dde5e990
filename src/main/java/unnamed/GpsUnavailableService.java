package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Stands in the Services list for GPS on a phone that has no GPS source.
 */
public final class GpsUnavailableService extends Service {
    private final String title;

    /**
     * title is the name shown in the Services list and on the notice.
     */
    public GpsUnavailableService(final Callback callback, final String title) {
        super(callback);
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final Image getIcon() {
        return null;
    }

    /**
     * There is no source to start; a notice is all it shows.
     */
    public final void show() {
        callback.showNotice(title, "GPS is not available on this phone.", false);
    }
}
