/*
 * Composite task that switches the stage to a location. It makes sure the location info is known,
 * points the moment model at the location, then adds child tasks that load fresh weather and, when
 * needed, a new landscape. If the info is not cached, a server load is added first and the rest is
 * queued from its finish listener. The stage stays hidden from start to finish, and the loaded
 * landscape is applied only when the task finishes without cancellation or error.
 */
package yo.host.controller;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.RsUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

public class SelectLocationTask extends CompositeTask {
	private YoStage myYoStage;
	private ServerLocationInfoLoadTask myLocationInfoTask;
	/**
	 * Unresolved id as given by the caller; the moment model receives this form, while the
	 * resolved form is only used to look up info.
	 */
	private String myAbstractId;
	private String myLandscapeId;
	private LandscapeLoadTask myLandscapeLoadTask;

	public SelectLocationTask(YoStage yoStage, String abstractId) {
		myYoStage = yoStage;
		myAbstractId = abstractId;
		userCanCancel = true;
	}

	@Override
	protected void doInit() {
		super.doInit();
		// Cached info lets the child tasks be added directly during init, skipping the server
		// request.
		String resolvedId = Host.geti().getModel().getLocationManager().resolveId(myAbstractId);
		LocationInfoCollection infoCollection = LocationInfoCollection.geti();
		LocationInfo info = infoCollection.get(resolvedId);
		if (info != null) {
			onLocationInfoKnown();
			return;
		}
		ServerLocationInfoRequest locationRequest = new ServerLocationInfoRequest(resolvedId);
		myLocationInfoTask = new ServerLocationInfoLoadTask(locationRequest);
		myLocationInfoTask.onFinishSignal.add(onLocationInfoLoadFinish);
		add(myLocationInfoTask);
	}

	@Override
	protected void doStart() {
		// hide UI while loading info
		myYoStage.setVisible(false);
		super.doStart();
	}

	private void onLocationInfoKnown() {
		MomentModel momentModel = myYoStage.getModel().momentModel;
		Location location = momentModel.location;
		location.setLocationId(myAbstractId);
		momentModel.apply();
		if (RsSystemContext.geti().isConnected()) {
			// Weather is requested only when connected, bypassing the cache, with a 2000 ms
			// timeout and no retry after an error.
			WeatherRequest weatherRequest = location.weather.current.metar.createLoadRequest();
			weatherRequest.setNoCache(true);
			WeatherLoadTask weatherLoadTask = new WeatherLoadTask(weatherRequest);
			weatherLoadTask.setName(weatherLoadTask.getName() + " from onLocationInfoKnown.SelectLocationTask");
			weatherLoadTask.setTimeoutMs(2000);
			weatherLoadTask.setForce(false);
			weatherLoadTask.userCanRetryAfterError = false;
			ThreadSwitchTask swapTask = new ThreadSwitchTask(weatherLoadTask);
			this.add(swapTask, true);
		}
		myLandscapeLoadTask = createLandscapeLoadTask();
		if (myLandscapeLoadTask != null) {
			// Unselects the current landscape while the new one loads; doFinish selects the loaded
			// one.
			myYoStage.selectLandscape(null);
			this.add(myLandscapeLoadTask, true);
		}
	}

	private EventListener onLocationInfoLoadFinish = new EventListener() {
		public void onEvent(Event event) {
			// Clears the field and detaches this listener first. A cancelled or failed info load
			// stops here, so no weather or landscape tasks are added.
			ServerLocationInfoLoadTask task = myLocationInfoTask;
			myLocationInfoTask = null;
			task.onFinishSignal.remove(this);

			if (task.isCancelled() || task.getError() != null) {
				return;
			}
			onLocationInfoKnown();
		}
	};

	/**
	 * An id from setLandscapeId takes precedence over the one resolved for the location. Returns
	 * null when the stage already shows that landscape, so nothing is reloaded.
	 */
	private LandscapeLoadTask createLandscapeLoadTask() {
		HostModel model = Host.geti().getModel();
		String landscapeId = myLandscapeId != null ? myLandscapeId : model.getResolvedLandscapeStringForLocationId(myAbstractId);
		if (myYoStage.getLandscape() != null && RsUtil.equal(myYoStage.getLandscape().info.getId(), landscapeId)) {
			return null;
		}
		return Host.geti().createLandscapeLoadTask(myYoStage, landscapeId);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// A cancelled task does not make the stage visible again here.
		if (!isCancelled()) {
			myYoStage.setVisible(true);
			if (getError() == null && myLandscapeLoadTask != null) {
				myYoStage.selectLandscape(myLandscapeLoadTask.landscape);
			}
		}
	}

	public String getAbstractId() {
		return myAbstractId;
	}

	/**
	 * Takes effect only if set before the location info is known, because createLandscapeLoadTask
	 * reads it at that point.
	 */
	public void setLandscapeId(String value) {
		myLandscapeId = value;
	}

}
