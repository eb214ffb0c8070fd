/*
 * Builds a car sprite with a fixed scaled width, wheel radius and headlight position. It is
 * painted one of two colours at random and uses its own horn sound.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Rover extends Car {
	private static final float WHEEL_RADIUS = 14.8f;
	
	private static final int[] COLORS = new int[] { 0x222222, 0x215421 };
	
	public Rover(StreetLife lifestyle) {
		super(lifestyle, "RoverSymbol");
		
		Landscape landscape = lifestyle.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();
		float maximumImageSize = 0.85f;
		float scale = vectorScale * maximumImageSize;
		
		myIdentityWidth = 166 * scale;
		setWheelRadius(WHEEL_RADIUS * scale);
		// Math.random() is below 1, so the product truncates to 0 or 1; for example, 0.7 * 2 = 1.4
		// gives index 1.
		int index = (int)(COLORS.length * Math.random());
		setColor(COLORS[index]);
		
		DisplayObject headLightMc = spriteTree.buildDobForKey("HeadLight");
		headLightMc.setX(77 * scale);
		headLightMc.setY(-33 * scale);
		setHeadLightMc(headLightMc);
		hornSoundNames = new String[]{ "honk-rover" };
	}	

}
