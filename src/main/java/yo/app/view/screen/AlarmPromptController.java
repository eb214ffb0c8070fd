/*
 * Builds and runs a two-button alarm prompt, with Snooze and Dismiss, shown over the host screen.
 * createView lays the buttons out in a horizontal flow container that starts fully transparent.
 * start builds the view if needed, starts each button's animation controller, fades the view in
 * and shows the host's dialog glass. A button press stores result, dispatches onFinish and then
 * calls finish, which stops the animations, fades the view out and hides the glass. cancel goes
 * through finish with result -1 and does not dispatch onFinish.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.OutlineContainer;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.lib.YoLibrary;

public class AlarmPromptController {
	public static final int SNOOZE = 1;
	public static final int DISMISS = 2;

	private AppScreen myHost;
	private RsControl myView;
	private SnoozeButtonController mySnoozeButtonController;
	private DismissButtonController myDismissButtonController;

	/**
	 * result is set before onFinish is dispatched, so listeners read SNOOZE; finish runs only
	 * after every listener has returned.
	 */
	private EventListener onSnoozeAction = new EventListener() {

		@Override
		public void onEvent(Event event) {
			D.p("Snooze");
			result = SNOOZE;
			onFinish.dispatch(null);
			finish();
		}
		
	};

	private EventListener onDismissAction = new EventListener() {

		@Override
		public void onEvent(Event event) {
			D.p("Dismiss");
			result = DISMISS;
			onFinish.dispatch(null);
			finish();
		}
	};
	public Signal onFinish = new Signal();
	private boolean myIsRunning = false;
	/**
	 * Holds -1 until a button is pressed, and is reset to -1 by cancel; otherwise it keeps the
	 * last choice.
	 */
	public int result = -1;
	
	public AlarmPromptController (AppScreen host) {
		myHost = host;
	}
	
	public RsControl createView () {
		float dpiScale = myHost.stage.getUiManager().dpiScale;
		HorizontalLayout layout = new HorizontalLayout();
		layout.setHorizontalAlign(2);
		// The gap scales with dpiScale: with dpiScale 2 it is 256 on a tablet and 64 otherwise.
		float gap = DeviceProfile.isTablet ? 128 * dpiScale : 32 * dpiScale ;
		layout.setGap(gap);
		RsFlowContainer v = new RsFlowContainer(layout);
		myView = v;
		// Starts invisible; start sets the target alpha to 1 and finish sets it back to 0.
		v.setAlpha(0);

		float pad = 16 * dpiScale;
		
		TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
		RsButton b = createButton();
		b.init();
		b.setGap(pad);
		b.setIconAlign(RsButton.ICON_ALIGN_LEFT);
		b.setDefaultIcon(new Sprite(atlas.createTexture("ic_snooze")));
		b.requestLabel().setText(RsLocale.get("Snooze"));
		mySnoozeButtonController = new SnoozeButtonController(myHost.yostage.getModel().ticker, b);
		b.onAction.add(onSnoozeAction);
		v.addChild(new OutlineContainer(b));
		b.stage = myHost.stage;
		
		b = createButton();
		b.init();
		b.setGap(pad);
		b.setIconAlign(RsButton.ICON_ALIGN_LEFT);
		b.setDefaultIcon(new Sprite(atlas.createTexture("ic_alarm_off")));
		b.requestLabel().setText(RsLocale.get("Dismiss"));
		myDismissButtonController = new DismissButtonController(myHost.yostage.getModel().ticker, b);
		b.onAction.add(onDismissAction);
		v.addChild(new OutlineContainer(b));
		b.stage = myHost.stage;
		
		return myView;
	}
	

	/**
	 * Both buttons share the same name, so the name does not tell the two buttons apart.
	 */
	private RsButton createButton() {
		RsButton b = new RsButton();
		b.name = "alarm-prompt-button";
		return b;
	}

	public RsControl getView () {
		return myView;
	}
	
	/**
	 * The view is built here only if createView was not called earlier, so the button controllers
	 * always exist before they are started.
	 */
	public void start() {
		if (myView == null) createView();
		mySnoozeButtonController.start();
		myDismissButtonController.start();
		myIsRunning = true;
		myView.setTargetAlpha(1);
		myHost.setDialogGlassVisible(true);
		myHost.invalidate();
	}
	
	/**
	 * Calling this before createView or start would fail, because finish uses the button
	 * controllers created there.
	 */
	public void cancel() {
		result = -1;
		finish();
	}
	
	private void finish() {
		myIsRunning = false;
		mySnoozeButtonController.stop();
		myDismissButtonController.stop();
		myView.setTargetAlpha(0);
		myHost.setDialogGlassVisible(false);
		myHost.invalidate();
	}
	
	public boolean isRunning () {
		return myIsRunning;
	}
	
}
