/*
 * Checks SunMoonStateComputer against published sun and moon events. These are rise and set hours,
 * a polar day with no rise or set, new and full moon phases, and the sun and moon sharing one
 * place during a total eclipse. Each check sets the computer's time first, since the instance
 * keeps it between calls.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class SunMoonStateComputerTest {
	private final SunMoonStateComputer myComputer = new SunMoonStateComputer();

	/** ISO wall time read as a Date in TimeUtil's form (GMT or local by what it stands for). */
	private static Date at(String iso) {
		return TimeUtil.parseIsoDateAndTime(iso);
	}

	@Test
	public void sunRiseAndSetMatchAlmanac() {
		// London (51.5072 N, 0.1276 W), 2024-06-20, BST (UTC+1): sunrise 04:43, sunset 21:21
		// (timeanddate.com / HM Nautical Almanac Office tables).
		EarthPosition london = new EarthPosition(51.5072, -0.1276);
		RiseSetTime rst = myComputer.computeSunRiseSetTime(london, at("2024-06-20T15:00:00"), 1);
		// getRealHour is compared in hours: 4:43 is 4 + 43/60 ≈ 4.717, and 2/60 ≈ 0.033 allows two
		// minutes either way.
		assertEquals(4 + 43 / 60f, TimeUtil.getRealHour(rst.getRiseTime()), 2 / 60f);
		assertEquals(21 + 21 / 60f, TimeUtil.getRealHour(rst.getSetTime()), 2 / 60f);

		// Tromsø (69.65 N) at the June solstice: midnight sun, no rise or set.
		rst = myComputer.computeSunRiseSetTime(new EarthPosition(69.65, 18.96), at("2024-06-21T12:00:00"), 2);
		// Both times are null when the sun stays up all day.
		assertNull(rst.getRiseTime());
		assertNull(rst.getSetTime());
	}

	@Test
	public void moonPhaseAndPositionMatchPublishedEvents() {
		// Moon phases (USNO): new moon 2024-04-08 18:21 UTC, full moon 2024-04-23 23:49 UTC.
		myComputer.setGmt(at("2024-04-08T18:21:00"));
		double phase = myComputer.computeMoonPhase();
		// A new moon may come out just below 1 or just above 0, so the distance to the nearer end
		// is tested; 0.999 counts as 0.001.
		assertEquals(0, Math.min(phase, 1 - phase), 0.002);
		myComputer.setGmt(at("2024-04-23T23:49:00"));
		// Full moon is phase 0.5.
		assertEquals(0.5, myComputer.computeMoonPhase(), 0.002);

		// Total solar eclipse, Dallas (32.78 N, 96.80 W), greatest at 18:42 UTC on 2024-04-08
		// (NASA eclipse circular): the moon covers the sun, so both stand at the same place.
		EarthPosition dallas = new EarthPosition(32.78, -96.80);
		SunMoonState state = new SunMoonState();
		myComputer.setGmt(at("2024-04-08T18:42:00"));
		myComputer.computeState(dallas, state);
		assertEquals(state.sunPosition.elevation, state.moonPosition.elevation, 0.1);
		assertEquals(state.sunPosition.azimuth, state.moonPosition.azimuth, 0.1);
		// The state's moonPhase is tested against 0 directly, without the wrap used above.
		assertEquals(0, state.moonPhase, 0.01);
	}
}
