/*
 * All positions follow one path. An instant in UTC milliseconds becomes days since MS_J2000, then
 * ecliptic longitude and latitude, then right ascension and declination through toEquatorial, then
 * elevation and azimuth through the observer's sidereal angle in toHorizontal. setGmt must be
 * called before the compute methods that read the stored instant; the rise and set methods take
 * their day as an argument and ignore that instant. Angles are in degrees at every method boundary
 * and in radians only inside the trigonometry.
 */
package rs.lib.astro;

import java.util.Date;

import rs.lib.time.TimeUtil;

/**
 * Sun and moon positions, rise and set times and the moon phase, from low-precision series of
 * the solar and lunar theory (errors of about 0.01 degree for the sun and 0.1 degree for the
 * moon, a minute or two in rise and set times). Dates are GMT or local Dates in TimeUtil's form.
 */
public class SunMoonStateComputer {
	private static final double RAD = Math.PI / 180;
	private static final long MS_J2000 = 946728000000L; // 2000-01-01 12:00 UTC
	private static final double EARTH_RADIUS_KM = 6378.14;
	/** Altitude of the centre at rise and set: refraction plus half the disc, below the horizon. */
	private static final double RISE_ALTITUDE = -0.833;
	/**
	 * The scan step for rise and set, 144 steps a day. A body that crosses the threshold twice
	 * within one step is not caught.
	 */
	private static final long STEP_MS = 10 * 60000L;

	private long myUtcMs;

	public void setGmt(Date gmt) {
		myUtcMs = toUtcMs(gmt);
	}

	public HorizontalPosition computeSunPosition(EarthPosition position) {
		return toHorizontal(sunEquatorial(myUtcMs), myUtcMs, position);
	}

	public HorizontalPosition computeMoonPosition(EarthPosition position) {
		return moonHorizontal(myUtcMs, position);
	}

	/**
	 * Part of the lunar month gone, from the moon's elongation east of the sun; see SunMoonState.
	 */
	public double computeMoonPhase() {
		double d = days(myUtcMs);
		double[] moon = moonEcliptic(d);
		// The moon's longitude minus the sun's is its elongation, which norm maps into 0..360. An
		// elongation of 90 degrees east gives 0.25 and 270 gives 0.75.
		return norm(moon[0] - sunLongitude(d)) / 360;
	}

	public void computeState(EarthPosition position, SunMoonState state) {
		state.sunPosition = computeSunPosition(position);
		state.moonPosition = computeMoonPosition(position);
		state.moonPhase = computeMoonPhase();
	}

	/**
	 * @param localDay any local time of the day
	 * @param timeZone the place's zone in hours, as TimeUtil.toGmt() takes it
	 */
	public RiseSetTime computeSunRiseSetTime(EarthPosition position, Date localDay, float timeZone) {
		return computeRiseSet(position, localDay, timeZone, false);
	}

	public RiseSetTime computeMoonRiseSetTime(EarthPosition position, Date localDay, float timeZone) {
		return computeRiseSet(position, localDay, timeZone, true);
	}

	/**
	 * Steps through the local day and finds where the altitude crosses RISE_ALTITUDE, refined by
	 * bisection; the first upward and the first downward crossing count.
	 */
	private RiseSetTime computeRiseSet(EarthPosition position, Date localDay, float timeZone, boolean isMoon) {
		Date midnight = TimeUtil.toGmt(new Date(TimeUtil.getDateMs(localDay)), timeZone);
		// start and end bound one day in UTC milliseconds; rise and set hold -1 until a crossing
		// is found.
		long start = toUtcMs(midnight);
		long end = start + TimeUtil.MS_IN_DAY;
		long rise = -1, set = -1;
		// Each altitude is computed once, because a1 of one step becomes a0 of the next.
		double a0 = altitude(start, position, isMoon);
		for (long t0 = start; t0 < end; t0 += STEP_MS) {
			long t1 = Math.min(t0 + STEP_MS, end);
			double a1 = altitude(t1, position, isMoon);
			// up marks a rise; a set needs the reverse pair of signs, which is tested separately.
			boolean up = a0 < 0 && a1 >= 0;
			// Only the first crossing of each kind is refined, and later rises or sets on the same
			// day are passed over.
			if ((up && rise == -1) || (!up && a0 >= 0 && a1 < 0 && set == -1)) {
				long lo = t0, hi = t1;
				// lo stays on the side before the crossing and hi on the side after it. Each pass
				// halves the span, so a 10-minute step falls under a second after 10 passes.
				while (hi - lo > 1000) {
					long mid = (lo + hi) / 2;
					if ((altitude(mid, position, isMoon) >= 0) == up) hi = mid;
					else lo = mid;
				}
				// hi is the first probed time past the crossing, at most a second after it.
				if (up) rise = hi;
				else set = hi;
			}
			a0 = a1;
		}
		return new RiseSetTime(toLocal(rise, timeZone), toLocal(set, timeZone));
	}

	private double altitude(long utcMs, EarthPosition position, boolean isMoon) {
		HorizontalPosition p = isMoon ? moonHorizontal(utcMs, position)
				: toHorizontal(sunEquatorial(utcMs), utcMs, position);
		// Shifts the elevation so that the rise and set threshold sits at 0 and the scan can test
		// signs.
		return p.elevation - RISE_ALTITUDE;
	}

	private static Date toLocal(long utcMs, float timeZone) {
		if (utcMs == -1) return null;
		// Adds back the offset that toUtcMs removes (timezoneOffset is in minutes, as the 60000
		// factor shows) before TimeUtil converts to local time.
		return TimeUtil.toLocalTime(new Date(utcMs + TimeUtil.timezoneOffset * 60000L), timeZone);
	}

