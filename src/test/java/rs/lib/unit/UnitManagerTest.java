/*
 * Checks UnitConverter's conversions between unit ids and UnitManager's text for an aspect's
 * value, first in its current unit and then in a named unit.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.thread.MainThreadController;

@RunWith(RobolectricTestRunner.class)
public class UnitManagerTest {

	@Test
	public void convertsAndFormatsInEachAspectsUnits() {
		UnitConverter converter = UnitConverter.geti();
		// 100 °C is 100 × 9 / 5 + 32 = 212 °F; 10 m/s × 3.6 = 36 km/h; 1 in = 25.4 mm.
		assertEquals(212f, converter.convert("c", "f", 100), 0.01f);
		assertEquals(36f, converter.convert("mps", "kph", 10), 0.01f);
		assertEquals(25.4f, converter.convert("in", "mm", 1), 0.01f);
		// Units of different aspects give NaN, and JUnit's float assertEquals counts NaN as equal
		// to NaN.
		assertEquals(Float.NaN, converter.convert("c", "km", 1), 0);

		// The main-thread controller is built on Robolectric's main looper before the manager
		// exists.
		new MainThreadController(new Handler(Looper.getMainLooper()));
		UnitManager manager = new UnitManager();
		// The two-argument form uses the current temperature unit, which this text shows is
		// Fahrenheit: 20 °C gives 68°F.
		assertEquals("68°F", manager.formatAspect("temperature", 20));
		assertEquals("36 km/h", manager.formatAspect("wind_speed", 10, true, "kph"));
		// 5 m/s falls in Beaufort force 3.
		assertEquals("3 bft", manager.formatAspect("wind_speed", 5, true, "beaufort"));
		assertEquals("29.92\"", manager.formatAspect("pressure", 1013.25f, true, "in"));
		assertEquals("0.10\"", manager.formatAspect("rain_rate", 2.54f, true, "in"));
		assertEquals("9.7 km", manager.formatAspect("distance", 9700, true, "km"));
	}
}
