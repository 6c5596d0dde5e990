/*
 * Shows the running total that the tile loaders have downloaded, as a notice titled Network; this
 * service has no icon.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Says how much the downloads have taken so far.
 */
public final class NetworkService extends Service {

    public NetworkService(final Callback callback) {
        super(callback);
    }

    public final String getTitle() {
        return "Network";
    }

    public final Image getIcon() {
        return null;
    }

    public final void show() {
        // bytesLoaded * 10 / 1024 counts tenths of a kilobyte, rounded down: 2560 bytes gives 25.
        callback.showNotice("Network", "Downloaded: "
                + HttpUtil.formatFixed(TileLoader.bytesLoaded * 10 / 1024, 1) + " KB", false);
    }
}
