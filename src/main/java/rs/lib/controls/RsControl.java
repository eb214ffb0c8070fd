/*
 * Provides a base UI control on the display-object tree with deferred validation, size limits,
 * focus and key handling, and alpha fading. It must be built and initialized off the main thread.
 * It initializes once, either explicitly or on its first stage add: the theme is applied first,
 * then doInit runs, then afterInit fires. Size, limit and child changes mark the control invalid
 * and queue it with the stage's UI manager. A later validate on the control's own thread runs
 * doValidate and doLayout and clears the flags. Focus state decides whether it listens to the
 * stage's key signal.
 */
package rs.lib.controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.animation.Interpolator;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.animator.Animator;
import rs.lib.animator.AnimatorListenerAdapter;
import rs.lib.animator.ObjectAnimator;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.RsKeyEvent;
import rs.lib.pixi.Stage;
import rs.lib.util.RsAndroidUtil;

public class RsControl extends DisplayObjectContainer {
	public Signal afterInit = new Signal();
	public boolean supportsRtl = false;
	/**
	 * NaN means no explicit size, so setSizeInternal clamps the requested size between the min and
	 * max instead.
	 */
	float explicitWidth = Float.NaN;
	float explicitHeight = Float.NaN;
	protected float actualWidth = 0;
	protected float actualHeight = 0;
	protected float myMinWidth = 0;
	protected float myMinHeight = 0;
	protected float myMaxWidth = Integer.MAX_VALUE;
	protected float myMaxHeight = Integer.MAX_VALUE;
	/**
	 * The hit area grows to at least this size, centred on the control; see hitTest.
	 */
	public float minTouchWidth = 0;
	public float minTouchHeight = 0;
	public int focusedColor = 0xffffff;
	private boolean myIsInitialized = false;
	private boolean myIsValid = true;
	/**
	 * Both flags stay set for the whole of doValidate and are reset only after it returns, so a
	 * subclass can read them while it lays out.
	 */
	protected boolean myIsAllInvalid = false;
	protected boolean myIsSizeInvalid = false;
	protected boolean myIsFocusable = false;
	protected boolean myIsFocused = false;
	
	/**
	 * Records whether onKey is currently added to stage.onKey, so the listener is added or removed
	 * only once per state change.
	 */
	private boolean myIsFocusKeyListened = false;
	private ObjectAnimator myAlphaAnimator;
	private float myTargetAlpha = 0;
	private long myAlphaAnimationDuration = 500;
	public Signal onResize = new Signal();
	public Signal onVisibleChange = new Signal();
	
