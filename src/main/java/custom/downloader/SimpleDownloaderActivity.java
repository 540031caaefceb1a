/*
 * Installer screen that downloads the main OBB data file. onCreate sets up the paths, deletes any
 * leftover partial download and shows a StubView with a Handler on this activity. When
 * GPU_TYPE_QUERY_FINISHED arrives with RENDERER and VENDOR strings, the download request is built
 * and the installer layout replaces the stub. The OK and Cancel buttons start and stop the worker,
 * and progress messages move the bar. FINISHED renames the ".download" file to the main path and
 * closes the activity.
 */
package custom.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import global.utility.AppUtility;

import java.io.File;
import java.util.HashMap;

public class SimpleDownloaderActivity extends Activity implements Handler.Callback, View.OnClickListener
{
    public  static final String PREFS_APP_VERSION       = "_DownloaderAppVersion";
    public  static final String PREFS_APP_SETTINGS      = "_DownloaderAppSettings";
    public  static final String PREFS_GAME_DATA_DOWNLOAD= "_GameDataState";
    public  static final String PREFS_GAME_DATA_IS_UPDATING= "_IsGameDataUpdating";

    public  static final int    GPU_TYPE_SNAPDRAGON     = 1;
    public  static final int    GPU_TYPE_POWERVR        = 2;
    public  static final int    GPU_TYPE_TEGRA          = 3;
    public  static final int    GPU_TYPE_GENERIC        = 4;

	/**
	 * Created when GPU_TYPE_QUERY_FINISHED arrives, before the buttons that use it are laid out.
	 */
	private AsyncDownloadOperation mAsyncDownload = null;

    private Button      btnOk       = null;
    private Button      btnCancel   = null;
    private ProgressBar progressBar = null;
    private TextView    msgTxtView  = null;

    private String      mExpPath = null;
    private String      mMainPath = null;
    /**
     * The worker writes here, and the file is renamed to mMainPath only on FINISHED.
     */
    private String      mDownloadMainPath = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mExpPath = AppUtility.getExpansionFilePath(this);
        mMainPath = AppUtility.getMainObbPath(this);
        mDownloadMainPath = mMainPath + ".download";

        // make directories if missing when installing application
        new File(mExpPath + "/").mkdirs();

        // make sure to delete the original downloaded file if not finished
        new File(mDownloadMainPath).delete();

