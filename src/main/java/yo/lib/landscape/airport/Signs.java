/*
 * Only sets the signs clip and its distance; all lighting behaviour comes from Lanterns.
 */
package yo.lib.landscape.airport;

/**
 * Runway signs: each child of signs_mc is a sign whose "light_mc" glows while it is dark, as a
 * lantern's does.
 */
public class Signs extends Lanterns {
	public static final float DISTANCE = 200;

	public Signs() {
		super("signs_mc", DISTANCE);
	}
}
