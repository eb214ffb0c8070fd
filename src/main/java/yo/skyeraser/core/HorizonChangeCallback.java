/*
 * A callback that receives a new horizon level as an int.
 */
package yo.skyeraser.core;

public interface HorizonChangeCallback {
	void onChange(int horizonLevel);
}
