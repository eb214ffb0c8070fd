/*
 * Keeps the header location button in its initial-search state until a home location exists.
 * Button work runs on the GL thread, so doStart(), doFinish() and the timer tick queue runnables
 * there; each returns early once disposal has begun. The guide finishes itself when the location
 * manager reports a home id. A button action only detaches the guide from the button, and after a
 * pause the timer re-enters the search state 5 seconds after resume if no home is set yet.
 */
package yo.app.activity.guide;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.view.screen.HeaderLocationButtonController;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

public class InitialLocationSearchGuide extends Guide {
	private static final long RESTART_DELAY = 5000;
	private Timer myTimer;
	private HeaderLocationButtonController myButtonController;
	
	public InitialLocationSearchGuide(GuideController host) {
		super(host);
		myTimer = new Timer(RESTART_DELAY, 1);
		myTimer.onTick.add(onTick);
	}
	/**
	 * The myButtonController check skips re-entering the search state while the button is still
	 * attached, i.e. no button action happened since the last entry.
	 */
	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getApp().glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (myIsDisposing) return;
					if (myButtonController != null) {
						return;
					}
					myButtonController = getApp().getView().screen.getHeaderController().getLocationButtonController();
					myButtonController.enterInitialLocationSearchState();
					myButtonController.onAction.add(onLocationButtonAction);
				}
			});
			
		}
	};
	@Override
	protected void doDispose() {
	}
	/**
	 * A home already being set is unexpected here; the guide logs it and finishes at once, so the
	 * chain listener moves on.
	 */
	@Override
	protected void doStart() {
		LocationManager mgr = Host.geti().getModel().getLocationManager();
		if (mgr.getHomeId() != null) {
			D.severeStackTrace("InitialLocationSearchGuide.doStart(), homeId is already selected");
			finish();
			return;
		}
		mgr.onChange.add(onLocationManagerChange);
		getApp().glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				if (myButtonController != null) {
					// The start runnable is queued once per guide, so a controller that is already
					// attached means the lifecycle order was broken; throwing surfaces it.
					throw new RuntimeException("unexpected state, myButtonController != null");
				}
				myButtonController = getApp().getView().screen.getHeaderController().getLocationButtonController();
				myButtonController.enterInitialLocationSearchState();
				myButtonController.onAction.add(onLocationButtonAction);
			}
		});
		
	}
	@Override
	protected void doFinish() {
		Host.geti().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
		myTimer.stop();
		getApp().glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				if (myButtonController != null) {
					myButtonController.onAction.remove(onLocationButtonAction);
					myButtonController = null;
				}
			}
		});
	}
	@Override
	protected void doPause() {
		myTimer.stop();
	}
	@Override
	protected void doResume() {
		if (Host.geti().getModel().getLocationManager().getHomeId() == null) {
			myTimer.reset();
			myTimer.start();
		}
	}
	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (Host.geti().getModel().getLocationManager().getHomeId() == null) {
				return;
			}
			onHomeSelected();
		}
	};
	
	private void onHomeSelected() {
		D.p("InitialLocaitonSearchGuide.onHomeSelected()");
		finish();
	}
	/**
	 * After the user presses the button, the guide stops listening to it, which lets a later timer
	 * tick enter the search state again.
	 */
	private EventListener onLocationButtonAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			D.p("onLocationButtonAction()");
			myButtonController.onAction.remove(onLocationButtonAction);
			myButtonController = null;
		}
	};
}
