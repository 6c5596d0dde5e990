/*
 * Runs a worker thread that downloads queued tasks. addTask (and load for map tiles) appends a
 * task under the loader's lock, and run takes tasks oldest first through nextTask, which blocks
 * until there is work. Each URL is fetched through a ProxyConnection when proxy is set, or else
 * straight through Connector. Only an HTTP 200 reply counts as success: the task then gets
 * onDownloaded with the bytes, and any other outcome gets onFailed. busy is raised for the length
 * of each download, and the static canvas is repainted at both ends. The thread must be started
 * before the queue drains, and shutdown ends run once the current task is finished.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads queued tasks one at a time, through the proxy when one is set, and hands each task
 * its bytes or its failure.
 */
public final class TileLoader extends Thread {
    /** The map canvas, repainted when a download starts or ends so the network indicator follows. */
    public static MapCanvas instance;
    /** Bytes downloaded by all loaders. */
    public static long bytesLoaded;
    /**
     * download reads this once per call, so a change reaches the next download but not the one
     * under way.
     */
    public ProxyConfig proxy;
    /** Whether a download is under way. */
    public boolean busy;
    /**
     * Waiting DownloadListener tasks, oldest first; every access holds this loader's monitor.
     */
    private final Vector queue = new Vector();
    /**
     * Set only by shutdown; from then on nextTask returns null, even if tasks are added later.
     */
    private boolean stopped;

    public TileLoader(final ProxyConfig proxy) {
        this.proxy = proxy;
    }

    public final void load(final MapTile tile) {
        addTask(tile);
    }

    /** Queues a task unless an equal one is already waiting. */
    public final synchronized void addTask(final DownloadListener task) {
        // contains compares with equals, so whether a second task counts as a duplicate depends on
        // the task's own equals.
        if (!queue.contains(task)) {
            queue.addElement(task);
            // Wakes nextTask if it is waiting on an empty queue.
            notify();
        }
    }

    /**
     * Only drops waiting tasks; a download under way still finishes and calls its task.
     */
    public final synchronized void clear() {
        queue.removeAllElements();
    }

    public final synchronized void shutdown() {
        stopped = true;
        queue.removeAllElements();
        notify();
    }

    private synchronized DownloadListener nextTask() {
        // Loops because wait can also end on an interrupt while the queue is still empty.
        while (!stopped && queue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        if (stopped) {
            return null;
        }
        final DownloadListener task = (DownloadListener) queue.elementAt(0);
        queue.removeElementAt(0);
        return task;
    }

    public final void run() {
        DownloadListener task;
        // A null task means shutdown was called, which ends the thread.
        while ((task = nextTask()) != null) {
            setBusy(true);
            byte[] data = null;
            final String url = task.getUrl();
            try {
                data = download(url);
                // Only successful downloads add to the total, after the whole body has been read.
                bytesLoaded += data.length;
            } catch (Exception e) {
                // Any exception, including the IOException for a non-200 reply, leaves data null,
                // so the task gets onFailed.
                Log.debug("Download failed: " + url + " (" + e + ")");
            }
            // busy is cleared before the task's handler runs, so the indicator drops even while
            // the handler is still working.
            setBusy(false);
            try {
                if (data != null) {
                    task.onDownloaded(data);
                } else {
                    task.onFailed();
                }
            } catch (Exception e) {
                // A handler's exception is logged, and the loop goes on to the next task.
                Log.logException(e, false, "Error handling download of " + url);
            }
        }
    }

    private void setBusy(final boolean busy) {
        this.busy = busy;
        if (instance != null) {
            instance.repaint();
        }
    }

    private byte[] download(final String url) throws IOException {
        // A local copy keeps one download on one configuration even if the field is changed
        // meanwhile.
        final ProxyConfig config = proxy;
        if (config != null) {
            final ProxyConnection connection = new ProxyConnection(config);
            try {
                connection.fetch(url);
                // A redirect or any other status is treated as a failure.
                if (connection.responseCode != HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.responseCode);
                }
                return readAll(connection.input);
            } finally {
                // The finally block closes the connection even when fetch or reading throws.
                connection.close();
            }
        }
        final HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            return readAll(in);
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        // Reads 1 KB at a time until read returns 0 or -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
