/*
 * Draws the time bar's cursor from four skins chosen by live and focused state. The setters only
 * store a value and invalidate; doLayout attaches the chosen skin and centres it. Focus changes
 * are reported to the host bar.
 */
package yo.lib.ui.timeBar;

import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.DisplayObject;

/**
 * Marker of the shown moment on the time bar. Its origin is the marked point: the skin is centred
 * on it. The skin tells live from a chosen moment, and focused from not.
 */
public class TimeBarCursor extends RsControl {
	private TimeBar myHost;
	/**
	 * Starts live, so the live skins apply until setLive(false) is called.
	 */
	private boolean myIsLive = true;
	private DisplayObject myLiveSkin;
	private DisplayObject myCurrentSkin;
	private DisplayObject myLiveFocusedSkin;
	private DisplayObject myCurrentFocusedSkin;
	private DisplayObject mySkin;

	public TimeBarCursor(TimeBar host) {
		myHost = host;
		name = "cursor";
	}

	public void setLive(boolean value) {
		// Setting the same value again skips the relayout.
		if (myIsLive == value) return;
		myIsLive = value;
		invalidate();
	}

	public boolean isLive() {
		return myIsLive;
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// The host is told after the base class has applied the new focus.
		myHost.afterCursorFocused(value);
	}

	/**
	 * Fades the cursor out as a HUD swipe goes on: phase 0 shows it fully, 1 hides it.
	 */
	public void setAlphaPhase(float phase) {
		// Only the size of the phase counts, so swipes either way fade alike; e.g. -0.25 gives
		// alpha 0.75, and anything beyond ±1 stays at 0.
		setAlpha(Math.max(0, Math.min(1, 1 - Math.abs(phase))));
	}

	@Override
	protected void doLayout() {
		DisplayObject skin = null;
		// A missing focused skin falls back to the plain skin for the same live state.
		if (myIsFocused) skin = myIsLive ? myLiveFocusedSkin : myCurrentFocusedSkin;
		if (skin == null) skin = myIsLive ? myLiveSkin : myCurrentSkin;
		if (skin != mySkin) {
			// Only one skin is a child at a time: the old one is removed before the new one is
			// added.
			if (mySkin != null) removeChild(mySkin);
			mySkin = skin;
			if (skin != null) addChild(skin);
		}
		// With no skin for the state, the cursor shows nothing.
		if (skin == null) return;
		// A pivot at half the size, rounded down to whole pixels, puts the skin's middle on the
		// origin; a 15 by 9 skin gets pivot 7, 4.
		skin.setPivotX((float) Math.floor(DisplayUtil.hackGetWidth(skin) / 2));
		skin.setPivotY((float) Math.floor(DisplayUtil.hackGetHeight(skin) / 2));
	}

	public void setLiveSkin(DisplayObject value) {
		myLiveSkin = value;
		invalidate();
	}

	public void setCurrentSkin(DisplayObject value) {
		myCurrentSkin = value;
		invalidate();
	}

	public void setLiveFocusedSkin(DisplayObject value) {
		myLiveFocusedSkin = value;
		invalidate();
	}

	public void setCurrentFocusedSkin(DisplayObject value) {
		myCurrentFocusedSkin = value;
		invalidate();
	}

	public DisplayObject getSkin() {
		return mySkin;
	}
}
