/*
 * Gate activity that makes sure the main expansion file is on disk before opening MainActivity. In
 * onCreate it exits if MainActivity is already running and locks landscape orientation. Unless
 * single-APK mode is on, it resolves the expansion and main OBB paths. If the OBB file is missing,
 * fetchObb opens one of two downloader activities for result. onActivityResult repeats the same
 * path and existence checks, then either starts MainActivity or just finishes.
 */
package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import custom.downloader.SimpleDownloaderActivity;

import global.utility.AppUtility;

import google.downloader.DownloaderActivity;

import java.io.File;

public class LauncherActivity extends Activity {
    private static final String TAG = "LVLDL";
    private static final boolean DEBUG = false;

    /**
     * Only existence is tested; a partial or wrong-sized file still counts as present.
     */
    private boolean doesFileExist(final String fileName) {
        File destinationFile = new File(fileName);
        return destinationFile.exists();
    }

    private void fetchObb() {
        boolean useGooglePlayStore = AppUtility.useGoogleServices(this);

        if (useGooglePlayStore) {
            Intent intent = new Intent(this, DownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Only the Google downloader receives this launcher's class name, under the
            // "mainActivity" extra.
            intent.putExtra("mainActivity", getClass().getName());
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(this, SimpleDownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; success is judged solely by the OBB file existing after the
        // downloader returns.
        switch (requestCode) {
            case 1:
                String expansionFilePath = AppUtility.getExpansionFilePath(this);
                // A null expansion path is treated as external storage being unavailable.
                if (expansionFilePath == null) {
                    Log.e(TAG, "onActivityResult: external storage is not available.");
                    finish();
                    return;
                }
                Log.i(TAG, "expPath: " + expansionFilePath);

                String mainObbPath = AppUtility.getMainObbPath(this);
                if (TextUtils.isEmpty(mainObbPath)) {
                    Log.e(TAG, "onActivityResult: external storage is not available.");
                    finish();
                    return;
                }
                Log.i(TAG, "mainPath: " + mainObbPath);

                boolean fileExists = doesFileExist(mainObbPath);
                if (!fileExists) {
                    Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
                    finish();
                } else {
                    // false is passed because this result path is reached only when single-APK
                    // mode is off.
                    startMainActivity(false);

                    finish();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Finishing here avoids opening a second MainActivity when the launcher is started again.
        if (MainActivity.isRunning()) {
            Log.e(TAG, "onCreate: MainActivity already running.");
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        boolean useSingleApk = AppUtility.useSingleApk(this);

        if (!useSingleApk) {
            String expansionFilePath = AppUtility.getExpansionFilePath(this);
            if (expansionFilePath == null) {
                Log.e(TAG, "onCreate: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "expPath: " + expansionFilePath);

            String mainObbPath = AppUtility.getMainObbPath(this);
            if (TextUtils.isEmpty(mainObbPath)) {
                Log.e(TAG, "onCreate: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "mainPath: " + mainObbPath);

            boolean fileExists = doesFileExist(mainObbPath);

            if (!fileExists) {
                Log.w(TAG, "onCreate: external obb is not downloaded yet.");
                // Returns without finish so this activity stays alive to receive the downloader
                // result.
                fetchObb();
                return;
            }
        }

        // In single-APK mode all path and file checks are skipped.
        startMainActivity(useSingleApk);
        finish();
    }

    private void startMainActivity(boolean useSingleApk) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("useSingleApk", useSingleApk);
        // The platform and billing flags are read from AppUtility here, so MainActivity gets them
        // as extras rather than querying them itself.
        intent.putExtra("useAmazonServices", AppUtility.useAmazonServices(this));
        intent.putExtra("useGoogleServices", AppUtility.useGoogleServices(this));
        intent.putExtra("useIDreamSky", AppUtility.useIDreamSky(this));
        intent.putExtra("useGameClub", AppUtility.useGameClub(this));
        intent.putExtra("billingType", AppUtility.billingType(this));
        startActivity(intent);
    }
}
