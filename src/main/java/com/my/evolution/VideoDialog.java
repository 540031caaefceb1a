/*
 * Shows a full-screen dialog that plays one video by name, with optional subtitles drawn from a
 * map keyed by start second. onCreate builds the source URI, either a raw resource or a content
 * URI from ZipFileContentProvider. It then wires the layout views and starts a Handler poll that
 * refreshes the subtitle every 100 ms. Last, it runs StartVideoTask, which sets the URI on the UI
 * thread and starts playback once the player is prepared, while a progress dialog is shown.
 * Natural completion and any event on the video view both end in the same completion listener.
 * onStop stops the poll and dismisses the progress dialog.
 */
package com.my.evolution;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.TextView;

import global.utility.AppUtility;
import global.utility.CustomVideoView;
import global.utility.ZipFileContentProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

public class VideoDialog extends Dialog
{
    /**
     * Only stores its arguments; views, the video source and the subtitle poll are set up in
     * onCreate.
     */
    public VideoDialog(Activity activity, MediaPlayer.OnCompletionListener completionListener,
                       boolean useSingleApk, String videoName, TreeMap subtitles, int rotation)
    {
        // The dialog style is looked up by its resource name at runtime.
        super(activity, AppUtility.getResourceIdentifier(activity, "VideoScreen", "style"));
        mActivity = activity;
        mCompletion = completionListener;
        mUseSingleApk = useSingleApk;
        mVideoId = videoName;
        mSubtitles = subtitles;
        mRotation = rotation;
    }

    /**
     * The first switch maps rotation codes 0 to 3 as if the device were landscape by default. For
     * devices that are portrait by default, the second switch replaces that result. For example,
     * code 1 gives PORTRAIT on a landscape-natural device and LANDSCAPE on a portrait-natural one.
     * Codes outside 0 to 3 give UNSPECIFIED in both cases.
     */
    private static int getScreenOrientation(Activity activity, int rotation)
    {
        int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        switch (rotation)
        {
            case 1:
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case 2:
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;

            case 3:
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case 0:
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            default:
                result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }

        Log.i(TAG, "rotation: " + rotation);
        // getDefaultOrientation returns ORIENTATION_PORTRAIT only for a display that is not wider
        // than tall in its natural position. Any other result skips this branch.
        if (getDefaultOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            // the device we are running on has natural orientation portrait, but orientation codes above
            // expect the device to have natural orientation landscape.
            // so, lets add 90 degree clockwise rotation.
            switch (rotation) {
                case 0: //0
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case 1: //90
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case 2: //180
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case 3: //270
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
        }


        return result;
    }

    private static final String TAG = "VideoDialog";

    /**
     * Display.getSize is missing on older platforms and raises NoSuchMethodError there. The
     * fallback reads the older getWidth and getHeight.
     */
    private static Point getDisplaySize(final Display display) {
        try {
            final Point size = new Point();
            display.getSize(size);
            return size;
        }
        catch (NoSuchMethodError e) {
			int width = display.getWidth();
			int height = display.getHeight();
			return new Point(width, height);
        }
    }

    @SuppressLint("NewApi")
    private static int getDefaultOrientation(Activity activity)
    {
        // Side effect: the activity's requested orientation is reset to USER before the display is
        // measured.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Get display metrics and compare height with width.
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;

        // At 90 or 270 the reported sides are swapped back to the natural ones. For example, a
        // 1080x1920 device held sideways reports 1920x1080 at ROTATION_90, which becomes width
        // 1080 and height 1920, so portrait.
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                Log.i(TAG, "Rotation is: 0 or 180");
                width = display.getWidth();
                height = display.getHeight();
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                Log.i(TAG, "Rotation is: 90 or 270");
                width = display.getHeight();
                height = display.getWidth();
                break;
        }

        int result;

        // If the natural width exceeds the natural height the orientation is landscape, else it is portrait.
        if (width > height) {
            Log.i(TAG, "Natural Orientation is landscape");
            // Landscape is reported as 0. Equal sides fall to the portrait branch.
            result = 0;
        } else {
            Log.i(TAG, "Natural Orientation is portrait");
            result = Configuration.ORIENTATION_PORTRAIT;
        }

        return result;
    }