        // A placeholder until the GPU query reports back. This Handler was created on the main
        // thread, so its messages reach handleMessage there.
        setContentView(new StubView(this, new Handler(this)));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The stub's query and the download operation both post to Handlers with this callback, so
        // one switch handles the GPU code and every download code.
        switch (msg.what) {

            case SimpleDownloader.DOWNLOAD_STATUS_FINISHED:

                Log.d("Installer", "DOWNLOAD_STATUS_FINISHED");

                finalizeDownload();
                finish();

                break;

            case SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS:

                Log.d("Installer", "DOWNLOAD_STATUS_IN_PROGRESS");
                showDownloaderProgress(msg.arg1);

                break;

            case SimpleDownloader.DOWNLOAD_STATUS_CANCELED:

                Log.d("Installer", "DOWNLOAD_STATUS_CANCELED");

                break;

            case SimpleDownloader.DOWNLOAD_STATUS_FAILED:

                Log.d("Installer", "DOWNLOAD_STATUS_FAILED");
                showDownloaderError();

                break;

            case SimpleDownloader.DOWNLOAD_STATUS_PAUSED:

                Log.d("Installer", "DOWNLOAD_STATUS_PAUSED");

                break;

            case SimpleDownloader.DOWNLOAD_STATUS_RESUMED:

                Log.d("Installer", "DOWNLOAD_STATUS_RESUMED");

                break;

            case SimpleDownloader.GPU_TYPE_QUERY_FINISHED:

                Log.d("Installer", "GPU_TYPE_QUERY_FINISHED");

                // The order matters: mAsyncDownload must exist before setupDownloaderUI wires up
                // buttons whose clicks use it.
                initializeDownload(extractGpuType((HashMap<String, String>) msg.obj));
                setupDownloaderUI();

                break;
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v == btnOk) {
			startDownload();
        }
        else if (v == btnCancel) {
			cancelDownload();
        }
    }

    private void setupDownloaderUI()
    {
        // Lock landscape orientation
        //
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(AppUtility.getResourceIdentifier(this, "installer_main", "layout"));

        btnOk           = (Button)findViewById(AppUtility.getResourceIdentifier(this, "installerBtnOk", "id"));
        btnCancel       = (Button)findViewById(AppUtility.getResourceIdentifier(this, "installerBtnCancel", "id"));
        progressBar     = (ProgressBar)findViewById(AppUtility.getResourceIdentifier(this, "installerProgressBar", "id"));
        msgTxtView      = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "installerMsgTxtView", "id"));

        // A button missing from the layout is left without a listener instead of failing here.
        if ( btnOk != null) {
            btnOk.setOnClickListener(this);
        }

        if ( btnCancel != null) {
            btnCancel.setOnClickListener( this );
        }
    }

    private void showDownloaderError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The second setMessage replaces the first text, so the dialog shows the download-failed
        // string.
        builder.setMessage("Are you sure you want to exit?")
               .setCancelable(false)
               .setMessage(AppUtility.getResourceIdentifier(this, "installer_download_failed", "string"))
               .setPositiveButton(AppUtility.getResourceIdentifier(this, "installer_btnStartDownload", "string"),

                                  new DialogInterface.OnClickListener()
                                  {
                                         public void onClick(DialogInterface dialog, int id)
                                         {
                                             // The worker has already exited on FAILED, so its
                                             // cancel does nothing; this call only resets the
                                             // screen to show OK, which lets the user start again.
                                             SimpleDownloaderActivity.this.cancelDownload();
                                         }
                                  }

               );

        builder.show();
    }

    private void showDownloaderProgress(int progress) {

        // Receives the percentage the worker placed in arg1.
        progressBar.setProgress(progress);
    }

    private void initializeDownload(int gpuType)
    {
        mAsyncDownload = SimpleDownloader.getInstance().newDownloadRequest(getMainObbUrl(gpuType), mDownloadMainPath, new Handler(this));
    }

    private void finalizeDownload()
    {
        File downloadFile = new File(mDownloadMainPath);
        File mainFile = new File(mMainPath);

        // Runs on FINISHED just before finish(). Since onCreate deletes the ".download" path, only
        // a completed download reaches the main name.
        downloadFile.renameTo(mainFile);
    }

    private int extractGpuType(HashMap<String, String> info)
    {
        // Vendor is checked first: a "qualcomm" vendor means SNAPDRAGON. Otherwise a renderer
        // whose first word is "powervr" (e.g. "PowerVR SGX 540" trimmed and lowercased) gives
        // POWERVR, and exactly "nvidia ap" gives TEGRA. Anything else stays GENERIC.
        int gpuType = GPU_TYPE_GENERIC;

        String renderer = info.get("RENDERER").trim().toLowerCase();
        String vendor   = info.get("VENDOR").trim().toLowerCase();

        if (vendor.equals("qualcomm")) {
            gpuType = GPU_TYPE_SNAPDRAGON;
        }
        else {
            if (renderer.split(" ")[0].equals("powervr")) {
                gpuType = GPU_TYPE_POWERVR;
            }
            else if (renderer.equals("nvidia ap")) {
                gpuType = GPU_TYPE_TEGRA;
            }
        }

        return gpuType;
    }

    private String getMainObbUrl(int gpuCode)
    {
        // The same URL is returned for every gpuCode.
        String url = "http://some-host/some-path/main.NNN.com.my.evolution.obb";

        return url;
    }

    private void startDownload()
    {
		// The UI switches to progress mode even if the worker is already running, since a second
		// start is ignored.
		mAsyncDownload.startDownload();

        btnOk.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        btnCancel.setVisibility(View.VISIBLE);
        msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_download_progress", "string")));

        Log.d("Installer", "onClick( ) => btnOk => starting download!");
    }

    private void cancelDownload()
    {
		// Blocks the main thread until the worker exits, because the operation joins its thread.
		mAsyncDownload.cancelDownload();

        btnOk.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_download_allow", "string")));

        Log.d("Installer", "onClick( ) => btnCancel");
    }
}
