/*
 * Control that shows either a compact TemperatureIndicator or a full Inspector, with an AlphaSkin
 * drawn behind the current view. setOpen swaps the current view and relays out at once. For an
 * animated change, startExpanding or startShrinking first set up the skin-rectangle and
 * temperature-text transitions. setMorphingPhase then drives those transitions, and
 * finishManualMorph puts the text back and settles visibility. A press released over the current
 * view dispatches onAction. A HUD read conflict line switches the skin to its dense look when the
 * control's bottom passes it.
 */
package yo.lib.ui.inspector;

import rs.lib.DeviceProfile;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.HudReadConflict;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.transition.CoordinateTransition;
import rs.lib.transition.FloatPropertyTransition;
import rs.lib.transition.RectangleTransition;

import yo.lib.ui.TemperatureIndicator;

public class InspectorFolder extends RsControl {

	public AlphaSkin skin;
	/**
	 * While myState is STATE_MORPHING, doLayout leaves view and skin positions to the transitions.
	 * STATE_IDLE restores normal positioning.
	 */
	private static int STATE_IDLE = 1;
	private static int STATE_MORPHING = 2;
	private RsControl myFullTxtParent;
	private HudReadConflict myHudReadConflict;
	private RectangleTransition mySkinRectangleTransition;
	private int myStageHorizontalGap;
	private CoordinateTransition myTemperatureTransition;
	private RsControl myView;
	private EventListener onResizeView = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// doLayout itself resizes the view, and this guard stops that resize from invalidating
			// the control again in a loop.
			if (!myIsLayingOut) invalidate();
		}
	};
	private EventListener handleMotion = new EventListener() {

		@Override
		public void onEvent(Event event) {
			RsMotionEvent e = (RsMotionEvent)event;
			if (e.isDown()) {
				onTouchBegan(e);
			} else if (e.isMove()) {
				onTouchMove(e);
			} else if (e.isUp()) {
				onTouchEnd(e);
			}
			// Every motion kind is marked transparent after handling, not only the handled ones.
			e.transparent = true;
		}
		
	};
	private EventListener onConflictChange = new EventListener() {

		@Override
		public void onEvent (Event e) {
			reflectHudConflict();
		}
	};
	public Signal onAction = new Signal();
	public Signal onOpenStateChange = new Signal();
	private boolean myIsOpen = false;
	private int myState = STATE_IDLE;
	private boolean myIsPressed = false;
	private boolean myIsLayingOut = false;
	private Point myTempPoint = new Point();
	private boolean myWasRotated = false;
	private Inspector myFullView;
	private TemperatureIndicator myMiniView;
	private FloatPropertyTransition myFullAlphaTransition;
	private FloatPropertyTransition myMiniAlphaTransition;
	
	public InspectorFolder (Inspector fullView, TemperatureIndicator miniView) {
		myFullView = fullView;
		myMiniView = miniView;
		// Both alpha transitions run from 0 to 1 over their phase. setMorphingPhase maps the
		// overall morph value onto each one.
		myFullAlphaTransition = new FloatPropertyTransition(myFullView, "alpha");
		myFullAlphaTransition.setStart(0);
		myFullAlphaTransition.setFinish(1);
		myMiniAlphaTransition = new FloatPropertyTransition(myMiniView, "alpha");
		myMiniAlphaTransition.setStart(0);
		myMiniAlphaTransition.setFinish(1);
		setInteractive(true);
	}
	

	@Override
	protected void doInit() {
		if (skin != null) {
			// Index 0 keeps the skin behind the views added later.
			addChildAt(skin, 0);
			mySkinRectangleTransition = new RectangleTransition(skin);
		}
		onMotion.add(handleMotion);
	}
	
	@Override
	protected void doDispose () {
		onMotion.remove(handleMotion);
		myFullView.dispose();
		myMiniView.dispose();
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		// Drops the listener from any earlier view before reassigning, so repeated stage entries
		// do not leave a stale listener attached.
		if (myView != null) myView.onResize.remove(onResizeView);
		myView = myIsOpen ? myFullView : myMiniView;
		addChild(myView);
		myView.onResize.add(onResizeView);
	}

	@Override
	protected void doStageRemoved () {
		if (myView.parent == this) removeChild(myView);
		myView.onResize.remove(onResizeView);
		myView = null;
		super.doStageRemoved();
	}

	@Override
	protected void updateWorldTransform () {
		super.updateWorldTransform();
		reflectHudConflict();
	}

	@Override
	public boolean hitTest (float x, float y) {
		// Hits count only inside the current view, in its local coordinates. Empty space around a
		// right-aligned mini view is not clickable. Requires myView, which exists only while on
		// stage.
		return myView.hitTest(x - myView.getX(), y - myView.getY());
	}


	@Override
	protected void doLayout () {
		UiManager uiManager = stage.getUiManager();
		float dpiScale = uiManager.dpiScale;
		myIsLayingOut = true;
		int layoutWidth = (int)getWidth();
		int layoutHeight = (int)(50 * dpiScale);
		int x = 0;
		int width = 0;

		// Open on a tablet: the view keeps its natural width and is right-aligned. Open elsewhere:
		// it spans the width minus a gap on each side, so width 400 with gap 10 gives x 10 and
		// width 380. Closed: the mini view keeps its width and is right-aligned, so a 120-wide
		// view gives x 270.
		if (myIsOpen) {
			x = myStageHorizontalGap;
			if (DeviceProfile.isTablet) {
				myView.validate();
				width = (int)myView.getWidth();
				x = (int)(getWidth() - width - myStageHorizontalGap);
			} else {
				width = (int)getWidth() - myStageHorizontalGap * 2;
				myView.validate();
			}
			myView.setWidth(width);
		} else {
			myView.validate();
			x = (int)(getWidth() - myView.getWidth() - myStageHorizontalGap);
			width = (int)myView.getWidth();
		}
		// The control's height always follows the current view, replacing the initial 50 *
		// dpiScale value.
		layoutHeight = (int)myView.getHeight();

		if (myState == STATE_IDLE) {
			myView.setX(x);
			myView.setY(0);
			DisplayUtil.hackSetRect(skin, x, 0, width, layoutHeight);
		}
		
		setSizeInternal(getWidth(), layoutHeight, false);
		myIsLayingOut = false;
		myWasRotated = false;
		reflectHudConflict();
	}


	@Override
	public void dragged () {
		super.dragged();
		// A drag cancels the press, so releasing after a drag does not fire onAction.
		cancelPress();
	}

	private void onTouchBegan (RsMotionEvent e) {
		if (!e.consumed) setPressed(true);
	}
	
	private void onTouchMove (RsMotionEvent e) {
		reflectPress();
	}
	
	private void onTouchEnd (RsMotionEvent e) {
		// Fires only if the press started unconsumed, the pointer is still over the control and
		// the release itself was not consumed.
		if (myIsPressed && isHit() && !e.consumed) {
			onAction.dispatch(null);
		}
		setPressed(false);
	}
	
	public void setPressed (boolean value) {
		if (myIsPressed != value) {
			myIsPressed = value;
			reflectPress();
		}
	}
	
	public void cancelPress () {
		setPressed(false);
	}
	
	private void reflectPress () {
		// The pressed look disappears when the finger slides off and returns when it slides back,
		// without ending the press.
		boolean down = myIsPressed && isHit();
		skin.setPressed(down);
	}
	

	public void setOpen (boolean isOpen) {
		if (myIsOpen != isOpen) {
			myIsOpen = isOpen;
			// Despite its name, viewToDrop is the view to show. The previous view is only hidden
			// and stays a child.
			RsControl viewToDrop = myIsOpen ? myFullView : myMiniView;
			if (myView != viewToDrop) {
				if (myView != null) {
					myView.onResize.remove(onResizeView);
					myView.setVisible(false);
				}
				if (viewToDrop != null && viewToDrop.parent != this) {
					addChild(viewToDrop);
				}
				viewToDrop.setVisible(true);
				viewToDrop.setAlpha(1);
				myView = viewToDrop;
				viewToDrop.onResize.add(onResizeView);
			}
			// The layout is applied before onOpenStateChange fires, so listeners see the new
			// geometry. myState is not changed here.
			invalidate();
			apply();
			onOpenStateChange.dispatch(null);
		}
	}

	public void startExpanding () {
		myState = STATE_MORPHING;
		if (myFullView.parent != this) addChild(myFullView);
		myFullView.setVisible(true);
		// Places the full view as doLayout would when open. The skin transition then runs from the
		// skin's current rectangle to the full view's rectangle.
		int x = myStageHorizontalGap;
		int width;
		if (DeviceProfile.isTablet) {
			myFullView.validate();
			width = (int)myFullView.getWidth();
			x = (int)(getWidth() - width - myStageHorizontalGap);
		} else {
			width = (int)getWidth() - myStageHorizontalGap * 2;
			myFullView.validate();
		}
		myFullView.setX(x);
		myFullView.setWidth(width);
		myFullView.validate();
		int layoutHeight = (int)myFullView.getHeight();
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setFinish(x, 0, width, layoutHeight);

		TextField txt = myFullView.getTemperatureTxt();
		TextField miniTxt = myMiniView.getTxt();

		boolean isTxtInstantMotion = isInstantTemperatureMotion();
		// Skipped when the full view is past its first page. Otherwise its temperature text is
		// moved into this control and started at the mini text's position. The transition's finish
		// is the text's original spot inside the full view, and the mini text is hidden meanwhile.
		if (!isTxtInstantMotion) {
			myTempPoint.x = myTempPoint.y = 0;
			DisplayUtil.localToGlobal(txt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocal(this, myTempPoint, myTempPoint);
			float startX = myTempPoint.x;
			float startY = myTempPoint.y;
			myFullTxtParent = (RsControl)txt.parent;
			myFullTxtParent.removeChild(txt);
			addChild(txt);
			myTempPoint.x = myTempPoint.y = 0;
			DisplayUtil.localToGlobal(miniTxt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocal(this, myTempPoint, myTempPoint);
			txt.setX(myTempPoint.x);
			txt.setY(myTempPoint.y);
			if (myTemperatureTransition == null) {
				myTemperatureTransition = new CoordinateTransition(txt);
			}
			myTemperatureTransition.setStart(txt.getX(), txt.getY());
			myTemperatureTransition.setFinish(startX, startY);
			miniTxt.setVisible(false);
		} else {
			myTemperatureTransition = null;
		}

		// The full view starts transparent and only fades in near the end of the morph.
		myFullView.setAlpha(0);
		invalidate();
	}
		
	public void startShrinking () {
		myState = STATE_MORPHING;
		if (myMiniView.parent != this) addChild(myMiniView);
		myMiniView.setVisible(true);
		myMiniView.validate();
		int x = (int)(getWidth() - myMiniView.getWidth() - myStageHorizontalGap);
		int width = (int)myMiniView.getWidth();
		int layoutHeight = (int)myMiniView.getHeight();
		myMiniView.setX(x);
		myMiniView.setY(0);
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setFinish(x, 0, width, layoutHeight);

		boolean isTxtInstantMotion = isInstantTemperatureMotion();
		// Mirror of expanding: the text starts at its current spot in the full view and finishes
		// at the mini text's position.
		if (!isTxtInstantMotion) {
			TextField txt = myFullView.getTemperatureTxt();
			TextField miniTxt = myMiniView.getTxt();
			miniTxt.setVisible(false);

			myTempPoint.x = myTempPoint.y = 0;
			DisplayUtil.localToGlobal(txt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocal(this, myTempPoint, myTempPoint);
			txt.setX(myTempPoint.x);
			txt.setY(myTempPoint.y);

			myFullTxtParent = (RsControl)txt.parent;
			myFullTxtParent.removeChild(txt);
			addChild(txt);
			myTempPoint.x = myTempPoint.y = 0;
			DisplayUtil.localToGlobal(miniTxt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocal(this, myTempPoint, myTempPoint);
			if (myTemperatureTransition == null) {
				myTemperatureTransition = new CoordinateTransition(txt);
			}
			myTemperatureTransition.setStart(txt.getX(), txt.getY());
			myTemperatureTransition.setFinish(myTempPoint.x, myTempPoint.y);
		} else {
			myTemperatureTransition = null;
		}

		// The full view stays fully visible while the mini view starts transparent and fades in
		// early in the morph.
		myFullView.setVisible(true);
		myFullView.setAlpha(1);
		myMiniView.setAlpha(0);
		invalidate();
	}
	
	public void startManualMorph (boolean isExpand) {
		myFullView.setInteractive(false);
		if (isExpand) {
			startExpanding();
		} else {
			startShrinking();
		}
	}

	public void finishManualMorph () {
		onMorphFinish();
	}

	private void onMorphFinish () {
		// A non-null transition means the text was moved into this control. It is reattached to
		// its original parent at local origin, and that parent is relaid out.
		if (myTemperatureTransition != null) {
			TextField txt = myFullView.getTemperatureTxt();
			TextField miniTxt = myMiniView.getTxt();
			miniTxt.setVisible(true);
			txt.setX(0);
			txt.setY(0);
			myFullTxtParent.addChild(txt);
			myFullTxtParent.invalidate();
			myFullTxtParent.validate();
		}
		myFullView.setInteractive(true);
		myFullView.invalidate();
		myFullView.validate();
		// Hides whichever view myIsOpen does not select. Returning to STATE_IDLE lets doLayout
		// position views again.
		if (myIsOpen) {
			myFullView.setAlpha(1);
			myMiniView.setVisible(false);
		} else {
			myMiniView.setAlpha(1);
			myFullView.setVisible(false);
		}
		myState = STATE_IDLE;
	}

	public boolean isOpen () {
		return myIsOpen;
	}

	public void setStageHorizontalMargin(int i) {
		if (myStageHorizontalGap != i) {
			myStageHorizontalGap = i;
			invalidate();
		}
	}

	public RsControl getView () {
		return myView;
	}

	public void wasRotated () {
		myWasRotated = true;
	}

	private boolean isInstantTemperatureMotion () {
		// A full view showing any page other than the first gets no animated temperature text.
		return myFullView.getSelectedPageIndex() > 0;
	}
	
	public void setMorphingPhase (float value) {
		// Full alpha stays 0 until the value reaches 0.9375 and reaches 1 at 1.0, so 0.96875 gives
		// 0.5. Mini alpha is 1 at 0 and 0 from 0.125 on, so 0.0625 gives 0.5. Only the skin and
		// text phases are reversed when open, so with myIsOpen true a value of 0.25 drives them to
		// 0.75.
		myFullAlphaTransition.setPhase(Math.max(0, (value - (1 - 0.0625f)) * 1 / 0.0625f));
		myMiniAlphaTransition.setPhase(Math.min(1, Math.max(0, (value * -1 + 0.125f) * 1 / 0.125f)));
		mySkinRectangleTransition.setPhase(myIsOpen ? 1 - value : value);
		if (myTemperatureTransition != null) {
			myTemperatureTransition.setPhase(myIsOpen ? 1 - value : value);
		}
	}
	
	public Inspector getFullView () {
		return myFullView;
	}
	
	public void setHudReadConflict (HudReadConflict hudReadConflict) {
		// Moves the change listener to the new conflict source and reflects its state right away.
		// Passing null only detaches.
		if (myHudReadConflict != hudReadConflict) {
			if (myHudReadConflict != null) {
				myHudReadConflict.onChange.remove(onConflictChange);
			}
			myHudReadConflict = hudReadConflict;
			if (myHudReadConflict != null) {
				myHudReadConflict.onChange.add(onConflictChange);
				reflectHudConflict();
			}
		}
	}
	
	private void reflectHudConflict () {
		// A global Y of -1 means there is no conflict line. For example, myWorldTransform[5] of
		// 100 plus height 50 against a conflict at 120 gives 150 > 120, so the skin turns dense.
		boolean conflict = myHudReadConflict != null && myHudReadConflict.getGlobalY() != -1 && myWorldTransform[5] + getHeight() > myHudReadConflict.getGlobalY();
		skin.setDense(conflict);
	}
}
