/*
 * FarLitPart fixed at 2000 units.
 */
package yo.lib.landscape.town;

/**
 * A far tower: a "body" and warning lights ("light") shown in the dark.
 */
public class Tower extends FarLitPart {
	public static final float DISTANCE = 2000;

	public Tower(String name) {
		super(name, DISTANCE);
	}
}
