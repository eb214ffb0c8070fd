/*
 * Builds the time bar view and keeps it in step with the app. The app's moment and the bar's own
 * moment are kept in sync: model changes are copied into the bar, and user changes on the bar are
 * pushed to the moment controller as an instant moment. Light changes in the stage model recolour
 * the bar, and license changes set how many days the bar allows. createView or requestView adds
 * every listener, and dispose removes them; the view listeners are removed only if a view was
 * built.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.app.App;
import yo.app.model.AppModel;
import yo.app.view.AppView;
import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.ui.timeBar.TimeBar;

public class TimeBarController {
	private App myApp;
	private TimeBar myView;
	private EventListener onLicenseChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The license event is handed to the GL thread before the view is touched.
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					reflectLicense();
				}
			});
		}
	};
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
			// Recolours only when the stage delta marks everything or the light as changed.
			if (delta.all || delta.light) {
				updateBarLight();
			}
		}
	};
	
	public TimeBarController(App app) {
		myApp = app;
	}
	
	public TimeBar createView() {
		AppModel model = myApp.getModel();
		AppView appView = myApp.getView();
		myView = new TimeBar(model.getLocation(), model.getMomentModel());
		appView.screen.yostage.getStageModel().onChange.add(onStageModelChange);
		model.getMomentModel().moment.onChange.add(onMomentChange);
		// The model moment is copied in before the view listener is added, so this first copy does
		// not send a moment back to the controller.
		myView.getMoment().assign(model.getMomentModel().moment);
		myView.getMoment().onChange.add(onViewMomentChange);
		updateBarLight();
		reflectLicense();
		LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
		licenseManager.onChange.add(onLicenseChange);
		return myView;
	}
	
	public void dispose() {
		LicenseManager licenseMan = Host.geti().getModel().getLicenseManager();
		licenseMan.onChange.remove(onLicenseChange);
		if (myView != null) {
			myView.getMoment().onChange.remove(onViewMomentChange);
			myApp.getModel().getMomentModel().moment.onChange.remove(onMomentChange);
			myApp.getView().screen.yostage.getStageModel().onChange.remove(onStageModelChange);
		}
	}
	
	private void reflectLicense() {
		LicenseManager licenseMan = Host.geti().getModel().getLicenseManager();
		// -1 is passed when the license is not free; only the free license gives a day limit.
		int limitedDayCount = -1;
		if (licenseMan.isFree()) {
			limitedDayCount = licenseMan.getLimitedDaysCount();
		}
		myView.setLimitedDayCount(limitedDayCount);
	}
	
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The view listener is detached while the model moment is copied in, so the copy does
			// not echo back as a user change and loop between the two moments.
			myView.getMoment().onChange.remove(onViewMomentChange);
			AppModel model = myApp.getModel();
			myView.getMoment().assign(model.getMomentModel().moment);
			myView.getMoment().onChange.add(onViewMomentChange);
		}
	};
	
	private EventListener onViewMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			App app = myApp;
			// A moment change on the bar first stops any stage touch drag, then sets the instant
			// moment.
			app.getView().screen.getStageTouchController().stop();
			Moment moment = myView.getMoment();
			app.getMomentController().setInstantMoment(moment);
		}
	};

	private void updateBarLight() {
		AppView appView = myApp.getView();
		if(appView == null){
			D.severe("TimeBarController.updateBarLight(), view is null");
		}
		int lightColor = appView.screen.yostage.getModel().light.getAmbientLightColor();
		myView.setLight(lightColor);
	}

	public TimeBar getView() {
		return myView;
	}

	public TimeBar requestView() {
		if (myView == null) {
			myView = createView();
		}
		return myView;
	}
}
