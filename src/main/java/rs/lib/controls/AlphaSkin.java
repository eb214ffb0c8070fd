/*
 * Paints a body display object (a new Quad unless one is passed in) with a color and alpha chosen
 * by pressed state. For each state an explicit value wins, then a scheme value looked up by id
 * through the stage's UiManager, then white and fully opaque. updateBackground is the central
 * step: it recomputes the current color and alpha, sets them on the body and records them as
 * animator targets. While highlighting, a 16 ms timer calls updateHighlight instead, which pulses
 * around those current values. The scheme-change listener and the timer run only while the skin is
 * on stage.
 */
package rs.lib.controls;

import rs.lib.D;
import rs.lib.animator.ColorEvaluator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.color.ColorUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.RsBox;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Quad;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

public class AlphaSkin extends RsBox implements IPressable {
	private String myAlphaSchemeId;
	private String myColorSchemeId;
	private String myPressedAlphaSchemeId;
	private String myPressedColorSchemeId;
	private ObjectAnimator myColorAnimator;
	private ObjectAnimator myAlphaAnimator;
	private EventListener onSchemeChange = new EventListener(){
		public void onEvent(Event event) {
			updateBackground();
		}};
	private EventListener tickHighlight = new EventListener() {
		public void onEvent(Event e) {
			updateHighlight();
		}};

	private boolean myIsPressed = false;
	
	private boolean myIsDense = false;
	private DisplayObject myBody;
	
	private int myAnimationDuration = 250;
	/**
	 * -1 marks the pressed color as unset so findColor falls back to the scheme; myDefaultColor
	 * uses the same marker, and the two alphas use NaN.
	 */
	private int myPressedColor = -1;
	private float myPressedAlpha = Float.NaN;
	private int myDefaultColor = -1;
	private float myDefaultAlpha = Float.NaN;
	/**
	 * The target setters return early when the new value equals these, so a first target of white
	 * or alpha 0 starts no animator.
	 */
	private int myTargetColor = 0xffffff;
	private float myTargetAlpha = 0;

	private float myCurrentAlpha;
	private int myCurrentColor;

	/**
	 * Net count of scheme-id changes: +1 for each new non-null id, -1 for each null. The listener
	 * is added when it reaches 1 and removed at 0.
	 */
	private int mySchemeRequestCounter = 0;
	
	private Timer myHighlightTimer;
	private boolean myIsHighlighting;
	
	private long myHighlightTime = 0;
	private long myLastHightlightTime = 0;
	/**
	 * Length in milliseconds of one full highlight pulse in updateHighlight.
	 */
	private long myHighlightPeriod = 1500;
	
	
	public AlphaSkin() {
		this(new Quad());
	}
	
	public AlphaSkin(DisplayObject body) {
		myBody = body;
		addChild(body);
	}
	
	protected void doDispose() {
		super.doDispose();
		if (myHighlightTimer != null) {
			 myHighlightTimer.stop();
			 myHighlightTimer = null;
		}
	}
	
	/**
	 * When the body is mirrored (scaleX -1), it is shifted right by its width so it still covers
	 * the skin's area.
	 */
	protected void doLayout() {
		DisplayUtil.hackSetSize(myBody, myWidth, myHeight);
		if (myBody.getScaleX() == -1) myBody.setX(DisplayUtil.hackGetWidth(myBody));
	}
	
	public void setPressed(boolean isPressed) {
		myIsPressed = isPressed;
		updateBackground();
	}
	
	public void doStageAdded() {
		super.doStageAdded();
		UiManager uiManager = stage.getUiManager();
		// Registers only if a scheme id is set, because updateSchemeListener skips registration
		// while off stage.
		if (mySchemeRequestCounter != 0) uiManager.onSchemeChange.add(onSchemeChange);
		if (myIsHighlighting) {
			myHighlightTimer.start();
			// Resetting the start time restarts the pulse from the start of its cycle.
			myLastHightlightTime = System.currentTimeMillis();
		}
		// updateBackground does nothing without a stage, so state changed while off stage is
		// applied here.
		updateBackground();
	}
	
