/*
 * Integer direction constants with helpers for their sign and their opposite. Values outside 1..4
 * pass through getOpposite unchanged and get sign -1.
 */
package rs.lib;

/**
 * Directions: 1 left, 2 right, 3 towards the viewer, 4 away from the viewer.
 */
public class RsDirection {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int FORWARD = 3;
	public static final int BACK = 4;

	/**
	 * +1 for right and forward, -1 otherwise, as Actor2d.getDirectionSign().
	 */
	public static int getSign(int direction) {
		return direction == RIGHT || direction == FORWARD ? 1 : -1;
	}

	public static int getOpposite(int direction) {
		switch (direction) {
			case LEFT: return RIGHT;
			case RIGHT: return LEFT;
			case FORWARD: return BACK;
			case BACK: return FORWARD;
		}
		return direction;
	}
}
