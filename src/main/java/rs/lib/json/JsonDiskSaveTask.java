/*
 * Writes a JSONObject to a file path on a new thread. doStart serializes the object on the calling
 * thread and then starts a worker that writes the bytes with a FileOutputStream. The worker posts
 * the outcome through myThreadController.queueEvent to onSaveFinish, which ends the task with done
 * or errorFinish. The shared D thread counters are raised at start and lowered at finish.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.task.Task;
import rs.lib.util.RsUtil;

public class JsonDiskSaveTask extends Task {
	protected JSONObject myJson;

	/***********************************************************************************
	 * Private
	 ***********************************************************************************/
	private SaveRunnable mySaveRunnable;
	private String myPath;

	public JsonDiskSaveTask(String path, JSONObject json) {
		myPath = path;
		myJson = json;
	}

	@Override
	protected void doStart() {
		// Serialization happens here, before the thread starts, so the worker only sees an
		// immutable String. A null myJson would throw at this point.
		String jsonString = myJson.toString();

		mySaveRunnable = new SaveRunnable(myPath, jsonString);
		D.threadTotalCount++;
		D.threadRunningCount++;
		try {
			new Thread(mySaveRunnable).start();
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
	private void onSaveFinish(Exception resultException) {
		// This does not check whether the task was cancelled; any non-null exception leads to
		// errorFinish.
		D.threadRunningCount--;
		if (resultException != null)
			errorFinish(resultException);
		else
			done();
	}

	/***********************************************************************************
	 * API
	 ***********************************************************************************/
	public String getPath() {
		return myPath;
	}

	@Override
	public String toString() {
		return super.toString() + ", path=" + myPath;
	}

	/***********************************************************************************
	 * Private
	 ***********************************************************************************/
	private class SaveRunnable implements Runnable {
		/**
		 * These fields shadow the outer task's myPath, so the runnable keeps its own copy.
		 */
		private String myPath;
		private String myJsonString;

		public SaveRunnable(String path, String jsonString) {
			myPath = path;
			myJsonString = jsonString;
		}

		@Override
		public void run() {
			Exception resultException = null;

			OutputStream os = null;
			try {
				File file = new File(myPath);
				os = new FileOutputStream(file);
				// getBytes() without arguments encodes with the platform default charset.
				os.write(myJsonString.toString().getBytes());
			} catch (IOException e) {
				resultException = e;
				D.severe("Failed saving dom, path: " + myPath
						+ ", e...\n" + e);
			} finally {
				// The stream is closed even when the write fails. A failure to close is only
				// printed and does not change the task's result.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Made final so the anonymous Runnable can capture it.
			final Exception resultExceptionFinal = resultException;
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					onSaveFinish(resultExceptionFinal);
				}
			});
		}
	}
}