	public void doStageRemoved() {
		UiManager uiManager = stage.getUiManager();
		if (mySchemeRequestCounter != 0) uiManager.onSchemeChange.remove(onSchemeChange);
		if (myIsHighlighting) myHighlightTimer.stop();
		super.doStageRemoved();
	}
	
	/**
	 * Restarts the alpha animation toward a, cancelling any run in progress. Because
	 * updateBackground sets the body's alpha just before calling this, those animations end at the
	 * value already shown.
	 */
	public void setTargetAlpha(float a) 
	{
		if (myTargetAlpha == a) return;
		myTargetAlpha = a;
		if (myAlphaAnimator == null) {
			ObjectAnimator aa = ObjectAnimator.ofFloat(myBody, "alpha");
			aa.setTarget(myBody);
			aa.setDuration(myAnimationDuration);
			myAlphaAnimator = aa;
		}
		myAlphaAnimator.setFloatValues(a);
		if (myAlphaAnimator.isRunning()) myAlphaAnimator.cancel();
		myAlphaAnimator.start();
	}
	
	public void setPressedAlpha(float pa) {
		myPressedAlpha = pa;
	}
	
	public void setDefaultAlpha(float pa) {
		myDefaultAlpha = pa;
	}
	
	public float getDefaultAlpha() {
		return myDefaultAlpha;
	}
	
	public void setTargetColor(int newColor) {
		if (myTargetColor == newColor) return;
		myTargetColor = newColor;
		if (myColorAnimator == null) {
			ObjectAnimator ca = ObjectAnimator.ofObject(myBody, "color", new ColorEvaluator(), newColor);
			ca.setTarget(myBody);
			ca.setDuration(myAnimationDuration);
			myColorAnimator = ca;
		}
		myColorAnimator.setObjectValues(newColor);
		if (myColorAnimator.isRunning()) myColorAnimator.cancel();
		myColorAnimator.start();
	}
	
	public void setPressedColor(int color) {
		myPressedColor = color;
	}

	public void setDefaultColor(int color) {
		myDefaultColor = color;
	}
	
	public int getDefaultColor() {
		return myDefaultColor;
	}
	
	public DisplayObject getBody() {
		return myBody;
	}

	public void setAlphaSchemeId(String value) {
		if (!RsUtil.equal(myAlphaSchemeId, value)) {
			myAlphaSchemeId = value;
			updateSchemeListener(value);
		}
	}

	public void setColorSchemeId(String value) {
		if (!RsUtil.equal(myColorSchemeId, value)) {
			myColorSchemeId = value;
			updateSchemeListener(value);
		}
	}

	public void setPressedAlphaSchemeId(String value) {
		if (!RsUtil.equal(myPressedAlphaSchemeId, value)) {
			myPressedAlphaSchemeId = value;
			updateSchemeListener(value);
		}
	}

	public void setPressedColorSchemeId(String value) {
		if (!RsUtil.equal(myPressedColorSchemeId, value)) {
			myPressedColorSchemeId = value;
			updateSchemeListener(value);
		}
	}
	
	/**
	 * Example: setting a color id and then an alpha id gives 1 and then 2, and the listener is
	 * added at 1. Setting both back to null gives 0 and removes it. Off stage only the count
	 * changes; doStageAdded and doStageRemoved act on it.
	 */
	private void updateSchemeListener(String schemeId) {
		mySchemeRequestCounter += schemeId == null ? -1 : 1;
		if (stage != null) {
			UiManager uiManager = stage.getUiManager();
			if (mySchemeRequestCounter == 1) {
				uiManager.onSchemeChange.add(onSchemeChange);
			} else if (mySchemeRequestCounter == 0) {
				uiManager.onSchemeChange.remove(onSchemeChange);
			}
		}
	}
	
	public void updateBackground() {
		if (stage == null) return;
		int color = findColor();
		float alpha = findAlpha();
		
		myCurrentColor = color;
		myCurrentAlpha = alpha;
		
		if (myIsHighlighting) {
			updateHighlight();
			return;
		}
		
		// Running animators are cancelled so they do not overwrite the values set directly below.
		if (myColorAnimator != null && myColorAnimator.isRunning()) myColorAnimator.cancel();
		if (myAlphaAnimator != null && myAlphaAnimator.isRunning()) myAlphaAnimator.cancel();
		
		myBody.setAlpha(alpha);
		myBody.setColor(color);
		setTargetAlpha(alpha);
		setTargetColor(color);
	}

