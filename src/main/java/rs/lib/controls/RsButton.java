/*
 * A clickable control that shows a swappable skin, an optional icon and an optional text label,
 * and fires onAction on a press and release over it or on a key action. Touch events come through
 * onMotionSignal, which moves the button between the up and down states. Setters only set dirty
 * flags and call invalidate, and doLayout later picks the skin, attaches the icon, auto-sizes and
 * positions the children. Icon and label colors come from explicit values or from UiManager scheme
 * entries, and the scheme-change listener is held while the scheme request counter is nonzero and
 * the button is on stage.
 */
package rs.lib.controls;

import rs.lib.display.DisplayUtil;
import rs.lib.display.RenderArea;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.RsKeyEvent;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.util.RsUtil;

public class RsButton extends RsControl {
	public static int ICON_ALIGN_LEFT = 0;
	public static int ICON_ALIGN_CENTER = 1;
	public static int ICON_ALIGN_RIGHT = 2;
	public static String STATE_UP = "up";
	public static String STATE_DOWN = "down";
	public FontStyle fontStyle;
	private RenderArea myRenderArea;
	private String myAlphaSchemeId;
	private String myColorSchemeId;
	private DisplayObject myCurrentSkin;
	private DisplayObject myDefaultSkin;
	private DisplayObject myDownSkin;
	private DisplayObject myFocusedSkin;
	private Sprite myCurrentIcon;
	private Sprite myDefaultIcon;
	private HudReadConflict myHudReadConflict;
	private boolean myIsInvalidSkin = false;
	private boolean myIsInvalidIcon = false;
	private String myCurrentState = STATE_UP;
	private TextField myLabel;
	private int myIconAlign = ICON_ALIGN_CENTER;
	/**
	 * As an int this equals -1, which updateIconColor treats as no explicit color, so a scheme
	 * color can apply.
	 */
	private int myIconColor = 0xffffffff;
	/**
	 * NaN means no explicit alpha, so the scheme alpha is used if there is one.
	 */
	private float myIconAlpha = Float.NaN;
	private boolean myIsReverseDownSkin = false;
	private float myGap = 0;
	private float myPaddingLeft = 0;
	private float myPaddingTop = 0;
	private float myPaddingRight = 0;
	private float myPaddingBottom = 0;
	private boolean myIsEnabled = true;
	/**
	 * Raised by each non-null scheme id set and lowered by each null one; the listener is added
	 * when it reaches 1 and removed when it reaches 0.
	 */
	private int mySchemeRequestCounter = 0;
	/**
	 * Copied into every incoming motion event as its starting transparency.
	 */
	public boolean touchTransparent = false;
	// signals
	public Signal onAction = new Signal();
	public Signal onChange = new Signal();
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	private EventListener onConflictChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			reflectHudConflict();
		}
	};
	private EventListener onMotionSignal = new EventListener() {
		@Override
		public void onEvent(Event event) {
			RsMotionEvent ME = (RsMotionEvent) event;
			// Set before the handlers, so touchTransparent is the default that a press or release
			// may change.
			ME.transparent = touchTransparent;
			if (myIsEnabled) {
				if (ME.isDown()) {
					// Down and up are consumed; the down still passes on to what lies behind the
					// button. Moves are not consumed.
					ME.consumed = true;
					onTouchBegan(ME);
				} else if (ME.isMove()) {
					onTouchMove(ME);
				} else if (ME.isUp()) {
					ME.consumed = true;
					onTouchEnd(ME);
				}
			}
		}
	};

	public RsButton() {
		setInteractive(true);
		onMotion.add(onMotionSignal);
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		UiManager UM = stage.getUiManager();
		// updateSchemeListener cannot subscribe while off stage, so a pending scheme request is
		// subscribed here.
		if (mySchemeRequestCounter != 0) UM.onSchemeChange.add(onSchemeChange);
		updateColor();
	}

	@Override
	public void doStageRemoved() {
		UiManager UM = stage.getUiManager();
		// Runs before super so the stage and its UiManager are still reachable.
		if (mySchemeRequestCounter != 0) UM.onSchemeChange.remove(onSchemeChange);
		super.doStageRemoved();
	}

	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		// The world y may have moved, so the HUD overlap is checked again after each transform
		// update.
		reflectHudConflict();
	}

	private void onTouchBegan(RsMotionEvent ME) {
		setState(STATE_DOWN);
		ME.transparent = true;
	}

	private void onTouchMove(RsMotionEvent ME) {
		reflectPress();
	}

	private void onTouchEnd(RsMotionEvent ME) {
		// An up with no down behind it, such as one after a drag canceled the press, passes
		// through. onAction fires only if the release is still over the button.
		if (RsUtil.equal(myCurrentState ,STATE_DOWN)) {
			setState(STATE_UP);
			if (isHit()) onAction.dispatch(null);
		} else {
			ME.transparent = true;
		}
	}

	@Override
	protected void doKeyAction(RsKeyEvent RKE) {
		super.doKeyAction(RKE);
		RKE.consumed = true;
		onAction.dispatch(null);
	}

	@Override
	public void dragged() {
		super.dragged();
		// Leaving the down state means the later release passes through instead of firing
		// onAction.
		cancelPress();
	}

	private void cancelPress() {
		if (RsUtil.equal(myCurrentState ,STATE_DOWN)) setState(STATE_UP);
	}

	private void reflectPress() {
		// Pressed only while held down and over the button, so sliding off a held button shows it
		// unpressed.
		if (myCurrentSkin instanceof IPressable) ((IPressable) myCurrentSkin).setPressed(myCurrentState == STATE_DOWN && isHit());
	}

	@Override
	public void doLayout() {
		// invalidate render area
		if (myRenderArea != null) myRenderArea.invalidateRender();
		// The skin is swapped before sizing so hackSetSize reaches the new skin.
		if (myIsAllInvalid || myIsInvalidSkin) updateSkin();
		if (myIsInvalidIcon) updateIcon();
		// Positions below read getWidth and getHeight, so the size must be settled first.
		autoSizeIfNeeded();
		if (myCurrentSkin != null) {
			DisplayUtil.hackSetSize(myCurrentSkin, actualWidth, actualHeight);
			// The default skin is flipped in place: for a 100 by 40 button, position and pivot are
			// both (50, 20) and the skin turns by pi around its center.
			if (myIsReverseDownSkin && RsUtil.equal(myCurrentState, STATE_DOWN)) {
				myCurrentSkin.setX((float) Math.floor(getWidth() / 2));
				myCurrentSkin.setY((float) Math.floor(getHeight() / 2));
				myCurrentSkin.setPivotX((float) Math.floor(getWidth() / 2));
				myCurrentSkin.setPivotY((float) Math.floor(getHeight() / 2));
				myCurrentSkin.setRotation((float) Math.PI);
			} else {
				myCurrentSkin.setX(0);
				myCurrentSkin.setY(0);
				myCurrentSkin.setPivotX(0);
				myCurrentSkin.setPivotY(0);
				myCurrentSkin.setRotation(0);
			}
		}
		// the label keeps the icon's x when the icon is centered
		float posX = 0;
		if (myCurrentIcon != null) {
			if (RsUtil.equal(myIconAlign, ICON_ALIGN_LEFT)) posX = myPaddingLeft;
			else if (RsUtil.equal(myIconAlign, ICON_ALIGN_CENTER)) posX = getWidth() / 2 - myCurrentIcon.getWidth() / 2;
			// Right alignment puts the icon after the label, at the left padding plus label width
			// plus gap.
			if (RsUtil.equal(myIconAlign, ICON_ALIGN_RIGHT)) posX = myPaddingLeft + myLabel.getWidth() + myGap;
			float posY = getHeight() / 2 - myCurrentIcon.getHeight() / 2;
			myCurrentIcon.setX((float) Math.floor(posX));
			myCurrentIcon.setY((float) Math.floor(posY));
		}
		if (myLabel != null) {
			if (myCurrentIcon != null) {
				if (RsUtil.equal(myIconAlign, ICON_ALIGN_LEFT)) {
					posX = myCurrentIcon.getX() + myCurrentIcon.getWidth() + myGap;
				} else if (RsUtil.equal(myIconAlign, ICON_ALIGN_RIGHT)) {
					posX = myPaddingLeft;
				}
			} else {
				posX = myPaddingLeft;
			}
			// Centers the label between top and bottom padding: height 40, label 16, top 4, bottom
			// 8 gives 4 + (40 - 16 - 4 - 8) / 2 = 10.
			float posY = myPaddingTop + (actualHeight - myLabel.getHeight() - myPaddingTop - myPaddingBottom) / 2;
			myLabel.setX((float) Math.floor(posX));
			myLabel.setY((float) Math.floor(posY));
		}
	}

	private boolean autoSizeIfNeeded() {
		boolean isWidthNaN = Float.isNaN(explicitWidth);
		boolean isHeightNaN = Float.isNaN(explicitHeight);
		// Both sizes explicit means nothing to measure.
		if (!isWidthNaN && !isHeightNaN) return false;
		float NW = 0;
		float NH = 0;
		if (myCurrentIcon != null) {
			// Example: icon 24, gap 4, label 50 and padding 8 on each side give width 24 + 4 + 50
			// + 16 = 94. The gap is counted whenever there is an icon.
			if (isWidthNaN) NW += myCurrentIcon.getWidth() + myGap;
			NH = myCurrentIcon.getHeight();
		}
		if (myLabel != null) {
			if (isWidthNaN) NW += myLabel.getWidth();
			if (isHeightNaN) NH = Math.max(NH, myLabel.getHeight());
		}
		NW += myPaddingLeft + myPaddingRight;
		NH += myPaddingTop + myPaddingBottom;
		return setSizeInternal(NW, NH, false);
	}

	public void setState(String value) {
		// A repeated state is ignored; otherwise the skin is flagged for doLayout and the pressed
		// look updates at once.
		if (RsUtil.equal(myCurrentState ,value)) return;
		myCurrentState = value;
		myIsInvalidSkin = true;
		reflectPress();
		invalidate();
	}

	public void setDefaultSkin(DisplayObject value) {
		if (myDefaultSkin == value) return;
		myDefaultSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	public DisplayObject getDefaultSkin() {
		return myDefaultSkin;
	}

	public void setDownSkin(DisplayObject value) {
		if (myDownSkin == value) return;
		myDownSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	/**
	 * Unlike the other skin setters, this one has no equality check and always invalidates.
	 */
	public void setFocusedSkin(DisplayObject value) {
		myFocusedSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// Focus forces a white, fully opaque icon and label, so colors are recomputed on each
		// change.
		updateColor();
	}

	public void setReverseDownSkin(boolean value) {
		myIsReverseDownSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	private void updateSkin() {
		myIsInvalidSkin = false;
		DisplayObject skin;
		// Down uses the down skin, falling back to the default one; in reverse mode it keeps the
		// default skin, which doLayout rotates. A focused skin, when set, wins over both.
		if (RsUtil.equal(myCurrentState ,STATE_DOWN)) {
			if (myIsReverseDownSkin) skin = myDefaultSkin;
			else skin = (myDownSkin != null) ? myDownSkin : myDefaultSkin;
		} else {
			skin = myDefaultSkin;
		}
		if (myIsFocused && myFocusedSkin != null) skin = myFocusedSkin;
		// Same skin object means the child stays attached as it is.
		if (myCurrentSkin == skin) return;
		if (myCurrentSkin != null) removeChild(myCurrentSkin);
		myCurrentSkin = skin;
		// Index 0 keeps the skin behind the icon and label.
		if (myCurrentSkin != null) addChildAt(myCurrentSkin, 0);
	}

	public TextField requestLabel() {
		if (myLabel == null) {
			// Created once, with whatever fontStyle holds at this moment.
			myLabel = new TextField(fontStyle);
			addChild(myLabel);
			updateLabelColor();
			invalidate();
		}
		return myLabel;
	}

	public void setLabel(TextField value) {
		if (myLabel != null) removeChild(myLabel);
		myLabel = value;
		if (myLabel != null) addChild(myLabel);
		// invalidateAll makes doLayout rerun updateSkin as well.
		invalidateAll();
	}

	public TextField getLabel() {
		return myLabel;
	}

	public void setText(String value) {
		requestLabel().setText(value);
		invalidate();
	}

	public void setDefaultIcon(Sprite value) {
		myDefaultIcon = value;
		myIsInvalidIcon = true;
		invalidate();
	}

	/**
	 * The current icon is detached and the default one attached again, even when they are the same
	 * object.
	 */
	private void updateIcon() {
		myIsInvalidIcon = false;
		Sprite icon = myDefaultIcon;
		if (myCurrentIcon != null) removeChild(myCurrentIcon);
		myCurrentIcon = icon;
		if (myCurrentIcon != null) {
			addChild(myCurrentIcon);
			updateIconColor();
		}
	}

	public void setIconAlign(int value) {
		if (myIconAlign == value) return;
		myIconAlign = value;
		invalidate();
	}

	public void setIconColor(int value) {
		if (myIconColor == value) return;
		myIconColor = value;
		updateIconColor();
	}

	public void setIconAlpha(float value) {
		if (myIconAlpha == value) return;
		myIconAlpha = value;
		updateIconColor();
	}

	public void setGap(float value) {
		if (myGap == value) return;
		myGap = value;
		invalidate();
	}

	public void setPaddingLeft(float value) {
		if (myPaddingLeft == value) return;
		myPaddingLeft = value;
		invalidate();
	}

	public void setPaddingTop(float value) {
		if (myPaddingTop == value) return;
		myPaddingTop = value;
		invalidate();
	}

	public void setPaddingRight(float value) {
		if (myPaddingRight == value) return;
		myPaddingRight = value;
		invalidate();
	}

	public void setPaddingBottom(float value) {
		if (myPaddingBottom == value) return;
		myPaddingBottom = value;
		invalidate();
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		// Disabling also stops interaction; onMotionSignal checks myIsEnabled as well.
		setInteractive(value);
		invalidate();
	}

	public void setRenderArea(RenderArea value) {
		if (myRenderArea == value) return;
		if (myRenderArea != null) {
		}
		myRenderArea = value;
	}

	public void setAlphaSchemeId(String value) {
		if (RsUtil.equal(myAlphaSchemeId ,value)) return;
		myAlphaSchemeId = value;
		updateSchemeListener(value);
	}

	public void setColorSchemeId(String value) {
		if (RsUtil.equal(myColorSchemeId ,value)) return;
		myColorSchemeId = value;
		updateSchemeListener(value);
	}

	private void updateSchemeListener(String value) {
		// Example: color id "a" set gives 1 and subscribes; alpha id "b" set gives 2; clearing
		// color gives 1; clearing alpha gives 0 and unsubscribes.
		if (value == null) --mySchemeRequestCounter; else ++mySchemeRequestCounter;
		if (stage != null) {
			UiManager UM = stage.getUiManager();
			if (mySchemeRequestCounter == 1) UM.onSchemeChange.add(onSchemeChange);
			else if (mySchemeRequestCounter == 0) UM.onSchemeChange.remove(onSchemeChange);
		}
	}

	private void updateColor() {
		updateIconColor();
		updateLabelColor();
	}

	private void updateIconColor() {
		if (myCurrentIcon == null || stage == null) return;
		UiManager UM = stage.getUiManager();
		int newColor = myIconColor;
		float newAlpha = myIconAlpha;
		int schemeColor;
		float schemeAlpha;
		if (myColorSchemeId != null) {
			schemeColor = UM.getSchemeInt(myColorSchemeId);
			// The scheme color applies only when no explicit color is set (-1) and the scheme
			// returns a value other than -1.
			if (newColor == -1 && schemeColor != -1) newColor = schemeColor;
		}
		if (myAlphaSchemeId != null) {
			schemeAlpha = UM.getSchemeFloat(myAlphaSchemeId);
			if (Float.isNaN(newAlpha) && !Float.isNaN(schemeAlpha)) newAlpha = schemeAlpha;
		}
		// Focus overrides both explicit and scheme values.
		if (myIsFocused) {
			newColor = 0xFFFFFF;
			newAlpha = 1;
		}
		// -1 and NaN still mean unset here, so the icon keeps its previous color or alpha.
		if (newColor != -1) myCurrentIcon.setColorLight(newColor);
		if (!Float.isNaN(newAlpha)) myCurrentIcon.setAlpha(newAlpha);
	}

	private void updateLabelColor() {
		if (myLabel == null || stage == null) return;
		UiManager UM = stage.getUiManager();
		// The label has no explicit color or alpha; both come from the scheme only.
		int newColor = UM.getSchemeInt(myColorSchemeId);
		float newAlpha = UM.getSchemeFloat(myAlphaSchemeId);
		if (myIsFocused) {
			newColor = 0xFFFFFF;
			newAlpha = 1;
		}
		if (newColor != -1) myLabel.setColor(newColor);
		if (!Float.isNaN(newAlpha)) myLabel.setAlpha(newAlpha);
	}

	public void setHudReadConflict(HudReadConflict value) {
		if (myHudReadConflict == value) return;
		if (myHudReadConflict != null) {
			// Detached first so the old conflict no longer drives this button.
			myHudReadConflict.onChange.remove(onConflictChange);
		}
		myHudReadConflict = value;
		if (myHudReadConflict != null) {
			myHudReadConflict.onChange.add(onConflictChange);
			reflectHudConflict();
		}
	}

	private void reflectHudConflict() {
		if (myHudReadConflict == null || !(myDefaultSkin instanceof AlphaSkin)) return;
		AlphaSkin skin = (AlphaSkin) myDefaultSkin;
		// A skin with zero default alpha is left unchanged.
		if (skin.getDefaultAlpha() == 0) return;
		skin.setDense(myHudReadConflict.getGlobalY() != -1 && myWorldTransform[5] + getHeight() > myHudReadConflict.getGlobalY());
	}
}