	public RsControl() {
		// Creating a control on the main thread throws at once.
		if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread())
			throw new RuntimeException("RsControll was created on the main thread");
		
	}
	
	public void init() {
		if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread())
			throw new RuntimeException("RsControll was created on the main thread");
		
		// A repeated init only logs, so doInit and afterInit run at most once.
		if (myIsInitialized) {
			D.severe("RsControl.init() control is already initialized(), skipped, control=" + this);
			return;
		}
		
		// The theme runs before doInit, so doInit sees any properties the theme set; a missing
		// theme is logged and init still continues.
		RsTheme theme = Stage.getThreadInstance().getUiManager().theme;
		if (theme != null) theme.initControl(this); else D.severeStackTrace("RsControl.init() theme missing");
		myIsInitialized = true;
		doInit();
		afterInit.dispatch(null);
		
	}
	
	@Override
	protected void doDispose() {
		// Detaches the alpha listener and drops the animator before the base disposal runs.
		if (myAlphaAnimator != null) {
			myAlphaAnimator.removeListener(onAlphaAnimator);
			myAlphaAnimator = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doStageAdded() {
		// A control never initialized by hand is initialized on its first stage add.
		if (!myIsInitialized) init();
		
		// Off stage, invalidate only clears the valid flag, so the control is queued again now
		// that a stage is present.
		invalidate();
		if (myIsFocusable) stage.getUiManager().getFocusManager().onFocusableControl(this, true);
		updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {
		// Unsubscribing here stops a removed control from getting keys; resetting the flag lets
		// updateFocusKeyListener subscribe again on the next stage add.
		if (myIsFocusKeyListened) {
			stage.onKey.remove(onKey);
			myIsFocusKeyListened = false;
		}
		if (myIsFocusable) stage.getUiManager().getFocusManager().onFocusableControl(this, false);
	}
	
	protected void doInit() {
		
	}
	
	
	public void setBounds(float x1, float y1, float width, float height) {
		// Does nothing when position and actual size already match; otherwise setSize also makes
		// both dimensions explicit.
		if (getX() != x1 || getY() != y1 || actualWidth != width || actualHeight != height) {
			setX(x1);
			setY(y1);
			setSize(width, height);
		}
	}
	
	public void setBounds2(Rectangle rectangle) {
		setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}
	
	public void setSize(float width, float height) {
		explicitWidth = width;
		explicitHeight = height;
		setSizeInternal(width, height, true);
	}
	
	/**
	 * An explicit dimension overrides the value passed in; otherwise the value is clamped, e.g.
	 * min 10, max 100 and a request of 150 gives 100. Returns whether the actual size changed.
	 * onResize fires on any change, but invalidation happens only when doInvalidate is true, which
	 * lets layout code set its own size without queuing itself again.
	 */
	protected boolean setSizeInternal(float width, float height, boolean doInvalidate) {
		if (!Float.isNaN(explicitWidth)) width = explicitWidth; else width = Math.min(myMaxWidth, Math.max(myMinWidth, width));
		if (!Float.isNaN(explicitHeight)) height = explicitHeight; else height = Math.min(myMaxHeight, Math.max(myMinHeight, height));
		
		boolean isDif = false;
		if (actualWidth != width) {
			actualWidth = width;
			isDif = true;
		}
		if (actualHeight != height) {
			actualHeight = height;
			isDif = true;
		}

		if (isDif) {
			if(doInvalidate) invalidate();
			if(doInvalidate) invalidateSize();
			Event event = new Event("resize");
			onResize.dispatch(event);
		}
		
		return isDif;
	}
	
	public void setWidth(float width) {
		// NaN != NaN is true in Java, so the second clause keeps NaN-to-NaN from counting as a
		// change; passing NaN clears the explicit width.
		if (explicitWidth != width && (!Float.isNaN(width) || !Float.isNaN(explicitWidth))) {
			explicitWidth = width;
			setSizeInternal(width, actualHeight, true);
		}
	}
	
	public void setHeight(float height) {
		if (explicitHeight != height && (!Float.isNaN(height) || !Float.isNaN(explicitHeight))) {
			explicitHeight = height;
			setSizeInternal(actualWidth, height, true);
		}
	}
	
	public float getWidth() {
		return actualWidth;
	}
	
	public float getHeight() {
		return actualHeight;
	}
	
	protected void doLayout() {
		
	}
	
	/**
	 * With a stage, the thread is checked and the control is queued with the UI manager.
	 */
	public void invalidate() {
		myIsValid = false;
		
		if (stage != null) {
			// The thread check is waived while the thread controller is disposing.
			if (thread != stage.thread && !getThreadController().isDisposing())
				throw new RuntimeException("RsControl.invalidate(), bad thread, myThread=" + thread);
		
			stage.getUiManager().invalidateControl(this);
		}
	}
	
	public void validate() {
		// Validation must run on the control's own thread, unless that thread is disposing.
		if (thread != Thread.currentThread() && !getThreadController().isDisposing())
			throw new RuntimeException("RsControl.init() validate, bad thread=" + Thread.currentThread() + ", myThread=" + thread);
		
		// Skipped when already valid, disposed or off stage. The flag is set before doValidate, so
		// an invalidate made during doValidate leaves the control invalid and queued again.
		if (!myIsValid && !myIsDisposed && stage != null) {
			myIsValid = true;
			doValidate();
			myIsAllInvalid = false;
			myIsSizeInvalid = false;
		}
	}
	
	protected void doValidate() {
		doLayout();
	}
	
	public void apply() {
		validate();
	}
	
	@Override
	public void addChild(DisplayObject child) {
		super.addChild(child);
		// Any child add or remove asks for a full revalidation.
		invalidateAll();
	}
	
	@Override
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		invalidateAll();
	}
	
	public boolean isInitialized() {
		return myIsInitialized;
	}
	
	public void invalidateAll() {
		myIsAllInvalid = true;
		invalidate();
	}
	
	public void invalidateSize() {
		myIsSizeInvalid = true;
		invalidate();
	}
	
	public void setMinWidth(float value) {
		if (myMinWidth != value) {
			myMinWidth = value;
			invalidate();
		}
	}
	
	public void setMinHeight(float value) {
		if (myMinHeight != value) {
			myMinHeight = value;
			invalidate();
		}
	}
	
	public void setMaxWidth(float value) {
		if (myMaxWidth != value) {
			myMaxWidth = value;
			invalidate();
		}
	}
	
	public void setMaxHeight(float value) {
		if (myMaxHeight != value) {
			myMaxHeight = value;
			invalidate();
		}
	}
	
	@Override
	public void setVisible(boolean value) {
		if (isVisible() != value) {
			super.setVisible(value);
			onVisibleChange.dispatch(null);
		}
	}
	
	@Override
	public boolean hitTest(float x, float y) {
		float w = getWidth();
		float h = getHeight();
		// Centres a larger touch area on a small control: with width 20 and minTouchWidth 44, l =
		// min(0, 10 - 22) = -12 and w = 44, so x from -12 to 32 is accepted. When width is at
		// least minTouchWidth, l is 0 and the normal width is used.
		float l = Math.min(0, (getWidth() / 2 + 0 - minTouchWidth / 2));
		float t = Math.min(0, (getHeight() / 2 + 0 - minTouchHeight / 2));
		w = Math.max(w, minTouchWidth);
		h = Math.max(h, minTouchHeight);
				
		return super.hitTest(x, y) || (x > l && x < w + l && y > t && y < t + h);
	}
	
	public void setFocusable(final boolean value) {
		if (myIsFocusable != value) {
			myIsFocusable = value;
			// Off stage nothing is reported; doStageAdded reports focusability once the control is
			// added.
			if (stage != null) stage.getUiManager().getFocusManager().onFocusableControl(this, value);
		}
	}
	
	public boolean isFocusable() {
		return myIsFocusable;
	}
	
	/**
	 * Must be called while on a stage, because the focus manager is reached through stage;
	 * unfocusing reports null as the new focus.
	 */
	public void setFocused(boolean value) {
		if (myIsFocused != value) {
			myIsFocused = value;
			
			UiFocusManager focusManager = stage.getUiManager().getFocusManager();
			
			if (value) 	focusManager.focusChange(this); else focusManager.focusChange(null);
			
			invalidateAll();
			updateFocusKeyListener();
		}
	}
	
	public boolean isFocused() {
		return myIsFocused;
	}
	
	public boolean isFocusPartOfMe() {
		return DisplayUtil.isPartOf(this, stage.getUiManager().getFocusManager().getFocus());
	}
	
	private void updateFocusKeyListener() {
		if (stage == null) return;
		
		final boolean isFocusedOrPartOfMe = myIsFocused;
		// The subscription changes only when the state differs, so repeated calls never add the
		// same listener twice.
		if (myIsFocusKeyListened != isFocusedOrPartOfMe) {
			myIsFocusKeyListened = isFocusedOrPartOfMe;
			if (myIsFocusKeyListened) {
				stage.onKey.add(onKey);
			}
			else stage.onKey.remove(onKey);
		}
	}
	
	protected void doKeyAction(RsKeyEvent e) {
		
	}
	
	protected void doKeyEvent(RsKeyEvent e) {
		
	}
	
	private EventListener onKey = new EventListener() {
		@Override
		public void onEvent(Event e) {
			RsKeyEvent evt = (RsKeyEvent)e;
			final int action = evt.getKeyEvent().getAction();
			final int keyCode = evt.getKeyEvent().getKeyCode();
			// Only the key-down of DPAD_CENTER, BUTTON_A, BUTTON_THUMBR or ENTER counts as an
			// action; every other event, including the key-up of those keys, goes to doKeyEvent.
			if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR || keyCode == KeyEvent.KEYCODE_ENTER)) {
				doKeyAction(evt);
			}
			else doKeyEvent(evt);
		}
	};
	
	/**
	 * Any running fade is cancelled first, so the new fade starts from the current alpha.
	 */
	public void setTargetAlpha(float value) {
		if (myAlphaAnimator != null && myAlphaAnimator.isRunning()) myAlphaAnimator.cancel();
		
		if (myTargetAlpha != value) {
			// A hidden control is made visible before fading, so a fade-in can be seen.
			if (!isVisible()) setVisible(true);
			myTargetAlpha = value;
		}
		
		// No animation runs when the alpha already equals the target; the animator is created once
		// and then reused.
		if (myTargetAlpha != myAlpha) {
			if (myAlphaAnimator == null) {
				Context context = RsSystemContext.geti().getContext();
				final Interpolator interpolator = RsAndroidUtil.createDefaultInterpolator(context); 
				myAlphaAnimator = ObjectAnimator.ofFloat(this, "alpha");
				myAlphaAnimator.addListener(onAlphaAnimator);
				myAlphaAnimator.setInterpolator(interpolator);
				myAlphaAnimator.setDuration(myAlphaAnimationDuration);
			}
			myAlphaAnimator.setFloatValues(value);
			myAlphaAnimator.start();
		}
	}
	
	private AnimatorListenerAdapter onAlphaAnimator = new AnimatorListenerAdapter() {
		
		// Set by a cancel and consumed by the following onAnimationEnd, so a cancelled fade never
		// hides the control.
		public boolean myCancelled;
		
		@Override
		public void onAnimationCancel(Animator animation) {
			this.myCancelled = true;
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			if (this.myCancelled) {
				this.myCancelled = false;
				return;
			}
			// A fade that finishes at alpha 0 hides the control.
			if (getAlpha() == 0) {
				setVisible(false);
			}
		}
	};
	
	public void setAlphaAnimationDuration(long value) {
		if (myAlphaAnimationDuration != value) {
			myAlphaAnimationDuration = value;
			if (myAlphaAnimator != null) myAlphaAnimator.setDuration(myAlphaAnimationDuration);
		}
	}
}