    public void pauseVideoPlayback()
    {
        // mVideoView is assigned only in onCreate, so pausing or resuming before then does
        // nothing.
        if (null != mVideoView) {
            mVideoView.pause();
        }
    }

    public void resumeVideoPlayback()
    {
        if (null != mVideoView) {
            mVideoView.start();
        }
    }

    private static String resolveVideoFileName(String videoId)
    {
        return videoId;
    }

    private static String makeResourceUri(Context ctx, String fileName)
    {
        int index = AppUtility.getResourceIdentifier(ctx, fileName, "raw");
        String resource = "android.resource://" + ctx.getPackageName() + "/" + index;
        return resource;
    }

    private static String makeExternalContentUri(Context ctx, String fileName)
    {
        // A provider instance is built only to read its authority. The path becomes
        // video/<name>.mp4 under that authority.
        ZipFileContentProvider provider = new ZipFileContentProvider();
        String AUTHORITY = provider.getAuthority();
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        String contentUri = CONTENT_URI + "/video/" + fileName + ".mp4";
        return contentUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String videoId = mVideoId;
        final String fileName = resolveVideoFileName(videoId);

        final String videoUri = mUseSingleApk ? makeResourceUri(mActivity, fileName) : makeExternalContentUri(mActivity, fileName);


        Log.i(TAG, "videoUri: " + videoUri);

        setContentView(AppUtility.getResourceIdentifier(mActivity, "videoplayer", "layout"));

        // The layout must contain a CustomVideoView with id "video", or this cast or later calls
        // fail.
        mVideoView = (CustomVideoView)findViewById(AppUtility.getResourceIdentifier(mActivity, "video", "id"));

        // Any event on the view skips the video. Cancelling the task makes the isCancelled checks
        // in StartVideoTask stop playback from starting later. The completion listener then gets a
        // null MediaPlayer, so it must not rely on its argument.
        mVideoView.setAnyEventListener(new CustomVideoView.AnyEventListener() {
            public void onEvent() {
                Log.i(TAG, "AnyEventListener.onEvent");

                // Cancel pending tasks
                mStartTask.cancel(false);
                mSubtitlesTimer.removeCallbacks(mSubtitlesTask);

                // Finish playback
                mVideoView.stopPlayback();
                mCompletion.onCompletion(null);
            }
        });

        mSubtitleText = (TextView)findViewById(AppUtility.getResourceIdentifier(mActivity, "videosubtitle", "id"));
        setupSubtitle();
        // setupSubtitle has just run once directly, and the poll takes over 100 ms later.
        mSubtitlesTimer.postDelayed(mSubtitlesTask, 100);

        // Natural end of playback calls the same listener that the skip path calls.
        mVideoView.setOnCompletionListener(mCompletion);

        mStartTask = new StartVideoTask();
        // The URI string reaches doInBackground as params[0].
        mStartTask.execute(videoUri);

    }

    private int getElapsedPlaybackSeconds()
    {
        int position = mVideoView.getCurrentPosition();
        // Integer division truncates, so 2999 ms counts as second 2 and subtitles change on whole
        // seconds.
        int seconds = position / 1000;
        return seconds;
    }

