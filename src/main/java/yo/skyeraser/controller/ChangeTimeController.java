/*
 * Turns horizontal scroll gestures on a view into a time-of-day value and passes it to observers.
 * Touch events go to a GestureDetector whose listener converts scrolled pixels into hours using
 * the hour interval and wraps the total into [0, 24). A nonzero hour interval is needed before the
 * first scroll, since the scroll distance is divided by it.
 */
package yo.skyeraser.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;

public class ChangeTimeController extends Observable implements View.OnTouchListener {
	private GestureDetector myGestureDetector;

	private float myCurrentHour = 0.0f;
	/**
	 * Number of pixels of horizontal scroll that equal one hour.
	 */
	private float myHourInterval;

	public void setHourInterval(float value) {
		myHourInterval = value;
	}

	public ChangeTimeController(Context context) {
		ScrollGestureListener googleDetector = new ScrollGestureListener();
		myGestureDetector = new GestureDetector(context, googleDetector);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return myGestureDetector.onTouchEvent(event);
	}

	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture at its down event, so the detector goes on to
			// report the later scroll events.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, so negating it makes rightward
			// drags advance time; e.g. a 50-pixel rightward drag with interval 25 adds 2 hours,
			// and from hour 1 a drag of -2.5 hours gives -1.5 % 24 = -1.5, +24 = 22.5.
			float deltaHour = -distanceX / myHourInterval;

			// wrap the hour into [0, 24)
			myCurrentHour = (((myCurrentHour + deltaHour) % 24) + 24) % 24;
			// Without setChanged, notifyObservers sends nothing; observers receive the wrapped
			// hour as a Float.
			setChanged();
			notifyObservers(myCurrentHour);

			return true;
		}

	}
}
