/*
 * Keeps the forecast panel's moment and the app model's moment in sync in both directions, and
 * shows the free-license day limit in the panel. While a model change is being copied into the
 * view, myMomentModelProcessing makes the view's own listener ignore the change, so it is not
 * copied back. The flag starts true, so nothing flows to the model until createView has finished
 * its setup. License changes are passed to the GL thread's queue before the panel is updated.
 */
package yo.app.view.screen;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.app.App;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.lib.ui.forecastPanel.ForecastPanel;

public class ForecastPanelController {

	private ForecastPanel myView;
	private App myApp;
	private boolean myMomentModelProcessing = true;
	
	private EventListener onModelMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myMomentModelProcessing = true;
			Moment m = myApp.getModel().getMomentModel().moment;
			myView.getMoment().assign(m);
			myMomentModelProcessing = false;
		}
	};

	private EventListener onViewMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myMomentModelProcessing) return;
			// A user change in the panel stops the stage touch controller before the new moment is
			// written to the model.
			myApp.getView().screen.getStageTouchController().stop();
			myApp.getModel().getMomentModel().moment.assign(myView.getMoment());
		}
	};
	
	private EventListener onLicenseChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myApp.glThreadController == null) {
				throw new RuntimeException("App.glThreadController is null");
			}
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					reflectLicense();
				}
			});
		}
	};

	
	public ForecastPanelController(App app) {
		myApp = app;
	}
	
	/**
	 * Listeners are removed only if a view was created; after this, requestView would build a new
	 * panel.
	 */
	public void dispose () {
		if (myView != null) {
			Host.geti().getModel().getLicenseManager().onChange.remove(onLicenseChange);
			
			AppModel model = myApp.getModel();
			model.getMomentModel().moment.onChange.remove(onModelMomentChange);
			
			myView.getMoment().onChange.remove(onViewMomentChange);
			myView.dispose();
			myView = null;
		}
	}
	
	public ForecastPanel createView() {
		float dpiScale = myApp.getView().getStage().getUiManager().dpiScale;
		AppModel model = myApp.getModel();
		
		model.getMomentModel().moment.onChange.add(onModelMomentChange);
		
		myView = new ForecastPanel(model.getLocation());
		myView.setAutoSwipeToSelection(true);


		myView.getMoment().onChange.add(onViewMomentChange);
		// The flag is still true at this point, so this first copy does not write back to the
		// model.
		myView.getMoment().assign(model.getMomentModel().moment);
		
		
		myView.sideMargin = (int)(40 * dpiScale);
		
		myMomentModelProcessing = false;
		reflectLicense();
		LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
		licenseManager.onChange.add(onLicenseChange);
		return myView;
	}
	
	public ForecastPanel requestView () {
		if (myView == null) myView = createView();
		return myView;
	}

	private void reflectLicense () {
		LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
		// -1 means no limit and is kept for non-free licenses; a free license uses the manager's
		// limited day count.
		int limitedDays = -1;
		if (licenseManager.isFree()) {
			limitedDays = licenseManager.getLimitedDaysCount();
		}
		
		myView.setLimitedDayCount(limitedDays);
	}

	public ForecastPanel getView() {
		return myView;
	}
}
