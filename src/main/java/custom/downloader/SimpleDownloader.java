/*
 * Defines the status codes that download operations send as Message.what and creates
 * AsyncDownloadOperation objects bound to a URL, a target path and a Handler, through one lazily
 * created shared instance.
 */
package custom.downloader;

import android.os.Handler;

public class SimpleDownloader
{
    public static final int DOWNLOAD_STATUS_FINISHED    = 0;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 1;
    public static final int DOWNLOAD_STATUS_FAILED      = 2;
    public static final int DOWNLOAD_STATUS_CANCELED    = 3;
    public static final int DOWNLOAD_STATUS_PAUSED      = 4;
    public static final int DOWNLOAD_STATUS_RESUMED     = 5;
    /**
     * Numbered in the same space as the download codes, because the activity's handler switches on
     * all of them; DOWNLOAD_STATUS_COUNT equals this value, the number of codes 0 to 5.
     */
    public static final int GPU_TYPE_QUERY_FINISHED     = 6;

    public static final int DOWNLOAD_STATUS_COUNT       = 6;

    private static SimpleDownloader instance = null;
    private static Object lockObj = new Object();

    public static SimpleDownloader getInstance() {
        // Both the check and the creation happen under lockObj, so concurrent first calls get the
        // same instance.
        synchronized(lockObj) {
            if (instance == null) {
                instance = new SimpleDownloader();
            }
            return instance;
        }
    }

    private SimpleDownloader()
    {}

    public AsyncDownloadOperation newDownloadRequest(String _fileUrl, String _downloadPath, Handler _eventsHandler)
    {
        // Each call returns a new, unstarted operation that is not tracked here.
        AsyncDownloadOperation downloadOperation = new AsyncDownloadOperation();

        downloadOperation.eventsHandler = _eventsHandler;
        downloadOperation.fileUrl = _fileUrl;
        downloadOperation.downloadPath = _downloadPath;

        return downloadOperation;
    }
}
