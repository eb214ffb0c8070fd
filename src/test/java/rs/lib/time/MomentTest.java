/*
 * Checks Moment's time-zone handling, local-day pinning, live mode and change signal. It also
 * checks that DateChangeMonitor fires only when the local date moves. The count helper adds a
 * listener that bumps myChangeCount on each dispatch.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class MomentTest {
	private int myChangeCount;

	private void count(Signal signal) {
		signal.add(new EventListener() {
			public void onEvent(Event event) {
				myChangeCount++;
			}
		});
	}

	private static Date at(String iso) {
		return TimeUtil.parseIsoDateAndTime(iso);
	}

	@Test
	public void fixedTimeKeepsGmtAndDayKeepsLocalDayAcrossZones() {
		Date gmt = at("2024-03-10T22:30:00");
		Moment m = new Moment(gmt);
		count(m.onChange);
		m.setTimeZone(3);
		// 22:30 GMT at zone +3 is 01:30 local on the next day, which is hour 1.5. GMT itself is
		// unchanged, and the local date is that next day at midnight.
		assertEquals(1.5f, m.getLocalRealHour(), 0.001f);
		assertEquals(gmt, m.requestGmt());
		assertEquals(at("2024-03-11T00:00:00"), m.createLocalDate());
		m.apply();
		// A second apply with nothing changed dispatches nothing, so the count stays at 1.
		m.apply();
		assertEquals(1, myChangeCount);

		// Pinning the local day and then moving to zone -5 keeps that local day at noon, which is
		// 17:00 GMT.
		m.setLocalDay(m.requestLocalTime());
		m.setTimeZone(-5);
		assertEquals("day", m.getDayPart());
		assertEquals(at("2024-03-11T12:00:00"), m.requestLocalTime());
		assertEquals(at("2024-03-11T17:00:00"), m.requestGmt());
		// The same GMT instant falls on the next day at +3 but still on the first day at -5, one
		// day apart.
		assertEquals(1, TimeUtil.getDayDelta(TimeUtil.toLocalTime(TimeUtil.clone(gmt), 3),
				TimeUtil.toLocalTime(TimeUtil.clone(gmt), -5)));

		Moment copy = new Moment();
		copy.assign(m);
		assertEquals(m, copy);
		// goLive follows the clock, clears the day part and breaks equality with the copy.
		m.goLive();
		assertTrue(m.isLive() && m.isToday());
		assertNull(m.getDayPart());
		assertNotEquals(m, copy);
		// One day past today makes the copy tomorrow, and no longer today.
		copy.setLocalDay(copy.requestTodayDate().getTime() + TimeUtil.MS_IN_DAY);
		assertTrue(copy.findIsTomorrow());
		assertFalse(copy.isToday());
	}

	@Test
	public void dateChangeMonitorDispatchesOnlyWhenLocalDateChanges() {
		new MainThreadController(new Handler(Looper.getMainLooper()));
		Moment m = new Moment(at("2024-03-10T22:30:00"));
		DateChangeMonitor monitor = new DateChangeMonitor(m);
		count(monitor.onChange);
		// Zone +1 gives 23:30 on the same day, so there is no date change.
		m.setTimeZone(1);
		m.apply();
		assertEquals(0, myChangeCount);
		// Zone +2 moves local time past midnight, so the monitor fires once.
		m.setTimeZone(2);
		m.apply();
		assertEquals(1, myChangeCount);
		monitor.dispose();
	}
}
