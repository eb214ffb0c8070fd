/*
 * Turns stage motion events into gestures. A drag that passes the device threshold is classed as
 * horizontal or vertical by its larger axis. A horizontal one-finger drag scrubs the moment time;
 * other horizontal drags scroll the stage, continued by inertia after release. Vertical drags are
 * only forwarded as start, progress and end signals. A one-shot timer set to the platform
 * double-tap timeout separates a single tap, which is reported when the timer fires with no finger
 * down, from a double tap, which switches the moment to live. start must be called to receive
 * events.
 */
package yo.app.view;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Stage;
import rs.lib.thread.RsThreadManager;
import rs.lib.ui.InertiaScrollHelper;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.model.AppModel;
import yo.app.view.screen.AppScreen;
import yo.host.model.options.OptionsDebug;

public class StageTouchController {
	private App myApp;
	private Stage myStage;
	private boolean myIsPressed = false;
	private boolean myIsHorizontalDragged = false;
	private boolean myIsVerticalDragged;
	private Point myDragTouchPoint;
	private Timer myDetouchTimer;
	private boolean myIsDoubleTouch = false;
	private boolean myIsTooManyTouches = false;
	private InertiaScrollHelper myInertiaScrollHelper;
	public Signal onHorizontalSwipeStart = new Signal();
	public Signal onHorizontalSwipeEnd = new Signal();
	public Signal onVerticalSwipeStart = new Signal();
	public Signal onVerticalSwipeProgress = new Signal();
	public Signal onVerticalSwipeEnd = new Signal();
	public boolean actionsEnabled = true;
	private boolean myIsOneFingerDragging;

	private EventListener onInertiaScrollStep = new EventListener() {
		@Override
		public void onEvent(Event event) {
			InertiaScrollHelper.InertiaEvent e = (InertiaScrollHelper.InertiaEvent)event;
			onStep(e.dx);
		}
	};
	