	/**
	 * A GMT Date shows GMT as device-local wall time; this gives the real instant.
	 */
	private static long toUtcMs(Date gmt) {
		return gmt.getTime() - TimeUtil.timezoneOffset * 60000L;
	}

	private static double days(long utcMs) {
		// Days with fractions since MS_J2000, negative before it.
		return (utcMs - MS_J2000) / 86400000.0;
	}

	private static double norm(double deg) {
		// Java's % keeps the sign of the dividend, so -30 stays -30 and is then lifted to 330,
		// while 725 becomes 5.
		deg %= 360;
		return deg < 0 ? deg + 360 : deg;
	}

	private static double obliquity(double d) {
		// The obliquity of the ecliptic, which shrinks slowly as d grows.
		return 23.439 - 0.0000004 * d;
	}

	private static double sunLongitude(double d) {
		// g is the sun's mean anomaly and q its mean longitude, and the sine terms add the
		// equation of centre.
		double g = norm(357.529 + 0.98560028 * d) * RAD;
		double q = 280.459 + 0.98564736 * d;
		return norm(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
	}

	/** Right ascension and declination in degrees. */
	private static double[] sunEquatorial(long utcMs) {
		double d = days(utcMs);
		// The sun's ecliptic latitude is taken as 0.
		return toEquatorial(sunLongitude(d), 0, obliquity(d));
	}

	/**
	 * Ecliptic longitude and latitude in degrees and distance in km, from the main periodic terms
	 * of the lunar theory.
	 */
	private static double[] moonEcliptic(double d) {
		// t counts Julian centuries. l is the moon's mean longitude in degrees, and e, m, mm and f
		// are the angular arguments in radians that the series terms combine.
		double t = d / 36525;
		double l = 218.3164477 + 481267.88123421 * t;
		double e = (297.8501921 + 445267.1114034 * t) * RAD;
		double m = (357.5291092 + 35999.0502909 * t) * RAD;
		double mm = (134.9633964 + 477198.8675055 * t) * RAD;
		double f = (93.2720950 + 483202.0175233 * t) * RAD;
		double lon = l + 6.288774 * Math.sin(mm) + 1.274027 * Math.sin(2 * e - mm)
				+ 0.658314 * Math.sin(2 * e) + 0.213618 * Math.sin(2 * mm) - 0.185116 * Math.sin(m)
				- 0.114332 * Math.sin(2 * f) + 0.058793 * Math.sin(2 * e - 2 * mm)
				+ 0.057066 * Math.sin(2 * e - m - mm) + 0.053322 * Math.sin(2 * e + mm)
				+ 0.045758 * Math.sin(2 * e - m) - 0.040923 * Math.sin(m - mm)
				- 0.034720 * Math.sin(e) - 0.030383 * Math.sin(m + mm);
		double lat = 5.128122 * Math.sin(f) + 0.280602 * Math.sin(mm + f) + 0.277693 * Math.sin(mm - f)
				+ 0.173237 * Math.sin(2 * e - f) + 0.055413 * Math.sin(2 * e - mm + f)
				+ 0.046271 * Math.sin(2 * e - mm - f);
		double dist = 385000.56 - 20905.355 * Math.cos(mm) - 3699.111 * Math.cos(2 * e - mm)
				- 2955.968 * Math.cos(2 * e) - 569.925 * Math.cos(2 * mm);
		// Only the longitude is wrapped; latitude stays within about 5.3 degrees of 0, and
		// distance stays near 385000 km.
		return new double[] {norm(lon), lat, dist};
	}

	/** The moon seen from the observer, not from the Earth's centre (parallax up to 1 degree). */
	private static HorizontalPosition moonHorizontal(long utcMs, EarthPosition position) {
		double d = days(utcMs);
		double[] moon = moonEcliptic(d);
		HorizontalPosition p = toHorizontal(toEquatorial(moon[0], moon[1], obliquity(d)), utcMs, position);
		// The parallax is asin(Earth radius / distance), about 0.95 degree at mean distance,
		// scaled by cos(elevation). It is full at the horizon, zero at the zenith, and it always
		// lowers the moon.
		p.elevation -= Math.asin(EARTH_RADIUS_KM / moon[2]) / RAD * Math.cos(p.elevation * RAD);
		return p;
	}

	private static double[] toEquatorial(double lon, double lat, double obliquity) {
		double l = lon * RAD, b = lat * RAD, e = obliquity * RAD;
		// Rotates ecliptic coordinates by the obliquity. atan2 leaves right ascension in
		// -180..180, which suffices because it is only used inside trigonometry.
		double ra = Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l));
		double dec = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l));
		return new double[] {ra / RAD, dec / RAD};
	}

	private static HorizontalPosition toHorizontal(double[] equatorial, long utcMs, EarthPosition position) {
		// The sidereal angle of the observer's meridian in degrees, with east longitude added. It
		// is left unwrapped because only its sine and cosine are used.
		double siderealTime = 280.46061837 + 360.98564736629 * days(utcMs) + position.getLongitude();
		// The hour angle, which is 0 when the body crosses the meridian and grows as it moves
		// west.
		double h = (siderealTime - equatorial[0]) * RAD;
		double dec = equatorial[1] * RAD;
		double lat = position.getLatitude() * RAD;
		double elevation = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h));
		// The negated sine term makes azimuth count from north through east, and norm then maps
		// atan2's -180..180 into 0..360.
		double azimuth = Math.atan2(-Math.cos(dec) * Math.sin(h),
				Math.sin(dec) * Math.cos(lat) - Math.cos(dec) * Math.sin(lat) * Math.cos(h));
		return new HorizontalPosition(elevation / RAD, norm(azimuth / RAD));
	}
}
