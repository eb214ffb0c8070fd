/*
 * Draws a focusable, touchable label showing the selected location's name, or a localized search
 * prompt while no home location exists, followed by a search icon. A key or touch press leaves the
 * highlighted initial-search state if active and then, on the main thread, opens location search
 * or navigation depending on whether a home location exists. Scheme, motion and location-manager
 * listeners are attached when the button joins a stage and removed when it leaves; every text
 * change goes through update, which also refreshes colors.
 */
package yo.tv;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.RsKeyEvent;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class TvLocationButton extends RsSkinnedContainer {
	private TextField myTxt;
	private Sprite myDownIcon;
	private ObjectAnimator myYAnimator;
	private String myAlphaSchemeId;
	private String myColorSchemeId;
	private App myApp;
	
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	private EventListener onMotionSignal = new EventListener() {
		@Override
		public void onEvent(Event event) {
			RsMotionEvent e = (RsMotionEvent)event;
			if (!isInteractive()) {
				return;
			}
			if (e.isDown()) {
				onTouchBegan(e);
			} else if (e.isMove()) {
				onTouchMove(e);
			} else if (e.isUp()) {
				onTouchEnd(e);
			}
		}
	};
	private EventListener onLocationManagerChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The change is not handled inline; update is queued on the button's own thread
			// controller.
			getThreadController().queueEvent(new Runnable(){
				@Override
				public void run() {
					update();
				}});
		}};
	/**
	 * NaN never compares equal, so the first setTargetY call always passes its guard and snaps
	 * into place.
	 */
	private float myTargetY = Float.NaN;
	private boolean myInitialLocationSearchState = false;
	
	public TvLocationButton(App app) {
		super(createContainer());
		myApp = app;
		
		setInteractive(true);
		setFocusable(true);

		TextureAtlas uiTextureAtlas = YoLibrary.getThreadInstance().uiAtlas;
		UiManager uiManager = app.getView().getStage().getUiManager();

		float dpiScale = uiManager.dpiScale; 

		HorizontalLayout layout = (HorizontalLayout)((RsFlowContainer)getContent()).getLayout();
		// Sizes scale with dpiScale: at 2 the gap is 32, side padding 64 and the text width capped
		// at 1300.
		layout.setGap(16 * dpiScale);
		float hPadding = 32 * dpiScale;
		layout.setPaddingLeft(hPadding);
		layout.setPaddingRight(hPadding);
		myTxt = new TextField(uiManager.theme.getMediumFontStyle());
		myTxt.setText("?");
		myTxt.setMaxWidth(650 * dpiScale);
		getContent().addChild(myTxt);
		
		// The icon exists for every role except 2, which is why updateColor checks it for null.
		if (myApp.getRole() != 2) {
			myDownIcon = new Sprite(uiTextureAtlas.createTexture("search"));
			getContent().addChild(myDownIcon);
		}
		
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onSchemeChange.add(onSchemeChange);
		onMotion.add(onMotionSignal);
		Host.geti().getModel().getLocationManager().onChange.add(onLocationManagerChange);
		update();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getUiManager().onSchemeChange.remove(onSchemeChange);
		onMotion.remove(onMotionSignal);
		Host.geti().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
	}

	
	public TextField getTxt() {
		return myTxt;
	}
	
	private static RsFlowContainer createContainer() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setVerticalAlign(2);
		return new RsFlowContainer(layout);
	}

	@Override
	protected void doKeyAction(RsKeyEvent e) {
		action();
		// Marking the event consumed stops further handling of the key action.
		e.consumed = true;
	}

	@Override
	protected void doKeyEvent(RsKeyEvent e) {
		// 0 is key down, 21 is d-pad left
		if (e.getKeyEvent().getAction() == 0) {
			if (e.getKeyEvent().getKeyCode() == 21) {
				// Repeats from a held key are ignored so only the first press requests focus to
				// the left; that press is consumed so nothing else handles it.
				if (e.getKeyEvent().getRepeatCount() != 0) {
					return;
				}

				stage.getUiManager().getFocusManager().requestFocusLeft();
				e.consumed = true;
			}
		}
	}
	
	private void onTouchBegan(RsMotionEvent e) {
		setPressed(true);
	}
	
	/**
	 * Pressed follows whether the pointer is still over the button, and release acts only on a
	 * hit, so dragging off cancels the press.
	 */
	private void onTouchMove(RsMotionEvent e) {
		setPressed(isHit());
	}
	
	private void onTouchEnd(RsMotionEvent e) {
		setPressed(false);
		if (isHit()) action();
	}
	
	private void update() {
		Host host = Host.geti();
		LocationManager locationManager = host.getModel().getLocationManager();
		String selectedId = locationManager.getSelectedId();
		// The selected id is resolved to a concrete location id first; a missing info record
		// throws with an options dump for diagnosis.
		String locationId = locationManager.resolveId(selectedId);

		LocationInfoCollection collection = LocationInfoCollection.geti();
		LocationInfo info = collection.get(locationId);
		if (info == null) throw new RuntimeException("info missing for locationId=" + locationId + ", options...\n" + Options.geti().toString());
		
		String text = info.getName();
		
		if (locationManager.getHomeId() == null) text = RsLocale.get("Tap to search for a location");
		myTxt.setText(text);
		
		updateColor();
		
		// Both the content and the whole tree are invalidated so the layout refits the new text
		// width.
		getContent().invalidate();
		invalidateAll();
	}
	
	private void updateColor() {
		UiManager uiManager = stage.getUiManager();
		// Focus overrides the scheme with white at full alpha; otherwise color and alpha come from
		// the current scheme ids.
		int color = myIsFocused ? 0xffffff : uiManager.getSchemeInt(myColorSchemeId);
		float alpha = myIsFocused ? 1 : uiManager.getSchemeFloat(myAlphaSchemeId);
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		
		if (myDownIcon != null) {
			myDownIcon.setColor(color);
			myDownIcon.setAlpha(alpha);
		}
	}

	private void action() {
		// The home-location check runs inside the main-thread runnable, so it sees the state at
		// that moment rather than at the press.
		boolean isLocationInput = myInitialLocationSearchState;
		if (myInitialLocationSearchState) {
			exitInitialLocationSearchState();
		}
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable(){
			@Override
			public void run() {
				TvRootFragment rootFragment = myApp.getTvFragment().getRootFragment();
				if (Host.geti().getModel().getLocationManager().getHomeId() == null) {
					rootFragment.openSearchActivity();
				}
				else {
					rootFragment.openNavigation();
				}
			}});		
	}

	public void setTargetY(float y) {
		if (myTargetY == y) return;
		myTargetY = y;
		// The first call places the button directly and only builds a 250 ms animator; later calls
		// retarget it, cancel a running animation and restart from the current y.
		if (myYAnimator == null) {
			setY(myTargetY);
			myYAnimator = ObjectAnimator.ofFloat(this, "y");
			myYAnimator.setDuration(250);
		}
		else {
			myYAnimator.setFloatValues(myTargetY);
			if (myYAnimator.isRunning()) myYAnimator.cancel();
			myYAnimator.start();
		}
		
	}

	public void setAlphaSchemeId(String value) {
		// The scheme ids are only stored and take effect at the next updateColor.
		if (RsUtil.equal(myAlphaSchemeId, value)) return;
		myAlphaSchemeId = value;
	}
	
	public void setColorSchemeId(String value) {
		if (RsUtil.equal(myColorSchemeId, value)) return;
		myColorSchemeId = value;
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		updateColor();
	}
	
	/**
	 * Starts the default skin's highlight, which requires that skin to be an AlphaSkin, and
	 * refreshes the text; action leaves this state on the next press.
	 */
	public void enterInitialLocationSearchState() {
		myInitialLocationSearchState = true;
		((AlphaSkin)getDefaultSkin()).startHighlight();
		
		update();
	}
	
	/**
	 * Calling this outside the state only logs.
	 */
	private void exitInitialLocationSearchState() {
		if (!myInitialLocationSearchState) {
			D.severe("Not in highlight state");
			return;
		}
		myInitialLocationSearchState = false;
		((AlphaSkin)getDefaultSkin()).stopHighlight();

		update();
	}

}
