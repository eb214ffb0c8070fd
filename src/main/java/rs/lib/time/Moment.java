/*
 * Holds either the live clock or a fixed local wall time in milliseconds, together with a zone
 * offset and an optional day marker. Setters only record a change and call invalidate(); apply()
 * then dispatches onChange once, either when a caller invokes it or through a DeferredAction on
 * threads that have a controller. Readers build dates from the fields on every call, so a live
 * moment always reads the current clock.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.event.Signal;
import rs.lib.thread.DeferredAction;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsUtil;

/**
 * A time at a place: live (now) or a fixed local time, seen in the place's time zone (hours; NaN
 * means the device zone). Dates follow TimeUtil: a local Date shows the local wall time. Changes
 * are collected and announced once by apply(). setLocalDay() makes the moment stand for a whole
 * day (getDayPart() is "day") at local noon. When the zone changes, a fixed moment keeps its GMT,
 * unless it is a day or is locked with setLocalLock(), then it keeps its local time.
 */
public class Moment {
	private static final String DAY_PART_DAY = "day";
	private static final long NOON_MS = 12 * TimeUtil.MS_IN_HOUR;

	public Signal onChange = new Signal();

	private boolean myIsLive = true;
	private float myTimeZone = Float.NaN;
	/**
	 * Local wall time in ms, read only while the moment is not live.
	 */
	private long myLocalMs;
	private String myDayPart;
	private boolean myIsLocalLock = false;
	/**
	 * True between a change and the apply() that announces it.
	 */
	private boolean myIsInvalid = false;
	/**
	 * Created by invalidate() once, on the first change made on a thread with a controller.
	 */
	private DeferredAction myApplyAction;
	private Date myLocalTime = new Date();
	private Date myGmt = new Date();
	private Date myTodayDate = new Date();

	public Moment() {
		this(null);
	}

	/**
	 * @param gmt a fixed time, or null for a live moment
	 */
	public Moment(Date gmt) {
		if (gmt != null) setGmt(gmt);
		// Creation is not announced: a deferred apply() scheduled by setGmt() finds the flag
		// clear.
		myIsInvalid = false;
	}

	public boolean isLive() {
		return myIsLive;
	}

	public void goLive() {
		if (myIsLive) return;
		myIsLive = true;
		myDayPart = null;
		invalidate();
	}

	public void setGmt(Date gmt) {
		// The local time is found through the current zone, so a zone set afterwards keeps this
		// GMT for a plain fixed moment.
		setLocal(TimeUtil.toLocalTime(TimeUtil.clone(gmt), myTimeZone).getTime(), null);
	}

	public void setLocalTime(Date local) {
		setLocal(local.getTime(), null);
	}

	public void setLocalTimeMs(long ms) {
		setLocal(ms, null);
	}

	public void setLocalDay(Date local) {
		setLocalDay(local.getTime());
	}

	public void setLocalDay(long localMs) {
		// Local 02:30 and 18:00 of the same date both become 12:00 of that date, so the two days
		// compare equal.
		setLocal(TimeUtil.getDateMs(localMs) + NOON_MS, DAY_PART_DAY);
	}

	private void setLocal(long ms, String dayPart) {
		// Setting the value the moment already has is a no-op and announces nothing.
		if (!myIsLive && myLocalMs == ms && RsUtil.equal(myDayPart, dayPart)) return;
		myIsLive = false;
		myLocalMs = ms;
		myDayPart = dayPart;
		invalidate();
	}

	public void setTimeZone(float timeZone) {
		// Float.compare treats two NaN zones as equal, where == would see every NaN as a change.
		if (Float.compare(myTimeZone, timeZone) == 0) return;
		if (!myIsLive && myDayPart == null && !myIsLocalLock) {
			// The GMT is taken in the old zone before the zone changes: local 12:00 at zone 3 is
			// 09:00 GMT, which becomes local 14:00 at zone 5.
			Date gmt = createGmt();
			myTimeZone = timeZone;
			myLocalMs = TimeUtil.toLocalTime(gmt, timeZone).getTime();
		} else {
			myTimeZone = timeZone;
		}
		invalidate();
	}

	public float getTimeZone() {
		return myTimeZone;
	}

	public void setLocalLock(boolean value) {
		myIsLocalLock = value;
	}

	/**
	 * "day" when the moment stands for a whole day, null otherwise.
	 */
	public String getDayPart() {
		return myDayPart;
	}

