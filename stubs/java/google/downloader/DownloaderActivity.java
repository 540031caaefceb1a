// Stand-in for Google's expansion file downloader (Play licence check, then download): the licence check always refuses, so it finishes without a file.
package google.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class DownloaderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("LVLDL", "Licence check refused: the expansion file is not downloaded.");
		setResult(RESULT_CANCELED);
		finish();
	}
}
