/*
 * Draws the hour labels, the current-time mark and the tinted background stripe of a TimeBar day
 * strip. Listeners for location, date, time format, colour scheme and a one-minute timer only set
 * invalidation flags or recolour the stripe. doLayout then rebuilds the labels and the mark from
 * the host's moment and size. The stripe arrives later through setStripe and sits beneath
 * everything else; layoutMarks and updateLiveMark read its height, so it must be set before a
 * layout that repositions marks. Constructor subscriptions are undone in doDispose, and the scheme
 * listener follows stage add and remove.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.SizeableImage;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends RsControl {
	public FontStyle fontStyle;

	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			invalidateAll();
		}
	};

	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};

	/**
	 * Only a full location replacement triggers a relayout here; partial deltas such as weather
	 * updates are ignored by this layer.
	 */
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			LocationDelta delta = (LocationDelta)((DeltaEvent)e).delta;
			if (delta.all) {
				invalidateAll();
			}
		}
	};

	private EventListener onMinuteTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidateLiveMark();
		}
	};

	private EventListener onDateChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidateAll();
		}
	};

	private TimeBar myHost;
	private SizeableImage myStripe;
	/**
	 * Set by the minute tick so that doLayout moves only the live mark without re-laying the
	 * labels.
	 */
	private boolean myIsLiveMarkInvalid = false;
	private Quad myLiveMark;
	/**
	 * Label count from the previous layoutMarks run, used to hide surplus labels; -1 means no
	 * layout has run yet, so the hiding loop is skipped.
	 */
	private int myLastNMarks = -1;
	private DisplayObjectContainer myLabelsContainer;
	private Timer myMinuteTimer;
	private DateChangeMonitor myDateChangeMonitor;

	public TimeLayer (TimeBar host) {
		myHost = host;
		name = "timeLayer";

		myLiveMark = new Quad();
		this.addChild(myLiveMark);

		myLabelsContainer = new DisplayObjectContainer();
		this.addChild(myLabelsContainer);

		myHost.getLocation().onChange.add(onLocationChange);

		myDateChangeMonitor = new DateChangeMonitor(host.getMoment());
		myDateChangeMonitor.onChange.add(onDateChange);

		// Time-format changes are listened for only in debug builds.
		if (D.debug) {
			RsSystemContext.geti().onTimeFormatChange.add(onTimeFormatChange);
		}

		myMinuteTimer = new Timer(1000 * 60);
		myMinuteTimer.onTick.add(onMinuteTick);

		// Starts the one-minute timer only if the host moment is live at construction, otherwise
		// keeps it stopped.
		validateMinuteTimer();

		invalidateLiveMark();
	}

	@Override
	protected void doDispose () {
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.onChange.remove(onDateChange);
		myDateChangeMonitor.dispose();
		if (D.debug) {
			RsSystemContext.geti().onTimeFormatChange.remove(onTimeFormatChange);
		}

		myMinuteTimer.onTick.remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		// The scheme source is the stage's UiManager, so this listener can only be attached once
		// the control is on a stage.
		stage.getUiManager().onSchemeChange.add(onSchemeChange);
	}

	@Override
	protected void doStageRemoved() {
		stage.getUiManager().onSchemeChange.remove(onSchemeChange);

		super.doStageRemoved();
	}

	@Override
	protected void doLayout () {
		// Labels are rebuilt only on a full or size invalidation; a minute tick alone just moves
		// the live mark.
		if (myIsAllInvalid || myIsSizeInvalid) {
			layoutMarks();
		}

		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) {
			updateLiveMark();
		}

		if (myStripe != null) {
			updateColor();
		}
	}

	private void layoutMarks () {
		boolean isRtl = myHost.supportsRtl && RsLocale.rtl;
		int rtlLayoutSign = isRtl ? -1 : 1;
		Date liveLocalTime = TimeUtil.createLocalTime(myHost.getMoment().getTimeZone());
		boolean isToday = myHost.getMoment().isToday();
		long t = 0;
		if (D.BENCH_STARTUP) {
			t = System.currentTimeMillis();
		}

		UiManager uiManager = stage.getUiManager();
		float dpiScale = uiManager.dpiScale;

		// The stripe overhangs each side margin by 80 dp, so at dpiScale 2 it starts 160 px left
		// of the margin and is 320 px wider than the usable width.
		float stripeExtraWidth = 80 * dpiScale;
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - stripeExtraWidth);
			myStripe.setY(0);
			myStripe.setSize(stripeExtraWidth * 2 + (getWidth() - myHost.sideMargin * 2), getHeight() - uiManager.dpiScale * 1);
		}

		float offsetX = isRtl ? getWidth() - myHost.sideMargin : myHost.sideMargin;
		float width = getWidth() - myHost.sideMargin * 2;

		Date d = new Date();

		// Below 1800 dp of usable width there are 4 intervals, otherwise 8; n++ turns intervals
		// into labels, so 2000 dp gives 9 labels at 0, 3, ..., 24 hours with t2 = i / 8.
		float shortWidth = 1800f;
		float screenWidth = width / dpiScale;
		int n = 4;
		if (screenWidth > shortWidth) {
			n = 8;
		}

		n++;
		for (int i = 0; i < n; i++) {
			String name = "txt_" + i;
			float t2 = (float) i / (n - 1);
			float hours = 24.0f * t2;

			TimeUtil.setRealHour(d, hours);

			TimeFormat tf = RsSystemContext.geti().getTimeFormat();
			String timeString = tf.formatHour(d);
			// The last label is hour 24, so on a 24-hour clock its text is forced to read 24:00.
			if (tf.is24Clock() && hours == 24) {
				timeString = "24:00";
			}

			// Labels are reused by name across layouts and created only on first need.
			TextField ct = (TextField)myLabelsContainer.getChildByName(name);
			if (ct == null) {
				ct = new TextField(fontStyle);
				ct.name = name;
				myLabelsContainer.addChild(ct);
			}
			ct.setText(timeString);
			ct.setAlpha(0.9f);
			ct.setVisible(true);
			// On today, a label is shown only if its hour lies at least one hour after the current
			// local time.
			ct.setVisible(!isToday || d.getTime() >= liveLocalTime.getTime() + 60 * 60000);

			float ctY = myStripe.getHeight() / 2 - ct.getHeight() / 2;
			// In RTL, offsetX is the right margin edge and the sign flips, so t2 = 0 sits at the
			// right and t2 = 1 at the left; each label is centred on its point and floored to a
			// whole pixel.
			ct.setX((float) Math.floor(t2 * rtlLayoutSign * width + offsetX - ct.getWidth() / 2));
			ct.setY((float) Math.floor(ctY));
		}

		// hide labels left over from a previous layout with more marks
		int oldN = myLastNMarks;
		for (int i = n; i < oldN; i++) {
			String name = "txt_" + i;
			TextField ct = (TextField)myLabelsContainer.getChildByName(name);
			ct.setVisible(false);
		}

		myLastNMarks = n;
		if (D.BENCH_STARTUP) {
			D.p("TimeLayer.doLayout() ms=" + (System.currentTimeMillis() - t));
		}
	}

	private void updateColor () {
		float alpha = 0;
		int rgb = 0xFFFFFF;
		// The stripe is invisible (alpha 0) unless focus is inside the host, when it takes the
		// scheme's focusColor at full alpha.
		if (myHost.isFocusPartOfMe()) {
			rgb = stage.getUiManager().getSchemeInt("focusColor");
			alpha = 1;
		}
		myStripe.setColor(rgb);
		myStripe.setAlpha(alpha);
	}

	private void updateLiveMark () {
		if (myLiveMark == null) return;

		Date d = myHost.getMoment().createLocalTime();

		boolean isToday = true;
		Date currentD = TimeUtil.createLocalTime(myHost.getMoment().getTimeZone());
		// The mark shows only when the host moment falls on the same day as the current local time
		// in the moment's time zone.
		if (TimeUtil.getDayDelta(currentD, d) != 0) isToday = false;
		myLiveMark.setVisible(isToday);

		if (!isToday) return;


		float dpiScale = stage.getUiManager().dpiScale;
		myLiveMark.setColor(myHost.isFocusPartOfMe() ? 0xFFFFFF : 0x117EB1);

		// The mark is placed at the host's x for the current time and stretched to the stripe's
		// full height.
		float x = myHost.getXForTime(currentD);
		myLiveMark.setX(x - myLiveMark.getWidth() / 2);
		myLiveMark.setY(0);
		myLiveMark.setWidth(12 * dpiScale);
		myLiveMark.setHeight(myStripe.getHeight());
	}

	public void setStripe (SizeableImage value) {
		if (myStripe != null) {
			// A second stripe is rejected with a severe log, and the first one stays in place.
			D.severe("stripe already set");
		} else {
			// Index 0 puts the stripe under the live mark and labels added in the constructor.
			this.addChildAt(value, 0);
			myStripe = value;
			invalidateAll();
		}
	}

	private void validateMinuteTimer () {
		if (myHost.getMoment().isLive()) {
			myMinuteTimer.start();
		} else {
			myMinuteTimer.stop();
		}
	}

	public void invalidateLiveMark () {
		myIsLiveMarkInvalid = true;
		invalidate();
	}

	public DisplayObjectContainer getLabelsContainer () {
		return myLabelsContainer;
	}
}
