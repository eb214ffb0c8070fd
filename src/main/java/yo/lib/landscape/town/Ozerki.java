/*
 * FarLitPart fixed at 1500 units.
 */
package yo.lib.landscape.town;

/**
 * A far district: its "body", with lit windows ("light") in the dark.
 */
public class Ozerki extends FarLitPart {
	public static final float DISTANCE = 1500;

	public Ozerki(String name) {
		super(name, DISTANCE);
	}
}
