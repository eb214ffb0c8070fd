package rs.lib.astro;

/**
 * Sun and moon in the sky at one time and place. moonPhase is the part of the lunar month gone:
 * 0 new moon, 0.25 first quarter, 0.5 full, 0.75 last quarter.
 */
public class SunMoonState {
	public HorizontalPosition sunPosition;
	public HorizontalPosition moonPosition;
	public double moonPhase;
}
