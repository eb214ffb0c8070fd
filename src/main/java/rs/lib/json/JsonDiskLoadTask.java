/*
 * Loads JSON on a new thread, either from an asset path through the system context's asset manager
 * or from a File through JsonUtil.load. The worker posts its result back through
 * myThreadController.queueEvent, so onLoadFinish runs on the controller's thread. That method ends
 * the task with done or errorFinish. The shared D thread counters go up in doStart and down in
 * onLoadFinish.
 */
package rs.lib.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.task.Task;
import rs.lib.util.RsUtil;

public class JsonDiskLoadTask extends Task {
	/**
	 * Written by the worker thread and read again in onLoadFinish, where it is set from the value
	 * passed in.
	 */
	protected JSONObject myJson;

	/***********************************************************************************
	 * private
	 ***********************************************************************************/
	private LoadRunnable myLoadRunnable;
	private File myFile;
	private String myPath;

	public JsonDiskLoadTask(File file) {
		myFile = file;
	}

	public JsonDiskLoadTask(String path) {
		myPath = path;
	}

	@Override
	protected void doStart() {
		// Only one of the two constructors' fields is set; if both were set, the File would win
		// here.
		if (myFile != null)
			myLoadRunnable = new LoadRunnable(myFile);
		else
			myLoadRunnable = new LoadRunnable(myPath);

		D.threadTotalCount++;
		D.threadRunningCount++;
		try {
			new Thread(myLoadRunnable).start();
		} catch (OutOfMemoryError oome) {
			throw new RuntimeException(
					"Looks like too many download threads, running="
							+ D.threadRunningCount + ", total="
							+ D.threadTotalCount + "\ncaused by "
							+ RsUtil.formatStackTrace(oome));
		}
	}

	/***********************************************************************************
	 * Private
	 ***********************************************************************************/
	private void onLoadFinish(JSONObject json, Exception resultException) {
		// The running count is decremented even when the task was cancelled. In that case the
		// result is discarded and neither done nor errorFinish is called.
		D.threadRunningCount--;
		if (!myIsCancelled) {
			myJson = json;
			myLoadRunnable = null;
			if (json == null)
				errorFinish(resultException);
			else
				done();
		}
	}

	/***********************************************************************************
	 * API
	 ***********************************************************************************/
	public String getPath() {
		return myPath;
	}

	public JSONObject getJson() {
		return myJson;
	}

	@Override
	public String toString() {
		return "JsonDiskLoad, path=" + myPath;
	}

	private class LoadRunnable implements Runnable {

		/**
		 * Neither LoadRunnable constructor has fields of its own; each writes to the enclosing
		 * task's myFile or myPath.
		 */
		public LoadRunnable(File file) {
			myFile = file;
		}

		public LoadRunnable(String path) {
			myPath = path;
		}

		@Override
		public void run() {
			Exception resultException = null;
			myJson = null;
			try {
				long jsonParseMs = System.currentTimeMillis();
				// Inside run, a non-null path is tried before the File.
				if (myPath != null) {

					// open file
					InputStream is = RsSystemContext.geti()
							.getAssetManager().open(myPath);
					// The buffer is sized from available() and filled with a single read call.
					int size = is.available();
					byte[] buffer = new byte[size];
					// reading data into the buffer
					is.read(buffer);

					// decoding the contents of the buffer
					String jsonString = new String(buffer, "UTF-8");
					myJson = new JSONObject(jsonString);
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if (myFile != null)
					myJson = JsonUtil.load(myFile);

				jsonParseMs = System.currentTimeMillis() - jsonParseMs;
				if (D.BENCH_JSON_PARSING)
					D.p("json parsed, ms=" + jsonParseMs
							+ ", path: " + myPath);
			} catch (IOException e) {
				resultException = e;
				D.severe("Failed loading dom, path: " + myPath
						+ ", e...\n" + e);
			} catch (JSONException e) {
				resultException = e;
				D.severe("Json paring error, path: " + myPath
						+ ", e...\n" + e);
			}

			// Copied into a final local so the anonymous Runnable can capture it.
			final Exception resultExceptionFinal = resultException;
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					onLoadFinish(myJson, resultExceptionFinal);
				}
			});
		}

	}
}
