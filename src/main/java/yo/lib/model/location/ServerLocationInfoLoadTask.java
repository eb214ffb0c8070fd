/*
 * Runs one location lookup. doStart either finishes at once with a complete info from
 * LocationInfoCollection, or starts a JsonLoadTask whose reply onLoadFinish turns into myInfo.
 * Errors are taken in order: from the load itself, then from the server's reply, then from reading
 * the "l" node. The first one found ends the task through errorFinish. A cancel detaches the
 * listener and cancels the load, so a late reply does not set myInfo.
 */
package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import yo.lib.model.server.YoServer;

/**
 * Gets a location's info from the server ("request=world") and puts it in LocationInfoCollection.
 * A complete info already known is taken as it is, unless the request forces an update.
 */
public class ServerLocationInfoLoadTask extends Task {
	private ServerLocationInfoRequest myRequest;
	private JsonLoadTask myLoadTask;
	private LocationInfo myInfo;

	private EventListener onLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			JsonLoadTask task = myLoadTask;
			// The listener detaches itself and clears myLoadTask first, so the finished load is
			// neither kept nor cancelled again by doCancel.
			task.onFinishSignal.remove(this);
			myLoadTask = null;
			if (task.isCancelled()) return;
			Exception error = task.getError();
			JSONObject json = error == null ? task.getJson() : null;
			// A reply that loaded without error may still carry a server-side error.
			if (error == null) error = YoServer.findServerSideError(json);
			if (error == null) {
				try {
					myInfo = LocationInfoCollection.geti().readServerInfoFromJson(JsonUtil.getJson(json, "l"));
				} catch (JSONException e) {
					error = e;
				}
			}
			if (error != null) errorFinish(error);
			else done();
		}
	};

	public ServerLocationInfoLoadTask(ServerLocationInfoRequest request) {
		myRequest = request;
		myName = "ServerLocationInfoLoadTask, " + request;
		myLabel = RsLocale.get("Loading location");
	}

	@Override
	protected void doStart() {
		String id = myRequest.getId();
		// The auto id always goes to the server, and a forced update skips the cached info.
		if (id != null && !LocationConstants.ID_AUTO.equals(id) && !myRequest.getForceUpdate()) {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info != null && info.isComplete()) {
				myInfo = info;
				done();
				return;
			}
		}
		myLoadTask = new JsonLoadTask(createUrl());
		myLoadTask.onFinishSignal.add(onLoadFinish);
		myLoadTask.start();
	}

	@Override
	protected void doCancel() {
		if (myLoadTask != null) {
			myLoadTask.onFinishSignal.remove(onLoadFinish);
			myLoadTask.cancel();
			myLoadTask = null;
		}
	}

	private String createUrl() {
		YoServer server = YoServer.geti();
		String base = server.locationServerUrl != null ? server.locationServerUrl + "/cgi-bin/wimo/server/index.pl" : server.getServerScriptUrl();
		String url = base + "?request=world&version=2";
		// An id wins; without one, the request's coordinates are sent instead.
		if (myRequest.getId() != null) url += "&id=" + myRequest.getId();
		else url += "&lat=" + myRequest.getLatitude() + "&lon=" + myRequest.getLongitude();
		if (myRequest.getForceUpdate()) url += "&force_update=true";
		return url + "&lang=" + RsLocale.getLocaleLang(RsLocale.getLocale());
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}

	/**
	 * The loaded info, null until the task has succeeded.
	 */
	public LocationInfo getInfo() {
		return myInfo;
	}
}
