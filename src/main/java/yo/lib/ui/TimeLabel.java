/*
 * Renders a clock for a Moment as four text fields: the hour, a colon, zero-padded minutes and an
 * am/pm suffix. While the moment is live, a one-second tick timer drives update() and
 * validateTickTimer(), and a 16 ms timer spins the colon through one full turn during second 59.
 * Listeners for scheme, moment, time-format and debug GMT changes are added on stage entry and
 * removed on exit, when both timers are also stopped. doLayout positions the parts around the
 * colon and leaves room for am/pm on 12-hour clocks.
 */
package yo.lib.ui;

import java.util.Date;
import java.util.Locale;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.RsShadow;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

public class TimeLabel extends RsControl {
	private TextField myLeftTxt;
	private TextField myColumnTxt;
	private TextField myRightTxt;
	private TextField myAmpmTxt;
	public FontStyle fontStyle;
	
	private Moment myMoment;
	private Timer myTickTimer;
	private Timer myTimer;
	private long myAnimateStartMs;
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
			validateTickTimer();
		}
	};
	
	private EventListener tickAnimate = new EventListener() {
		@Override
		public void onEvent(Event e) {
			long ms = System.currentTimeMillis();
			// Elapsed seconds times 2π gives radians, so the colon turns once per second; 250 ms
			// after start gives 0.25 s, or π/2.
			double sec = (ms - myAnimateStartMs) / 1000f;
			float rad = (float)(sec * Math.PI * 2);
			myColumnTxt.setRotation(rad);
		}
	};
	
	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};
	
	private EventListener onDebugGmtChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The update is queued on the thread controller rather than run in the notifier's
			// call.
			getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					update();
				}
				
			});
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();		
			validateTickTimer();
		}
	};
	
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateTextColor();
		}
    };

	
	public TimeLabel(Moment moment) {
		myMoment = moment;
		// The one-second timer exists before staging so doStageAdded can subscribe to it; the
		// animation timer is created in doInit.
		myTickTimer = new Timer(1000);
	}
	
	@Override
	protected void doInit() {
		TextField t;

		t = new TextField(fontStyle);
		addChild(t);
		myLeftTxt = t;
		
		t = new TextField(fontStyle);
		addChild(t);
		myColumnTxt = t;
		myColumnTxt.setText(":");
		
		t = new TextField(fontStyle);
		addChild(t);
		myRightTxt = t;
		
		t = new TextField(fontStyle);
		addChild(t);
		myAmpmTxt = t;
		
		myTimer = new Timer(16);
		myTimer.onTick.add(tickAnimate);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onSchemeChange.add(onSchemeChange);
		myTickTimer.onTick.add(tick);
		myMoment.onChange.add(onMomentChange);
		RsSystemContext.geti().onTimeFormatChange.add(onTimeFormatChange);
		if (D.debug) TimeUtil.onDebugGmtChange.add(onDebugGmtChange);
		// Setting the colon state and tick timer before the text update means the first frame
		// already reflects whether the clock is live.
		validateTickTimer();
		update();
	}

	@Override
	protected void doStageRemoved() {
		stage.getUiManager().onSchemeChange.remove(onSchemeChange);
		myTickTimer.stop();
		myTimer.stop();
		myTickTimer.onTick.remove(tick);
		myMoment.onChange.remove(onMomentChange);
		RsSystemContext.geti().onTimeFormatChange.remove(onTimeFormatChange);
		if (D.debug) TimeUtil.onDebugGmtChange.remove(onDebugGmtChange);
		super.doStageRemoved();
	}
	
	private void updateColumn(int sec, boolean standby) {
		// the colon blinks only on odd seconds of a live clock, turning around at second 59
		boolean isStatic = true;
		if (sec % 2 != 0 && !standby) isStatic = false;
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		myTimer.stop();
		if (isStatic) {
			
		}
		else {
			if (sec == 59) {
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			}
			else {
				myColumnTxt.setVisible(false);
			}
		}
	}
	
	private void validateTickTimer() {
		myTickTimer.stop();
		// Outside live mode, or while screen shooting, the tick timer stays stopped and the colon
		// stays still.
		boolean live = myMoment.isLive() && !D.SCREEN_SHOOTING;
		double time = myMoment.requestLocalTime().getTime();
		// Example: local time 125,300 ms gives 5,300 ms into the minute, so sec is 5.
		double milliseconds = time % 60000;
		int sec = (int)Math.floor(milliseconds / 1000);
		updateColumn(sec, !live);
		if (live) {
			myTickTimer.start();
		}
	}
	
	private void update() {
		TimeFormat format = RsSystemContext.geti().getTimeFormat();
		
		Date date = myMoment.createLocalTime();
		myLeftTxt.setText(format.rawHour(date));
		// Date's timezone offset is in minutes, so multiplying by 60000 shifts epoch milliseconds
		// to local wall-clock time before taking minutes mod 60.
		double ms = date.getTime() - date.getTimezoneOffset() * 60000;
		int minutes = (int)Math.floor(ms / 60000) % 60;
		String ampm = format.ampm(date);
		
		myRightTxt.setText(TimeUtil.zeroPad(minutes));
		// The am/pm field is hidden whenever the format returns an empty string.
		myAmpmTxt.setVisible( !"".equals(ampm));
		if (myAmpmTxt.isVisible()) myAmpmTxt.setText(ampm.toUpperCase(Locale.getDefault()));
		updateTextColor();
		invalidate();
		// Invalidating and then validating forces the new text to be laid out immediately.
		validate();
	}
    
    private void updateTextColor() {
        UiManager m = stage.getUiManager();
        
        int indicatorColor = m.getSchemeInt("color");
        myLeftTxt.setColor(indicatorColor);
        myColumnTxt.setColor(indicatorColor);
        myRightTxt.setColor(indicatorColor);
        myAmpmTxt.setColor(indicatorColor);
        
		float alpha = m.getSchemeFloat("alpha");
        myLeftTxt.setAlpha(alpha);
        myColumnTxt.setAlpha(alpha);
        myRightTxt.setAlpha(alpha);
        myAmpmTxt.setAlpha(alpha);
    }

	@Override
	protected void doLayout() {
		if (stage == null) return;
		
		TextField col = myColumnTxt;
		// Scaling here comes from sz, the colon height relative to 51, not from the stage's dpi
		// value.
		float dpiScale = 1;
		float amPmDelta = 0;
		// On a 12-hour clock, the whole group shifts left by 1.2 colon heights to leave room for
		// am/pm.
		if (!RsSystemContext.geti().getTimeFormat().is24Clock()) amPmDelta = col.getHeight() * 1.2f;
		float sz = col.getHeight() / 51f;
		float amPmWidth = 10 * dpiScale * sz;
		float colWidth = col.getWidth();
		float p = 5;

		// The pivot near the colon's middle makes the spin turn it about its own center.
		col.setPivotX((float)Math.floor(colWidth / 2 + 1 * dpiScale * sz));
		col.setPivotY((float)Math.floor(col.getHeight() / 2 + 4 * dpiScale * sz));

		// Example: width 200 on a 24-hour clock with colon height 51 gives sz 1, amPmWidth 10, and
		// x = (200 - 0 - 10) / 2 = 95.
		float x = (actualWidth - amPmDelta - amPmWidth) / 2;
		float y = getHeight() / 2;
		
		col.setX((float)Math.floor(x));
		col.setY((float)Math.floor(y));
		
		// The hour ends a gap of p·sz before the colon; with hour width 40 and colon width 10, x =
		// 95 - (40 + 5 + 5) = 45.
		x -= myLeftTxt.getWidth() + colWidth / 2 + p * dpiScale * sz;
		myLeftTxt.setX((float)Math.floor(x));
		myLeftTxt.setY((float)Math.floor(y));
		myLeftTxt.setPivotY((float)Math.floor(col.getHeight() / 2));
		
		// Continuing the example, the minutes start at 45 + 40 + 10 + 10 = 105, the same gap past
		// the colon.
		x += myLeftTxt.getWidth() + colWidth + 2 * p * dpiScale * sz;
		myRightTxt.setX((float)Math.floor(x));
		myRightTxt.setY((float)Math.floor(y));
		myRightTxt.setPivotY((float)Math.floor(col.getHeight() / 2));
		
		x = myRightTxt.getX() + myRightTxt.getWidth() + amPmWidth;
		myAmpmTxt.setX((float)Math.floor(x));
		myAmpmTxt.setY((float)Math.floor(y));
		myAmpmTxt.setPivotY((float)Math.floor(col.getHeight() / 2));		
	}
	

	/**
	 * The text fields are created in doInit, so this must be called after initialization.
	 */
	public void setShadow(RsShadow shadow) {
		myLeftTxt.setShadow(shadow);
		myColumnTxt.setShadow(shadow);
		myRightTxt.setShadow(shadow);
		myAmpmTxt.setShadow(shadow);
	}
}
