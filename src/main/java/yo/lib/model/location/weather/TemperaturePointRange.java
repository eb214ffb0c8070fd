/*
 * A pair of time-stamped temperatures, built in GMT by MomentDay's forecast scan and turned into
 * local time with toLocalTime before callers see it.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import rs.lib.time.TimeUtil;

/**
 * The lowest and highest forecast temperatures of a time range, each with its time.
 */
public class TemperaturePointRange {

	public static class TemperaturePoint {
		public Date time;
		public float number = Float.NaN;

		public TemperaturePoint(Date time, float number) {
			this.time = time;
			this.number = number;
		}
	}

	public TemperaturePoint min;
	public TemperaturePoint max;

	public TemperaturePointRange(TemperaturePoint min, TemperaturePoint max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Turns both GMT times into local times of the given zone.
	 */
	public void toLocalTime(float timeZone) {
		// The Dates are changed in place, so min and max must not share one Date or it would be
		// shifted twice; a null min or max throws here and in toString.
		TimeUtil.toLocalTime(min.time, timeZone);
		TimeUtil.toLocalTime(max.time, timeZone);
	}

	@Override
	public String toString() {
		return "min=" + min.number + " at " + min.time + ", max=" + max.number + " at " + max.time;
	}
}
