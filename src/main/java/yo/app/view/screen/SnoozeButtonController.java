/*
 * Makes a button pulse in scale between 1 and 1.2 on a 4000 ms cycle, driven by a ticker. start
 * sets a centre pivot and subscribes the tick listener, and stop unsubscribes it. Each tick adds
 * the ticker's last delta to a phase and maps it to a scale.
 */
package yo.app.view.screen;

import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Stage;
import rs.lib.time.Ticker;

public class SnoozeButtonController {
	private static final long PERIOD_MS = 4000;
	private RsButton myButton;
	private long myPhase = 0;
	private Ticker myTicker;
	private Rectangle myOriginBox = null;
	
	public SnoozeButtonController(Ticker ticker, RsButton button) {
		myButton = button;
		myTicker = ticker;
	}
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (myOriginBox == null) {
				// Until the button has a width, ticks do nothing. The first laid-out tick records
				// its box.
				if (myButton.getWidth() == 0) return;
				myOriginBox = new Rectangle();
				Rectangle b = myOriginBox;
				b.x = myButton.getX();
				b.y = myButton.getY();
				b.width = myButton.getWidth();
				b.height = myButton.getHeight();
			}
			myPhase += myTicker.lastDeltaMs;
			// Position within the cycle in [0, 1); 5000 ms of phase gives 0.25.
			float x = (myPhase % PERIOD_MS)/4000f;
			
			// pulse: ease up, short hold, then ease back down
			float fraction = 0.3f;
			float y;
			if (x < fraction){
				// The rise over the first 30% follows half a cosine from 0 to 1: x 0 gives 0, x
				// 0.15 gives 0.5.
				y = (float)(Math.cos((x / fraction + 1) * Math.PI) / 2 + 0.5f);
			}
			else if (x < 0.35f) {
				y = 1;
			}
			else {
				y = (float)(Math.cos(((x - 0.35f) / (1 - fraction) + 1) * Math.PI) / 2 + 0.5f);
				y = 1 - y;
			}
			
			// A y of 0.5 gives scale 1.1.
			float scale = (1.2f - 1) * y + 1;
			myButton.setScaleX(scale);
			myButton.setScaleY(scale);
		}
	};

	public void start() {
		myButton.validate();
		// Validation first makes sure the size is current, so the pivot lands at the true centre
		// and the pulse grows evenly about it.
		myButton.setPivotX(myButton.getWidth() / 2);
		myButton.setPivotY(myButton.getHeight() / 2);
		
		myTicker.onTick.add(tick);
		Stage.getThreadInstance().getFontAtlas().getTexture().filtering = 2;
	}

	public void stop() {
		myTicker.onTick.remove(tick);
		Stage.getThreadInstance().getFontAtlas().getTexture().filtering = 0;
	}
}
