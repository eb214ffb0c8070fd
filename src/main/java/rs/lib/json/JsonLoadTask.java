/*
 * Downloads JSON through a URLLoader after adding format parameters to the URL. It listens for the
 * loader's progress, IO error and complete events. On completion it parses the bytes as a
 * JSONArray or a JSONObject and passes the result to doJsonComplete, which subclasses may
 * override. doFinish unregisters the listeners and drops the loader, and doRetry starts loading
 * again with the same URL.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.URLLoader;
import rs.lib.net.URLLoaderEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

public class JsonLoadTask extends Task {

	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";

	/**
	 * May be supplied in advance through setLoader, in which case load only attaches listeners and
	 * does not start a request.
	 */
	protected URLLoader myLoader;
	protected String myUrl;
	protected Object myJson;

	public JsonLoadTask(String url) {
		myUrl = url;
	}

	@Override
	protected void doStart() {
		load();
	}

	@Override
	protected void doFinish(TaskEvent event) {
		removeListeners();
		myLoader = null;
	}

	@Override
	protected void doCancel() {
		// Assumes a loader is present, which holds once load has run.
		myLoader.close();
	}

	private void load() {
		// True when a loader was supplied by setLoader or is still held from earlier. In that case
		// no new loader is created and no load call is made; only the listeners are attached.
		boolean reloading = myLoader != null;

		if (!reloading) {
			if (myUrl == null)
				D.severe("XmlLoadTask.doStart(), myUrlRequest missing");

			myLoader = new URLLoader();
		}

		addListeners();

		if (!reloading) {
			String flashVarUrl = myUrl;
			// The parameters are appended with "&", so the URL is expected to already have a query
			// string: a URL ending in "?id=1" becomes "?id=1&output=json&format=2".
			String urlWithFormat = flashVarUrl + "&output=json&format=2";

			myLoader.load(urlWithFormat);
		}

	}

	private void addListeners() {
		myLoader.addEventListener("onLoaderProgress",
				onProgressEventListener);
		myLoader.addEventListener("onLoaderIOError",
				onIOEventListener);
		myLoader.addEventListener("onLoaderComplete",
				onCompleteEventListener);
	}

	private void removeListeners() {
		myLoader.removeEventListener("onLoaderProgress",
				onProgressEventListener);
		myLoader.removeEventListener("onLoaderIOError",
				onIOEventListener);
		myLoader.removeEventListener("onLoaderComplete",
				onCompleteEventListener);
	}

	/***********************************************************
	 * Event listeners
	 ***********************************************************/
	private EventListener onProgressEventListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			URLLoaderEvent loaderEvent = (URLLoaderEvent) event;
			// Forwards loaded and total byte counts to the task's progress.
			progress(loaderEvent.getLoadedBytes(), loaderEvent.getTotalBytes());
		}
	};

	private EventListener onIOEventListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			URLLoaderEvent loaderEvent = (URLLoaderEvent) event;
			// Ends the task with the loader's error.
			errorFinish(loaderEvent.getError());
		}
	};

	private EventListener onCompleteEventListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			long jsonParseMs = System.currentTimeMillis();
			byte[] data = myLoader.getData();
			Exception resultException = null;
			try {
				String jsonString = new String(data, "UTF-8");

				// The text is parsed as an array when '[' appears before '{' or when there is no
				// '{' at all. For example, "[{..}]" gives bindex 0 and eindex 1, so it becomes an
				// array, while "{"a":[1]}" gives eindex 0, so it becomes an object.
				int bindex = jsonString.indexOf("[");
				int eindex = jsonString.indexOf("{");

				boolean parseString = (eindex == -1)
						|| (bindex != -1 && bindex < eindex);

				if (parseString)
					myJson = new JSONArray(jsonString);
				else
					myJson = new JSONObject(jsonString);
			} catch (Exception e) {
				resultException = e;
			}
			jsonParseMs = System.currentTimeMillis() - jsonParseMs;

			if (D.BENCH_JSON_PARSING)
				D.p("json parsed, ms=" + jsonParseMs + ", path: "
						+ myUrl);

			if (resultException != null)
				errorFinish(resultException);
			else
				doJsonComplete(myJson);
		}

	};

	/***********************************************************
	 * Overrides
	 ***********************************************************/
	protected void doJsonComplete(Object json) {
		// The default ends the task successfully; an override receives the parsed JSONArray or
		// JSONObject first.
		done();
	}

	@Override
	protected void doRetry() {
		// Without a URL the retry cancels the task. Otherwise it clears the previous error and
		// runs load again.
		if (myUrl == null) {
			D.severe("XmlLoadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
		} else {
			myError = null;
			load();
		}
	}

	/***********************************************************************************
	 * API
	 ***********************************************************************************/
	public void setLoader(URLLoader loader) {
		myLoader = loader;
	}

	public JSONObject getJson() {
		// Throws ClassCastException if the response was parsed as an array; getJsonArray has the
		// matching restriction for objects.
		return (JSONObject) myJson;
	}

	public JSONArray getJsonArray() {
		return (JSONArray) myJson;
	}

	public String getUrl() {
		return myUrl;
	}

}