    /**
     * Clears the shown subtitle once its timeEnd second is reached. When none is shown, it picks
     * the entry with the greatest start key not above the elapsed seconds, while they are before
     * its timeEnd. Entries are maps with Integer "timeEnd" and String "text".
     */
    private void setupSubtitle()
    {
        if (null == mSubtitleText) {
            return;
        }

        int seconds = getElapsedPlaybackSeconds();

        // The cast unboxes, so each entry's "timeEnd" must be a non-null Integer.
        if ((null != mCurSubtitle) && (seconds >= (Integer)mCurSubtitle.get("timeEnd"))) {
            mSubtitleText.setText("");
            mCurSubtitle = null;
        }

        if (null != mSubtitles) {
            if (mSubtitles.size() > 0 && mCurSubtitle == null) {
                Map.Entry entry = null;
                try {
                    // floorEntry returns the greatest key not above seconds. Take keys 0 (timeEnd
                    // 3) and 5 (timeEnd 8). At second 4 it returns key 0, but 4 is not below 3, so
                    // nothing shows. At second 6 the text of key 5 shows until second 8.
                    entry = mSubtitles.floorEntry(new Integer(seconds));
                }
                catch (NoSuchMethodError e) {
                    Log.w(TAG, "TreeMap.floorEntry method not found");
                }

                if (entry != null && seconds < (Integer)((HashMap)entry.getValue()).get("timeEnd")) {
                    mCurSubtitle = (HashMap)entry.getValue();
                    mSubtitleText.setText((String) mCurSubtitle.get("text"));
                }
            }
        }
    }

    /**
     * Runs on every dismissal, whether the video completed, was skipped or failed: subtitle polling
     * stops and the loading dialog goes, even when the video never got prepared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Removing the pending post stops mSubtitlesTask from reposting itself.
        mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
        mStartTask.mProgress.dismiss();
    }

    private static final boolean DEBUG = false;

    // Sets the video URI and starts playback once the player is prepared.
    public class StartVideoTask extends AsyncTask<String, Uri, Void> {

        private ProgressDialog mProgress;

        StartVideoTask() {
            super();
            // The progress dialog is built on the activity, not on this dialog, and stays owned by
            // the task.
            mProgress = new ProgressDialog(mActivity);
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "StartVideoTask.onPreExecute");
            // The dialog cannot be dismissed by the user; a prepared start, onCancelled or the
            // video dialog's dismissal dismisses it.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected void onProgressUpdate(Uri ... uri) {
            Log.d(TAG, "StartVideoTask.onProgressUpdate");
            // This runs on the UI thread, where the view may be touched. The cancel check skips
            // the setup if a skip came first.
            if (this.isCancelled() == false) {
                mVideoView.setVideoURI(uri[0]);
                mVideoView.requestFocus();

                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaPlayer) {
						Log.d(TAG, "StartVideoTask: before video start, cancelled=" + StartVideoTask.this.isCancelled());
						// Preparation is asynchronous, so a skip can cancel the task after the URI
						// is set. This second check keeps playback from starting after the skip.
						if (StartVideoTask.this.isCancelled() == false) {
							mVideoView.start();
							mProgress.dismiss();
						}
					}
                });
            }
        }

        protected Void doInBackground(String ... params) {
            Log.d(TAG, "StartVideoTask.doInBackground");
            // The background thread only parses the string; all view work is deferred to
            // onProgressUpdate through publishProgress.
            if (this.isCancelled() == false) {
                Uri videoUri = Uri.parse(params[0]);
                publishProgress(videoUri);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "StartVideoTask.Cancel");
            // The skip path cancels the task, so the progress dialog also goes when preparation
            // never finishes.
            mProgress.dismiss();
            super.onCancelled();
        }
    }



    /**
     * A Handler built at field initialization is tied to the looper of the thread that constructs
     * the dialog.
     */
    private Handler mSubtitlesTimer = new Handler();
    /**
     * Reposts itself every 100 ms until the event listener or the dialog's dismissal removes it.
     */
    private Runnable mSubtitlesTask = new Runnable() {
        public void run() {
            // runOnUiThread runs the refresh at once when already on the UI thread, and posts it
            // otherwise.
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            setupSubtitle();
                        }
                    }
            );
            mSubtitlesTimer.postDelayed(this, 100);
        }
    };

    Activity mActivity;
    MediaPlayer.OnCompletionListener mCompletion;
    CustomVideoView mVideoView;
    TextView mSubtitleText;
    Timer mTimer;
    TreeMap mSubtitles;
    /**
     * The subtitle currently on screen; null means the text view is clear and a new entry may be
     * picked.
     */
    HashMap mCurSubtitle;

    int mRotation;
    boolean mUseSingleApk;
    String mVideoId;
    StartVideoTask mStartTask;
}
