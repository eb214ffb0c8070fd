/*
 * Turns motion events on one container into tap callbacks. add subscribes to the container's
 * onMotion signal. A down records the start point, a move beyond DeviceProfile.dragThreshold on
 * either axis marks a drag, and an up with no drag calls the handler. remove unsubscribes and
 * throws if add was never called.
 */
package rs.lib.display;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;

public class TapListener {

	public boolean stopImmediatePropagation = true;
	private DisplayObjectContainer myDob;
	private Handler myHandler;
	private Point myDragStartPoint;
	private boolean myIsDragged;

	public void add(DisplayObjectContainer dob, Handler handler) {

		this.myDob = dob;
		myDob.onMotion.add(handleMotionSignal);

		this.myHandler = handler;

	}

	public void remove() {
		if (myDob == null) {
			throw new RuntimeException("TapListener is not added yet");
		}

		myDob.onMotion.remove(handleMotionSignal);

		myHandler = null;
		myDob = null;
	}
	private EventListener handleMotionSignal = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onMotion((RsMotionEvent)e);
		}
	};
	
	private void onMotion(RsMotionEvent ev) {
		// Events pass through to others by default; only a dispatched tap with
		// stopImmediatePropagation set clears this.
		ev.transparent = true;
		switch(ev.getAction()){

		case 0: // down
			myDragStartPoint = new Point(ev.getX(),
					ev.getY());
			myIsDragged = false;
			break;

		case 1: // up
			myDragStartPoint = null;

			if (!myIsDragged) {
				if (stopImmediatePropagation) {
					ev.transparent = false;
				}
				dispatch(ev);
			}
			break;

		case 2: // move
			if (myDragStartPoint == null){
				D.severeStackTrace("ACTION_MOVE, myDragStartPoint is null");
				break;
			}
			int dragTreshold = DeviceProfile.dragThreshold;
			// For example, with a threshold of 10, a down at (100, 100) and a move to (105, 112)
			// give a y distance of 12. The touch then counts as a drag, and its up calls no
			// handler.
			boolean checkContainer = Math
					.abs(myDragStartPoint.x
							- ev.getX()) > dragTreshold
					|| Math.abs(myDragStartPoint.y
							- ev.getY())  > dragTreshold;
			if (checkContainer) {
				myIsDragged = true;
			}
			break;

		case 3: // cancel
			break;

		default:
			break;
		}
	}

	private void dispatch(RsMotionEvent ev) {
		myHandler.handle(ev);
	}
	
	public interface Handler {
		void handle(RsMotionEvent e);
	}

}