	/**
	 * Example: pressed, with no pressed color set and the scheme returning -1 for the pressed id,
	 * gives 0xffffff.
	 */
	private int findColor() {
		UiManager uiManager = stage.getUiManager();
		int color = 0xffffff;
		if (myIsPressed) {
			color = myPressedColor;
			if (color == -1) {
				color = uiManager.getSchemeInt(myPressedColorSchemeId);
				if (color == -1) color = 0xffffff;
			}
			
			} else {
			color = myDefaultColor;
			if (color == -1) {
				color = uiManager.getSchemeInt(myColorSchemeId);
				if (color == -1) color = 0xffffff;
			}
			
		}
		return color;
	}

	private float findAlpha() {
		UiManager uiManager = stage.getUiManager();
		float alpha = 1;
		if (myIsPressed) {
			alpha = myPressedAlpha;
			if (Float.isNaN(alpha)) {
				// Dense mode replaces the state's alpha scheme id with "denseBackgroundAlpha", but
				// an explicit pressed or default alpha still wins.
				if (myIsDense) {		
					alpha = uiManager.getSchemeFloat("denseBackgroundAlpha");
				} else {
					alpha = uiManager.getSchemeFloat(myPressedAlphaSchemeId);
				}
				if (Float.isNaN(alpha)) alpha = 1;
			}
		} else {
			alpha = myDefaultAlpha;
			if (Float.isNaN(alpha)) {
				if (myIsDense) {		
					alpha = uiManager.getSchemeFloat("denseBackgroundAlpha");
				} else {
					alpha = uiManager.getSchemeFloat(myAlphaSchemeId);
				}
				if (Float.isNaN(alpha)) alpha = 1;
			}
		}
		return alpha;
	}
	
	public void setDense(boolean flag) {
		if (myIsDense != flag) {
			myIsDense = flag;
			updateBackground();
		}
	}
	
	/**
	 * Calling this twice only logs. The timer and its tick listener are created once and reused on
	 * later starts.
	 */
	public void startHighlight() {
		if (myIsHighlighting) {
			D.severe("already highlighting");
		} else {
			myIsHighlighting = true;
			if (myHighlightTimer == null) {
				myHighlightTimer = new Timer(16);
				myHighlightTimer.onTick.add(tickHighlight);
			}
			myHighlightTimer.start();
			myLastHightlightTime = System.currentTimeMillis();
			updateBackground();
		}
		
	}
	
	public void stopHighlight() {
		if (!myIsHighlighting) {
			D.severe("Not highlighting yet");
		} else {
			myIsHighlighting = false;
			myHighlightTimer.stop();
			updateBackground();
		}
	}
	
	public boolean isHighlighting() {
		return myIsHighlighting;
	}
	
	/**
	 * k falls from 1 to 0 and back to 1 over each period: t = elapsed mod 1500, k = |t/1500 - 0.5|
	 * * 2. Alpha moves from the current alpha toward 0.8 by k, and color is tinted toward
	 * highlightColor by k. Example: current alpha 0.3 at t = 375 gives k = 0.5 and alpha = 0.3 +
	 * 0.5 * 0.5 = 0.55.
	 */
	private void updateHighlight() {
		int highlightColor = stage.getUiManager().getSchemeInt("highlightColor");
		long t = System.currentTimeMillis() - myLastHightlightTime;
		t = t % myHighlightPeriod;
		float k = (float)t / (float) myHighlightPeriod;
		k = Math.abs(k - 0.5f);
		k *= 2;
		
		float targetAlpha = myCurrentAlpha;
		float alpha = 0.8f - myCurrentAlpha;
		alpha = alpha * k + targetAlpha;
		
		int color = ColorUtil.tintColor(myCurrentColor, highlightColor, k);
		myBody.setAlpha(alpha);
		myBody.setColor(color);
		

	}

}
