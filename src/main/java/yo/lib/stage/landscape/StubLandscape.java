/*
 * Adds only a sky part to the root, with the same arguments as the picture landscape's sky.
 */
package yo.lib.stage.landscape;

import yo.lib.stage.sky.ClassicSkyLandscapePart;

/**
 * Sky only, no land.
 */
public class StubLandscape extends Landscape {
	@Override
	protected void doInit() {
		myRootPart.add(new ClassicSkyLandscapePart("sky", "land"));
	}
}
