/*
 * Shows the current location's name and hides it again a fixed time after it changes. The
 * constructor subscribes to the model location's change event and to the hide timer's tick. When
 * the name differs from the shown text, the label gets the new text, becomes visible and is
 * recolored, and the 2000 ms timer restarts; its tick hides the label. Every location change
 * invalidates the owning screen so it can lay the indicator out again. doDispose removes both
 * subscriptions and stops the timer.
 */
package yo.wallpaper.view;

import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.ILayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;

public class WallpaperSelectionIndicator extends RsFlowContainer {
	private static final long HIDE_TIMEOUT_MS = 2000;
	private WallpaperScreen myScreen;
	public TextField locationTxt;
	private Timer myHideTimer;
	
	public WallpaperSelectionIndicator(WallpaperScreen screen) {
		super(createLayout());
		myScreen = screen;
		UiManager ui = screen.stage.getUiManager();
		locationTxt = new TextField(ui.theme.getMediumFontStyle());
		locationTxt.setText("");
		addChild(locationTxt);
		// The timer is only started from onLocationChange, so nothing is hidden before the first
		// location change.
		myHideTimer = new Timer(HIDE_TIMEOUT_MS, 1);
		myHideTimer.onTick.add(onHideTick);
		myScreen.getEngine().getModel().getLocation().onChange.add(onLocationChange);
	}
	
	@Override
	protected void doDispose() {
		myScreen.getEngine().getModel().getLocation().onChange.remove(onLocationChange);
		myHideTimer.onTick.remove(onHideTick);
		myHideTimer.stop();
		myHideTimer = null;
	}

	private static ILayout createLayout () {
		VerticalLayout layout = new VerticalLayout();
		return layout;
	}
	
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Location location = myScreen.getEngine().getModel().getLocation();
			location.getLocationId();
			String title = location.getInfo().getName();
			// When the event reports the same name, the label is neither shown again nor given a
			// fresh hide countdown; only the screen is invalidated.
			if (!RsUtil.equal(locationTxt.getText(), title)) {
				locationTxt.setText(title);
				locationTxt.setVisible(true);
				updateColor();
				invalidate();
				// Resetting before start makes the 2000 ms count run from zero even when an
				// earlier hide was still pending.
				myHideTimer.reset();
				myHideTimer.start();
			}
			myScreen.invalidate();
		}
	};
	
	private void updateColor() {
		// Before the indicator is on a stage there is no UiManager, so the label keeps its current
		// color until the next name change.
		if (stage == null) return;
		UiManager ui = stage.getUiManager();
		int color = ui.getSchemeInt("color");
		float alpha = ui.getSchemeFloat("alpha");
		locationTxt.setColor(color);
		locationTxt.setAlpha(alpha);
	}
	
	private EventListener onHideTick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			locationTxt.setVisible(false);
		}
	};
	
}
