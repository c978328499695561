package net.valbenia.zedmusic.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.widget.ProgressBar;

/**
 * Forwards download progress from DownloadService to a ProgressBar.
 */
public class DownloadProgressReceiver extends ResultReceiver {

	private ProgressBar progressBar;

	/**
	 * Create a new ResultReceive to receive results.  Your
	 * {@link #onReceiveResult} method will be called from the thread running
	 * <var>handler</var> if given, or from an arbitrary thread if null.
	 *
	 * @param handler The handler on whose thread results are delivered
	 * @param progressBar The progress bar that updates
	 */
	@SuppressLint("RestrictedApi")
	public DownloadProgressReceiver(Handler handler, ProgressBar progressBar) {
		// With a main-looper handler, setProgress runs on the UI thread.
		super(handler);
		this.progressBar = progressBar;
	}

	@SuppressLint("RestrictedApi")
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		// Codes other than DownloadService.PROGRESS_CODE are ignored; progress is 0 to 100.
		if (resultCode == DownloadService.PROGRESS_CODE) {
			int progress = resultData.getInt("progress");
			progressBar.setProgress(progress);
		}
	}
}
