/*
 * Builds a small car sprite with a fixed width, wheel radius and headlight position, all scaled
 * from art units, plus a random colour from CarColor.CUTE and the matching horn sounds.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Kopeika extends Car {	
	private static final float WHEEL_RADIUS = 12;

	public Kopeika(StreetLife lifestyle) {
		super(lifestyle, "KopeikaSymbol");
		
		Landscape landscape = lifestyle.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();
		float maximumImageSize = 0.85f;
		float scale = vectorScale * maximumImageSize;
		
		myIdentityWidth = 155 * scale;
		// The wheel radius is scaled like every other size, so 12 art units become 12 * 0.85 *
		// vectorScale.
		setWheelRadius(WHEEL_RADIUS * scale);
		
		setColor(RandomUtil.intArrayValue(
				CarColor.CUTE));

		DisplayObject headLightMc = spriteTree.buildDobForKey("HeadLight");
		headLightMc.setX(78 * scale);
		headLightMc.setY(-30 * scale);
		setHeadLightMc(headLightMc);
		hornSoundNames = CarSound.CUTE;
	}	

}
