/*
 * Gives child body and head scales as linear functions of age, with the age clamped to a range.
 */
package yo.lib.town.man;

/**
 * Child body proportions by age in years, relative to an adult (1).
 */
public class AnthropoUtil {

	/**
	 * Height: about 0.55 at age 3, growing linearly to 1 at 18.
	 */
	public static float getInfantScaleForAge(float age) {
		// Ages clamp to 1..18, so age 10.5 gives 0.55 + 0.45 * 7.5 / 15 = 0.775 and age 1 gives
		// 0.49.
		float a = Math.max(1, Math.min(18, age));
		return 0.55f + 0.45f * (a - 3) / 15;
	}

	/**
	 * Head size: about 0.85 at age 3, reaching 1 at 15.
	 */
	public static float getInfantHeadScaleForAge(float age) {
		// Ages clamp to 1..15, so age 9 gives 0.85 + 0.15 * 6 / 12 = 0.925.
		float a = Math.max(1, Math.min(15, age));
		return 0.85f + 0.15f * (a - 3) / 12;
	}
}
