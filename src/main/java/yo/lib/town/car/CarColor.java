/*
 * Holds fixed lists of body colours for two car styles.
 */
package yo.lib.town.car;

/**
 * Body colour palettes, 0xRRGGBB.
 */
public class CarColor {
	public static final int[] CUTE = {0xe5735c, 0x7acade, 0xf2d16b, 0x9ccf7c, 0xe89bc0, 0xeeeeee};
	public static final int[] BUG = {0x7acade, 0xe5735c, 0xf2d16b, 0x9ccf7c, 0x4f6fa8, 0xd0d0d0, 0x505050};
}
