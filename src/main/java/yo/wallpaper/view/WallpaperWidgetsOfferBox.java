/*
 * Panel that invites the user to add widgets. It is a dark skinned container holding a padded
 * label and a "Tap to continue" hint, with a close button on its top-right corner that appears
 * only after the offer has been tapped once. Lifting a finger on the container queues the start of
 * WidgetsOfferActivity and records that the offer was made. A timer waits one minute and then
 * ticks every 40 ms to fade the container over five minutes. When it reaches zero, or when close
 * is pressed, the box option is turned off and the screen is invalidated so its layout drops the
 * box.
 */
package yo.wallpaper.view;

import android.content.Intent;

import rs.lib.RsSystemContext;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Quad;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Stage;
import rs.lib.util.Timer;

import yo.host.view.YoTheme;
import yo.lib.YoLibrary;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.options.OptionsWallpaper;

public class WallpaperWidgetsOfferBox extends RsControl {
	private Wallpaper.Engine myEngine;
	private RsSkinnedContainer myContainer;
	private TextField myLabel;
	public TextField txt;
	private RsButton myCloseButton;
	private static final long WAIT_DELAY = 60000;
	private static final long FADE_DELAY = 5 * 60000;
	private static final int STATE_WAITING = 0;
	private static final int STATE_FADING = 1;
	private int myState = STATE_WAITING;
	private Timer myTimer;

	public WallpaperWidgetsOfferBox(Wallpaper.Engine engine) {
		myEngine = engine;
		Stage stage = myEngine.getView().getStage();
		UiManager ui = stage.getUiManager();
		float dpiScale = ui.dpiScale;
		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(5);
		RsFlowContainer row = new RsFlowContainer(layout);
		myContainer = new RsSkinnedContainer(row);
		myContainer.init();
		addChild(myContainer);
		Quad quad = new Quad();
		AlphaSkin skin = new AlphaSkin(quad);
		skin.name = "skin";
		skin.setAlphaSchemeId("backgroundAlpha");
		skin.setColorSchemeId("darkBackgroundColor");
		myContainer.setDefaultSkin(skin);
		
		
		RsButton button = new RsButton();
		button.init();
		// The button only serves as a padded label; taps are handled by the container's motion
		// listener.
		button.setInteractive(false);
		button.setAlphaSchemeId("alpha");
		button.setColorSchemeId("color");
		int padding = (int)(50 * dpiScale);
		button.setPaddingLeft(padding);
		button.setPaddingRight(padding);
		button.setPaddingTop(padding);
		button.setPaddingBottom(padding);
		myLabel = button.requestLabel();
		myLabel.setText(RsLocale.get("Add YoWindow widgets - watch the weather forecast with comfort"));
		row.addChild(button);
		
		YoTheme theme = (YoTheme)ui.theme;
		txt = new TextField(theme.getSmallFontStyle());
		txt.setText(RsLocale.get("Tap to continue"));
		TextField txt2 = txt;
		txt2.setColor(0xffffff);
		TextField txt3 = txt2;
		row.addChild(txt3);
		myContainer.onMotion.add(onViewMotion);
		myContainer.setInteractive(true);
		myContainer.buttonMode = true;
		
		myCloseButton = new RsButton();
		myCloseButton.init();
		myCloseButton.setDefaultSkin(null);
		// The close icon gets a 100 * dpiScale touch area so it is easier to hit than the icon
		// alone.
		myCloseButton.minTouchWidth = myCloseButton.minTouchHeight = 100 * dpiScale;
		myCloseButton.setDefaultIcon(YoLibrary.getThreadInstance().uiAtlas.createImage("close-button"));
		addChild(myCloseButton);
		myCloseButton.onAction.add(onCloseAction);


		myTimer = new Timer(WAIT_DELAY);
		myTimer.onTick.add(tick);
		myTimer.start();
	}
	
	
	@Override
	protected void doDispose() {
		myContainer.onMotion.remove(onViewMotion);
		myCloseButton.onAction.remove(onCloseAction);
		myTimer.onTick.remove(tick);
		myTimer.stop();
	}

	@Override
	protected void doLayout() {
		myContainer.apply();
		float w = myContainer.getWidth();
		setSize(w, myContainer.getHeight());
		
		boolean visible = OptionsWallpaper.wereWidgetsOffered();
		myCloseButton.setVisible(visible);
		if (visible) {
			myCloseButton.apply();
			// The close button is centered on the box's top-right corner; an 80 px button on a 600
			// px wide box lands at (560, -40).
			myCloseButton.setX((float) Math.floor(w - myCloseButton.getWidth() / 2));
			myCloseButton.setY((float) Math.floor(-myCloseButton.getHeight() / 2));
		}
	}

	private EventListener onCloseAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			OptionsWallpaper.setShowWidgetsBox(false);
			myEngine.getView().screen.invalidate();
		}
	};

	private EventListener onViewMotion = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			RsMotionEvent motionEvent = (RsMotionEvent)event;
			// Only finger-up events act, so a press or move alone does not start the activity.
			if (!motionEvent.isUp()) return;
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					showWidgetsOffer ();
				}
			});
			
			// Once the offer is recorded, doLayout shows the close button after the invalidate
			// below.
			OptionsWallpaper.setWereWidgetsOffered(true);
			invalidate();
		}
	};
	
	private void showWidgetsOffer () {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
		// is not an Activity.
		intent.setClass(myEngine.getContext(), WidgetsOfferActivity.class);
		myEngine.getContext().startActivity(intent);
	}
	
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// The first tick comes after 60 s and switches to fading: the delay drops to 40 ms and
			// the elapsed time restarts, so alpha falls linearly; 150000 ms into fading gives a =
			// 0.5.
			if (myState == STATE_WAITING) {
				myState = STATE_FADING;
				myTimer.setDelay(40);
				myTimer.reset();
				myTimer.start();
			}
			
			float a = 1 - myTimer.getElapsedMs() / (float)FADE_DELAY;
			// When the fade ends, the timer stops, the option is turned off so the screen removes
			// the box, and alpha is clamped at 0.
			if (a < 0) {
				myTimer.stop();
				OptionsWallpaper.setShowWidgetsBox(false);
				myEngine.getView().screen.invalidate();
				a = 0;
			}
			myContainer.setAlpha(a);
		}
	};
	
	public TextField getLabel() {
		return myLabel;
	}
}
