/*
 * Lists the horn sound names a car can play.
 */
package yo.lib.town.car;

/**
 * Horn sound names, under "yolib/".
 */
public class CarSound {
	public static final String[] CUTE = {"horn-01", "horn-02", "horn-03"};
}