	private EventListener onStageTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			RsMotionEvent e = ((RsMotionEvent)event);
			switch (e.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					onActionDown(e);
					break;
				case MotionEvent.ACTION_UP:
					onActionUp(e);
					break;
				case MotionEvent.ACTION_MOVE:
					onActionMove(e);
					break;
			}

		}
	};

	public StageTouchController(App app, Stage stage) {
		myApp = app;
		myStage = stage;
		// The detouch timer runs from each press for the double-tap timeout. A second press while
		// it runs is a double touch, and its firing after release is a single tap.
		myDetouchTimer = new Timer(ViewConfiguration.getDoubleTapTimeout(), 1);
		myDetouchTimer.onTick.add(onDetouchTime);
		
		myInertiaScrollHelper = new InertiaScrollHelper();
		myInertiaScrollHelper.onStep.add(onInertiaScrollStep);
	}
	
	public void dispose(){
		if (myApp == null) throw new RuntimeException("myApp is null");
		if (myApp.getView() == null) throw new RuntimeException("myApp.getView() is null");
		myStage.onMotion.remove(onStageTouch);
		myInertiaScrollHelper.onStep.remove(onInertiaScrollStep);
		myInertiaScrollHelper.dispose();
		myInertiaScrollHelper = null;
		
	}
	
	public void start(){
		myStage.onMotion.add(onStageTouch);
	}
	
	private void onActionDown(RsMotionEvent e){
		myIsPressed = true;
		myDragTouchPoint = new Point(e.getX(), e.getY());
		myInertiaScrollHelper.stop();
			
		// A press during a double touch or a drag counts as too many touches, which makes the next
		// timer tick be ignored instead of reported as a tap.
		if (!myIsDoubleTouch && !myIsHorizontalDragged && !myIsVerticalDragged)
		{
			myIsDoubleTouch = myDetouchTimer.isRunning();
		}else
		{
			myIsTooManyTouches = true;
			myIsDoubleTouch = false;
		}
			
		// In a double touch any inertia is stopped and no drag tracking begins. The release then
		// decides whether it was a double tap.
		if (myIsDoubleTouch) {
			stop();
			myDetouchTimer.reset();
			myDetouchTimer.start();
		}else {
			myDetouchTimer.reset();
			myDetouchTimer.start();
			
			myInertiaScrollHelper.touchBegin(e.getMotionEvent());
			
		}
	}

	private void onActionMove(RsMotionEvent e){
		MotionEvent me = e.getMotionEvent();
		
		if (myIsDoubleTouch) return;
		
		if (myDragTouchPoint != null && !myIsHorizontalDragged && !myIsVerticalDragged){
			Point pt = new Point(me.getX(), me.getY());
			float dx = myDragTouchPoint.x - pt.x;
			float dy = myDragTouchPoint.y - pt.y;
			double d = Math.sqrt(dx*dx+dy*dy);
			// The axis is chosen once per gesture. For example, a movement of 30 px across and 10
			// px down is about 31.6 px in total; past the threshold it becomes horizontal.
			if (d > DeviceProfile.dragThreshold){
				if (Math.abs( dx) > Math.abs( dy))
						myIsHorizontalDragged = true;
				else
					myIsVerticalDragged = true;
			}
		
			if (myIsHorizontalDragged || myIsVerticalDragged) {
				// Stopping the timer keeps a drag from being reported as a tap.
				myDetouchTimer.stop();
				// Only a single touch whose pointer id is 0 scrubs time. Any other horizontal drag
				// scrolls the stage.
				myIsOneFingerDragging = me.getPointerCount() == 1 && me.getPointerId(0) == 0;
				if (myIsHorizontalDragged) {
					onHorizontalSwipeStart.dispatch(null);
				}
				if (myIsVerticalDragged) {
					onVerticalSwipeStart.dispatch(null);
				}
			}	
		}

		if (myIsHorizontalDragged) {
			// The step is the movement since the last move event, and the anchor point is updated
			// to the new position.
			float dx = me.getX() - myDragTouchPoint.x;
			myDragTouchPoint.x = me.getX();
			onStep(dx);
			myInertiaScrollHelper.touchDrag(me);
		}
			
		if (myIsVerticalDragged) {
			onVerticalSwipeProgress.dispatch(e);
		}
		
		
		
	}

	private void onActionUp(RsMotionEvent e){
		myIsPressed = false;
		myDragTouchPoint = null;
		
		if (myIsHorizontalDragged) {
			// Inertia continues the horizontal step through onStep after release, using the drag
			// mode decided at drag start.
			myInertiaScrollHelper.start();
			onHorizontalSwipeEnd.dispatch(null);
			myIsHorizontalDragged = false;
		}
		
		if (myIsVerticalDragged) {
			myIsVerticalDragged = false;
			onVerticalSwipeEnd.dispatch(null);
		}
		
		if (myIsDoubleTouch) {
			// A double tap is recognised only if the second release comes before the timer
			// expires.
			if (myDetouchTimer.isRunning()) {
				myDetouchTimer.stop();
				onDoubleTouch();
			}
			myIsDoubleTouch = false;
		}
		

		
		
	}
	
	private void onDoubleTouch(){
		if(!actionsEnabled){
			return;
		}
		myApp.getMomentController().goLive();
	}
	
	private void onStep(float dx){
		if (myIsOneFingerDragging) {
			stepTime(RsLocale.rtl ? -dx : dx);
		}
		else{
			stepViewScrollX(dx);
		}

		// Flushes deferred updates so each step is shown at once.
		RsThreadManager.getCurrentThreadController().getDeferrer().apply();
	}

	private void stepTime(float dx) {
		AppModel model = myApp.getModel();

		// Pixels are converted to inches and then to time at 5 hours per inch, unless a debug
		// value is set in virtual reality mode. For example, 64 px at 320 dpi is 0.2 inch, which
		// is one hour.
		float d = dx / (DeviceProfile.dpi);
		float realHoursPerInch = OptionsDebug.isVirtualReality() && !Float.isNaN(D.dragHoursPerInch) ? D.dragHoursPerInch : 5;
		long dt = (long)(realHoursPerInch * 3600000);
		dt *= d;
		
		long t = model.getMomentModel().moment.requestLocalTime().getTime();
		t += dt;

		myApp.getMomentController().setInstantLocalTimeMs(t);
	}
	
	private void stepViewScrollX(float dx) {
		AppScreen view = myApp.getView().screen;
		float d = dx / DeviceProfile.dpi;
		float factor = 1;
		float scrollX = view.getYoStageScrollXRatio();
		// The scroll ratio moves by one unit per inch, opposite to the drag, and is clamped to
		// [0,1]. For example, a 160 px drag at 320 dpi takes a ratio of 0.8 to 0.3.
		scrollX -= d * factor;
		if (scrollX < 0) scrollX = 0;
		if (scrollX > 1) scrollX = 1;
		view.setYoStageScrollXRatio(scrollX);
	}
	
	private EventListener onDetouchTime = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A tick after too many touches is swallowed once. A tick while a finger is still down
			// is not a tap.
			if (myIsTooManyTouches) {
				myIsTooManyTouches = false;
				return;
			}
			if (myIsPressed) {
				return;
			}
			onSingleDetouch();
		}

	};
	
	private void onSingleDetouch(){
		if(!actionsEnabled){
			return;
		}
		myApp.getController().onSingleStageDetach.run();
	}

	public void stop() {
		myInertiaScrollHelper.stop();
	}

	public Point getDragTouchPoint() {
		return myDragTouchPoint;
	}

	public boolean isVerticalDragged() {
		return myIsVerticalDragged;
	}
}
