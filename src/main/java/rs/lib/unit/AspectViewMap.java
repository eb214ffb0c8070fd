/*
 * Looks up how many decimal digits to show, using a key joined from the aspect and the unit.
 */
package rs.lib.unit;

import java.util.HashMap;
import java.util.Map;

/**
 * How many decimal digits a value of an aspect shows in a unit; 0 unless listed.
 */
public class AspectViewMap {
	private Map<String, Integer> myDigits = new HashMap<String, Integer>();

	public AspectViewMap() {
		myDigits.put("pressure/in", 2);
		myDigits.put("pressure_trend/in", 2);
		myDigits.put("pressure_trend/mm", 1);
		myDigits.put("pressure_trend/mbar", 1);
		myDigits.put("pressure_trend/hpa", 1);
		myDigits.put("distance/km", 1);
		myDigits.put("distance/mile", 1);
		myDigits.put("rain_rate/mm", 1);
		myDigits.put("rain_rate/in", 2);
	}

	public int getDecimalDigitCount(String aspect, String unit) {
		// The key is "aspect/unit": ("rain_rate", "in") gives 2, while ("pressure", "mbar") is not
		// listed and gives 0.
		Integer n = myDigits.get(aspect + "/" + unit);
		return n == null ? 0 : n;
	}
}
