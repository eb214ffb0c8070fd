/*
 * Flags that go with info changes; horizonLevel starts false.
 */
package yo.lib.stage.landscape;

/**
 * What changed in a LandscapeInfo: any field; horizonLevel also tells of the horizon.
 */
public class LandscapeInfoDelta {
	public boolean horizonLevel = false;
}
