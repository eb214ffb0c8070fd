/*
 * Maps a depth to an x on a road that runs into the scene, so walkers on an avenue can follow it;
 * the bounds come from Road and the widths from this class.
 */
package yo.lib.town.street;

/**
 * Road going into depth, from x1 at z1 to x2 at z2, with widths width1 and width2 there. Men
 * going to larger z (direction 3) keep to one side, men coming back (4) to the other.
 */
public class Avenue extends Road {
	public float width1;
	public float width2;

	public Avenue(float x1, float x2, float width1, float width2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.width1 = width1;
		this.width2 = width2;
		this.z1 = z1;
		this.z2 = z2;
	}

	public float getXForZ(float z, int direction) {
		// t is the fraction of the way from z1 to z2, e.g. z1=0, z2=100, z=25 gives 0.25; a flat
		// avenue (z1 == z2) uses t=0 rather than dividing by zero.
		float t = z1 == z2 ? 0 : (z - z1) / (z2 - z1);
		float x = x1 + t * (x2 - x1);
		float w = width1 + t * (width2 - width1);
		// Direction 3 keeps a quarter width left of the centre line, every other direction a
		// quarter width right, so the two flows stay apart.
		return x + (direction == 3 ? -w / 4 : w / 4);
	}
}