	/**
	 * The returned Date is reused by the moment: read it, don't keep or change it.
	 */
	public Date requestLocalTime() {
		myLocalTime.setTime(myIsLive ? TimeUtil.createLocalTime(myTimeZone).getTime() : myLocalMs);
		return myLocalTime;
	}

	public Date requestGmt() {
		myGmt.setTime(TimeUtil.toGmt(createLocalTime(), myTimeZone).getTime());
		return myGmt;
	}

	/**
	 * Local midnight of today at the moment's place; reused like requestLocalTime().
	 */
	public Date requestTodayDate() {
		// Uses the current clock rather than the moment's time, so findIsToday() compares the
		// moment with the real today.
		myTodayDate.setTime(TimeUtil.getDateMs(TimeUtil.createLocalTime(myTimeZone)));
		return myTodayDate;
	}

	public Date getLocalTime() {
		return requestLocalTime();
	}

	public long getLocalTimeMs() {
		return requestLocalTime().getTime();
	}

	public float getLocalRealHour() {
		return TimeUtil.getRealHour(requestLocalTime());
	}

	public Date createLocalTime() {
		return new Date(requestLocalTime().getTime());
	}

	public Date createGmt() {
		return new Date(requestGmt().getTime());
	}

	/**
	 * Local midnight of the moment's day.
	 */
	public Date createLocalDate() {
		return new Date(TimeUtil.getDateMs(requestLocalTime()));
	}

	public boolean isToday() {
		return myIsLive || findIsToday();
	}

	public boolean findIsToday() {
		return TimeUtil.getDayDelta(requestLocalTime(), requestTodayDate()) == 0;
	}

	public boolean findIsTomorrow() {
		return TimeUtil.getDayDelta(requestLocalTime(), requestTodayDate()) == 1;
	}

	/**
	 * Copies time, zone and day part and announces the change at once (callers mute their listener
	 * around it); the local lock stays this moment's own.
	 */
	public void assign(Moment m) {
		// Assigning an equal moment dispatches nothing.
		if (equals(m)) return;
		myIsLive = m.myIsLive;
		myTimeZone = m.myTimeZone;
		myLocalMs = m.myLocalMs;
		myDayPart = m.myDayPart;
		myIsInvalid = true;
		// Announced synchronously rather than through the deferred action.
		apply();
	}

	/**
	 * Makes the next apply() dispatch onChange even when nothing changed.
	 */
	public void invalidateAll() {
		invalidate();
	}

	public void apply() {
		if (!myIsInvalid) return;
		// The flag is cleared before the dispatch, so a listener that changes the moment starts a
		// new pending change. The deferred action is cancelled so that the same change is not
		// announced again.
		myIsInvalid = false;
		if (myApplyAction != null) myApplyAction.cancel();
		onChange.dispatch(null);
	}

	/**
	 * On a thread with a controller the change is also announced by that thread's Deferrer, as
	 * callers that only set the moment expect.
	 */
	private void invalidate() {
		myIsInvalid = true;
		// Without a controller no action is made, and the caller has to call apply() itself.
		if (myApplyAction == null && RsThreadManager.getCurrentThreadController() != null) {
			myApplyAction = new DeferredAction(new Runnable() {
				public void run() {
					apply();
				}
			}, "Moment.apply()");
		}
		// Several changes share one action: the first apply() to run announces them all, and later
		// ones find the flag clear.
		if (myApplyAction != null) myApplyAction.invalidate();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Moment)) return false;
		Moment m = (Moment) o;
		// Live moments compare equal whatever their unused myLocalMs holds.
		return myIsLive == m.myIsLive && Float.compare(myTimeZone, m.myTimeZone) == 0
				&& RsUtil.equal(myDayPart, m.myDayPart) && (myIsLive || myLocalMs == m.myLocalMs);
	}

	@Override
	public int hashCode() {
		// All live moments share one hash part and the day part is left out, which stays
		// consistent with equals().
		return (myIsLive ? 1 : (int) (myLocalMs ^ (myLocalMs >>> 32))) * 31 + Float.floatToIntBits(myTimeZone);
	}

	@Override
	public String toString() {
		return "live=" + myIsLive + ", timeZone=" + myTimeZone + ", dayPart=" + myDayPart
				+ ", local=" + TimeUtil.formatIsoDateAndTime(requestLocalTime());
	}
}
