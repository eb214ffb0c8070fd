/*
 * Builds a car that uses the WvBugSymbol sprite. Its width, wheel radius and headlight offset all
 * scale from the landscape's vector scale; it takes a random CarColor.BUG color and the CUTE horn
 * sounds.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class WvBug extends Car {
    private final static float WHEEL_RADIUS = 11.75f; 

	public WvBug(StreetLife plane) {
		super(plane, "WvBugSymbol");
		
		Landscape landscape = plane.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		// All pixel sizes below use this factor. For example, a vector scale of 2 gives 1.7, a
		// width of 147 × 1.7 = 249.9 and a wheel radius of about 19.98.
		float scale = landscape.getVectorScale() * 0.85f;
        myIdentityWidth = 147 * scale;
        this.setWheelRadius(WHEEL_RADIUS * scale);
		int color = RandomUtil.intArrayValue(CarColor.BUG);
		this.setColor(color);
		
		DisplayObject lightMc = spriteTree.buildDobForKey("HeadLight");
		lightMc.setX(67 * scale);
		lightMc.setY(-26 * scale);
		this.setHeadLightMc(lightMc);
		hornSoundNames = CarSound.CUTE;
	}
}
