package unnamed;

/**
 * A download queued on a TileLoader: the URL to fetch, and what to do with the result.
 */
public interface DownloadListener {
    String getUrl();

    /**
     * data is the body fetched from getUrl.
     */
    void onDownloaded(byte[] data);

    /** Called when the URL could not be fetched. */
    void onFailed();
}
