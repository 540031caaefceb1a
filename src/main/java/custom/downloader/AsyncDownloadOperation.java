/*
 * Downloads one URL to a local file on a worker thread and reports to an Android Handler through
 * Messages whose what is a SimpleDownloader status code and whose arg1 is the percentage. Start,
 * pause, resume and cancel only change the shared volatile status and wake the worker through a
 * monitor. The worker checks that status after each chunk it reads. SimpleDownloader sets the URL,
 * path and handler before startDownload is called.
 */
package custom.downloader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadOperation implements Runnable {

    protected volatile Handler eventsHandler;
    protected volatile int downloadStatus;
    protected volatile int downloadProgress;
    protected volatile String fileUrl;
    protected volatile String downloadPath;

    private Thread downloadThread;
    /**
     * Last non-forced message type that was sent, or -1 for none yet. It suppresses repeated
     * status messages and detects a resume after a pause.
     */
    private int lastSentStatusMsgType = -1;

    private volatile Object pauseMonitor = new Object();

    protected AsyncDownloadOperation()
    {}

    /**
     * Skips a message that repeats the last non-forced type. forceSend bypasses that check and
     * leaves lastSentStatusMsgType unchanged, so per-chunk progress messages never suppress a
     * later PAUSED or FINISHED. Returns false when nothing was sent, which includes having no
     * handler.
     */
    private boolean notifyEventsHandler(int msgArgument, int statusMsgType, boolean forceSend)
    {
        boolean sent = false;

        if (eventsHandler != null && !((lastSentStatusMsgType == statusMsgType) && !forceSend)) {

            if (!forceSend) {
                lastSentStatusMsgType = statusMsgType;
            }

            Message newMsg = Message.obtain();
            newMsg.arg1    = msgArgument;
            newMsg.what    = statusMsgType;

            eventsHandler.sendMessage(newMsg);
            sent = true;
        }

        return sent;
    }

    public void startDownload()
    {
        // Allows one worker per operation: calling this while the thread is alive does nothing.
        // Once the thread has ended, the same operation can run again, and the new run overwrites
        // the file from the start.
        if (downloadThread == null || ((downloadThread != null) && !downloadThread.isAlive())) {

            // preparing download
            //
            downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS;
            downloadProgress = 0;
            lastSentStatusMsgType = -1;

            // start download
            //
            downloadThread = new Thread(this);
            downloadThread.start();
        }
    }

    public int getDownloadProgress()
    {
        return downloadProgress;
    }

    public int getDownloadStatus()
    {
        return downloadStatus;
    }

    /**
     * Opens its own connection just to read the header, so it can be called before a download
     * starts. The result is -1 when the server gives no length.
     */
    public long peekRemoteFileSize() throws Exception {

        URL url = new URL(fileUrl);

        URLConnection ucon = url.openConnection();

        return ucon.getContentLength();
    }

    public void cancelDownload()
    {
        // Does nothing once the worker has exited, so a finished or failed run keeps its status.
        // Otherwise it blocks the caller until the worker ends.
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_CANCELED;
            try {
                // A paused worker wakes to see the cancel; the join returns however the download ends.
                synchronized (pauseMonitor) {
                    pauseMonitor.notifyAll();
                }
                downloadThread.join();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseDownload()
    {
        // Takes effect only when the worker's next read returns, so that chunk is held in the
        // buffer while the worker waits.
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_PAUSED;
        }
    }

    public void resumeDownload()
    {
        // The status is set before notifying, so the woken worker's while-check sees IN_PROGRESS
        // and leaves the wait.
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS;
            try {
                synchronized (pauseMonitor) {
                    pauseMonitor.notifyAll();
                }
            }
            catch(Exception e) {}
        }
    }

    public void run()
    {
        File outputFile  = new File(downloadPath);
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try {

            URL url = new URL(fileUrl);

            Log.d("Downloader", "download begining...");
            Log.d("Downloader", "download url:" + url);
            Log.d("Downloader", "download location:" + downloadPath);

            URLConnection ucon = url.openConnection();

            int totalFileSize = ucon.getContentLength();

            InputStream is = ucon.getInputStream();
            bis = new BufferedInputStream(is);

            fos = new FileOutputStream(outputFile);

            int totalBytesDownloaded = 0, bytesRead = 0;
            byte downloadBuffer[] = new byte[8192];

            // Each turn reads first and checks for a cancel second, so a read that completes after
            // a cancel ends the loop without its chunk being written.
            while(((bytesRead = bis.read(downloadBuffer)) != -1) && (downloadStatus != SimpleDownloader.DOWNLOAD_STATUS_CANCELED)) {

                if (downloadStatus == SimpleDownloader.DOWNLOAD_STATUS_PAUSED) {

                    if (notifyEventsHandler(0, SimpleDownloader.DOWNLOAD_STATUS_PAUSED, false)) {
                        Log.d("Downloader", "Download operation PAUSED!");
                    }

                    Log.d("Downloader", "Waiting for pause object...");
                    synchronized (pauseMonitor) {
                        // Checked under the monitor that resume and cancel notify, so neither is missed.
                        while (downloadStatus == SimpleDownloader.DOWNLOAD_STATUS_PAUSED) {
                            pauseMonitor.wait();
                        }
                    }
                }
                else if (lastSentStatusMsgType == SimpleDownloader.DOWNLOAD_STATUS_PAUSED) {

                    // This runs on the first chunk after a wake-up, because the pausing turn took
                    // the other branch. RESUMED then becomes the last type, so a later pause is
                    // reported again.
                    if (notifyEventsHandler(0, SimpleDownloader.DOWNLOAD_STATUS_RESUMED, false)) {
                        Log.d("Downloader", "Download operation RESUMED!");
                    }
                }

                // write data in output file and notify the percentage of the process to the UI
                fos.write(downloadBuffer, 0, bytesRead);
                // The chunk read just before pausing is written after the wake-up, even when the
                // wake-up came from a cancel.
                totalBytesDownloaded += bytesRead;
                // Without a content length (-1) the progress stays 0 until the end.
                downloadProgress = totalFileSize > 0 ? (int)((((float)totalBytesDownloaded) / ((float)totalFileSize)) * 100) : 0;

                // Forced, so every chunk reaches the handler even when the percentage is
                // unchanged. For example, 98304 of 200000 bytes gives (int)49.15 = 49.
                notifyEventsHandler(downloadProgress, SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS, true);
            }

            // Without a content length, reaching the end of the stream completes the download.
            downloadProgress = totalFileSize > 0 ? (int)((((float)totalBytesDownloaded) / ((float)totalFileSize)) * 100) : 100;

            fos.close();
            bis.close();

            // Needs a full 100%: a stream that ends before the announced length takes the else
            // branch and is reported as CANCELED.
            if ((downloadStatus != SimpleDownloader.DOWNLOAD_STATUS_CANCELED) && (downloadProgress >= 100)) {
                notifyEventsHandler(downloadProgress, SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS, true);

                if (notifyEventsHandler(0, SimpleDownloader.DOWNLOAD_STATUS_FINISHED, false)) {
                    Log.d("Downloader", "Download operation FINISHED succesfully!");
                }
            }
            else {
                if(notifyEventsHandler(0, SimpleDownloader.DOWNLOAD_STATUS_CANCELED, false)) {
                    Log.d("Downloader", "Download CANCELED!");
                }
            }
        }
        catch(Exception ex) {

            // Closes whatever was opened before the failure and ignores close errors, so the
            // FAILED message is still sent.
            try {
                if (fos != null) fos.close();
                if (bis != null) bis.close();
            }
            catch(Exception e)
            {}

            if (notifyEventsHandler(0, SimpleDownloader.DOWNLOAD_STATUS_FAILED, false)) {
                Log.d("Downloader", "Download FAILED!");
            }

            if (outputFile.exists()) {
                Log.d("Downloader", "Deleted partially downloaded file...");
                outputFile.delete();
            }

            Log.d("Downloader", "Download exception in AsyncDownloadOperation...");
            ex.printStackTrace();
        }
    }
}
