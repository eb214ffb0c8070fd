/*
 * Drives the dismiss button's rotation from the ticker: start centres the pivot and subscribes,
 * and every tick adds the elapsed time to a running phase and derives the angle from it.
 */
package yo.app.view.screen;

import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Rectangle;
import rs.lib.time.Ticker;

/**
 * Periodically wiggles the button, making a full turn every tenth period.
 */
public class DismissButtonController {
	
	private static final long PERIOD_MS = 3000;
	/**
	 * Accumulated ms; stop does not reset it, so a restart resumes the cycle where it stopped.
	 */
	private long myPhase = 0;
	private RsButton myButton;
	private Ticker myTicker;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only the first 20% of each 3000 ms period, 600 ms, moves the button; for the rest of
			// the period the rotation is 0.
			float STOP_E = 0.2f;
			myPhase += myTicker.lastDeltaMs;
			long remainder = myPhase % PERIOD_MS;
			float period = PERIOD_MS;
			float q = remainder / period;
			long period_no = (long)((float)myPhase / period + 0);
			double rotation = 0;
			if (q <= STOP_E) {
				// Periods 9, 19, 29 and so on make one linear full turn; all other periods wiggle
				// by up to ±15°. Example: phase 27300 is period 9 with q 0.1, which scales to 0.5
				// and gives a half turn of π.
				if (period_no % 10 == 9) {
					rotation = 1;
					q /= STOP_E;
					rotation *= q;
					rotation *= 360;
					rotation *= Math.PI / 180;
				}
				else {
					q /= STOP_E;
					rotation = 15;
					rotation *= Math.sin(q * 20);
					rotation *= Math.PI / 180;
				}
				myButton.setRotation((float)rotation);
			}
			else myButton.setRotation(0);
		}
	};
	private Rectangle myOriginBox = null;
	
	public DismissButtonController (Ticker ticker, RsButton button) {
		myButton = button;
		myTicker = ticker;
	}
	
	
	public void start() {
		myButton.validate();
		// validate runs first so the size is current; the pivot at the centre makes the button
		// rotate around its middle.
		myButton.setPivotX(myButton.getWidth() / 2);
		myButton.setPivotY(myButton.getHeight() / 2);
		myTicker.onTick.add(tick);
	}
	
	public void stop() {
		myTicker.onTick.remove(tick);
		myButton.setRotation(0);
	}
}
