package net.valbenia.zedmusic.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadService extends IntentService {
	/**
	 * IntentService handles one intent at a time on a worker thread, so further downloads wait in
	 * a queue.
	 */
	private static final String ACTION_DOWNLOAD = "net.valbenia.zedmusic.action.DOWNLOAD";

	private static final String EXTRA_FILE_URL = "net.valbenia.zedmusic.extra.URL";
	private static final String EXTRA_FILE_NAME = "net.valbenia.zedmusic.extra.FILENAME";
	private static final String EXTRA_FILE_HASH = "net.valbenia.zedmusic.extra.FILEHASH";
	private static final String EXTRA_RESULT_RECEIVER = "net.valbenia.zedmusic.extra.RECEIVER";
	public static final int PROGRESS_CODE = 111;
	public static final int HOST_ERROR_CODE = 1111;

	public static volatile boolean isReady = true;
	/**
	 * A download continues only while its hash is in this list, so removing the hash cancels it at
	 * the next buffer. The UI thread and the worker thread share it, so it is synchronized.
	 */
	public static volatile List<String> pendingHashes = Collections.synchronizedList(new ArrayList<String>());

	public DownloadService() {
		super("DownloadService");
	}

	private int lastResult = 0;

	/*
      * Starts this service to perform action Download with the given
     * parameters. If the service is already performing a task this action will be queued.
     */
	public static void startDownload(Context context, String fileHash, String fileUrl,
				String fileName, ResultReceiver receiver) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction(ACTION_DOWNLOAD);
		intent.putExtra(EXTRA_FILE_URL, fileUrl);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_FILE_HASH, fileHash);
		intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
		context.startService(intent);
	}

	private void sendResultBroadcast(String filename, String fileHash, int result) {
		Intent intent = new Intent("net.valbenia.zedmusic.notification");
		intent.putExtra("filepath", filename);
		intent.putExtra("hash", fileHash);
		intent.putExtra("result", result);
		sendBroadcast(intent);
	}

	/**
	 * Rejects names that resolve outside base, such as "../x.mp3" or a symlink; the trailing
	 * separator stops "/Music2" from matching "/Music".
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	@SuppressLint("RestrictedApi")
	private void download(String fileUrl, String fileName, String fileHash,
				ResultReceiver receiver) {
		int count;
		File storage;
		File file = null;
		URL url;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		int fileLength;
		// One service instance handles every queued intent, so no result carries over.
		lastResult = 0;

		try {
			// Public music directory of the external storage
			storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

			// Create the music folder directory if deleted
			if (storage.exists() || storage.mkdirs()) {
				file = resolveInside(storage, fileName);
				// An existing file with the same name is replaced.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
			}

			// Open connection
			url = new URL(fileUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			connection.setReadTimeout(10000 /* milliseconds */);

			// This is -1 when the server sends no length; progress updates are then skipped until
			// the final 100.
			fileLength = connection.getContentLength();
			// Input stream to read file - with 8k buffer
			inputStream = connection.getInputStream();

			// Output stream to write file
			outputStream = new FileOutputStream(file.getPath());

			byte data[] = new byte[8192];
			long total = 0;

			while ((count = inputStream.read(data)) != -1) {
				// Cancellation is checked once per buffer, so up to 8192 more bytes may be read
				// after the hash is removed.
				if (!pendingHashes.contains(fileHash)) {
					// The download was cancelled
					inputStream.close();
					isReady = true;
					// Delete the partially downloaded file
					try {
						file = new File(storage, fileName);
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception e) {
						// The cancellation is reported anyway
					}
					sendResultBroadcast(file != null ? file.getAbsolutePath() : "", fileHash, lastResult);
					return;
				}
				total += count;
				if (fileLength > 0) {
					Bundle resultData = new Bundle();
					// total is a long, so total * 100 cannot overflow an int; for example, 4096 of
					// 8192 bytes gives 50.
					resultData.putInt("progress", (int) (total * 100 / fileLength));
					receiver.send(PROGRESS_CODE, resultData);
				}
				outputStream.write(data, 0, count);
			}

			//Write completion message
			Bundle resultData = new Bundle();
			// 100 is sent even when the length was unknown.
			resultData.putInt("progress", 100);
			receiver.send(PROGRESS_CODE, resultData);

			lastResult = Activity.RESULT_OK;

		} catch (UnknownHostException e) {
			lastResult = HOST_ERROR_CODE;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Download error", e.toString());
		} finally {
			// The finally block also runs on the cancel return, so streams and the connection are
			// always closed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		// Delete from pending tasks, whatever the result; a failed download also leaves no partial
		// file, so it can be started again.
		pendingHashes.remove(fileHash);
		if (lastResult != Activity.RESULT_OK && file != null) file.delete();
		// Reached after success and after caught errors, so each download ends with one broadcast.
		sendResultBroadcast(file != null ? file.getAbsolutePath() : "", fileHash, lastResult);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_DOWNLOAD.equals(action)) {
				final String fileUrl = intent.getStringExtra(EXTRA_FILE_URL);
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				final String fileHash = intent.getStringExtra(EXTRA_FILE_HASH);
				final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
				download(fileUrl, fileName, fileHash, receiver);
			}
		}
	}
}
