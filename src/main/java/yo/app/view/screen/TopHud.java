/*
 * Implements a top HUD panel that the user drags vertically between two states: index 0 is
 * expanded, the full HUD, and index 1 is collapsed. A two-cell SwipeController listens for touches
 * on this control, and its scroll position is used as the panel's y, with the cell width acting as
 * the panel height. Swipe start, progress and finish are passed to the screen as a phase from 0,
 * collapsed, to 1, expanded. At the finish, a change of the full-HUD option is saved, and the
 * onSwipeStart and onSwipeFinish signals fire after the screen has been told.
 */
package yo.app.view.screen;

import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.SwipeController;

import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsUi;

public class TopHud extends RsControl {
	protected SwipeController mySwipeController;
	private final AppScreen myScreen;
	private final EventListener handleSwipeStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myIsSwiping = true;
			float phase = convertYToPhase(getY());
			boolean selefRevealable = mySwipeController.getSelectedIndex() == 0;
			// The second argument is true when the swipe starts away from the expanded state.
			myScreen.hudSwipeStart(phase, !selefRevealable);
			onSwipeStart.dispatch(null);
		}
	};

	private EventListener handleSwipeScrollX = new EventListener() {
		@Override
		public void onEvent(Event event) {
			float cstx = mySwipeController.getScrollX();
			reflectScrollY(cstx);
		}
	};
	
	private EventListener handleSwipeFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myScreen.hudSwipeFinish();
			boolean isFullHud = mySwipeController.getSelectedIndex() == 0;
			// The option and the swiped-down or swiped-up mark are written only when the final
			// state differs from what is stored.
			if (OptionsUi.isFullHud() != isFullHud) {
				OptionsUi.setFullHud(isFullHud);
				myScreen.invalidate();
				if (isFullHud) {
					OptionsGeneral.markHudSwipedDown();
				}
				else {
					OptionsGeneral.markHudSwipedUp();
				}
			}
			myIsSwiping = false;
			onSwipeFinish.dispatch(null);
		}
	};
	
	public Signal onSwipeStart = new Signal();
	public Signal onSwipeFinish = new Signal();
	private boolean myIsSwiping = false;
	private float myPhase = 0;

	public TopHud(AppScreen screen) {
		myScreen = screen;
		setInteractive(true);
		mySwipeController = new SwipeController();
		mySwipeController.setOrientation("vertical");
		mySwipeController.onDragStart.add(handleSwipeStart);
		mySwipeController.onScrollX.add(handleSwipeScrollX);
		mySwipeController.onFinish.add(handleSwipeFinish);
		mySwipeController.setPageCellCount(1);
		mySwipeController.setCellCount(2);
		// 400 is only a first height; setTopHeight replaces it with the real one.
		mySwipeController.setCellWidth(400);
		mySwipeController.setEdgeWidth(0);
		mySwipeController.setSideGap(0);
		mySwipeController.cancelOnVerticalDrag = false;
		mySwipeController.startTouchListening(this);
	}
	
	@Override
	protected void doDispose() {
		mySwipeController.onDragStart.remove(handleSwipeStart);
		mySwipeController.onScrollX.remove(handleSwipeScrollX);
		mySwipeController.onFinish.remove(handleSwipeFinish);
		mySwipeController.stopTouchListening();
	}

	@Override
	public boolean hitTest(float sx, float sy) {
		return super.hitTest(sx, sy);
	}
	
	public void setTopHeight(float value) {
		if (mySwipeController.getCellWidth() != value) {
			mySwipeController.setCellWidth(value);
			// After the height changes, the scroll position is recomputed so the panel sits right
			// at the new size.
			mySwipeController.updateScrollX();
		}
	}

	private void reflectScrollY(float y) {
		// The floored y keeps the panel on whole pixels; the phase uses the unfloored value.
		super.setY((float)Math.floor(y));
		myPhase = convertYToPhase(y);
		myScreen.hudSwipeProgress(myPhase);
	}

	public void revealSwipe() {
		float cellV = 0;
		// Page 0 is the expanded state, so this animates the HUD open.
		mySwipeController.manualSwipeToPage(cellV);
	}
	
	public SwipeController getSwipeController() {
		return mySwipeController;
	}
	
	private float convertYToPhase(float y) {
		// y 0 gives phase 1 and y at minus the cell width gives 0. With a 400 cell, y -100 gives
		// 0.75; values outside that range are clamped.
		return 1 - Math.min(1, Math.max(0, -y / mySwipeController.getCellWidth()));
	}
	
	public boolean isSwiping() {
		return myIsSwiping;
	}
	
	public boolean isExpanded() {
		return mySwipeController.getSelectedIndex() == 0;
	}
}
