/*
 * requestView builds the indicator on the host app's moment the first time and then keeps
 * returning that one. getView returns null until then and again after dispose, when a later
 * request builds a fresh indicator.
 */
package yo.app.view.screen;

import yo.lib.ui.TimeIndicator;

/**
 * The clock of the shown moment on the HUD, created on first request.
 */
public class TimeIndicatorController {
	private AppScreen myHost;
	private TimeIndicator myView;

	public TimeIndicatorController(AppScreen host) {
		myHost = host;
	}

	public void dispose() {
		if (myView != null) {
			myView.dispose();
			myView = null;
		}
	}

	public TimeIndicator requestView() {
		if (myView == null) {
			myView = new TimeIndicator(myHost.getApp().getModel().getMomentModel().moment);
		}
		return myView;
	}

	public TimeIndicator getView() {
		return myView;
	}
}
