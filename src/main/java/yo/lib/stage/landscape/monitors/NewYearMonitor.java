/*
 * Decides whether a snowman and holiday garlands should be shown for the stage model's current
 * day, and dispatches a signal only when one of those two flags flips. setStageModel subscribes to
 * the model's onChange and runs an immediate update, so the flags are in sync from the start;
 * later updates run only for deltas marked all or day. Both flags start false, so a first update
 * that yields true fires the matching signal. dispose unsubscribes and drops the model.
 */
package yo.lib.stage.landscape.monitors;

import java.util.Date;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class NewYearMonitor {
	public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";
	public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
	public static boolean DEBUG = false;
	private YoStageModel myStageModel;
	private EventListener onStageChange = new EventListener() {

		public void onEvent (Event event) {
			DeltaEvent de = (DeltaEvent)event;
			YoStageModelDelta delta = (YoStageModelDelta)de.delta;
			// Other kinds of change cannot affect the date or season, so the flags are left as
			// they are.
			if (delta.all || delta.day) update();
		}
	};

	private boolean myShowSnowman = false;
	private boolean myShowGarlands = false;
	public Signal onSnowmanVisibleChange = new Signal();
	public Signal onGarlandsVisibleChange = new Signal();
	public NewYearMonitor (YoStageModel stageModel) {
		setStageModel(stageModel);
	}

	public void dispose () {
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageChange);
			myStageModel = null;
		}
	}

	private void update () {
		// Without location info no decision is made, and both flags and their signals keep their
		// previous state.
		if (myStageModel.getLocation().getInfo() == null) return;
		boolean showSnowman = false;
		boolean showGarlands = false;
		boolean fun = myStageModel.getFun();
		Date today = myStageModel.moment.createLocalDate();
		Date present = TimeUtil.createLocalTime(myStageModel.moment.getTimeZone());
		// A day delta of 0 means the stage shows the real present day in the model's own time zone
		// rather than some other browsed date.
		boolean isToday = TimeUtil.getDayDelta(today, present) == 0;
		boolean duringChristmasPeriod = TimeUtil.compareDatesSlow(today, NewYear.CHRISTMAS_START, false) >= 0;
		boolean duringNY = TimeUtil.compareDatesSlow(today, NewYear.NY_END, false) <= 0;
		boolean duringSummer = TimeUtil.compareDatesSlow(today, NewYear.AVERAGE_SUMMER_START, false) <= 0;
		String seasonId = myStageModel.getDay().getSeasonId();
		boolean winter = seasonId.equals(SeasonMap.SEASON_WINTER);
		// The snowman needs fun mode, the present day and a winter season, and a date that
		// compareDatesSlow places at or after CHRISTMAS_START or at or before
		// AVERAGE_SUMMER_START.
		if (fun && isToday && winter && (duringChristmasPeriod || duringSummer)) showSnowman = true;
		if (DEBUG) showSnowman = true;
		// Comparing with the stored flag keeps listeners from being signalled on every update when
		// nothing changed.
		if (myShowSnowman != showSnowman) {
			myShowSnowman = showSnowman;
			Event event = new Event(EVENT_SNOWMAN_VISIBLE_CHANGE);
			onSnowmanVisibleChange.dispatch(event);
		}
		// Garlands ignore isToday and the season; fun mode and a date in the Christmas or New Year
		// window are enough.
		if (fun && (duringChristmasPeriod || duringNY)) showGarlands = true;
		if (DEBUG) showGarlands = true;
		if (myShowGarlands != showGarlands) {
			myShowGarlands = showGarlands;
			Event event = new Event(EVENT_GARLANDS_VISIBLE_CHANGE);
			onGarlandsVisibleChange.dispatch(event);
		}
	}

	public boolean getShowSnoman () {
		return myShowSnowman;
	}

	public boolean getShowGarlands () {
		return myShowGarlands;
	}

	public void setStageModel (YoStageModel stageModel) {
		myStageModel = stageModel;
		// A null model is accepted; then no listener is added and no update runs.
		if (myStageModel != null) {
			myStageModel.onChange.add(onStageChange);
			update();
		}
	}
}
